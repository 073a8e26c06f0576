package de.dorrora.si3.dedup.restore

import de.dorrora.si3.common.{BBuffer, Errors, FixedIterator, MaxChunkSize, fail}
import de.dorrora.si3.connector.api.chunk.{ChunkHeader, ChunkReader}
import de.dorrora.si3.connector.api.encryption.Encryption
import de.dorrora.si3.connector.api.obj.{LinkToChunkRange, LinkToSingleChunk, ObjectReader, RepetitiveLink}
import de.dorrora.si3.connector.api.page.PageStore

/**
 * A restore session: the object's data, the decoded chunk bodies in link order.
 */
trait Restore {

  /** Fills the buffer completely unless the object ends, then flips it. Returns the bytes read. */
  def read(buffer: BBuffer): Int

  /** Returns the bytes actually skipped, fewer than asked only at the end of the object. */
  def skip(bytes: Long): Long

  /** The next read starts at byte 0 again. */
  def rewind(): Unit

  def close(): Unit

  def getValue(key: String): Option[String]
}

object Restore {

  class Deps(val chunkReader: ChunkReader.Factory, val pages: PageStore, val encrypt: Encryption.Factory)

  trait Factory {
    def apply(objectId: String): Restore
  }

  class FactoryImpl(objects: ObjectReader.Factory, deps: Deps) extends Factory {
    def apply(objectId: String): Restore = new Impl(objects, deps, objectId)
  }

  /** What is left of the current link. */
  private[restore] sealed trait Work
  private[restore] final case class Chunks(pageId: Int, chunks: FixedIterator[ChunkHeader]) extends Work
  private[restore] final case class Repeat(pageId: Int, chunk: ChunkHeader, left: Int) extends Work

  private[restore] class Impl(objects: ObjectReader.Factory, deps: Deps, objectId: String) extends Restore {

    private var reader: ObjectReader = objects.open(objectId)
    private val cr: ChunkReader = deps.chunkReader.create()
    // Rest of a chunk split across reads or skips, flipped.
    private val carry: BBuffer = BBuffer(MaxChunkSize).flip()
    private var work: Work = null
    private var closed = false

    def read(buffer: BBuffer): Int = {
      val start = buffer.position()
      buffer.putSafely(carry)
      while (buffer.hasRemaining() && fill(buffer)) {}
      val n = buffer.position() - start
      buffer.flip()
      n
    }

    def skip(bytes: Long): Long = {
      var todo = bytes
      val fromCarry = math.min(todo, carry.remaining().toLong).toInt
      carry.skip(fromCarry)
      todo -= fromCarry

      while (todo > 0 && (work != null || nextLink())) {
        work match {
          case null =>
          case Chunks(pageId, chunks) =>
            while (todo > 0 && chunks.hasNext) {
              val chunk = chunks.next()
              if (chunk.bytesInData <= todo) todo -= chunk.bytesInData
              else {
                load(pageId, chunk)
                carry.skip(todo.toInt)
                todo = 0
              }
            }
            if (!chunks.hasNext) work = null

          case Repeat(pageId, chunk, left) =>
            val whole = math.min(left.toLong, todo / chunk.bytesInData).toInt
            var rest = left - whole
            todo -= whole.toLong * chunk.bytesInData
            if (rest > 0 && todo > 0) {
              load(pageId, chunk)
              carry.skip(todo.toInt)
              todo = 0
              rest -= 1
            }
            work = if (rest > 0) Repeat(pageId, chunk, rest) else null
        }
      }
      bytes - todo
    }

    def rewind(): Unit = {
      reader.close()
      reader = objects.open(objectId)
      work = null
      carry.clear().flip()
      cr.clear()
    }

    def close(): Unit =
      if (!closed) {
        closed = true
        reader.close()
        cr.clear()
      }

    def getValue(key: String): Option[String] =
      reader.getKeyValuesList.collectFirst { case (k, v) if k == key => v }

    /** Copies from the current link into buffer. False once the object has no more links. */
    private def fill(buffer: BBuffer): Boolean = work match {
      case null => nextLink()

      case Chunks(pageId, chunks) =>
        // The rest starts with the first chunk that did not fit.
        val rest = cr.read(pageId, chunks, buffer)
        if (rest.hasNext && buffer.hasRemaining()) split(pageId, rest.next(), buffer)
        work = if (rest.hasNext) Chunks(pageId, rest) else null
        true

      case Repeat(pageId, chunk, left) =>
        // Returns the repeats that did not fit.
        var rest = cr.read(pageId, chunk, left, buffer)
        if (rest > 0 && buffer.hasRemaining()) {
          split(pageId, chunk, buffer)
          rest -= 1
        }
        work = if (rest > 0) Repeat(pageId, chunk, rest) else null
        true
    }

    /** Sets work to the next link; an empty range leaves it null. */
    private def nextLink(): Boolean = reader.next() match {
      case None => false
      case Some(link) =>
        work = link match {
          case l: RepetitiveLink =>
            Repeat(l.pageId(), deps.pages.getChunk(l.pageId(), l.chunkId()), l.n())
          case l: LinkToSingleChunk =>
            Repeat(l.pageId(), deps.pages.getChunk(l.pageId(), l.chunkId()), 1)
          case l: LinkToChunkRange =>
            val chunks = deps.pages.getChunks(l.pageId(), l.fromChunkId(), l.toChunkId())
            if (chunks.isEmpty) null else Chunks(l.pageId(), FixedIterator.of(chunks.iterator, chunks.size))
          case l =>
            fail(s"Object '$objectId' - invalid linkage $l", Errors.ObjectInvalidLinkage)
        }
        true
    }

    /** Fills buffer with the head of a chunk that does not fit; carry keeps the rest. */
    private def split(pageId: Int, chunk: ChunkHeader, buffer: BBuffer): Unit = {
      load(pageId, chunk)
      buffer.putSafely(carry)
    }

    /** Decodes one chunk body into carry. */
    private def load(pageId: Int, chunk: ChunkHeader): Unit = {
      cr.read(pageId, chunk, 1, carry.clear())
      carry.flip()
    }
  }

}
