package de.dorrora.si3.connector.disk.utils

import de.dorrora.si3.common.{ Logging, TrashDirTracker }
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.utils.PurgeTrash

import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.{ Files, NoSuchFileException, Path }
import java.time.Instant
import java.util.stream.Stream
import scala.util.Using

class DiskPurgeTrash(implicit conf: RepoConfig) extends PurgeTrash with Logging {

  /**
   * Purge Page Trash
   *
   * @param timestamp
   *   purge all older than this timestamp
   * @return
   *   bytes purged
   */
  override def pages(timestamp: Instant): Long = purge(timestamp, Files.list(conf.pageTrashDir))

  /**
   * Purge Object Trash
   *
   * @param timestamp
   *   purge all older than this timestamp
   * @return
   *   bytes purged
   */
  override def objects(timestamp: Instant): Long = purge(timestamp, Files.list(conf.objectTrashDir))

  private def purge(timestamp: Instant, stream: Stream[Path]): Long = {
    var size = 0L
    // Using closes the stream from Files.list, which holds an open directory handle.
    Using.resource(stream)(x => {
      x.forEach { p =>
        try {
          val attr = Files.readAttributes(p, classOf[BasicFileAttributes])
          // The size is counted and the tracker lowered only for a file this delete removed.
          if (attr.lastModifiedTime().toInstant.isBefore(timestamp) && Files.deleteIfExists(p)) {
            TrashDirTracker.minus(attr.size)
            size = size + attr.size()
          }
        } catch {
          // A file removed between listing and reading its attributes is skipped and not counted.
          case _: NoSuchFileException => // ignore
        }
      }
    })
    size
  }
}
