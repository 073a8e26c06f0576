/*
 * Builds the program's configuration by layering an optional INI file over the Typesafe defaults
 * and reading the "si3" subtree into a MainConfig. The INI file is named by the "config.inifile"
 * system property, and the keys in its DEDUP section are prefixed with "si3." so that they land in
 * that subtree. fromConfig also reads the first byte of the root's MIGRATION file into the
 * migration mode. MainConfig exposes the derived paths and settings, and prepare checks the
 * endpoint type before delegating upward.
 */
package de.dorrora.si3

import cache.CacheConfig
import common.BBuffer
import http.HttpConfig
import legacy.LegacyConfig
import server.actors.ServerConfig

import com.typesafe.config.{Config, ConfigFactory}
import org.ini4j.Ini

import java.nio.channels.FileChannel
import java.nio.file.{ Files, Path, Paths, StandardOpenOption }
import scala.concurrent.duration.{ DurationInt, FiniteDuration }
import scala.jdk.CollectionConverters.*
import scala.util.{ Failure, Success, Try, Using }

object MainConfig:

  def load(): MainConfig =
    try
      fromConfig(defaultIni())
    catch
      // Any failure ends the process with status 1, and the stack trace is printed directly when
      // error logging is off so the cause is still visible.
      case t: Throwable =>
        logger.error("Error during loading configuration", t)
        if !logger.underlying.isErrorEnabled then t.printStackTrace()
        sys.exit(1)

  def fromConfig(c: Config): MainConfig =
    val si3  = c.getConfig("si3")
    val root =
      // "defaultRepoPath" takes precedence over "paths.root" when both are set.
      if si3.hasPath("defaultRepoPath") then Paths.get(si3.getString("defaultRepoPath"))
      else Paths.get(si3.getString("paths.root"))
    // MainConfig's second parameter list picks up this implicit root.
    implicit val rootPath: Path = root
    // migration mode is the first byte of the MIGRATION file, 0 if there is none
    val migr: Byte =
      if !Files.exists(root.resolve("MIGRATION")) then 0
      else Using.resource(FileChannel.open(root.resolve("MIGRATION"), StandardOpenOption.READ))(BBuffer(1).read(_).get())
    val conf = MainConfig(
      si3,
      si3.getString("label"),
      si3.getString("uuid")
    )
    // Mode is set after construction because it is a var, not a constructor field; the Byte widens
    // with its sign, so 0xFF becomes -1.
    conf.newMigrationMode(migr)
    if c.getBoolean("logConfigOnStart") then
      logger.info("Successfully loaded configs:")
      logDefaults(c)
      si3.entrySet().asScala.toArray.sortBy(_.getKey).foreach(e => logger.info("si3.{} = {}", e.getKey, e.getValue.unwrapped()))
    conf

  private def logDefaults(c: Config): Unit =
    List(
      "os.name",
      "os.arch",
      "os.version",
      "java.version",
      "java.runtime.version",
      "java.class.version",
      "java.vm.name",
      "java.vm.vendor",
      "java.vm.version"
    ).foreach(path => logger.info("{} = {}", path, c.getAnyRef(path)))

  def defaultIni(): Config =
    loadIni("config.inifile", "DEDUP") match
      case None      => ConfigFactory.load()
      // withFallback only fills keys the INI file lacks, so INI values override the defaults.
      case Some(ini) => ini `withFallback` ConfigFactory.load()

  def loadIni(prop: String, section: String): Option[Config] =
    Option(System.getProperty(prop)).map(Paths.get(_).toFile).flatMap { f =>
      Try {
        val map = Ini(f).get(section).asScala.map { case (k, v) =>
          val value =
            // For example, "\"abc\"" becomes abc; a lone quote character passes both checks, and
            // substring(1, 0) throws, so Try turns it into a warning and None.
            if v.startsWith("\"") && v.endsWith("\"") then v.substring(1, v.length - 1)
            else v
          s"si3.$k" -> value
        }
        ConfigFactory.parseMap(map.asJava)
      } match
        case Success(conf) =>
          Some(conf)
        case Failure(e) =>
          logger.warn(s"Could not load/parse $f", e)
          None
    }

case class MainConfig(c: Config, label: String, uuid: String)(implicit val root: Path)
    extends HttpConfig with LegacyConfig with CacheConfig.TypesafeProvider
    with ServerConfig.TypesafeProvider:

  val eventsDir: Path      = c.getPath("paths.eventsDir")
  val statusFile: Path     = c.getPath("paths.statusFile")
  val endpointType: String = c.getString("endpoint")
  val port: Int            = c.getInt("port")

  val lockFile: Path        = root resolve "LOCK"
  val lastRunConfFile: Path = root resolve "last-run.conf"
  /**
   * Checked once at construction, so a later persistConfig does not change it for this instance.
   */
  val isFreshStart: Boolean = !Files.exists(lastRunConfFile)

  val clientTimeout: FiniteDuration = 20.seconds

  private var mm = 0

  def migrationMode: Int                 = mm
  def newMigrationMode(m: Int): Unit = mm = m

  def persistConfig(): Unit = c.writeToFile(lastRunConfFile)

  override def prepare(): this.type =
    // An unknown endpoint type throws IllegalArgumentException before super.prepare runs.
    require(endpointType == "http" || endpointType == "thrift", "Unknown endpoint type " + endpointType)
    super.prepare()
