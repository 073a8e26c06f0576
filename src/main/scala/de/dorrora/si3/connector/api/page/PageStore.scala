package de.dorrora.si3.connector.api.page

import de.dorrora.si3.common.{Errors, Hash, fail}
import de.dorrora.si3.connector.api.chunk.ChunkHeader

/**
 * Access to the page contents.
 */
trait PageStore {

  def find(id: Int): Option[PageContent]

  /** Fails with PageNotFound if the page does not exist. */
  def get(id: Int): PageContent

  def contains(id: Int): Boolean

  def update(id: Int): Unit

  def clear(id: Int): Unit

  def getSharedPage: Int

  def updateSharedPage(pageId: Int): Unit

  def forceUpdate(id: Int): Unit

  def getChunk(pageId: Int, chunkId: Short): ChunkHeader =
    get(pageId).findChunk(chunkId).getOrElse(fail(s"p:$pageId c:$chunkId", Errors.ChunkNotFound))

  /** All chunks from..to (inclusive), fails if one is missing. */
  def getChunks(pageId: Int, from: Short, to: Short): Seq[ChunkHeader] =
    get(pageId).findChunks(from, to) match {
      case Right(chunks) => chunks
      case Left(missing) => fail(s"p:$pageId c:$missing", Errors.ChunkNotFound)
    }

  /** Pass hash of the page. */
  def pass(pageId: Int): Option[Hash] = get(pageId).passHash
}
