/*
 * Appends chunks to one page body file through an open channel, numbering them from 1 and
 * returning each chunk's file offset in its header. Running totals of data bytes and on-page bytes
 * feed the summary built on close. Closing also adds the final file size to PagesDirTracker and
 * passes the page id to onClose.
 */
package de.dorrora.si3.connector.disk.page

import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.common.PagesDirTracker
import de.dorrora.si3.connector.api.page.{PageAppenders, PageBodyAppender, PageBodyChunkHeaderSize}
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.common.require
import de.dorrora.si3.connector.api.chunk.{AppendChunk, ChunkHeader}

import java.nio.channels.FileChannel
import java.util.function.Consumer

class DiskPageBodyAppender(val id: Int, channel: FileChannel, onClose: Consumer[Int])(implicit conf: RepoConfig) extends PageBodyAppender {

  private val header = BBuffer(PageBodyChunkHeaderSize)

  /**
   * Holds the last id issued. It starts at 0, so the first append gets id 1.
   */
  private var chunkId: Short = 0

  private var bytesInDataTotal: Long = 0L

  private var bytesOnPageTotal: Long = 0L

  private var sum: PageAppenders.Summary = _

  def canAppend: Boolean = chunkId < conf.pageMaxChunks

  def append(chunk: AppendChunk): ChunkHeader = {
    chunkId = (chunkId + 1).toShort
    append(chunkId, chunk)
  }

  /**
   * Writes with the given id without advancing chunkId. Header, flags and body go out in one
   * gathering write whose total must equal chunkBodySize.
   */
  private[page] def append(id: Short, chunk: AppendChunk): ChunkHeader = {
    bytesInDataTotal += chunk.bytesInData
    bytesOnPageTotal += chunk.flags.bytesOnPage(chunk.bytesInData)
    // The position is taken before writing, so the header points at the chunk's start.
    val pos = channel.position().toInt
    val actual = channel.write(Array(chunk.encode(id, header.clear).flip.bb, chunk.flags.encode, chunk.body))
    require(actual == chunk.chunkBodySize, s"Expected to write ${chunk.chunkBodySize} bytes, instead written $actual")
    ChunkHeader(id, chunk.hash, pos, chunk.bytesInData, chunk.flags)
  }

  def flush(): Unit = {
    if (channel.isOpen) channel.force(false)
  }

  def close(): PageAppenders.Summary = {
    // Repeated calls return the cached summary without closing or notifying again.
    if (sum != null) sum
    else {
      val size = channel.position()
      channel.close()
      PagesDirTracker.plus(size)
      sum = PageAppenders.Summary(id, chunkId, bytesInDataTotal, bytesOnPageTotal, size)
      onClose.accept(id)
      sum
    }
  }

}
