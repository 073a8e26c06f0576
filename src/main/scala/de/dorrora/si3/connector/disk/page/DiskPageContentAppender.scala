/*
 * Writes chunk header records into a page content file at fixed positions, one reused buffer per
 * record, and keeps the record count in memory. Flush stores that count as a short and forces the
 * channel; close then closes it, adds the bytes written to PagesDirTracker and returns the count.
 */
package de.dorrora.si3.connector.disk.page

import de.dorrora.si3.common.{BBuffer, PagesDirTracker}
import de.dorrora.si3.connector.api.chunk.ChunkHeader
import de.dorrora.si3.connector.api.page.{pageContentSizeOf, PageContentAppender, PageContentChunkSize, PageContentHeaderSize}

import java.nio.channels.FileChannel

class DiskPageContentAppender(val id: Int, channel: FileChannel) extends PageContentAppender {

  protected val chunkBuffer: BBuffer = BBuffer(PageContentChunkSize)

  protected var counter: Short = 0

  /**
   * Starts at the header size, so the tracked total includes the header bytes as well as every
   * record written.
   */
  protected var writtenBytes: Long = PageContentHeaderSize

  override def append(chunk: ChunkHeader): Unit = {
    counter = (counter + 1).toShort
    chunk.encode(chunkBuffer.rewind()).rewind()
    // The slot comes from the count before this append, so the first chunk goes to
    // pageContentSizeOf(0).
    writtenBytes += channel.write(chunkBuffer.bb, pageContentSizeOf(counter - 1))
  }

  override def flush(): Unit = if (channel.isOpen) {
    BBuffer(2).putShort(counter).rewind().write(channel, 2)
    channel.force(false)
  }

  override def close(): Short = {
    flush()
    channel.close()
    PagesDirTracker.plus(writtenBytes)
    counter
  }

  override def isOpen: Boolean = channel.isOpen
}
