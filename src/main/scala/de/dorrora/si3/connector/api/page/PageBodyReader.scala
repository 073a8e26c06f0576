package de.dorrora.si3.connector.api.page

import de.dorrora.si3.common.{BBuffer, Errors, error, require}
import de.dorrora.si3.connector.api.chunk.{ChunkFlags, ChunkHeader}

import scala.util.control.NonFatal

/**
 * Reads chunk blocks out of bytes pre-read from a page body file.
 *
 * @param bb       file bytes from offset, flipped (position 0, limit = bytes read)
 * @param offset   file offset of bb's first byte
 * @param fileSize size of the body file
 */
class PageBodyReader(pageId: Int, bb: BBuffer, offset: Int, fileSize: Long) {

  /**
   * True if the whole block of the chunk is in the buffer, false if it has to be read again from
   * the chunk's offset. Fails if the block cannot exist in the file or its header is wrong.
   */
  def prepareBody(chunk: ChunkHeader, flags: ChunkFlags): Boolean = {
    val block = PageBodyHeaderAndFlagsSize + flags.bytesOnPage(chunk.bytesInData)
    require(block <= MaxSingleChunkBodySize && chunk.offset.toLong + block <= fileSize,
      s"Chunk p:$pageId c:${chunk.id} - block of $block bytes at ${chunk.offset} exceeds the page body of $fileSize bytes")
    val rel = chunk.offset - offset
    if (rel < 0 || rel + block > bb.limit()) false
    else {
      checkHeader(rel, chunk)
      true
    }
  }

  /** A view of the stored body of a chunk prepared by prepareBody. */
  def body(chunk: ChunkHeader, flags: ChunkFlags): BBuffer = {
    val start = chunk.offset - offset + PageBodyHeaderAndFlagsSize
    val d = bb.bb.duplicate()
    d.limit(start + flags.bytesOnPage(chunk.bytesInData))
    d.position(start)
    BBuffer(d.slice())
  }

  /** Checks that the block header and flags of the chunk are in the buffer and the header is sane. */
  def prepareFlags(c: ChunkHeader): Unit = {
    val rel = c.offset - offset
    require(rel >= 0 && rel + PageBodyHeaderAndFlagsSize <= bb.limit(),
      s"Chunk p:$pageId c:${c.id} - block header at ${c.offset} not available")
    checkHeader(rel, c)
  }

  /** Flags stored in the block of the chunk. */
  def flags(c: ChunkHeader): ChunkFlags = {
    prepareFlags(c)
    val d = bb.bb.duplicate()
    d.position(c.offset - offset + PageBodyChunkHeaderSize)
    try ChunkFlags.decode(BBuffer(d), c.bytesInData)
    catch {
      case NonFatal(e) => throw error(s"Chunk p:$pageId c:${c.id} - invalid flags. ${e.getMessage}", Errors.RequirementsFailed, e)
    }
  }

  private def checkHeader(rel: Int, c: ChunkHeader): Unit = {
    val magic = bb.bb.getShort(rel)
    val id = bb.bb.getShort(rel + 2)
    val bytesInData = bb.bb.getInt(rel + 4)
    require(magic == PageBodyChunkMagic, s"Chunk p:$pageId c:${c.id} - invalid block magic '$magic'")
    require(id == c.id && bytesInData == c.bytesInData,
      s"Chunk p:$pageId c:${c.id} - block header is for c:$id with $bytesInData bytes, expected ${c.bytesInData}")
  }
}
