package de.dorrora.si3

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.security.MessageDigest
import java.time.Duration

import com.typesafe.config.ConfigFactory
import spray.json._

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

  /** A request to http://127.0.0.1:port/api + path; a String body goes as JSON, bytes as octets. */
  def call(port: Int, method: String, path: String, body: Any = null): HttpResponse[Array[Byte]] = {
    val (publisher, contentType) = body match {
      case s: String => (HttpRequest.BodyPublishers.ofString(s), "application/json")
      case b: Array[Byte] => (HttpRequest.BodyPublishers.ofByteArray(b), "application/octet-stream")
      case _ => (HttpRequest.BodyPublishers.noBody(), "application/octet-stream")
    }
    val req = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$port/api$path")).timeout(Duration.ofSeconds(60))
      .header("Content-Type", contentType).method(method, publisher).build()
    http.send(req, HttpResponse.BodyHandlers.ofByteArray())
  }

  /** The text answer of a request that must succeed (200). */
  def ok(port: Int, method: String, path: String, body: Any = null): String = {
    val r = call(port, method, path, body)
    val text = new String(r.body(), UTF_8)
    if (r.statusCode() != 200) throw new AssertionError(s"$method $path answered ${r.statusCode()}: $text")
    text
  }

  def okJson(port: Int, method: String, path: String, body: Any = null): JsValue = ok(port, method, path, body).parseJson

  def sha1(data: Array[Byte]): Array[Byte] = MessageDigest.getInstance("SHA-1").digest(data)

  /** The hash list of a backup: per chunk its repeat count (short) and SHA-1. */
  def hashes(chunks: Seq[(Array[Byte], Int)]): Array[Byte] = {
    val b = ByteBuffer.allocate(22 * chunks.size)
    chunks.foreach((data, n) => b.putShort(n.toShort).put(sha1(data)))
    b.array()
  }

  /** Backs up `chunks` (data, repeat count) as object `id` the way a client does, sending the data of every chunk the
   * server reports missing, then the key values; returns the object header of the finished backup. */
  def backup(port: Int, id: String, chunks: Seq[(Array[Byte], Int)], values: Map[String, String] = Map.empty,
             comp: String = null): JsObject = {
    val sid = ok(port, "POST", "/backup", s"""{"id":"$id","overwrite":false${Option(comp).fold("")(c => s""","comp":"$c"""")}}""")
    val missing = call(port, "PUT", s"/backup/$sid/hashes", hashes(chunks)).body()
    for (((data, _), i) <- chunks.zipWithIndex if (missing(i >> 3) & (1 << (i & 7))) != 0)
      ok(port, "PUT", s"/backup/$sid/append", data)
    values.foreach((k, v) => ok(port, "PUT", s"/backup/$sid", s"""{"key":"$k","value":"$v"}"""))
    okJson(port, "DELETE", s"/backup/$sid").asJsObject
  }

  /** The whole data of object `id`, restored in reads of 64 KiB. */
  def restore(port: Int, id: String): Array[Byte] = {
    val sid = ok(port, "POST", "/restore", s"""{"id":"$id"}""")
    val out = new java.io.ByteArrayOutputStream()
    var part = Array.emptyByteArray
    while ({ part = call(port, "GET", s"/restore/$sid/read/65536").body(); out.write(part); part.length == 65536 }) ()
    ok(port, "DELETE", s"/restore/$sid")
    out.toByteArray
  }

  /** The expected content of a backup of `chunks`. */
  def content(chunks: Seq[(Array[Byte], Int)]): Array[Byte] = chunks.flatMap((data, n) => Seq.fill(n)(data)).flatten.toArray

  def randomBytes(seed: Long, size: Int): Array[Byte] = { val a = new Array[Byte](size); new java.util.Random(seed).nextBytes(a); a }

  /** Polls `f` every 100 ms until it gives a value, for at most 30 s. */
  def eventually[T](what: String)(f: => Option[T]): T = {
    val deadline = System.currentTimeMillis() + 30000
    var r = f
    while (r.isEmpty && System.currentTimeMillis() < deadline) { Thread.sleep(100); r = f }
    r.getOrElse(throw new AssertionError(s"Timed out waiting for $what"))
  }

  /** Waits until the server on `root` has written RUNNING to its status file: its index is ready for backups. */
  def awaitRunning(root: Path): Unit = eventually("RUNNING in the status file") {
    val f = root.resolve("status")
    Option(Files.exists(f) && Files.readAllLines(f).asScala.headOption.contains("RUNNING")).filter(identity)
  }

  def deleteTree(p: Path): Unit =
    if (Files.exists(p)) Files.walk(p).sorted(java.util.Comparator.reverseOrder()).forEach(f => Files.delete(f))
}
