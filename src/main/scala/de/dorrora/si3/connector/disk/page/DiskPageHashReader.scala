/*
 * Passes only the stored hash of each chunk record of a page to a callback, without decoding the
 * other record fields. After checking the magic, it reads the chunk count, then reads each hash
 * directly at its file position.
 */
package de.dorrora.si3.connector.disk.page

import de.dorrora.si3.common.{BBuffer, Hash}
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.page.{ChunkHashSize, PageContentChunkSize, PageContentHeaderSize, PageHashReader, checkPageContentMagic}

import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import scala.util.Using

/**
 * Reads only the hashes of the stored chunks
 */
class DiskPageHashReader(implicit conf: RepoConfig) extends PageHashReader {

  override def read(pageId: Int, consume: Hash => Unit): Unit = {
    Using.resource(FileChannel.open(conf.pageContentPath(pageId), StandardOpenOption.READ))(cn => {
      // The hash-sized buffer is reused, first for the magic and count, then once for each hash.
      val bb = BBuffer(ChunkHashSize)
      bb.read(cn)
      checkPageContentMagic(pageId, bb.getShort)
      if (bb.hasRemaining) {
        val size = bb.getShort
        for (i <- 0 until size) {
          // The extra 2 skips the short chunk id that precedes the hash inside each record.
          bb.clear().read(cn, PageContentHeaderSize + 2 + i * PageContentChunkSize)
          consume(new Hash(bb.bb.array()))
        }
      }
    })
  }
}
