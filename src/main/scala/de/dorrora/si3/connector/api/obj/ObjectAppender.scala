package de.dorrora.si3.connector.api.obj

import java.nio.file.Path
import java.time.Instant
import scala.collection.mutable

/**
 * Writes the links and key/values of one object.
 */
trait ObjectAppender {

  /** Appends a link covering bytesInData bytes of the object, of which dedupBytes are new in the repository. */
  def append(link: ObjectDataLinkage, bytesInData: Long, dedupBytes: Long): Unit

  def snapshot(): ObjectAppender.Snap

  /** Finishes the object; a second call returns the header only. */
  def close(isFailure: Boolean = false): ObjectHeader

  def stats(): ObjectAppender.Stats

  /** @return the previous value of the key or null */
  def put(key: String, value: String): String

  /** Replaces the dedup size. */
  def changeDedupSize(size: Long): Unit
}

object ObjectAppender {

  /**
   * Sizes, key/values and checkpoints of an appender. Bytes linked with dedupBytes == 0 count as linked.
   */
  abstract class Abstract(id: String, cpt: Int) extends ObjectAppender {
    private val created = Instant.now()
    private var objectSize = 0L
    private var dedupSize = 0L
    private var linkedSize = 0L
    private var links = 0L

    /** Key/values in insertion order. */
    protected val entries: mutable.LinkedHashMap[String, String] = mutable.LinkedHashMap.empty

    /** One per cpt links: (file offset behind the link, chunk index in the link there, always 0). */
    protected val checkpoints: mutable.ArrayBuffer[(Int, Int)] = mutable.ArrayBuffer.empty

    /** Writes the link and returns the file position behind it. */
    protected def append(linkage: ObjectDataLinkage): Long

    def append(link: ObjectDataLinkage, bytesInData: Long, dedupBytes: Long): Unit = {
      val pos = append(link)
      objectSize += bytesInData
      dedupSize += dedupBytes
      if (dedupBytes == 0) linkedSize += bytesInData
      links += 1
      if (cpt > 0 && links % cpt == 0) checkpoints += ((pos.toInt, 0))
    }

    protected def makeHeader: ObjectHeader =
      ObjectHeader(id, created, Instant.now(), objectSize, dedupSize, linkedSize)

    def stats(): Stats = Stats(objectSize, dedupSize, linkedSize)

    def put(key: String, value: String): String = entries.put(key, value).orNull

    def changeDedupSize(size: Long): Unit = dedupSize = size
  }

  /** State of an unfinished object: its file and the bytes written so far. */
  class Snap(val path: Path, val size: Long, val id: String) {
    override def toString(): String = s"Snap($id,$size,$path)"
  }

  /** JSON keys of the backup status: no vals in the body (spray-json). */
  case class Stats(objectSize: Long, dedupSize: Long, linked: Long) {
    def linkedSize(): Long = linked
  }

  object Stats extends ((Long, Long, Long) => Stats)

  trait Factory {
    def create(id: String, overwrite: Boolean, cpt: Int): ObjectAppender
  }
}
