/*
 * Reads chunk bodies from page body files through a per-reader window of bytes, so that nearby
 * chunks are served from memory instead of separate disk reads. `Reader` keeps at most one page
 * channel open and swaps it when a different page id is asked for. Each body goes through the
 * post-read processor and must come out at the chunk's `bytesInData` size. A single-chunk read
 * whose copies don't all fit is cached, so a later call for the same page and chunk continues from
 * memory. `Factory` builds readers whose post-read processor comes from the encryption factory and
 * page store.
 */
package de.dorrora.si3.connector.disk.chunk

import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption

import scala.annotation.tailrec

import de.dorrora.si3.common.{BBuffer, FixedIterator}
import de.dorrora.si3.common.require
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.chunk.ChunkReader.makePostReadProcessor
import de.dorrora.si3.connector.api.chunk.{ChunkHeader, ChunkReader}
import de.dorrora.si3.connector.api.encryption.Encryption
import de.dorrora.si3.connector.api.page.{PageBodyReader, PageContent, PageStore}

/**
 * Page body reader, which is able to read a batch of chunk bodies in one read operation,
 * if provided destination buffer is sufficient.
 * However, it keeps an inner pre-read buffer for a single chunk body, so subsequent, single read
 * operation (all in all) works on memory buffer.
 */
object DiskChunkReader {

  import de.dorrora.si3.connector.api.page.MaxSingleChunkBodySize

  /**
   * Cap on one disk read, so one window never holds more than 1024 maximum-sized chunk bodies.
   */
  val MaxSingleRead = 1024 * MaxSingleChunkBodySize

  class OpenedPage(val id: Int, val cont: PageContent, val cn: FileChannel) {
    val size: Long = cn.size()
    var reader: PageBodyReader = _

    /**
     * Reads from the chunk's offset enough bytes for the expected chunks, capped at
     * `MaxSingleRead`. For example, 3 expected chunks read `3 * MaxSingleChunkBodySize` bytes,
     * while 5000 stop at `1024 * MaxSingleChunkBodySize`.
     */
    def updateReader(start: ChunkHeader, expectedAmount: Int ): Unit = {
      cn.position(start.offset)
      val bytes = (expectedAmount * MaxSingleChunkBodySize) min MaxSingleRead
      val bb = BBuffer(bytes).read(cn)
      reader = new PageBodyReader(id, bb, start.offset, size)
    }
  }

  class Reader(pageStore: PageStore, postReadProcessor: ChunkReader.PostReadProcessor)(implicit conf: RepoConfig) extends ChunkReader {

    var page: OpenedPage = _
    /**
     * Page id, chunk header and decoded body of the last single read that still had copies left to
     * write.
     */
    var cachedSingle: (Int, ChunkHeader, BBuffer) = _
    var skipFirst: Int = 0

    override def skipBytesOnNextRead(bytes: Int): Unit = skipFirst = bytes

    override def clear(): Unit = {
      cachedSingle = null
      skipFirst = 0
      if (page != null) {
        page.cn.close()
        page = null
      }
    }

    /**
     * Writes the chunk body up to `n` times into `buffer` and returns how many copies did not fit.
     * A repeat call for the same page and chunk reuses the cached body without reading it again.
     */
    def read(pageId: Int, chunk: ChunkHeader, n: Int, buffer: BBuffer): Int = {
      if (cachedSingle != null && cachedSingle._1 == pageId && cachedSingle._2.id == chunk.id) {
        copyOut(cachedSingle._3, n, buffer, pageId, chunk)
      } else {
        cachedSingle = null
        preparePage(pageId)
        val body = readChunk(pageId, chunk, 1).slice
        copyOut(body, n, buffer, pageId, chunk)
      }
    }

    /**
     * Copies whole chunks in order until one no longer fits, and returns the chunks left, with
     * that chunk first.
     */
    def read(pageId: Int, chunks: FixedIterator[ChunkHeader], buffer: BBuffer): FixedIterator[ChunkHeader] = {
      cachedSingle = null
      preparePage(pageId)
      copyChunks(chunks.next(), chunks, buffer, pageId)
    }

    private def preparePage(pageId: Int): Unit = {
      if (page != null && page.id != pageId) {
        page.cn.close()
        page = null
      }
      if (page == null) page = openPage(pageId)
    }

    @tailrec
    private def readChunk(pageId: Int, chunk: ChunkHeader, expected: Int): BBuffer = if (page.reader == null) {
      page.updateReader(chunk, expected)
      readChunk(pageId, chunk, expected)
    } else if (page.reader.prepareBody(chunk, chunk.flags)) {
      val body = page.reader.body(chunk, chunk.flags)
      val b = postReadProcessor.process(pageId, chunk.flags, chunk.bytesInData, body)
      require(b.remaining == chunk.bytesInData, s"Chunk p:$pageId c:${chunk.id} - wrong body size ${b.remaining}/${chunk.bytesInData}")
      // The skip set by `skipBytesOnNextRead` applies only to the first body read after it, then
      // resets.
      if (skipFirst > 0) { // first skip from body
        b.skip(skipFirst)
        skipFirst = 0
      }
      b
    } else {
      page.reader = null
      readChunk(pageId, chunk, expected)
    }

    private def openPage(id: Int): OpenedPage = {
      val content = pageStore.get(id)
      val cn = FileChannel.open(conf.pageBodyPath(id), StandardOpenOption.READ)
      new OpenedPage(id, content, cn)
    }

    override def bytesToSkip: Int = skipFirst

    private def copyOut(body: BBuffer, todo: Int, buffer: BBuffer, pageId: Int, chunk: ChunkHeader): Int = {
      var left = todo
      while (buffer.remaining >= body.capacity && left > 0) {
        buffer.put(body.clear())
        left -= 1
      }

      if (left > 0) {
        cachedSingle = (pageId, chunk, body)
      }
      left
    }

    private def copyChunks(head: ChunkHeader, tail: FixedIterator[ChunkHeader], buffer: BBuffer, pageId: Int): FixedIterator[ChunkHeader] =
      if (buffer.remaining < head.bytesInData) FixedIterator.cons(head, tail)
      else {
        // Expects the rest of the batch too, so one window read can cover the following chunks.
        buffer put readChunk(pageId, head, 1 + tail.size)
        if (tail.hasNext) copyChunks(tail.next(), tail, buffer, pageId)
        else FixedIterator.empty
      }

  }

  class Factory(pageStore: PageStore, encryption: Encryption.Factory)(implicit conf: RepoConfig) extends ChunkReader.Factory {

    override def create(): ChunkReader = new Reader(pageStore, makePostReadProcessor(encryption, pageStore))

  }

}
