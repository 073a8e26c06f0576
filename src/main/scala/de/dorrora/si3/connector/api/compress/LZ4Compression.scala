package de.dorrora.si3.connector.api.compress

import de.dorrora.si3.common.{BBuffer, MaxChunkSize}
import net.jpountz.lz4.LZ4Factory
import net.jpountz.lz4.{LZ4Compressor => LZ4Comp}
import Compression.{CompInstance, DecompInstance}

/**
 * LZ4 compressor implementation.
 */
trait LZ4Compression {

  /**
   * LZ4 compression facade.
   */
  private lazy val factory = LZ4Factory.fastestInstance()

  /**
   * Fastest LZ4 compressor instance.
   */
  private lazy val fastest = factory.fastCompressor()

  /**
   * Highest LZ4 compressor instance.
   */
  private lazy val highest = factory.highCompressor()

  /**
   * LZ4 decompressor instance.
   */
  private lazy val decomp = factory.fastDecompressor()

  /**
   * Maximum compressed chunk size.
   */
  private lazy val OverheadBufferSize: Int = fastest.maxCompressedLength(MaxChunkSize)

  /**
   * Template for a LZ4 compressor instance.
   */
  protected class LZ4Compressor(comp: LZ4Comp, val chunk: ChunkCompression) extends CompInstance {

    /**
     * Temporary buffer for the compressor output, should avoid frequent allocations.
     */
    private lazy val buffer = BBuffer(OverheadBufferSize)

    /**
     * The result is a view over this instance's single scratch buffer, so it must be used before
     * the next call overwrites it. Input must not exceed MaxChunkSize, since the buffer is sized
     * for that.
     */
    override def apply(src: BBuffer): BBuffer = {
      buffer.clear()
      val len = comp.compress(src.bb, src.position(), src.remaining(), buffer.bb, 0, buffer.capacity())
      // The position is 0 after clear, so the window is 0 to len.
      buffer.limit(buffer.position() + len).position(0)
    }

  }

  /**
   * Factory to resolve compressor instance by transfer label.
   */
  protected object LZ4Compressor {

    def unapply(arg: Option[String]): Option[LZ4Compressor] = arg match
      // Each match creates a new instance with its own buffer. Only the underlying LZ4 compressors
      // are shared.
      case Some("fast") => Some(new LZ4Compressor(fastest, FastLZ4Compression))
      case Some("high") => Some(new LZ4Compressor(highest, HighLZ4Compression))
      case _ => None

  }

  /**
   * Decompressor implementations for LZ4.
   */
  protected class LZ4Decompressor extends DecompInstance {

    /**
     * Temporary buffer for the decompressor input, should avoid frequent allocations.
     */
    private lazy val in = BBuffer(OverheadBufferSize)

    /**
     * Temporary buffer for the decompressor output, should avoid frequent allocations.
     */
    private lazy val out = BBuffer(OverheadBufferSize)

    override def apply(src: BBuffer, bytes:Int): BBuffer = {
      // Bounding the output to bytes makes the fast decompressor write exactly that many bytes, so
      // bytes must be the exact original size.
      out.clear().limit(bytes)
      in.clear().put(src).flip()
      decomp.decompress(in.bb, out.bb)
      out.flip()
    }

  }

  /**
   * Factory to resolve decompressor instances by codec or transfer label.
   */
  protected object LZ4Decompressor {

    def unapply(arg: Byte): Option[LZ4Decompressor] = arg match
      // Both ids read the same LZ4 format, so they get the same decompressor type.
      case FastLZ4Compression.id => Some(new LZ4Decompressor())
      case HighLZ4Compression.id => Some(new LZ4Decompressor())
      case _ => None

    def unapply(arg: Option[String]): Option[LZ4Decompressor] = arg match
      case Some("fast") => Some(new LZ4Decompressor())
      case Some("high") => Some(new LZ4Decompressor())
      case _ => None

  }

}
