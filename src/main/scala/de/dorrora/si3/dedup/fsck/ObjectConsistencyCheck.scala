/*
 * Checks one stored object by opening a reader, walking its links in order and testing each
 * against the page store, then comparing the bytes those links cover with the object size in the
 * header. run handles absent objects and the reader's lifecycle, while process clears any earlier
 * corruption record, collects missing links and persists them only when some were found. A lookup
 * that misses is retried once after forcing the page to refresh. Missing links take precedence
 * over a size mismatch in the final result.
 */
package de.dorrora.si3.dedup.fsck

import com.typesafe.scalalogging.Logger
import de.dorrora.si3.common.Logging
import de.dorrora.si3.common.Types.PageId
import de.dorrora.si3.common.richerLongWrapper
import de.dorrora.si3.connector.api.chunk.LinkageConsumer
import de.dorrora.si3.connector.api.obj.ObjectReader.Factory
import de.dorrora.si3.connector.api.obj._
import de.dorrora.si3.connector.api.page.PageStore

import scala.util.control.NonFatal

/**
  * Is able to perform object consistency check. It means that each object of the collection will be deeply parsed in
  * order to extract links that points to the object payload. Those links will be then tested against the page store.
  * For instance, some pages may have been deleted accidentally.
  */
trait ObjectConsistencyCheck {

  /**
    * Perform the consistency check on the given object. Corrupted object accumulates the missing links into the
    * [[de.dorrora.si3.connector.api.obj.ObjectCorruptionsStore]].
    */
  def run(objectId: String): ObjectConsistencyCheck.Result
}

object ObjectConsistencyCheck {

  trait Result

  object Result {

    case object OK extends Result

    case object Missing extends Result

    /**
     * b is the number of bytes short, for example objSize 100 with 90 restored gives
     * NotEnoughData(10); TooManyData holds the excess the same way.
     */
    case class NotEnoughData(b: Long) extends Result

    case class TooManyData(b: Long) extends Result

    case class UnexpectedError(e: Throwable) extends Result

    /**
     * Counts are taken from the collected missing links: distinct pages and total chunks.
     */
    case class MissingData(pages: Int, chunks: Long) extends Result

  }

  lazy val logger: Logger = Logging.newLogger("OCCK")

  /**
    *
    * @param factory       to read the objects.
    * @param store         to check if pages are existing.
    * @param corruptsStore to store the missing links.
    * @param objectTrack   to skip objects deleted after the check started.
    */
  class Impl(factory: Factory, store: PageStore, corruptsStore: ObjectCorruptionsStore, objectTrack: DeletedObjectsTrack) extends ObjectConsistencyCheck {

    lazy val logger: Logger = Logging.newLogger("OCCK")

    /**
     * Opens the object only if the factory reports it present; any non-fatal failure during
     * reading becomes UnexpectedError instead of propagating.
     */
    override def run(objectId: String): Result = {
      if (!factory.hasObject(objectId)) {

        // An object deleted after the check began is not an inconsistency, so it counts as OK
        // rather than Missing.
        if (objectTrack.contains(objectId)) {
          logger.warn("{} - Skipped because it was deleted after OCCK start", objectId: Any)
          Result.OK
        } else {
          logger.warn("Check for '{}' has not been ran. Object is missing.", objectId)
          Result.Missing
        }

      } else {
        val start = System.currentTimeMillis()
        // Starts as null so the finally block closes the reader only when open succeeded.
        var reader: ObjectReader = null

        try {
          reader = factory.open(objectId)
          process(objectId, reader, start)
        } catch {
          // Fatal throwables are not matched by NonFatal and still escape after the reader is
          // closed.
          case NonFatal(ex) =>
            logger.error(s"$objectId - Unexpected error. ${dur(start)}", ex)
            Result.UnexpectedError(ex)
        } finally {
          if (reader != null)
            reader.close()
        }
      }
    }

    private def dur(start: Long): String = (System.currentTimeMillis() - start).humanDuration

    private def process(id: String, reader: ObjectReader, start: Long): Result = {

      val objSize = reader.header.objectSize
      val corrupts = LinkageConsumer.empty

      // reset at first...so that the corrupt file will be created only if needed
      if (corruptsStore.contains(id))
        corruptsStore.deleteFile(id)

      // restored is the running sum of bytesInData over every chunk found so far; links that are
      // missing add nothing to it.
      def iter(restored: Long): Result =
        reader.next() match {
          // Once any link is missing, restored is necessarily short, so the size checks below are
          // skipped and MissingData is reported instead.
          case None if corrupts.map.nonEmpty =>
            val (pages, chunks) = (corrupts.pages, corrupts.chunks)
            logger.error("{} - Missing {} chunk among {} pages. {}", id, chunks, pages, dur(start))
            corruptsStore.persist(id, corrupts)
            Result.MissingData(pages = pages, chunks = chunks)

          case None if restored < objSize =>
            logger.error("{} - Not enough data: {}/{}. {}", id, restored, objSize, dur(start))
            Result.NotEnoughData(objSize - restored)

          case None if restored > objSize =>
            logger.error("{} - Too many data: {}/{}. {}", id, restored, objSize, dur(start))
            Result.TooManyData(restored - objSize)

          case None =>
            logger.info("{} - Success. {}", id, dur(start))
            Result.OK

          // A missing page is logged only the first time it is seen, because hasPage is tested
          // before consume records it.
          case Some(l) if !store.contains(l.pageId) =>
            if (!corrupts.hasPage(l.pageId))
              logger.error("{} - Missing page p:{}. {}", id, l.pageId: Any, dur(start))
            corrupts.consume(l)
            iter(restored)

          // A range lookup returns Left with the absent chunks or Right with all chunks in the
          // range.
          case Some(r: LinkToChunkRange) =>
            // the page may be outdated, so look again after a forced update
            def reload: Result = {
              store.forceUpdate(r.pageId)
              store.get(r.pageId).findChunks(r.fromChunkId, r.toChunkId) match {
                case Left(chunks) =>
                  logger.error("{} - Missing chunks p:{} cs:{}. {}", id, r.pageId: PageId, chunks, dur(start))
                  // Each absent chunk is turned into a linkage on this page so the stored record
                  // names individual chunks.
                  chunks.toLinkages(r.pageId).foreach(corrupts.consume)
                  iter(restored)
                case Right(chunks) =>
                  val sum = chunks.view.map(_.bytesInData).sum
                  iter(restored + sum)
              }
            }

            // The first miss goes to reload; only a miss after the forced update is treated as
            // missing.
            store.get(r.pageId).findChunks(r.fromChunkId, r.toChunkId) match {
              case Left(_) => reload
              case Right(chunks) =>
                val sum = chunks.view.map(_.bytesInData).sum
                iter(restored + sum)
            }

          case Some(s: LinkToSingleChunk) =>
            def reload: Result = {
              store.forceUpdate(s.pageId)
              store.get(s.pageId).findChunk(s.chunkId) match {
                case None =>
                  logger.error("{} - Missing chunk p:{} c:{}. {}", id, s.pageId: PageId, s.chunkId, dur(start))
                  corrupts.consume(s)
                  iter(restored)
                case Some(chunk) =>
                  iter(restored + chunk.bytesInData)
              }
            }

            store.get(s.pageId).findChunk(s.chunkId) match {
              case None => reload
              case Some(chunk) =>
                iter(restored + chunk.bytesInData)
            }

          // A repetitive link points at one chunk used n times.
          case Some(s: RepetitiveLink) =>
            def reload: Result = {
              store.forceUpdate(s.pageId)
              store.get(s.pageId).findChunk(s.chunkId) match {
                case None =>
                  logger.error("{} - Missing chunk p:{} c:{}. {}", id, s.pageId: PageId, s.chunkId, dur(start))
                  // Recorded as a single-chunk link, since the chunk itself is what is missing
                  // regardless of n.
                  corrupts.consume(LinkToSingleChunk(s.pageId, s.chunkId))
                  iter(restored)
                case Some(chunk) =>
                  // The chunk's bytes count n times, e.g. 4096 bytes with n = 3 adds 12288.
                  iter(restored + chunk.bytesInData * s.n)
              }
            }

            store.get(s.pageId).findChunk(s.chunkId) match {
              case None => reload
              case Some(chunk) =>
                iter(restored + chunk.bytesInData * s.n)
            }
        }

      // Counting starts at zero bytes and ends when the reader returns None.
      iter(0)
    }

  }

}
