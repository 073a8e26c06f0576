package de.dorrora.si3.dedup.backup

import de.dorrora.si3.connector.api.obj.{LinkToChunkRange, LinkToSingleChunk, ObjectDataLinkage}

/**
 * An open run of consecutive chunk ids (inclusive) on one page, with the summed data and stored
 * bytes of those chunks.
 */
class Linkage(pageId: Int, fromChunkId: Short, private var toChunkId: Short, initBytesInData: Int, initDedupBytes: Int) {

  var bytesInData: Long = initBytesInData
  var dedupBytes: Long = initDedupBytes

  /** True if the chunk directly follows the run on the same page. */
  def isNext(pageId: Int, chunkId: Short): Boolean =
    pageId == this.pageId && chunkId == toChunkId + 1

  /** Extends the run by the next chunk. */
  def next(bytesInData: Int, dedupBytes: Int): Unit = {
    toChunkId = (toChunkId + 1).toShort
    this.bytesInData += bytesInData
    this.dedupBytes += dedupBytes
  }

  def encode(): ObjectDataLinkage =
    if (fromChunkId == toChunkId) LinkToSingleChunk(pageId, fromChunkId)
    else LinkToChunkRange(pageId, fromChunkId, toChunkId)
}
