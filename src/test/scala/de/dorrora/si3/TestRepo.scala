package de.dorrora.si3

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Path}

import com.typesafe.config.ConfigFactory

import scala.jdk.CollectionConverters._
import scala.util.Using

/** Test fixtures: a repository in a temporary directory, and the server started by Main in its own JVM. */
object TestRepo {

  /** The si3 keys of reference.conf for a fresh repository under `root`, overridden by `overrides` (keys without "si3."). */
  def config(root: Path = Files.createTempDirectory("si3-test"), overrides: Map[String, AnyRef] = Map.empty): MainConfig = {
    val keys = Map[String, AnyRef]("paths.root" -> root.toString, "indexMaxPages" -> Integer.valueOf(64)) ++ overrides
    MainConfig.fromConfig(ConfigFactory.parseMap(keys.map((k, v) => "si3." + k -> v).asJava).withFallback(ConfigFactory.load())).prepare()
  }

  val http: HttpClient = HttpClient.newHttpClient()

  /** Starts `Main` on `root` and `port` with the extra `-D` options, and waits until GET /api/status answers. */
  def startServer(root: Path, port: Int, options: String*): Process = {
    val cmd = List("java", "-cp", System.getProperty("java.class.path"), s"-Dsi3.paths.root=$root", s"-Dsi3.port=$port",
      "-Dsi3.indexMaxPages=64") ++ options ++ List("de.dorrora.si3.Main")
    val p = new ProcessBuilder(cmd.asJava).redirectErrorStream(true).redirectOutput(root.resolveSibling(root.getFileName.toString + ".log").toFile).start()
    val deadline = System.currentTimeMillis() + 60000
    while (!answers(port) && p.isAlive && System.currentTimeMillis() < deadline) Thread.sleep(200)
    p
  }

  def answers(port: Int): Boolean =
    try http.send(HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$port/api/status")).build(), HttpResponse.BodyHandlers.ofString()).statusCode() == 200
    catch { case _: java.io.IOException => false }

  /** Deletes a repository made by `config`. */
  def delete(root: Path): Unit =
    Using.resource(Files.walk(root))(_.iterator().asScala.toList.reverse.foreach(Files.delete))

  /** Stops the server with SIGTERM and waits for its exit. */
  def stop(p: Process): Int = { p.destroy(); p.waitFor() }
}
