package de.dorrora.si3.connector.api.index

/**
 * Slot table of the index.
 */
trait IndexBackend {
  def slots: Long

  /** Copies the hash of the slot into dstHash and returns its page id, 0 if the slot is empty. */
  def read(slot: Long, dstHash: Array[Byte]): Int

  def write(slot: Long, hash: Array[Byte], pageId: Int): Unit

  def clear(slot: Long): Unit

  def force(): Unit

  def close(): Unit
}

object IndexBackend {
  trait Factory {
    def create(header: IndexHeader): IndexBackend
  }
}
