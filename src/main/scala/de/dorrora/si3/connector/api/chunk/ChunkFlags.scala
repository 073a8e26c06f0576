package de.dorrora.si3.connector.api.chunk

import de.dorrora.si3.common.{BBuffer, Errors, fail}
import de.dorrora.si3.connector.api.compress.ChunkCompression
import de.dorrora.si3.connector.api.encryption.ChunkCipher

import java.nio.ByteBuffer

/**
 * How a chunk body is stored.
 *
 * @param storedSize size of the body on the page (compressed, then encrypted)
 */
case class ChunkFlags(compression: ChunkCompression, cipher: ChunkCipher, storedSize: Int) {

  def bytesOnPage(bytesInData: Int): Int = storedSize

  /** The 4 encoded bytes, a fresh buffer per call. */
  def encode: ByteBuffer = ByteBuffer.allocate(4).putInt(0, ChunkFlagsVersion3.encode(this))
}

object ChunkFlags {

  def create(compression: ChunkCompression, cipher: ChunkCipher, bytes: Int): ChunkFlags =
    ChunkFlagsVersion3.create(compression, cipher, bytes)

  /** Reads exactly 4 bytes. */
  def decode(bf: BBuffer, bytesInData: Int): ChunkFlags = {
    val bits = bf.getInt()
    if ((bits >>> 29) == ChunkFlagsVersion3.Version) ChunkFlagsVersion3.decode(bits)
    else fail(s"Unsupported chunk flags version ${bits >>> 29}", Errors.ChunkVersionNotSupported)
  }
}

/**
 * 32 bits: version (3 bits) | compression id (3) | cipher id (3) | stored size (23).
 */
object ChunkFlagsVersion3 {

  val Version: Int = 3

  def create(compression: ChunkCompression, cipher: ChunkCipher, bytes: Int): ChunkFlags =
    ChunkFlags(compression, cipher, bytes)

  def encode(f: ChunkFlags): Int =
    (Version << 29) | (f.compression.id << 26) | (f.cipher.id << 23) | (f.storedSize & 0x7fffff)

  def decode(bits: Int): ChunkFlags =
    ChunkFlags(ChunkCompression((bits >>> 26) & 7), ChunkCipher((bits >>> 23) & 7), bits & 0x7fffff)
}
