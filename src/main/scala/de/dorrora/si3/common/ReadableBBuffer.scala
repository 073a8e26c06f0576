package de.dorrora.si3.common

import java.nio.ByteBuffer

import scala.language.implicitConversions

/**
 * Read side shared by BBuffer (a value class, hence a universal trait) and FileChannelBBuffer.
 */
trait ReadableBBuffer extends Any {
  def hasRemaining(): Boolean

  def slice(): BBuffer

  def skip(bytes: Int): ReadableBBuffer

  def get(): Byte

  def getShort(): Short

  def getInt(): Int

  def getLong(): Long

  def get(dst: Array[Byte], offset: Int, length: Int): Array[Byte]

  /** Reads length bytes into a new array */
  def get(length: Int): Array[Byte] = get(new Array[Byte](length), 0, length)

  /** Fills dst */
  def get(dst: Array[Byte]): Array[Byte] = get(dst, 0, dst.length)
}

object ReadableBBuffer {
  /** In BBuffer's implicit scope, e.g. for channel.write(<BBuffer>) */
  implicit def bbufferToByteBuffer(b: BBuffer): ByteBuffer = b.bb
}

/** Marker for BBuffer's write side */
trait WritableBBuffer extends Any
