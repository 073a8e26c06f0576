/*
 * Holds the store settings contract: an implicit root path that prepare checks is absolute, and
 * typed reads over a Typesafe config. TypesafeProvider supplies the config c, and its RichConfig
 * wrapper adds optional reads, a range-checked short, root-relative paths and millisecond
 * durations. Because root is implicit, getPath calls inside a provider resolve relative entries
 * against the store root with no extra argument. prepare returns this, so it can be chained right
 * after construction.
 */
package de.dorrora.si3.common

import java.nio.file.{Files, Path, Paths, StandardOpenOption}
import java.util.concurrent.TimeUnit

import com.typesafe.config.{Config => TypesafeConfig}

import scala.concurrent.duration.FiniteDuration

trait Config {
  implicit def root: Path

  /**
   * Fails with a ServerException when root is relative, since getPath would otherwise produce
   * relative paths.
   */
  def prepare(): this.type = {
    require(root.isAbsolute, "Si3 Store root path should be absolute")
    this
  }
}

object Config {

  trait TypesafeProvider extends Config {
    protected def c: TypesafeConfig

    implicit class RichConfig(c: TypesafeConfig) {
      def getStringOpt(path: String): Option[String] =
        (if (c.hasPath(path)) Some(c.getString(path)) else None)

      def getIntOpt(path: String): Option[Int] =
        (if (c.hasPath(path)) Some(c.getInt(path)) else None)

      def getShort(path: String): Short = {
        val x = c.getInt(path)
        // Only the upper bound is checked here: a value of 40000 fails, while 300 passes as 300.
        require(x <= Short.MaxValue, s"Config '$path' with value '$x' is bigger than '${Short.MaxValue}'")
        x.asInstanceOf[Short]
      }

      /** Resolves a relative path against the implicit 'parent' path; absolute paths are kept */
      def getPath(confPath: String)(implicit parent: Path): Path = {
        val strPath = c.getString(confPath)
        val p = Paths.get(strPath)
        // Example: "data" under parent /srv/si3 gives /srv/si3/data, while "/tmp/x" stays as it
        // is.
        if (p.isAbsolute) p else parent.resolve(strPath)
      }

      def getFinDuration(path: String): FiniteDuration = {
        // toMillis truncates, so a setting of "1500us" becomes 1 millisecond.
        FiniteDuration.apply(c.getDuration(path).toMillis, TimeUnit.MILLISECONDS)
      }

      def writeToFile(path: Path): Unit = {
        // Renders the whole tree of the wrapped config and replaces any earlier contents of the
        // file.
        Files.write(path, c.root().render().utf8bytes, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
      }
    }

  }

}
