package de.dorrora.si3.dedup.index

import java.nio.ByteBuffer
import java.util.Arrays

import de.dorrora.si3.common.{Errors, Hash, fail}
import de.dorrora.si3.connector.api.index.{IndexBackend, IndexHeader}
import de.dorrora.si3.connector.api.page.ChunkHashSize

/**
 * The de-duplication index: chunk hash to the id of the page holding the chunk.
 */
trait Index {
  def put(hash: Array[Byte], pageId: Int): Unit

  def get(hash: Hash): Option[Int]

  /** Removes the entry only if it still points to the given page. */
  def remove(hash: Array[Byte], pageId: Int): Unit

  def utilization: Double
}

object Index {

  def create(loader: IndexHeader.Loader, backend: IndexBackend.Factory): Impl = {
    val header = loader.load()
    new Impl(header, backend.create(header))
  }

  /**
   * Open addressing with linear probing over the backend's slots; page id 0 marks an empty slot.
   * Deletion shifts the following entries of the cluster back, so no tombstones are needed.
   */
  class Impl(header: IndexHeader, backend: IndexBackend) extends Index {

    private val capacity: Long = header.maxPages.toLong * header.pageMaxChunks
    private val slots: Long = backend.slots
    // Hash read from a slot and its page id; both used only under the lock.
    private val tmp = new Array[Byte](ChunkHashSize)
    private var found: Int = 0

    @volatile private var _indexed: Long = header.indexed
    @volatile private var _lastPage: Int = header.lastPage
    @volatile var dirty: Boolean = false

    def indexed: Long = _indexed

    def lastPage: Int = _lastPage

    def utilization: Double = _indexed.toDouble / capacity

    def getFormattedUtilization: String = "%.2f%%".format(utilization * 100)

    def put(hash: Array[Byte], pageId: Int): Unit = synchronized {
      val slot = probe(hash)
      if (found == 0) {
        if (_indexed >= capacity) fail("Index is full", Errors.IndexIsFull)
        _indexed += 1
      }
      backend.write(slot, hash, pageId)
      if (pageId > _lastPage) _lastPage = pageId
      dirty = true
    }

    def get(hash: Hash): Option[Int] = synchronized {
      probe(hash.array)
      if (found == 0) None else Some(found)
    }

    def remove(hash: Array[Byte], pageId: Int): Unit = synchronized {
      var hole = probe(hash)
      if (found != 0 && found == pageId) {
        var slot = next(hole)
        var p = backend.read(slot, tmp)
        while (p != 0) {
          // The entry may move into the hole if the hole lies on its probe path.
          if (distance(home(tmp), slot) >= distance(hole, slot)) {
            backend.write(hole, tmp, p)
            hole = slot
          }
          slot = next(slot)
          p = backend.read(slot, tmp)
        }
        backend.clear(hole)
        _indexed -= 1
        dirty = true
      }
    }

    /** Slot holding hash, or the empty slot ending its probe sequence; its page id goes to found. */
    private def probe(hash: Array[Byte]): Long = {
      var slot = home(hash)
      found = backend.read(slot, tmp)
      while (found != 0 && !Arrays.equals(tmp, hash)) {
        slot = next(slot)
        found = backend.read(slot, tmp)
      }
      slot
    }

    private def home(hash: Array[Byte]): Long =
      java.lang.Long.remainderUnsigned(ByteBuffer.wrap(hash, 0, 8).getLong, slots)

    private def next(slot: Long): Long = (slot + 1) % slots

    private def distance(from: Long, to: Long): Long = (to - from + slots) % slots
  }

}
