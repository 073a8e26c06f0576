package de.dorrora.si3.connector.api.chunk

import de.dorrora.si3.connector.api.obj.{LinkToChunkRange, LinkToSingleChunk, ObjectDataLinkage, RepetitiveLink}

import scala.collection.mutable

/**
 * Collects the chunk ids referenced per page. Not thread-safe.
 */
class LinkageConsumer(val map: mutable.Map[Int, mutable.BitSet]) {

  private def idsOf(pageId: Int): mutable.BitSet = map.getOrElseUpdate(pageId, mutable.BitSet.empty)

  def consume(link: ObjectDataLinkage): Unit = link match {
    case l: LinkToSingleChunk => idsOf(l.pageId()).add(l.chunkId())
    case l: RepetitiveLink => idsOf(l.pageId()).add(l.chunkId())
    case l: LinkToChunkRange => idsOf(l.pageId()) ++= (l.fromChunkId().toInt to l.toChunkId().toInt)
  }

  /** Adds the ids of other into this one and returns this. */
  def merge(other: LinkageConsumer): LinkageConsumer = {
    other.map.foreach { case (pageId, ids) => idsOf(pageId) ++= ids }
    this
  }

  def pages(): Int = map.size

  def chunks: Long = map.valuesIterator.map(_.size.toLong).sum

  def hasPage(pageId: Int): Boolean = map.contains(pageId)

  /** Referenced chunk ids of the page, empty if none. */
  def references(pageId: Int): LinkageConsumer.References =
    map.getOrElse(pageId, LinkageConsumer.NoReferences)
}

object LinkageConsumer {

  type References = scala.collection.BitSet

  private val NoReferences: References = scala.collection.immutable.BitSet.empty

  def emptyMap: mutable.Map[Int, mutable.BitSet] = mutable.HashMap.empty

  def empty(): LinkageConsumer = new LinkageConsumer(emptyMap)
}
