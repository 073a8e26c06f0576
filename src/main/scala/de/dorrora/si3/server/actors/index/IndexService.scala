/*
 * Keeps a page index in step with the repository and reports its status through an actor.
 * IndexService passes status requests to the Master actor as GetIndexStatus messages. On start,
 * Master compares the repository page counter with the index's last page and, if the index is
 * behind, indexes the missing pages with a four-worker Scope under the reindex behaviour;
 * otherwise it is ready at once. Readiness records the index file size, tells the parent and
 * schedules periodic FlushIndex messages. The header is also flushed when the actor stops.
 */
package de.dorrora.si3.server.actors.index

import java.nio.channels.FileChannel
import java.nio.file._

import akka.actor.{ActorRef, Cancellable, Props}
import de.dorrora.si3.common.{BBuffer, FixedIterator, richerLongWrapper}
import de.dorrora.si3.connector.api.index.{IndexHeaderImmuSize, logger}
import de.dorrora.si3.connector.api.page.{PageCounter, PageHashReader}
import de.dorrora.si3.dedup.index.Index
import de.dorrora.si3.server.actors.core.{IterWork, MasterActor}
import de.dorrora.si3.server.actors.{FlushIndex, IndexIsReady, Message, RichActorRefs, ServerConfig}
import de.dorrora.si3.server.api.{IndexApi, IndexStatus}

import scala.concurrent.Future
import scala.util.Using
import scala.util.control.NonFatal

class IndexService(ref: ActorRef) extends IndexApi {

  import IndexService._

  def status(): Future[IndexStatus] = ref ? new GetIndexStatus()
}

object IndexService {

  import IterWork._

  def props(index: Index.Impl, pageCounter: PageCounter, pageHash: PageHashReader)(implicit conf: ServerConfig): Props =
    Props(new Master(index, pageCounter, pageHash, conf))

  class GetIndexStatus extends Message[IndexStatus]

  class Master(index: Index.Impl, pageCounter: PageCounter, pageHash: PageHashReader, conf: ServerConfig)
    extends MasterActor {

    import context.dispatcher

    /**
     * Refreshed only in indexIsReady, so status reports the size at the last readiness, not after
     * later flushes.
     */
    var indexSize: Long = Files.size(conf.indexFile)

    override def preStart() {
      log.info("Started master")
      val lastPage = pageCounter.get
      // With a counter of 120 and an index last page of 100, pages 101 to 120 (inclusive, 20
      // pages) are indexed; equal or higher index values skip reindexing.
      if (index.lastPage < lastPage) {
        val from = index.lastPage + 1
        logger.info(s"Repo last page p:$lastPage, index last page p:${index.lastPage}. " +
          s"Indexing pages from $from to $lastPage")
        startReindex(from, lastPage)
      } else {
        logger.info("Nothing to index. It is ready. Index utilization {}", index.getFormattedUtilization)
        indexIsReady()
      }
    }

    override def postStop() {
      // Null when stopping before readiness, such as during a reindex, since the task is only
      // scheduled in indexIsReady.
      if (flushTask != null) flushTask.cancel()
      flushIndex()
      log.info("Stopped master")
    }

    def indexIsReady() {
      indexSize = Files.size(conf.indexFile)
      context.parent ! IndexIsReady
      // First flush comes one interval after readiness; the Cancellable is kept so postStop can
      // cancel it.
      flushTask = context.system.scheduler.schedule(conf.indexFlushInterval, conf.indexFlushInterval, self, FlushIndex)
    }

    // the periodic flush of this instance, cancelled when it stops or restarts
    var flushTask: Cancellable = _

    def receive: Receive = {
      case FlushIndex => flushIndex()
      case c: GetIndexStatus =>
        c.success(IndexStatus(indexSize, None, Some(index.getFormattedUtilization)))
    }

    var reindexScope: Scope[Int] = _

    def reindex: Receive = {
      case next: Next =>
        // On completion the behaviour stack pops back to receive and readiness is announced, so
        // periodic flushing starts only after reindexing ends.
        if (reindexScope.next(next)) {
          val took = System.currentTimeMillis - reindexScope.started
          logger.info(s"Indexed {} pages. Index utilization {}. Took {}",
            reindexScope.processed,
            index.getFormattedUtilization,
            took.humanDuration
          )
          context.unbecome()
          reindexScope = null
          indexIsReady()
        }

      case Failed(t, item) =>
        log.error(s"Unrecoverable error during indexing p:$item", t)
        // Rethrowing fails the actor, leaving the outcome to its supervision.
        throw t

      case c: GetIndexStatus =>
        c.success(IndexStatus(
          indexSize,
          Some(s"${reindexScope.done}/${reindexScope.it.size} [${reindexScope.processed} processed]"),
          None
        ))
    }

    def startReindex(from: Int, to: Int) {
      val work: Work[Int] = (page) => pageHash.read(page, x => index.put(x.array, page))
      // Returning true lets the worker go on: missing page files are skipped without logging,
      // other non-fatal errors are logged and skipped.
      val errorHandler: ErrorHandler[Int] = {
        case (_, e: NoSuchFileException) => true
        case (pageId, NonFatal(e)) =>
          logger.error(s"Failed to index page p:$pageId", e)
          true //IGNORE and PROCEED
        case _ => false //ANY OTHER ERROR IS UNRECOVERABLE. Stop worker!
      }
      val range = from to to
      val it = FixedIterator.of(range.iterator, range.size)
      // Assigned before become and start because the reindex handlers read it.
      reindexScope = new Scope(self, workers = 4, exec = context.dispatcher, work = work, errorHandler = errorHandler, it = it)
      // FlushIndex is not matched by reindex, so it falls through to receive and still works
      // during reindexing.
      context.become(reindex orElse receive)
      reindexScope.start()
    }

    // Writes the indexed count and the last page into the index file header
    def flushIndex() {
      Using.resource(FileChannel.open(conf.indexFile, StandardOpenOption.WRITE)) {
        // The 12 bytes are an 8-byte indexed count then a 4-byte last page, written at offset
        // IndexHeaderImmuSize; rewind resets the position so all of them are written.
        cn => BBuffer(12).putLong(index.indexed).putInt(index.lastPage).rewind().write(cn, IndexHeaderImmuSize)
      }
      // Cleared only after the write returns; if it throws, dirty stays set.
      index.dirty = false
    }

    case object StartReindex
  }

}
