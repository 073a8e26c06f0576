/*
 * Reads page content files, which hold a header (magic, chunk count, optional pass hash) followed
 * by that many fixed-size chunk records, and decodes each record into a ChunkHeader. The instance
 * methods resolve paths from RepoConfig and delegate to the companion's load, which turns a
 * missing file into a PageNotFound failure. iterPagesFor pairs each matching content file in a
 * directory with its sibling file and loads contents only as the iterator is consumed.
 */
package de.dorrora.si3.connector.disk.page

import de.dorrora.si3.common.Errors.PageNotFound
import de.dorrora.si3.common.{BBuffer, FixedIterator, Hash, Logging, fail, require, richerShortWrapper}
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.chunk.{ChunkFlags, ChunkHeader}
import de.dorrora.si3.connector.api.page.{ChunkHashSize, PageContent, PageContentChunkSize, PageContentHeaderSize, PageContentLoader, checkPageContentMagic}

import java.nio.channels.{FileChannel, SeekableByteChannel}
import java.nio.file.{Files, NoSuchFileException, Path, StandardOpenOption}
import scala.util.Using

/**
 * Reads content of a page
 * @param conf configuration providing the page paths
 */
class DiskPageContentLoader(implicit val conf: RepoConfig) extends PageContentLoader with Logging {

  override def load(pageId: Int): PageContent = load(pageId, conf.pageContentPath(pageId))

  override def hasPage(pageId: Int): Boolean = Files.isRegularFile(conf.pageContentPath(pageId))

  override def load(pageId: Int, pagePath: Path): PageContent =
    DiskPageContentLoader.load(pageId, pagePath)

  override def iterPagesFor(pageId: Int, dir: Path): FixedIterator[(PageContent, Path)] = {
    var ls: List[(Path,Path)] = List()
    var c: Int = 0
    Using.resource(Files.newDirectoryStream(dir, s"$pageId.pgc*")) { x =>
      x.forEach { p =>
        // The prefix "$pageId.pgc" is four characters longer than the id, so for id 12 and
        // "12.pgc.1" the ending is ".1", giving "12.pg.1".
        val ending = p.getFileName.toString.substring(pageId.toString.length + 4)
        val pg = dir.resolve(s"$pageId.pg$ending")
        if(!Files.exists(pg)) {
          logger.warn(s"{} is missing, cannot use for {}", pg, p)
        } else {
          c += 1
          // Prepends the pair, so the list is in reverse of directory order.
          ls = ls.::(p, pg)
        }
      }
    }
    if (c == 0) return FixedIterator.empty
    // The count is known up front; each content file is read only when its element is taken.
    FixedIterator.of(ls.iterator, c)(pair => load(pageId, pair._1) -> pair._2)
  }

}

object DiskPageContentLoader {

  def load(pageId: Int, path: Path): PageContent = {
    var c: FileChannel = null
    try {
      c = FileChannel.open(path, StandardOpenOption.READ)
      readPageContent(pageId, c)
    } catch {
      // Only a missing file becomes PageNotFound; other I/O errors propagate, and the channel is
      // still closed.
      case ex: NoSuchFileException => fail(pageId.toString, PageNotFound)
    } finally {
      if (c != null) {
        c.close()
      }
    }
  }

  private def readPageContent(pageId: Int, c: SeekableByteChannel): PageContent = {
    val hdr = BBuffer(PageContentHeaderSize).read(c)
    checkPageContentMagic(pageId, hdr.getShort)
    val amount = hdr.getShort
    // A header too short to hold 20 more bytes after magic and count yields no pass hash.
    val passHash = if (hdr.remaining() < 20) None else Hash.optional(hdr.get(20))
    val bf = BBuffer(PageContentChunkSize)
    // Seeks to the first record explicitly so chunk reads start exactly at the header end.
    c.position(PageContentHeaderSize)
    val chunks = for (_ <- 1 to amount) yield {
      val bytes = bf.clear().read(c).remaining()
      // A truncated final record fails here instead of decoding partial bytes.
      require(bytes == PageContentChunkSize, s"Expected to read ${PageContentChunkSize} bytes but got ${bytes}")
      val id = bf.getShort
      val arr: Array[Byte] = bf.get(ChunkHashSize)
      val offset = bf.getInt()
      val bytesInData = bf.getShort().toChunkSize
      new ChunkHeader(id, Hash(arr), offset, bytesInData, ChunkFlags.decode(bf, bytesInData))
    }
    new PageContent(pageId, amount, passHash, chunks.asInstanceOf[Vector[ChunkHeader]])
  }
}
