/*
 * Builds a chunk-hash-to-page index from legacy objects on disk. It walks every header in the
 * store, opens the file of each legacy object and stores each hash with its page id. One 2048-byte
 * buffer is cleared and reused for every file. A failure in one object is logged, and the walk
 * moves on to the next object.
 */
package de.dorrora.si3.legacy

import de.dorrora.si3.common.{BBuffer, FileChannelBBuffer, require}
import de.dorrora.si3.connector.api.obj.{ObjectHeader, ObjectStore}
import de.dorrora.si3.connector.api.page.ChunkHashSize
import de.dorrora.si3.connector.disk.obj.DiskObjectLoader.readObjHeader
import de.dorrora.si3.dedup.index.Index
import de.dorrora.si3.legacy.Legacy.logger

import java.nio.file.Path

object LegacyObjectIndexer {

  def apply(store: ObjectStore, index: Index)(implicit conf: LegacyConfig): Unit = {
    val buf = BBuffer(2048)
    val iter = store.headers
    // The counter advances for every header, legacy or not, so the "[i/n]" progress prefix counts
    // all objects.
    var i = 0

    iter.foreach(o => {
      i += 1
      if (o.isLegacy) indexObject(index, o, conf.objectPath(o.id), buf, s"[$i/${iter.size}]")
    })
  }

  private def indexObject(index: Index, o: ObjectHeader, path: Path, buf: BBuffer, prefix: String) = {
    val bb = FileChannelBBuffer(path, buf.clear())

    try {
      val hdr = readObjHeader(o.id, bb)
      require(hdr.isLegacy, s"'${o.id}' is not a legacy object")

      // Records are a '1' marker byte, an 8-byte page id cut down to Int, then ChunkHashSize hash
      // bytes; any other marker ends the list.
      while (bb.get().toChar == '1') {
        val pageId = bb.getLong().toInt
        val hash = bb.get(ChunkHashSize)

        index.put(hash, pageId)
      }

      logger.info(s"$prefix Indexed chunks of legacy object '${o.id}'")
    }
    catch {
      // Any Throwable is caught, so one unreadable object never stops the indexing of the rest.
      case e: Throwable => logger.error(s"$prefix Found error during indexing of '${o.id}'", e)
    }
    finally bb.close()
  }

}
