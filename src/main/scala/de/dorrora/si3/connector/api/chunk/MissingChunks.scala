/*
 * Groups a page's missing chunk ids into runs of consecutive ids, shown as text or turned into
 * single-chunk or range linkages.
 */
package de.dorrora.si3.connector.api.chunk

import de.dorrora.si3.connector.api.obj.{LinkToChunkRange, LinkToSingleChunk, ObjectDataLinkage}

/**
 * Missing chunk ids of one page, as runs of consecutive ids.
 */
class MissingChunks(ids: Seq[Int]) {

  /**
   * Runs are built in reverse: an id one past the head run's end extends it. E.g. 1,2,3,5 gives
   * (1,3),(5,5).
   */
  private lazy val runs: List[(Int, Int)] = ids.foldLeft(List.empty[(Int, Int)]) {
    case ((from, to) :: rest, id) if id == to + 1 => (from, id) :: rest
    case (acc, id) => (id, id) :: acc
  }.reverse

  def toLinkages(pageId: Int): Iterable[ObjectDataLinkage] = runs.map[ObjectDataLinkage] {
    case (from, to) if from == to => LinkToSingleChunk(pageId, from.toShort)
    case (from, to) => LinkToChunkRange(pageId, from.toShort, to.toShort)
  }

  /** e.g. "1-3,5,9-12" */
  override def toString(): String = runs.map {
    case (from, to) if from == to => s"$from"
    case (from, to) => s"$from-$to"
  }.mkString(",")
}

object MissingChunks {
  /**
   * Sorting and deduplicating let the fold see ascending ids: 3,1,2,2 becomes one run 1-3.
   */
  def apply(it: Iterator[Int]): MissingChunks = new MissingChunks(it.toVector.sorted.distinct)
}
