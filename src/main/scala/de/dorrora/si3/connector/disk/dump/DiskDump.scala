/*
 * Stores one value of T in a file, turning it into bytes with ser and back with der. read gives
 * None when the file is absent or when reading or decoding fails.
 */
package de.dorrora.si3.connector.disk.dump

import de.dorrora.si3.common.Logging
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.dump.Dump

import java.nio.file.{Files, Path, StandardCopyOption}
import scala.util.control.NonFatal

/**
 * Keeps one value in a file; writes go to a temporary file that is then moved over it.
 */
class DiskDump[T](path: Path, ser: T => Array[Byte], der: Array[Byte] => T) extends Dump[T] with Logging {

  override def read(): Option[T] =
    if (!Files.exists(path)) None
    else try Some(der(Files.readAllBytes(path))) catch {
      // Failures are logged as warnings and treated as no stored value.
      case NonFatal(e) =>
        logger.warn(s"Cannot read dump $path", e)
        None
    }

  override def write(value: T): Unit = {
    // The complete bytes go to a sibling ".tmp" file first. ATOMIC_MOVE then replaces the target
    // in one step, so read sees either the old file or the new one.
    val tmp = path.resolveSibling(s"${path.getFileName}.tmp")
    Files.write(tmp, ser(value))
    Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
  }

}

object DiskDump {

  def apply[T](name: String, ser: T => Array[Byte], der: Array[Byte] => T)(implicit conf: RepoConfig): DiskDump[T] =
    // The file is called name and lives inside conf.dumpDir.
    new DiskDump[T](conf.dumpDir.resolve(name), ser, der)

}
