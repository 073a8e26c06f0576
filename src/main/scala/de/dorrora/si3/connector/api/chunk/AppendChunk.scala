package de.dorrora.si3.connector.api.chunk

import de.dorrora.si3.common.{BBuffer, Hash}
import de.dorrora.si3.connector.api.compress.{Compression, EmptyCompression}
import de.dorrora.si3.connector.api.encryption.Encryption
import de.dorrora.si3.connector.api.page.{PageBodyChunkMagic, PageBodyHeaderAndFlagsSize}

import java.nio.ByteBuffer

/**
 * A chunk ready to be appended to a page body: its stored (compressed, then encrypted) body and
 * the flags describing it.
 */
class AppendChunk(val hash: Hash, val flags: ChunkFlags, val bytesInData: Int, stored: BBuffer) {

  /** The stored body, a fresh view per call. */
  def body: ByteBuffer = stored.bb.duplicate()

  /** Bytes of the whole block: header, flags and stored body. */
  val chunkBodySize: Int = PageBodyHeaderAndFlagsSize + flags.bytesOnPage(bytesInData)

  /** Puts the block header (PageBodyChunkHeaderSize bytes) and returns header. */
  def encode(id: Short, header: BBuffer): BBuffer =
    header.putShort(PageBodyChunkMagic).putShort(id).putInt(bytesInData)

  def chunkType: String = s"${flags.compression}/${flags.cipher}"
}

object AppendChunk {

  /** A body already in stored form, e.g. copied from another page. The hash is copied. */
  def apply(hash: Hash, flags: ChunkFlags, bytesInData: Int, body: BBuffer): AppendChunk =
    new AppendChunk(new Hash(hash.array.clone()), flags, bytesInData, body)

  /** Compresses, then encrypts the data; it is stored raw if compression does not shrink it. */
  def apply(hash: Hash, data: BBuffer, compress: Compression.CompInstance, encrypt: Encryption.Instance): AppendChunk = {
    val bytesInData = data.remaining()
    val compressed = compress(data)
    val (comp, packed) =
      if (compressed.remaining() < bytesInData) (compress.chunk, compressed)
      else (EmptyCompression, data)
    val stored = encrypt(packed)
    new AppendChunk(hash, ChunkFlags.create(comp, encrypt.cipher, stored.remaining()), bytesInData, stored)
  }
}
