package de.dorrora.si3.connector.api.obj

import de.dorrora.si3.common.{BBuffer, Errors, ReadableBBuffer, fail}

import java.nio.charset.StandardCharsets.UTF_8
import java.time.Instant

/**
 * Header of an object. Layout (sizeOf(id) bytes, all versions):
 * [Short version][Short idLen][id UTF-8][Long created ms][Long updated ms][Long objectSize][Long dedupSize][Long linkedSize]
 */
case class ObjectHeader(id: String,
                        created: Instant,
                        updated: Instant,
                        objectSize: Long,
                        dedupSize: Long,
                        linkedSize: Long,
                        version: Short = ObjectHeader.CurrentVersion) {

  def isLegacy: Boolean = version < ObjectHeader.CurrentVersion

  def encode: BBuffer = {
    val idBytes = id.getBytes(UTF_8)
    BBuffer(ObjectHeader.sizeOfIdBytes(idBytes.length))
      .putShort(version)
      .putShort(idBytes.length.toShort)
      .put(idBytes)
      .putLong(created.toEpochMilli)
      .putLong(updated.toEpochMilli)
      .putLong(objectSize)
      .putLong(dedupSize)
      .putLong(linkedSize)
      .flip()
  }
}

object ObjectHeader {

  /** Version written by this code; versions from 1 below it are legacy (records follow the header directly). */
  val CurrentVersion: Short = 2

  case class Version(number: Short) {
    def isLegacy: Boolean = number < CurrentVersion

    /** Position of the Long key/value offset in the object file. Legacy objects have none. */
    def keyValueOffsetPosition(id: String): Long =
      if (isLegacy) fail(s"Object '$id' has the legacy version $number", Errors.ObjectVersionNotSupported)
      else 4L + sizeOf(id) + 12
  }

  def create(id: String, objectSize: Long, dedupSize: Long, linkedSize: Long): ObjectHeader =
    ObjectHeader(id, null, null, objectSize, dedupSize, linkedSize)

  private def sizeOfIdBytes(idLength: Int): Int = 2 + 2 + idLength + 5 * 8

  /** Encoded header size of the given id. */
  def sizeOf(id: String): Int = sizeOfIdBytes(id.getBytes(UTF_8).length)

  /** Offset of the first link: magic, header, cpOff, cpt, valOff. */
  def newestLinksOffset(id: String): Long = 4L + sizeOf(id) + 20

  def decodeVersion(b: ReadableBBuffer): Version = {
    val v = b.getShort()
    if (v < 1 || v > CurrentVersion)
      fail(s"Object version '$v' is not supported", Errors.ObjectVersionNotSupported)
    Version(v)
  }

  /** Reads exactly the encoded header; the buffer is left right behind it. */
  def decode(b: ReadableBBuffer): ObjectHeader = {
    val v = decodeVersion(b)
    val id = new String(b.get(b.getShort() & 0xffff), UTF_8)
    val created = Instant.ofEpochMilli(b.getLong())
    val updated = Instant.ofEpochMilli(b.getLong())
    val objectSize = b.getLong()
    val dedupSize = b.getLong()
    val linkedSize = b.getLong()
    ObjectHeader(id, created, updated, objectSize, dedupSize, linkedSize, v.number)
  }
}
