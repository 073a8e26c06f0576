package de.dorrora.si3.common

import java.nio.channels.FileChannel
import java.nio.file.{Path, StandardOpenOption}

/**
  * Helper to read values from FileChannel by buffering data.
  */
class FileChannelBBuffer(val channel: FileChannel, bb: BBuffer) extends ReadableBBuffer with AutoCloseable {
  /**
    * Buffer lacks data to read requested amount of bytes?
    */
  private var eof: Boolean = false

  /**
    * Get size of channel.
    */
  def size(): Long = channel.size()

  /**
    * Get current position
    */
  def position(): Long = channel.position() - bb.limit() + bb.position()

  /**
    * Set new position
    */
  def position(pos: Long): FileChannelBBuffer = {
    setChannelPos(pos)
    // Drops the buffered bytes so the next get refills from the new channel position.
    bb.position(bb.limit())

    this
  }

  /**
    * Skips however many bytes, or until EOF is reached
    */
  def skip(bytes: Int): FileChannelBBuffer = {
    val has = bb.remaining()

    if (has >= bytes) {
      bb.position(bb.position() + bytes)
      // Refills at once so that eof is already known before the next call.
      if (!bb.hasRemaining()) readNext(1)

      this
    }
    else position(position() + bytes)
  }

  // <editor-fold desc="### Buffer interface implementations ###">

  /**
    * Would return false only if used after EOF was reached.
    * Use wisely!
    */
  def hasRemaining(): Boolean = bb.hasRemaining() || !eof

  def slice(): BBuffer = bb.slice()

  def get(): Byte = prepareNum(buffer => {
    buffer.get()
  }, 1)

  def getShort(): Short = prepareNum(buffer => {
    buffer.getShort()
  }, 2)

  def getInt(): Int = prepareNum(buffer => {
    buffer.getInt()
  }, 4)

  def getLong(): Long = prepareNum(buffer => {
    buffer.getLong()
  }, 8)

  @scala.annotation.tailrec
  final def get(dst: Array[Byte], offset: Int, length: Int): Array[Byte] = {
    val has = bb.remaining()

    if (has >= length) {
      bb.get(dst, offset, length)

      // need to check if next read will be possible. if not -> set eof
      if (has == length) readNext(1)
      dst
    }
    else {
      if (eof) failEof(length - has)

      // read all that's left, read more, continue...
      bb.get(dst, offset, has)
      readNext(Math.min(length - offset, bb.capacity()));

      get(dst, offset + has, length - has)
    }
  }

  // </editor-fold>

  def close(): Unit = channel.close()

  def isOpen: Boolean = channel.isOpen

  /**
   * position() and size() would throw on a closed channel, so they are only called while it is
   * open.
   */
  override def toString(): String = if (isOpen)
    getClass.getSimpleName + "[pos=" + position() + ",size=" + size() + "]"
  else
    getClass.getSimpleName + "[closed]"

  // <editor-fold desc="### Private helpers ###">

  private def setChannelPos(pos: Long): Unit = {
    eof = pos >= channel.size()
    channel.position(if (eof) channel.size else pos)
  }

  /**
    * Fills the buffer and sets eof = true, if needed
    *
    * @return new limit of buffer
    */
  private def readNext(needs: Int): Int = {
    // continue reading to buffer. can partially fill the buffer!
    var read = channel.read(bb.clear().bb)

    // A single read may return fewer bytes than needed. One retry is made, and callers check the
    // returned limit.
    if (read < needs) {
      // try once again. if again won't fill, then will give up for now
      read = channel.read(bb.bb)
    }

    // no bytes read? means eof is reached
    if (read == -1) eof = true

    // Returns the number of readable bytes after the flip. It is 0 when nothing arrived.
    bb.flip().limit()
  }

  /**
   * Reads a value of size bytes that may cross the end of the buffer. For an Int with 1 byte left,
   * that byte goes to tmp and 3 more are read. bb's limit is cut to 3 for the copy and then set
   * back to the refilled amount.
   */
  private def prepareNum[T](f: BBuffer => T, size: Int): T = {
    var has = bb.remaining()

    if (has >= size) {
      val rez = f(bb)

      // need to check if next read will be possible. if not -> set eof
      if (has == size) readNext(1)
      rez
    }
    else {
      if (eof) failEof(size - has)

      // copy what's left to temp
      val tmp = BBuffer(size).put(bb)

      // calculate need and read more bytes
      val needs = size - tmp.position()
      has = readNext(needs)

      // always check if read correct number of bytes
      if (has < needs) failEof(needs - has)

      // copy more bytes to tmp, reset bb limit, etc.
      bb.limit(needs)
      tmp.put(bb).flip()
      bb.limit(has)

      // get value and set new eof
      val rez = f(tmp)
      if (!bb.hasRemaining()) readNext(1)
      rez
    }
  }

  private def failEof(needs: Int) = throw new IllegalStateException("EOF reached. Cannot read " + needs + " bytes more")

  // </editor-fold>
}

object FileChannelBBuffer {
  /**
   * clear().flip() leaves the buffer empty (position = limit = 0), so the first get fetches from
   * the channel.
   */
  def apply(channel: FileChannel, bb: BBuffer): FileChannelBBuffer = new FileChannelBBuffer(channel, bb.clear().flip())

  def apply(channel: FileChannel, bufferSize: Int): FileChannelBBuffer = FileChannelBBuffer(channel, BBuffer(bufferSize))

  def apply(path: Path, bb: BBuffer): FileChannelBBuffer = FileChannelBBuffer(FileChannel.open(path, StandardOpenOption.READ), bb)

  def apply(path: Path, bufferSize: Int): FileChannelBBuffer = FileChannelBBuffer(FileChannel.open(path, StandardOpenOption.READ), BBuffer(bufferSize))
}
