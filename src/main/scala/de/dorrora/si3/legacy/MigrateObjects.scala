/*
 * Migrates every legacy object to the new format through an actor that handles one object at a
 * time. The actor collects the legacy headers, hands each to the IO execution context, and gets
 * back a Finished or Failed message that triggers the next one. Each migration reads the old
 * file's chunk records, resolves each chunk through the page store and merges adjacent chunks into
 * linkages written by a fresh appender into a temporary file. The old files are then moved to the
 * trash and the temporary file takes the old object's place. The returned future completes when
 * the actor stops, even if objects remain.
 */
package de.dorrora.si3.legacy

import akka.actor.{ Actor, ActorRefFactory, Props }
import de.dorrora.si3.connector.api.obj.{ ObjectHeader, ObjectStore }
import de.dorrora.si3.connector.api.page.{ ChunkHashSize, PageStore }
import de.dorrora.si3.server.actors.ServerConfig
import scala.concurrent.{ ExecutionContext, Promise, Future }
import de.dorrora.si3.connector.disk.obj.{ DiskObjectLoader, DiskObjectAppender }
import java.nio.file.{ Files, Path, StandardCopyOption }
import de.dorrora.si3.common.{ fail, BBuffer, FileChannelBBuffer, Hash }
import de.dorrora.si3.dedup.backup.Linkage
import scala.util.control.NonFatal

/**
 * Object migrator. The old objects are loaded and converted to the new data-only format. Only
 * objects marked as legacy ([[de.dorrora.si3.connector.api.obj.ObjectHeader.isLegacy]]) are migrated.
 */
object MigrateObjects {
  /**
   * Carries the rebuilt header, which the master stores back into the object store.
   */
  private case class Finished(h: ObjectHeader)
  /** Object failed to migrate. Moved to trash */
  private case class Failed(id: String, e: Throwable)

  /**
   * Runs the migration. Creates the <tt>object</tt> and <tt>objects</tt> directories in [[ServerConfig.tmpOldTrash]].
   * Converts the legacy objects one after another on <tt>ioec</tt>. For each object the old files are moved to
   * [[ServerConfig.tmpOldTrash]].
   */
  def apply(objects: ObjectStore, pages: PageStore)(implicit conf: ServerConfig, arf: ActorRefFactory, ioec: ExecutionContext): Future[Unit] = {
    val p = Promise[Unit]()
    arf.actorOf(Props(new Master(p, objects, pages, conf, ioec)), "migration-obj")
    p.future
  }

  class Master(p: Promise[Unit], objects: ObjectStore, pages: PageStore, conf: ServerConfig, ioec: ExecutionContext) extends Actor {
    /**
     * Built by prepending, so objects are processed in reverse order of the headers. These
     * counters are changed only inside the actor.
     */
    var list = List.empty[ObjectHeader]
    var total = 0
    var done = 0
    var ok = 0

    /**
     * One buffer is shared by all jobs; only one job runs at a time, because runNext is called
     * only after the previous job's message has arrived.
     */
    lazy val buf = BBuffer(4 << 14) // 1 << 16

    override def preStart(): Unit = {
      Files.createDirectories(conf.tmpOldTrash resolve "object")
      Files.createDirectories(conf.tmpOldTrash resolve "objects")
      objects.headers foreach { h ⇒
        if (h.isLegacy) {
          total += 1
          list ::= h
        }
      }
      if (total > 0) {
        Legacy.logger.info("Found {} objects. Starting migration.", total)
        next()
      } else {
        Legacy.logger.info("All objects are already migrated")
        context.stop(self)
      }
    }

    /**
     * The promise succeeds even when objects are left, so callers only learn about the shortfall
     * from this warning.
     */
    override def postStop(): Unit = {
      p.success(())
      if (list.nonEmpty)
        Legacy.logger.warn("Not all objects are migrated [{}/{}], but worker is shutting down.", done, total)
    }

    def receive: Receive = {
      case Finished(h) ⇒
        done += 1
        ok += 1
        objects.update(h)
        Legacy.logger.info("Migrated {}. Migration progress - [{}/{}]", h.id, done, total)
        next()
      case Failed(id, e) ⇒
        done += 1
        Legacy.logger.error(s"Failed to migrate $id. Moving to trash", e)
        // The failed object's file replaces any same-named file in the trash.
        Files.move(conf.objectPath(id), conf.objectTrashDir.resolve(id), StandardCopyOption.REPLACE_EXISTING)
        next()
    }

    def next(): Unit =
      if (list.nonEmpty) runNext()
      else finish()

    def finish(): Unit = {
      Legacy.logger.info("Finished migration of legacy objects. Successfully migrated {} objects.", ok)
      context.stop(self)
    }

    def runNext(): Unit = {
      val header = list.head
      list = list.tail
      ioec execute { () ⇒
        // Migration runs off the actor thread; its result comes back as a message, so the counters
        // and list are still only touched by the actor.
        try self ! Finished(migrate(header, buf.clear(), pages)(conf))
        catch {
          case NonFatal(e) ⇒ self ! Failed(header.id, e)
        }
      }
    }
  }

  def migrate(old: ObjectHeader, buf: BBuffer, pages: PageStore)(implicit conf: ServerConfig): ObjectHeader = {
    val path = conf.objectPath(old.id)
    // Opened first, so a failure to open leaves no appender or temporary file behind.
    val bb = FileChannelBBuffer(path, buf)
    val appenderPath = Files.createTempFile("Si3_DONT_REMOVE_", "_" + old.id)
    val appender = DiskObjectAppender.static(appenderPath, old.id, conf.checkpointThreshold)
    try {
      require(DiskObjectLoader.readObjHeader(old.id, bb).isLegacy, s"'${old.id}' is not a legacy object")
      var linkage: Linkage = null
      // Each record begins with a marker byte, followed by a long page id truncated to Int and a
      // hash of ChunkHashSize bytes. The first other byte ends the loop.
      while (bb.get() == 0x31) {
        val pageId = bb.getLong.toInt
        val hash = bb get ChunkHashSize
        val chunk = pages.get(pageId).findChunk(hash) getOrElse fail(s"Chunk $pageId & ${new Hash(hash)} not found")
        // The first chunk opens a linkage and a chunk that continues it extends it. Any other
        // chunk writes out the current linkage and starts a new one, so a run of consecutive
        // chunks becomes one appended entry.
        if (linkage eq null)
          linkage = new Linkage(pageId, chunk.id, chunk.id, chunk.bytesInData, chunk.bytesInData)
        else if (linkage isNext (pageId, chunk.id))
          linkage next (chunk.bytesInData, chunk.bytesInData)
        else {
          appender.append(linkage.encode, linkage.bytesInData, linkage.dedupBytes)
          linkage = new Linkage(pageId, chunk.id, chunk.id, chunk.bytesInData, chunk.bytesInData)
        }
      }
      // Writes out the last open linkage; an object with no records gets no entries.
      if (linkage ne null)
        appender.append(linkage.encode, linkage.bytesInData, linkage.dedupBytes)

      appender changeDedupSize old.dedupSize

      val h = appender.close()

      // The old files go to the trash before the new file is moved onto the old path.
      move(conf.root resolve "object" resolve h.id, conf.tmpOldTrash resolve "object" resolve h.id)
      move(conf.objectPath(h.id), conf.tmpOldTrash resolve "objects" resolve h.id)
      move(appenderPath, path)

      h
    } finally {
      // On success the temporary file has already been moved, so the delete does nothing; on
      // failure it removes the partial file.
      appender.channel.close()
      bb.close()
      Files.deleteIfExists(appenderPath)
    }
  }

  private def move(p1: Path, p2: Path): Unit =
    Files.move(p1, p2, StandardCopyOption.REPLACE_EXISTING)
}
