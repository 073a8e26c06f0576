package de.dorrora.si3.connector.api.compress

import de.dorrora.si3.common.{BBuffer, fail}

/**
 * Holds the default compression algorithms.
 */
object Compression extends LZ4Compression {

  /**
   * Direction dependent compressor instance.
   */
  trait CompInstance {

    /**
     * Compress the given buffer.
     *
     * @param src Buffer ([[BBuffer.position()]] to [[BBuffer.limit()]]) to get compressed
     * @return Buffer ([[BBuffer.position()]] to [[BBuffer.limit()]]) containing the result
     */
    def apply(src: BBuffer): BBuffer

    /**
     * @return Chunk compression kind produced by this compressor.
     */
    def chunk: ChunkCompression

  }

  /**
   * Direction dependent decompressor instance.
   */
  trait DecompInstance {

    /**
     * Decompress the given buffer.
     *
     * @param src Buffer ([[BBuffer.position()]] to [[BBuffer.limit()]]) to get decompressed
     * @param bytes size of the decompressed data
     * @return Buffer ([[BBuffer.position()]] to [[BBuffer.limit()]]) containing the result
     */
    def apply(src: BBuffer, bytes: Int): BBuffer

  }

  /**
   * NOP compressor instance.
   */
  private object EmptyCompInstance extends CompInstance {

    /**
     * Returns the caller's own buffer, not a copy, so the output shares position and limit with
     * the input.
     */
    override def apply(src: BBuffer): BBuffer = src

    override def chunk: ChunkCompression = EmptyCompression

  }

  /**
   * Pseudo compressor to use no compression.
   */
  val Empty: CompInstance = EmptyCompInstance

  /**
   * Resolve the compressor by label.
   *
   * @param label support label to identify the compressor
   * @return Corresponding compressor ready to use
   */
  def compressorInstance(label: Option[String]): CompInstance = label match
    // An absent label and "none" both choose no compression.
    case None | Some("none") => Compression.Empty
    case LZ4Compressor(comp) => comp
    // Only "fast" and "high" pass the LZ4 extractor, so any other label ends here and fails.
    case Some(other) => throw fail(s"Unknown compressor: '$other'")

  /**
   * Resolve the decompressor by id.
   *
   * @param id code of decompressor
   * @return Corresponding decompressor ready to use
   */
  def decompressorInstance(id: Byte): DecompInstance = id match
    // The size argument is ignored, because uncompressed data already has its final length.
    case EmptyCompression.id => (src, _) => src
    // Every call builds a new decompressor with its own scratch buffers.
    case LZ4Decompressor(decomp) => decomp
    case _ => throw fail(s"Unknown decompressor: '$id'")

  /**
   * Resolve the decompressor by label.
   *
   * @param label support label to identify the decompressor
   * @return Corresponding decompressor ready to use
   */
  def decompressorInstance(label: Option[String]): DecompInstance = label match
    case None | Some("none") => (src, _) => src
    case LZ4Decompressor(decomp) => decomp
    case Some(other) => throw fail(s"Unknown decompressor: '$other'")

}
