/*
 * Stores the main state of a consistency check as bytes and reads it back. The mutable
 * `Fsck.MainState` marks absent values with `null`, while `FsckDump` uses `Option`. `apply` and
 * `into` convert between the two. `ser` and `der` write and read the byte layout, which starts
 * with a version byte.
 */
package de.dorrora.si3.server.actors.fsck

import de.dorrora.si3.common.requireMagic

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import java.time.Instant

/**
 * Persisted main state of a consistency check.
 */
case class FsckDump(lastSuccessful: Option[Instant],
                    lastFullSuccessful: Option[Instant],
                    sanity: Boolean,
                    sanityMsg: Option[String]) {

  /**
   * `None` values go back into the state as `null`.
   */
  def into(s: Fsck.MainState): Unit = {
    s.lastSuccessful = lastSuccessful.orNull
    s.lastFullSuccessful = lastFullSuccessful.orNull
    s.sanity = sanity
    s.sanityMsg = sanityMsg.orNull
  }
}

object FsckDump {

  val Version: Byte = 1

  /**
   * `Option(null)` gives `None`, so unset fields in the state become absent in the dump.
   */
  def apply(s: Fsck.MainState): FsckDump =
    FsckDump(Option(s.lastSuccessful), Option(s.lastFullSuccessful), s.sanity, Option(s.sanityMsg))

  /**
   * Layout: version byte, two epoch-ms longs (-1 = none), sanity byte, message length (-1 = none)
   * and the UTF-8 message.
   */
  val ser: FsckDump => Array[Byte] = d => {
    val msg = d.sanityMsg.map(_.getBytes(UTF_8))
    // The fixed part is 22 bytes: 1 + 8 + 8 + 1 + 4. A message "ok" makes 24 bytes.
    val bb = ByteBuffer.allocate(22 + msg.map(_.length).getOrElse(0))
    bb.put(Version)
      .putLong(d.lastSuccessful.map(_.toEpochMilli).getOrElse(-1L))
      .putLong(d.lastFullSuccessful.map(_.toEpochMilli).getOrElse(-1L))
      .put((if (d.sanity) 1 else 0).toByte)
      .putInt(msg.map(_.length).getOrElse(-1))
    msg.foreach(a => bb.put(a))
    bb.array()
  }

  val der: Array[Byte] => FsckDump = arr => {
    val bb = ByteBuffer.wrap(arr)
    // The first byte is checked against `Version` through `requireMagic` before any other field is
    // read.
    requireMagic(bb.get(), Version)
    val last = instant(bb.getLong())
    val full = instant(bb.getLong())
    val sanity = bb.get() != 0
    val len = bb.getInt()
    // Only a negative length means no message; a length of 0 reads back as `Some("")`.
    val msg = if (len < 0) None else {
      val a = new Array[Byte](len)
      bb.get(a)
      Some(new String(a, UTF_8))
    }
    FsckDump(last, full, sanity, msg)
  }

  /**
   * Any negative value, including the -1 marker, reads back as `None`.
   */
  private def instant(ms: Long): Option[Instant] =
    if (ms < 0) None else Some(Instant.ofEpochMilli(ms))
}
