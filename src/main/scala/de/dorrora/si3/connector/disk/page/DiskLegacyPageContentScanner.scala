/*
 * Reads page content files in the old on-disk layout, which hold a header with a magic value, a
 * chunk count and an optional 20-byte pass hash, followed by fixed-size chunk records. The scanner
 * class resolves paths from the repo config, checks that a page exists, and pairs each content
 * file in a directory with its matching body file. The companion object opens the channel and
 * parses the records. PageUpdater walks pages from an iterator, loads each existing page, and
 * hands its chunks with the page body path to a modifier, retrying once on failure.
 */
package de.dorrora.si3.connector.disk.page

import de.dorrora.si3.common.*
import de.dorrora.si3.common.Errors.PageNotFound
import de.dorrora.si3.connector.api.*
import de.dorrora.si3.connector.api.chunk.{ChunkFlags, ChunkHeader}
import de.dorrora.si3.connector.api.compress.EmptyCompression
import de.dorrora.si3.connector.api.encryption.NoCipher
import de.dorrora.si3.connector.api.page.{ChunkHashSize, PageContent, PageContentHeaderSize, PageContentLoader, PageContentMagicOld, PageContentChunkSize as ChunkSize, PageModifier}

import java.nio.channels.{FileChannel, SeekableByteChannel}
import java.nio.file.StandardOpenOption as SOO
import java.nio.file.{Files, NoSuchFileException, Path}
import scala.util.Using

class DiskLegacyPageContentScanner(implicit val conf: RepoConfig) extends PageContentLoader with Logging {

  override def load(pageId: Int): PageContent = load(pageId, conf.pageContentPath(pageId))

  override def load(pageId: Int, pagePath: Path): PageContent = DiskLegacyPageContentScanner.load(pageId, pagePath)

  override def hasPage(pageId: Int): Boolean = Files.isRegularFile(conf.pageContentPath(pageId))

  override def iterPagesFor(pageId: Int, dir: Path): FixedIterator[(PageContent, Path)] = {
    // The list is built in reverse and counted separately, so the iterator gets its size without
    // walking the list.
    var ls: List[(Path, Path)] = Nil
    var size = 0
    Using.resource(Files.newDirectoryStream(dir, s"$pageId.pgc*")) { ds =>
      ds.forEach { p =>
        // strip "<pageId>.pgc" and keep the suffix of the file name
        val ending = p.getFileName.toString.substring(pageId.toString.length + 4)
        // For page 5 and file 5.pgc.1 the suffix is .1, so the matching body is 5.pg.1.
        val pg = dir.resolve(s"$pageId.pg$ending")
        if (!Files.exists(pg)) {
          logger.warn("{} is missing, cannot use for {}", pg, p)
        } else {
          size += 1
          ls = (p, pg) :: ls
        }
      }
    }
    // Content files without a body were skipped above; each surviving pair is mapped through load
    // and paired with its body path.
    if (size == 0) FixedIterator.empty
    else FixedIterator.of(ls.iterator, size, pair => (load(pageId, pair._1), pair._2))
  }

}

object DiskLegacyPageContentScanner {

  /**
   * A missing file becomes a PageNotFound failure, and other errors propagate. The finally block
   * closes the channel whether or not parsing succeeded.
   */
  def load(pageId: Int, path: Path): PageContent = {
    var c: FileChannel = null
    try {
      c = FileChannel.open(path, SOO.READ)
      readPageContent(pageId, c)
    } catch {
      case _: NoSuchFileException => fail(pageId.toString, PageNotFound)
    }
    finally {
      if (c != null) c.close()
    }
  }

  private def readPageContent(pageId: Int, c: SeekableByteChannel) = {
    val hdr = BBuffer(PageContentHeaderSize).read(c)
    val mgc = hdr.getShort
    val amount = hdr.getShort
    // The hash is read only when at least 20 bytes remain after the magic and count.
    val passHash = if (hdr.remaining < 20) None else Hash.optional(hdr.get(20))
    // Old records are 4 bytes shorter than the current chunk size. Each one holds an id, a hash,
    // an int offset and a short data length.
    val oldPageContentChunkSize = ChunkSize - 4
    val bf = BBuffer(oldPageContentChunkSize)
    // This seeks past the whole header, whatever the reads above consumed.
    c.position(PageContentHeaderSize)
    // A foreign magic still yields the header's count and hash but no chunks.
    if (mgc != PageContentMagicOld) PageContent(pageId, amount, passHash, Vector.empty)
    else {
      val chunks = for(_ <- (1 to amount)) yield {
        val bytes = bf.clear.read(c).remaining
        // A truncated file fails here rather than yielding a partial record.
        require(bytes == oldPageContentChunkSize, s"Expected to read $oldPageContentChunkSize bytes but got $bytes")
        val id = bf.getShort
        val hash = Hash(bf.get(ChunkHashSize))
        val offset = bf.getInt
        val bytesInData = bf.getShort.toChunkSize
        // Legacy chunks are flagged as uncompressed and unencrypted.
        new ChunkHeader(id, hash, offset, bytesInData, ChunkFlags.create(EmptyCompression, NoCipher, bytesInData))
      }
      PageContent(pageId, amount, passHash, chunks.asInstanceOf[Vector[ChunkHeader]])
    }
  }

}

object PageUpdater extends Logging {

  def updateStore(loader: PageContentLoader, iterator: PageIterator, pageModifier: PageModifier)(implicit conf: RepoConfig): Unit = {
    val pages = iterator.get(-1)
    for(pageId <- pages) {
      if(loader.hasPage(pageId)) {
        // A failing page is tried once more. A second failure is only logged, so the remaining
        // pages are still processed.
        try {
          loadAndUpdate(pageId, loader, pageModifier)
        } catch {
          case t: Throwable =>
            logger.error("Can not update page {}. Error: {}", pageId, t.getMessage)
            try {
              logger.warn("Second attempt to update page {}", pageId)
              loadAndUpdate(pageId, loader, pageModifier)
            } catch {
              case t: Throwable =>
                logger.error("Can not update page {}. Error: {}", pageId, t.getMessage)
            }
        }
      }
    }
  }

  private def loadAndUpdate(pageId: Int, loader: PageContentLoader, pageModifier: PageModifier)(implicit conf: RepoConfig): Unit = {
    val pgc = loader.load(pageId)
    // Pages with no chunks are left alone. Every chunk is paired with the same body path.
    if(pgc.chunks.nonEmpty) {
      val chunks = pgc.chunks.map { chunk => (chunk, conf.pageBodyPath(pageId)) }
      pageModifier.updateAndRemove(pageId, chunks, oldPagesFix = true)
      logger.info("Page {} updated successfully", pageId)
    }
  }

}
