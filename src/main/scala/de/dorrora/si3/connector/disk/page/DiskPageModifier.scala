package de.dorrora.si3.connector.disk.page

import de.dorrora.si3.common.{BBuffer, Hash, PagesDirTracker, TrashDirTracker, require}
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.chunk.{AppendChunk, ChunkHeader}
import de.dorrora.si3.connector.api.page.{MaxSingleChunkBodySize, PageBodyReader, PageContentHeaderSize, PageModifier}

import java.nio.channels.FileChannel
import java.nio.file.{Files, Path, StandardCopyOption, StandardOpenOption}
import scala.collection.mutable
import scala.util.Using
import scala.util.control.NonFatal

/**
 * Rewrites a page into temporary files next to it, then swaps them in. Chunk ids, hashes, flags,
 * bodies and the pass hash are kept; only offsets change.
 */
class DiskPageModifier(implicit conf: RepoConfig) extends PageModifier {

  private val appenders = new DiskPageAppenders.Factory

  override def update(id: Int, chunks: Seq[ChunkHeader]): Unit = {
    val body = conf.pageBodyPath(id)
    rewrite(id, chunks.map(c => (c, body)), readPassHash(conf.pageContentPath(id)))
    toTrash(id)
    swapIn(id)
  }

  /**
   * The old page stays untouched until the new one is complete (whatever oldPagesFix is); then
   * the used source files are deleted.
   */
  override def updateAndRemove(id: Int, chunks: Seq[(ChunkHeader, Path)], oldPagesFix: Boolean): Unit = {
    val sources = chunks.map(_._2).distinct
    rewrite(id, chunks, sources.headOption.flatMap(b => readPassHash(contentOf(id, b))))
    swapIn(id)
    val own = conf.pageBodyPath(id)
    for (b <- sources if b != own; p <- Seq(b, contentOf(id, b)) if Files.exists(p)) {
      TrashDirTracker.minus(p)
      Files.delete(p)
    }
  }

  override def delete(id: Int): Unit = toTrash(id)

  private def rewrite(id: Int, chunks: Seq[(ChunkHeader, Path)], passHash: Option[Hash]): Unit = {
    val tmpCont = tmpOf(conf.pageContentPath(id))
    val tmpBody = tmpOf(conf.pageBodyPath(id))
    // leftovers of an interrupted rewrite
    Files.deleteIfExists(tmpCont)
    Files.deleteIfExists(tmpBody)
    val content = appenders.content(id, tmpCont)
    val body = appenders.body(id, tmpBody)
    val sources = mutable.Map.empty[Path, FileChannel]
    try {
      writePassHash(tmpCont, passHash)
      val bb = BBuffer(MaxSingleChunkBodySize)
      for ((c, path) <- chunks) {
        val cn = sources.getOrElseUpdate(path, FileChannel.open(path, StandardOpenOption.READ))
        val reader = new PageBodyReader(id, bb.clear().read(cn, c.offset), c.offset, cn.size())
        require(reader.prepareBody(c, c.flags), s"p:$id c:${c.id} - cannot read body from $path")
        content.append(body.append(c.id, AppendChunk(c.hash(), c.flags, c.bytesInData, reader.body(c, c.flags))))
      }
      body.close()
      content.close()
    } catch {
      case NonFatal(e) =>
        body.close()
        content.close()
        for (p <- Seq(tmpCont, tmpBody)) {
          PagesDirTracker.minus(p)
          Files.delete(p)
        }
        throw e
    } finally {
      sources.values.foreach(_.close())
    }
  }

  /** Moves the temporary files over the page files, body first. */
  private def swapIn(id: Int): Unit =
    for (dst <- Seq(conf.pageBodyPath(id), conf.pageContentPath(id))) {
      if (Files.exists(dst)) PagesDirTracker.minus(dst)
      Files.move(tmpOf(dst), dst, StandardCopyOption.REPLACE_EXISTING)
    }

  /** Moves the page files to the page trash as <id>.pgc.<millis> and <id>.pg.<millis>. */
  private def toTrash(id: Int): Unit = {
    val suffix = s".${System.currentTimeMillis()}"
    for (p <- Seq(conf.pageContentPath(id), conf.pageBodyPath(id)) if Files.exists(p)) {
      val t = conf.pageTrashDir.resolve(s"${p.getFileName}$suffix")
      PagesDirTracker.minus(p)
      Files.move(p, t)
      TrashDirTracker.plus(t)
    }
  }

  private def tmpOf(p: Path): Path = p.resolveSibling(s"${p.getFileName}.tmp")

  /** "<id>.pg<suffix>" -> "<id>.pgc<suffix>" in the same directory. */
  private def contentOf(id: Int, body: Path): Path =
    body.resolveSibling(s"$id.pgc${body.getFileName.toString.substring(s"$id.pg".length)}")

  private def readPassHash(content: Path): Option[Hash] =
    Using.resource(FileChannel.open(content, StandardOpenOption.READ)) { c =>
      val bb = BBuffer(PageContentHeaderSize).read(c)
      if (bb.remaining() < PageContentHeaderSize) None else Hash.optional(bb.skip(4).get(20))
    }

}
