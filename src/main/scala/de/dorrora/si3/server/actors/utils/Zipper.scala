/*
 * Moves a file into a zip archive through the JDK zip file system, creating the archive if missing
 * and replacing an entry of the same name.
 */
package de.dorrora.si3.server.actors.utils

import java.net.URI
import java.nio.file.{FileSystems, Files, Path, StandardCopyOption}
import scala.jdk.CollectionConverters.MapHasAsJava

object Zipper {
  private val env = Map(
    "create" -> "true"
  ).asJava

  def move(source: Path, destDir: Path, name: String): Unit = {
    // locate file system by using the syntax defined in java.net.JarURLConnection
    val dest = destDir.toAbsolutePath.toString
    // For destDir /data and name log this gives jar:file:/data/log.zip, with the entry stored as
    // /log.
    val uri = URI.create(s"jar:file:${dest}/${name}.zip")

    val zipfs = FileSystems.newFileSystem(uri, env)
    try {
      val refFile = zipfs.getPath(s"/${name}")
      Files.move(source, refFile, StandardCopyOption.REPLACE_EXISTING)
    } finally {
      zipfs.close()
    }
  }

}
