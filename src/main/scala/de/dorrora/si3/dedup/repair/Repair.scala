/*
 * Repairs pages whose chunks were recorded as corrupted by copying matching chunks back from older
 * page bodies in the trash directory. start walks every page in the corruption store and calls
 * repairSinglePage for each one. repairSinglePage builds a map of chunk id to header and source
 * file, first from the page's current body and then from trash copies of that page. The merged map
 * is handed to the page modifier, recovered hashes are re-indexed, and the page store is updated.
 * Chunk ids found in the trash are removed from the caller's bitset, so whatever stays in it was
 * not repaired.
 */
package de.dorrora.si3.dedup.repair

import com.typesafe.scalalogging.Logger
import de.dorrora.si3.common.{Hash, Logging}
import de.dorrora.si3.connector.api.chunk.MissingChunks
import de.dorrora.si3.connector.api.obj.ObjectCorruptionsStore
import de.dorrora.si3.connector.api.page.{PageContentLoader, PageLock, PageModifier, PageStore, PageTrack}
import de.dorrora.si3.connector.api.{RepoConfig, chunk}
import de.dorrora.si3.dedup.index.Index

import scala.collection.mutable
import scala.collection.mutable.ListBuffer

trait Repair {

  def start(): Repair.RepairStatus

  def repairSinglePage(pageId: Int, missedChunks: mutable.BitSet): Long

}

object Repair {

  /**
   * repairedChunks is the number of chunk ids cleared from the bitsets, and notRepairedChunks is
   * the number left over; together they add up to every chunk id that was listed.
   */
  case class RepairStatus(effectedPages: List[Int],
                          repairedChunks: Int,
                          totalBytesInData: Long,
                          notRepairedChunks: Int
                         )

  val pageContentTypeSize: Int = 4

  class Impl(pageTrack: PageTrack,
             pageLock: PageLock,
             index: Index,
             pages: PageStore,
             modifier: PageModifier,
             corruptsStore: ObjectCorruptionsStore,
             loader: PageContentLoader
            )(implicit conf: RepoConfig) extends Repair {

    lazy val logger: Logger = Logging.newLogger("REPAIR")

    /**
     * The corruption store is cleared after the loop even if chunks stay unrepaired, so those
     * chunks are only reported in the error log.
     */
    override def start(): RepairStatus = {
      var all: Int = 0
      var left: Int = 0
      var totalBytesInData: Long = 0

      logger.info("Started full repair")
      val corruptsListMap = corruptsStore.corruptsList().map
      corruptsListMap.foreach { case (page, missedChunks) =>
        logger.info(s"p:$page - Started")
        // The size is read before the call, because repairSinglePage removes the ids it finds from
        // missedChunks.
        all += missedChunks.size
        totalBytesInData += repairSinglePage(page, missedChunks)
        logger.info(s"p:$page - Finished")

        if (missedChunks.nonEmpty) {
          left += missedChunks.size
          val notRepaired = MissingChunks(missedChunks.iterator).toString()
          logger.error(s"p:$page - Not repaired chunks: $notRepaired")
        }
      }
      corruptsStore.clear()
      logger.info("Finished full repair")
      RepairStatus(corruptsListMap.keys.toList, all - left, totalBytesInData, left)
    }

    /**
     *
     * @param pageId         page to repair
     * @param missedChunks id of all chunks missed in this page; found chunks are removed from it
     * @return Total bytes in data of the repaired chunks
     */
    override def repairSinglePage(pageId: Int, missedChunks: mutable.BitSet): Long = {
      // Pages in the page track or the shared page are skipped with their bitset untouched, so
      // start counts all of their chunks as not repaired.
      if (pageTrack.contains(pageId) || pageId == pages.getSharedPage) {
        logger.warn(s"Page p:$pageId is locked")
        return 0
      }

      // load all existing chunks of the page
      val chunksMap = mutable.SortedMap.empty[Short, (chunk.ChunkHeader, java.nio.file.Path)]
      val loaded = loadExistingChunks(pageId, chunksMap)
      logger.debug(s"p:$pageId - Existing:$loaded, missing:${missedChunks.size}")

      // Because chunksMap is sorted by id, it ends up holding existing and recovered chunks in id
      // order.
      val (totalBytesInData, chunksToRepair) = iterateTrash(pageId, missedChunks, chunksMap)

      // The write uses every entry, including the chunks that were already present, each read from
      // its own file path.
      if (chunksToRepair.nonEmpty)
        this.modifier.updateAndRemove(pageId, chunksMap.values.toList, oldPagesFix = false)

      chunksToRepair.foreach { ch =>
        this.index.put(ch.hash, pageId)
      }

      this.pages.update(pageId)
      totalBytesInData
    }

    private def loadExistingChunks(pageId: Int, chunksMap: mutable.SortedMap[Short, (chunk.ChunkHeader, java.nio.file.Path)]): Int = {
      if (loader.hasPage(pageId)) {
        val existing = loader.load(pageId)
        chunksMap.addAll(existing.chunks.toList.map(chunkHeader => (chunkHeader.id, (chunkHeader, conf.pageBodyPath(pageId)))))
        existing.chunks.size
      } else {
        0
      }
    }

    /**
     * Trash copies are read one at a time and reading stops once no ids are missing; the first
     * copy that holds an id wins.
     */
    private def iterateTrash(pageId: Int, missedChunks: mutable.BitSet, chunksMap: mutable.SortedMap[Short, (chunk.ChunkHeader, java.nio.file.Path)]): (Long, Seq[chunk.ChunkHeader]) = {
      val total = missedChunks.size
      // all missing chunks, search in trash
      var found: Int = 0
      var totalBytesInData: Long = 0
      val chunksToRepair = ListBuffer.empty[chunk.ChunkHeader]

      val it = loader.iterPagesFor(pageId, conf.pageTrashDir)
      while (it.hasNext && missedChunks.nonEmpty) {
        val next = it.next()
        next._1.chunks.foreach { chunkHeader =>
          if (missedChunks.contains(chunkHeader.id)) {
            // only take chunks not already present
            if (!chunksMap.contains(chunkHeader.id)) {
              val pageBodyFilePath = next._2
              logger.debug(s"p:$pageId - c:${chunkHeader.id} h:${new Hash(chunkHeader.hash)} bid:${chunkHeader.bytesInData} found in file $pageBodyFilePath")
              chunksMap.addOne(chunkHeader.id, (chunkHeader, pageBodyFilePath))
              chunksToRepair.addOne(chunkHeader)
              totalBytesInData += chunkHeader.bytesInData
            }
            found += 1
            missedChunks.remove(chunkHeader.id)
          }
        }
      }
      logger.debug(s"p:$pageId - Found chunks: $found/$total")
      (totalBytesInData, chunksToRepair.toList)
    }
  }

}
