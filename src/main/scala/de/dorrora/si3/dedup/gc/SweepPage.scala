/*
 * Decides for one page whether garbage collection deletes it, leaves it, or rewrites it, using the
 * chunk ids recorded as referenced during marking. Pages absent from the store or present in the
 * page track are reported without any change. Otherwise the page's chunks are split into
 * referenced and unreferenced ones. Both changing branches hold the page lock and remove index
 * entries only for this page.
 */
package de.dorrora.si3.dedup.gc

import com.typesafe.scalalogging.Logger
import de.dorrora.si3.common.{Logging, richerLongWrapper}
import de.dorrora.si3.connector.api.chunk.LinkageConsumer
import de.dorrora.si3.connector.api.page.{PageLock, PageModifier, PageStore, PageTrack}
import de.dorrora.si3.dedup.gc.SweepPage.Result
import de.dorrora.si3.dedup.index.Index

/**
  * Sweep phase of the garbage collector, go through each page and delete unused chunks.
  */
trait SweepPage {

  /**
    * Go through the entire chunks of the page and reorganize it if there are some garbage chunks.
    *
    * @param pageId     id of the page
    * @param references reference track of each chunk id in use
    * @return return codes
    */
  def sweep(pageId: Int, references: LinkageConsumer.References): Result

}

object SweepPage {

  /**
   * Outcome of one sweep call; Rewritten carries the counts of kept and removed chunks.
   */
  sealed trait Result

  case object Missing extends Result

  case object Deleted extends Result

  case object Skip extends Result

  case object Locked extends Result

  case class Rewritten(kept: Short, deleted: Short) extends Result

  class Impl(pageTrack: PageTrack,
             pageLock: PageLock,
             index: Index,
             pages: PageStore,
             pageModifier: PageModifier) extends SweepPage with Logging {
    override protected val logger: Logger = newLogger("GC")

    override def sweep(pageId: Int,
                       references: LinkageConsumer.References): SweepPage.Result = {

      if (!pages.contains(pageId)) {
        logger.error("Missing page p:{}", pageId)
        return Missing
      }

      if (pageTrack contains pageId) {
        logger.warn("Page p:{} is locked", pageId)
        return Locked
      }

      val start = System.currentTimeMillis()
      val page = pages get pageId

      // Splits by membership in references. For example, chunks a, b and c with a and c referenced
      // give keep [a, c] and sweep [b], which ends in Rewritten(2, 1).
      val (keep, sweep) = page.chunks.partition(c => references contains c.id)
      if (keep.isEmpty) {
        pageLock lock pageId
        // The finally releases the lock even when deletion or index removal throws.
        try {
          // Nothing to keep
          pageModifier.delete(pageId)
          pageTrack markDeleted pageId
          log(start, pageId, "Page is deleted since it's not referenced")

          // Every chunk is unreferenced here, so each hash is removed from the index for this page
          // only.
          for (c <- sweep) {
            index.remove(c.hash, pageId)
          }
          pages.clear(pageId)
          return Deleted
        } finally {
          pageLock.unlock()
        }
      } else if (keep.nonEmpty && sweep.isEmpty) {
        log(start, pageId, "Each chunk is referenced")
        return Skip
      } else {
        pageLock lock pageId
        try {
          val kept = keep.length.toShort
          val deleted = sweep.length.toShort

          // The page is rewritten with only the referenced chunks before the dropped chunks' index
          // entries are removed.
          pageModifier.update(pageId, keep)

          for (c <- sweep) {
            index.remove(c.hash, pageId)
          }

          log(start, pageId, s"Kept chunks: $kept. Deleted chunks: $deleted")
          pages update pageId
          return Rewritten(kept, deleted)
        } finally {
          pageLock.unlock()
        }
      }

    }

    @inline
    private def log(start: Long, pageId: Int, msg: String): Unit = {
      logger.info(s"Swept page p:${
        pageId
      } (${
        (System.currentTimeMillis() - start).humanDuration
      }). $msg")
    }
  }

}
