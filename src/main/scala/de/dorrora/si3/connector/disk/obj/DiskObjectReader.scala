/*
 * Opens object files for reading and hands out their links one at a time. The factory reads either
 * a whole object file, found by id through the repo config, or a snapshot up to its recorded size,
 * without key-values. `read` opens the buffer, reads and checks the header and moves to the links,
 * then passes the buffer to a `DiskObjectReader` that owns it from then on. The reader decodes
 * links from the buffer's current position until a decode yields `None` or the position reaches
 * `limit`.
 */
package de.dorrora.si3.connector.disk.obj

import de.dorrora.si3.common.{Errors, FileChannelBBuffer, fail}
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.obj.{ObjectAppender, ObjectDataLinkage, ObjectHeader, ObjectReader}

import java.nio.file.{Files, Path}
import scala.util.control.NonFatal

/**
 * Reads the links of an object file in file order, up to the EOF magic or limit bytes.
 *
 * @param keyValues whether the file has key-values (not for snapshots)
 */
class DiskObjectReader(override val header: ObjectHeader, bb: FileChannelBBuffer, limit: Long, keyValues: Boolean) extends ObjectReader {

  /**
   * Set once a decode returns `None`, so later calls return `None` without reading past the end
   * magic again.
   */
  private var done = false

  override def next(): Option[ObjectDataLinkage] =
    // For a snapshot, `limit` is its size when taken, so links appended later are not read; whole
    // objects use `Long.MaxValue`.
    if (done || bb.position() >= limit) None
    else {
      val link = ObjectDataLinkage.decode(bb)
      done = link.isEmpty
      link
    }

  override def foreach[U](f: ObjectDataLinkage => U): Unit = {
    var link = next()
    while (link.isDefined) {
      f(link.get)
      link = next()
    }
  }

  override def getKeyValuesList: List[(String, String)] =
    if (!keyValues) Nil
    else {
      // The key-values are read from elsewhere in the file, so the position is saved and restored,
      // letting `next()` carry on where it stopped.
      val pos = bb.position()
      val list = DiskObjectLoader.listObjValues(header.id, bb)
      bb.position(pos)
      list
    }

  override def close(): Unit = bb.close()

}

object DiskObjectReader {

  val BufferSize: Int = 64 * 1024

  class Factory(implicit conf: RepoConfig) extends ObjectReader.Factory {

    def open(objectId: String): ObjectReader = read(objectId, conf.objectPath(objectId), Long.MaxValue, keyValues = true)

    def open(snap: ObjectAppender.Snap): ObjectReader = read(snap.id, snap.path, snap.size, keyValues = false)

    def hasObject(objectId: String): Boolean = Files.exists(conf.objectPath(objectId))

  }

  /**
   * If any step fails, the buffer is closed before the exception is rethrown, so a failed open
   * leaves no channel open.
   */
  private def read(id: String, path: Path, limit: Long, keyValues: Boolean): ObjectReader = {
    val bb = FileChannelBBuffer(path, BufferSize)
    try {
      val header = DiskObjectLoader.readObjHeader(id, bb)
      if (header.isLegacy) fail(id, Errors.ObjectVersionNotSupported)
      // The header read leaves the position elsewhere, so it is moved to the start of the links
      // before the reader takes over.
      bb.position(ObjectHeader.newestLinksOffset(id))
      new DiskObjectReader(header, bb, limit, keyValues)
    } catch {
      case NonFatal(e) =>
        bb.close()
        throw e
    }
  }

}
