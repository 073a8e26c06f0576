package de.dorrora.si3.connector.disk.index

import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.index.{IndexBackend, IndexHeader, IndexHeaderSize}
import de.dorrora.si3.connector.api.page.ChunkHashSize

import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileChannel.MapMode
import java.nio.file.StandardOpenOption

/**
 * Slot table of the index file from offset IndexHeaderSize: per slot a 20-byte hash and an Int
 * page id (0 = empty), memory-mapped in segments.
 */
class DiskIndexBackend(segments: Array[MappedByteBuffer], val slots: Long) extends IndexBackend {

  import DiskIndexBackend.{EntrySize, SegmentSlots}

  private def segment(slot: Long): MappedByteBuffer = segments((slot / SegmentSlots).toInt)

  private def offset(slot: Long): Int = (slot % SegmentSlots).toInt * EntrySize

  def read(slot: Long, dstHash: Array[Byte]): Int = {
    val s = segment(slot)
    val o = offset(slot)
    s.get(o, dstHash, 0, ChunkHashSize)
    s.getInt(o + ChunkHashSize)
  }

  def write(slot: Long, hash: Array[Byte], pageId: Int): Unit = {
    val s = segment(slot)
    val o = offset(slot)
    s.put(o, hash, 0, ChunkHashSize)
    s.putInt(o + ChunkHashSize, pageId)
  }

  def clear(slot: Long): Unit = {
    val s = segment(slot)
    val o = offset(slot)
    s.putLong(o, 0L)
    s.putLong(o + 8, 0L)
    s.putLong(o + 16, 0L)
  }

  def force(): Unit = segments.foreach(_.force())

  def close(): Unit = force()

}

object DiskIndexBackend {

  val EntrySize: Int = ChunkHashSize + 4

  /** Slots per mapped segment: at most 1 GiB, a whole number of entries. */
  val SegmentSlots: Long = (1L << 30) / EntrySize

  class Factory(implicit conf: RepoConfig) extends IndexBackend.Factory {

    def create(header: IndexHeader): IndexBackend = {
      val slots = 2L * header.maxPages * header.pageMaxChunks
      val c = FileChannel.open(conf.indexFile, StandardOpenOption.READ, StandardOpenOption.WRITE)
      try {
        // Mapping past the end grows the file with zeros, i.e. empty slots.
        val segments = Array.tabulate(((slots + SegmentSlots - 1) / SegmentSlots).toInt) { i =>
          val first = i * SegmentSlots
          c.map(MapMode.READ_WRITE, IndexHeaderSize + first * EntrySize, (SegmentSlots min (slots - first)) * EntrySize)
        }
        new DiskIndexBackend(segments, slots)
      } finally {
        c.close()
      }
    }

  }

}
