package de.dorrora.si3.connector.disk.utils

import de.dorrora.si3.connector.api.utils.DirSize

import java.nio.file.{Files, Path}
import scala.util.Using

/**
 * Total size of the regular files under a directory, 0 if it is missing.
 */
object DiskDirSize extends DirSize {

  def of(dir: Path): Long =
    if (!Files.exists(dir)) 0L
    else Using.resource(Files.walk(dir)) { s =>
      s.filter(p => Files.isRegularFile(p)).mapToLong(p => Files.size(p)).sum()
    }

}
