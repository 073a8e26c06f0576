/*
 * Streams one object's chunks for replication in batches. It walks the object's data links, turns
 * each into chunk entries holding page id and repeat count, and encodes up to `chunksInHashes` of
 * them per batch as a short count followed by the hash. The caller answers with a bitset that
 * selects entries of that batch, and `nextChunk` then reads the selected chunks into the caller's
 * buffer one at a time. Calls should follow the order `nextHashes`, `prepareChunks`, then
 * `nextChunk` until it returns false, because each encode replaces `work` and each prepare filters
 * it.
 */
package de.dorrora.si3.dedup.replication

import de.dorrora.si3.common.{BBuffer, BufferedBitset, require}
import de.dorrora.si3.connector.api.chunk.{ChunkHeader, ChunkReader}
import de.dorrora.si3.connector.api.obj.{LinkToChunkRange, LinkToSingleChunk, ObjectDataLinkage, ObjectReader, RepetitiveLink}
import de.dorrora.si3.connector.api.page.PageStore
import de.dorrora.si3.dedup.DedupConfig

import scala.annotation.tailrec

trait ReplicationSource {
  /** Return up to `chunksInReplicationHashes` chunk hashes. The returned BBuffer must be valid, until the next call.
    * Returns None, if there are no more chunks. */
  def nextHashes(): Option[BBuffer]

  /** The bitset is interpreted in the order of the chunks returned so far since the last call to `nextHashes`. */
  def prepareChunks(bb: BBuffer): Unit

  /** If `prepareChunks` was called, return only chunk selected by this bitset */
  def nextChunk(dest: BBuffer): Boolean

  /** Return the key-values of this object. See ObjectReader for format details. */
  def getKeyValuesList: List[(String, String)]

  def close(): Unit
}

object ReplicationSource {

  trait Factory {
    def create(objectId: String): ReplicationSource
  }

  class FactoryImpl(objReader: ObjectReader.Factory, chunkReader: ChunkReader.Factory, pages: PageStore)(implicit conf: DedupConfig)
      extends Factory {

    def create(objectId: String): ReplicationSource = {
      val obj = objReader.open(objectId)
      val chunk = chunkReader.create()
      new Impl(obj, chunk, pages, conf.chunksInReplicationHashes)
    }
  }

  private[replication] class Impl(objReader: ObjectReader, chunkReader: ChunkReader, pages: PageStore, chunksInHashes: Int) extends ReplicationSource {
    // per chunk: a short repeat count followed by the hash
    private val hashesBuf = BBuffer(chunksInHashes * 22)
    private case class ChunkEntry(chunk: ChunkHeader, pageId: Int, n: Int)

    private var work: List[ChunkEntry] = Nil
    private var next: Option[BBuffer] = None

    /**
     * `consumed` holds entries gathered but not yet encoded. `pending` keeps the rest of the last
     * link's entries when a batch fills partway through a link, such as a long chunk range, so the
     * next call resumes there.
     */
    private var consumed = collection.mutable.ListBuffer.empty[ChunkEntry]
    private var pending = Iterator.empty[ChunkEntry]
    private def processNext = consumed.length < chunksInHashes

    def nextHashes(): Option[BBuffer] = {
      // Leftover entries from a partly used link go first, ahead of any new link.
      consumePending()
      if (processNext) iterHashes()
      else encodeHashes()
    }

    def prepareChunks(bb: BBuffer): Unit = {
      val set = new BufferedBitset(bb)
      // Indexes follow the order of the last batch. With three entries and bits 0 and 2 set, the
      // first and third entries remain.
      work = work.view.zipWithIndex.filter(p => set.contains(p._2)).map(_._1).toList
    }

    /**
     * Each read pulls the head of `work` into `dest` and sets `next`. The recursive call then sees
     * `Some`, clears it and returns true. The call returns false once `work` is empty. Each entry
     * is read with a count of 1, whatever its `n`.
     */
    def nextChunk(dest: BBuffer): Boolean = {
      def readNext(): Unit = {
        if (work.nonEmpty) {
          val e = work.head
          work = work.tail
          val r = chunkReader.read(e.pageId, e.chunk, 1, dest)
          require(r == 0, "TODO")
          next = Some(dest.flip())
        }
      }

      next match {
        case None =>
          if (work.isEmpty) false
          else {
            readNext()
            nextChunk(dest)
          }
        case Some(_) =>
          next = None
          true
      }
    }

    def close(): Unit = {
      objReader.close()
      chunkReader.clear()
    }

    /**
     * Pulls links until a full batch is gathered or the reader runs out, and encodes whatever has
     * been gathered at that point.
     */
    @tailrec private def iterHashes(): Option[BBuffer] = {
      objReader.next() match {
        case None =>
          encodeHashes()

        case Some(l) =>
          pending = readLink(l).iterator
          consumePending()
          if (processNext) iterHashes()
          else encodeHashes()
      }
    }
    private def consumePending(): Unit = {
      while (pending.hasNext && processNext) consumed.append(pending.next())
    }

    private def readLink(l: ObjectDataLinkage): Seq[ChunkEntry] =  l match {
      case l: LinkToSingleChunk =>
        val pid = l.pageId(); val cid = l.chunkId()
        List(ChunkEntry(pages.getChunk(pid, cid), pid, 1))

      case l: RepetitiveLink =>
        val pid = l.pageId(); val cid = l.chunkId(); val n = l.n()
        List(ChunkEntry(pages.getChunk(pid, cid), pid, n))

      case l: LinkToChunkRange =>
        val pid = l.pageId(); val fid = l.fromChunkId(); val tid = l.toChunkId()
        pages.getChunks(pid, fid, tid).map(c => ChunkEntry(c, pid, 1))
    }

    /**
     * Returns None only when nothing is gathered, which ends the stream. Entries beyond one batch
     * stay in `consumed`, and `work` receives the encoded entries in buffer order so the bitset
     * indexes line up.
     */
    private def encodeHashes(): Option[BBuffer] = {
      if (consumed.isEmpty) None
      else {
        hashesBuf.clear()
        var todo = consumed.toList
        val forWork = collection.mutable.ListBuffer.empty[ChunkEntry]
        while (todo.nonEmpty && forWork.length < chunksInHashes) {
          val e = todo.head
          todo = todo.tail
          hashesBuf.putShort(e.n.toShort).put(e.chunk.hash())
          forWork.append(e)
        }
        consumed = todo.to(collection.mutable.ListBuffer)
        work = forWork.toList
        Some(hashesBuf.flip())
      }
    }

    def getKeyValuesList: List[(String, String)] = {
      objReader.getKeyValuesList
    }
  }
}
