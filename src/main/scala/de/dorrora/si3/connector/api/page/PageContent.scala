package de.dorrora.si3.connector.api.page

import de.dorrora.si3.common.Hash
import de.dorrora.si3.connector.api.chunk.{ChunkHeader, MissingChunks}

/**
 * Content of one page: its chunk headers, ascending by id (gaps are possible after GC).
 *
 * @param length   chunk count from the content file header
 * @param passHash key hash of the page's encryption, None if unencrypted
 */
case class PageContent(id: Int, length: Short, passHash: Option[Hash], chunks: Vector[ChunkHeader]) {

  private lazy val byHash: Map[Hash, ChunkHeader] = chunks.iterator.map(c => c.hash() -> c).toMap

  def findChunk(hash: Hash): Option[ChunkHeader] = byHash.get(hash)

  /** Ids usually run 1..n without gaps, so the slot id - 1 is tried first. */
  def findChunk(chunkId: Short): Option[ChunkHeader] = {
    val i = chunkId - 1
    if (i >= 0 && i < chunks.size && chunks(i).id == chunkId) Some(chunks(i))
    else chunks.find(_.id == chunkId)
  }

  /** Right: the chunks from..to (inclusive); Left: the missing ids. */
  def findChunks(from: Short, to: Short): Either[MissingChunks, Seq[ChunkHeader]] = {
    val found = chunks.filter(c => c.id >= from && c.id <= to)
    if (found.size == to - from + 1) Right(found)
    else {
      val ids = found.map(_.id.toInt).toSet
      Left(MissingChunks((from.toInt to to.toInt).iterator.filterNot(ids)))
    }
  }
}
