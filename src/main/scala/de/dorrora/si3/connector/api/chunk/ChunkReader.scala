package de.dorrora.si3.connector.api.chunk

import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.connector.api.compress.Compression
import de.dorrora.si3.connector.api.compress.Compression.DecompInstance
import de.dorrora.si3.connector.api.encryption.{Encryption, NoCipher}
import de.dorrora.si3.connector.api.page.PageStore
import de.dorrora.si3.common.FixedIterator
import de.dorrora.si3.common.Hash
import de.dorrora.si3.common.MapMut

/**
 * Describes the connector-internal API for a chunk reader.
 */
trait ChunkReader {

  /**
   * Reads exactly n bytes into buffer, starting at the given offset (to not override data).
   * @param pageId id of the page this chunk is located at.
   * @param chunk header information.
   * @param n total bytes to read.
   * @param buffer the buffer to append read bytes to
   * @return number of bytes read, should be n.
   */
  def read(
    pageId: Int, chunk: ChunkHeader, n: Int, buffer: BBuffer
  ): Int

  /**
   * For the given chunks: reads and processes the bodies into the given buffer.
   * @param pageId the page id of all chunks.
   * @param chunks all the chunks.
   * @param buffer the buffer to read into.
   */
  def read(
    pageId: Int, chunks: FixedIterator[ChunkHeader],
    buffer: BBuffer
  ): FixedIterator[ChunkHeader]

  /**
   * Skips the given amount of bytes the next time something is read (and then resets this count).
   *
   * For instance, if you want to skip the total header of a chunk, call
   * `cr.skipBytesOnNextRead(ChunkHeader.BasicHeaderBytes + chunk.slotBytes)`
   */
  def skipBytesOnNextRead(bytes: Int): Unit

  /** Returns currently set value of skips, reset on read */
  def bytesToSkip: Int

  /** Calls 'clear' on dependencies. */
  def clear(): Unit
}

object ChunkReader {

  def makePostReadProcessor(
    encryption: Encryption.Factory, pageStore: PageStore
  ): PostReadProcessor = {
    new PostReadProcessor(new DecryptLayer(encryption, pageStore), new DecompressLayer())
  }

  /**
   * Implements post read transforms, which is decrypt + decompress.
   */
  class PostReadProcessor(
    decrypt: DecryptLayer, decomp: DecompressLayer
  ) {
    /**
     * Applies decryption and decompression to the given chunk.
     *
     * @param pageId page id of the given chunk.
     * @param flags flags (for decryption and decompression)
     * @param bytesInData total number of bytes of the data
     * @param body the chunk's body
     * @return decrypted and decompressed buffer
     */
    def process(
      pageId: Int, flags: ChunkFlags,
      bytesInData: Int, body: BBuffer
    ): BBuffer = {
      // Decryption must run before decompression, because the compressed bytes are what was
      // encrypted; a layer passed as null is skipped.
      var result = body

      if(decrypt != null)
        result = decrypt(result, flags, pageId)

      if(decomp != null)
        result = decomp(result, flags, bytesInData)

      result
    }
  }

  private [chunk] class DecryptLayer(
    encryption: Encryption.Factory, pages: PageStore
  ) {
    // Holds one decryption instance per page pass hash, so pages that share a pass reuse the same
    // instance.
    private val map = MapMut.empty[Hash, Encryption.Instance]
    private lazy val noCipher = Encryption.decryptionInstance(Array[Byte](), NoCipher)

    def apply(body: BBuffer, flags: ChunkFlags, pageId: Int): BBuffer = {
      pages.pass(pageId) match {
        case Some(hash) =>
          val h = hash.array
          map.getOrElseUpdate(
            new Hash(h),
            encryption.createDecryption(h, flags.cipher)
          ).apply(body)

        // Pages without a pass go through a NoCipher instance, built once on first use.
        case None => noCipher(body)
      }
    }
  }

  private [chunk] class DecompressLayer {
    /**
     * Lazy map for decompress implementations.
     */
    private val map = new Array[DecompInstance](3)

    def apply(body: BBuffer, flags: ChunkFlags, bytesInData: Int): BBuffer = {
      val id = flags.compression.id

      // An id of 3 or more fails here with an index error before any decompressor is created.
      if(map(id) == null)
        map(id) = Compression.decompressorInstance(id)

      map(id).apply(body, bytesInData)
    }
  }

  /**
   * Factory for chunk readers.
   */
  trait Factory {
    def create(): ChunkReader
  }

}
