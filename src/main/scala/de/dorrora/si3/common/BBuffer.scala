/*
 * Wraps a java.nio ByteBuffer in a value class so that calls can be chained. Position, limit and
 * put methods change the wrapped buffer and return the wrapper. Getters hand back the value read.
 * The companion builds a wrapper from an existing buffer, a new heap buffer or a wrapped array.
 * Channel reads flip the buffer after filling it, so the new bytes can be read at once.
 */
package de.dorrora.si3.common

import java.nio.ByteBuffer
import java.nio.channels.{FileChannel, ReadableByteChannel, WritableByteChannel}

object BBuffer {
  def apply(bb: ByteBuffer): BBuffer = new BBuffer(bb)

  def apply(size: Int): BBuffer = BBuffer(ByteBuffer.allocate(size))

  def apply(array: Array[Byte]): BBuffer = BBuffer(ByteBuffer.wrap(array))
}

/**
  * BBuffer is a ByteBuffer wrapper to simplify work with the buffer. All methods come from
  * ByteBuffer and mostly mutate the buffer and return it therefore for chaining.
  *
  * Unfortunately value classes cannot extend from other classes but must extend from Any only.
  */
final class BBuffer(val bb: ByteBuffer) extends AnyVal with ReadableBBuffer with WritableBBuffer {
  def hasRemaining(): Boolean = bb.hasRemaining

  def remaining(): Int = bb.remaining

  def capacity(): Int = bb.capacity

  def position(): Int = bb.position

  def position(pos: Int): BBuffer = {
    bb.position(pos);
    this
  }

  def limit(): Int = bb.limit

  def limit(lim: Int): BBuffer = {
    bb.limit(lim);
    this
  }

  def clear(): BBuffer = {
    bb.clear;
    this
  }

  def rewind(): BBuffer = {
    bb.rewind;
    this
  }

  def flip(): BBuffer = {
    bb.flip;
    this
  }

  def slice(): BBuffer = BBuffer(bb.slice())

  /**
   * Moves the position relative to where it is now. A negative count moves it backward, and
   * ByteBuffer.position throws if the result falls outside zero to limit.
   */
  def skip(bytes: Int): BBuffer = {
    bb.position(bb.position() + bytes);
    this
  }

  def get(): Byte = bb.get

  def getShort(): Short = bb.getShort

  def getInt(): Int = bb.getInt

  def getLong(): Long = bb.getLong

  /**
   * Returns dst rather than the wrapper, so the caller gets the filled array.
   */
  def get(dst: Array[Byte], offset: Int, length: Int): Array[Byte] = {
    bb.get(dst, offset, length);
    dst
  }

  def put(a: Array[Byte], offset: Int, length: Int): BBuffer = {
    bb.put(a, offset, length);
    this
  }

  def put(dst: Array[Byte]): BBuffer = {
    bb.put(dst);
    this
  }

  def put(b: BBuffer): BBuffer = {
    bb.put(b.bb);
    this
  }

  def put(x: Byte): BBuffer = {
    bb.put(x);
    this
  }

  def putShort(x: Short): BBuffer = {
    bb.putShort(x);
    this
  }

  def putInt(x: Int): BBuffer = {
    bb.putInt(x);
    this
  }

  def putLong(x: Long): BBuffer = {
    bb.putLong(x);
    this
  }

  /**
   * Copies only as many bytes as fit here. Say src has 10 bytes left at position 0 and this buffer
   * has 4 free: src's limit is cut to 4, 4 bytes are copied, src ends at position 4, and its old
   * limit comes back.
   */
  def putSafely(src: BBuffer): BBuffer = {
    if (src.remaining() <= remaining()) put(src)
    else {
      val oldLim = src.limit()
      put(src.limit(src.position() + remaining()))
      src.limit(oldLim);
      this
    }
  }

  /**
   * The flip sets the limit to the bytes now held and the position to zero, ready for reading.
   */
  def read(channel: ReadableByteChannel): BBuffer = {
    channel.read(bb)
    bb.flip;
    this
  }

  def read(channel: FileChannel, pos: Long): BBuffer = {
    channel.read(bb, pos)
    bb.flip;
    this
  }

  def write(channel: WritableByteChannel): BBuffer = {
    channel.write(bb);
    this
  }

  def write(channel: FileChannel, pos: Long): BBuffer = {
    channel.write(bb, pos);
    this
  }

  override def toString(): String = bb.toString
}
