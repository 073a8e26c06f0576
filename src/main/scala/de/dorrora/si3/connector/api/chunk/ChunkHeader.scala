package de.dorrora.si3.connector.api.chunk

import de.dorrora.si3.common.{BBuffer, Hash}

/**
 * Header of one chunk as recorded in the page content file.
 *
 * @param offset      file offset of the chunk's block in the page body
 * @param bytesInData size of the original data
 */
class ChunkHeader(val id: Short, h: Hash, val offset: Int, val bytesInData: Int, val flags: ChunkFlags) {

  def hash(): Hash = h

  /** Puts the content file record (PageContentChunkSize bytes) and returns bb. */
  def encode(bb: BBuffer): BBuffer =
    bb.putShort(id).put(h.array).putInt(offset).putShort(bytesInData.toShort).putInt(ChunkFlagsVersion3.encode(flags))

  override def toString(): String = s"ChunkHeader(c:$id,h:$h,o:$offset,b:$bytesInData,$flags)"
}

object ChunkHeader {
  def apply(id: Short, hash: Hash, offset: Int, bytesInData: Int, flags: ChunkFlags): ChunkHeader =
    new ChunkHeader(id, hash, offset, bytesInData, flags)
}
