package de.dorrora.si3.connector.api.obj

import de.dorrora.si3.common.{BBuffer, Errors, ReadableBBuffer, fail}

/**
 * A link from an object to chunk data. Encoded as [Byte tag][Int pageId] followed by
 * single: [Short chunkId]; range: [Short fromChunkId][Short toChunkId]; repetitive: [Short chunkId][Int n].
 */
sealed trait ObjectDataLinkage {
  def pageId(): Int

  /** A fresh, flipped buffer with the encoded link. */
  def encode: BBuffer
}

object ObjectDataLinkage {
  val SingleTag: Byte = 1
  val RangeTag: Byte = 2
  val RepetitiveTag: Byte = 3

  /** Next link, or None at ObjectLinksEofMagic. */
  def decode(b: ReadableBBuffer): Option[ObjectDataLinkage] = b.get() match {
    case ObjectLinksEofMagic => None
    case SingleTag => Some(LinkToSingleChunk(b.getInt(), b.getShort()))
    case RangeTag => Some(LinkToChunkRange(b.getInt(), b.getShort(), b.getShort()))
    case RepetitiveTag => Some(RepetitiveLink(b.getInt(), b.getShort(), b.getInt()))
    case t => fail(s"Invalid object linkage type '$t'", Errors.ObjectInvalidLinkage)
  }
}

final class LinkToSingleChunk(pid: Int, cid: Short) extends ObjectDataLinkage {
  def pageId(): Int = pid

  def chunkId(): Short = cid

  def encode: BBuffer = BBuffer(7).put(ObjectDataLinkage.SingleTag).putInt(pid).putShort(cid).flip()

  override def toString(): String = s"LinkToSingleChunk(p:$pid,c:$cid)"
}

object LinkToSingleChunk {
  def apply(pageId: Int, chunkId: Short): LinkToSingleChunk = new LinkToSingleChunk(pageId, chunkId)
}

/** Chunks fromChunkId to toChunkId inclusive. */
final class LinkToChunkRange(pid: Int, from: Short, to: Short) extends ObjectDataLinkage {
  def pageId(): Int = pid

  def fromChunkId(): Short = from

  def toChunkId(): Short = to

  def encode: BBuffer = BBuffer(9).put(ObjectDataLinkage.RangeTag).putInt(pid).putShort(from).putShort(to).flip()

  override def toString(): String = s"LinkToChunkRange(p:$pid,c:$from-$to)"
}

object LinkToChunkRange {
  def apply(pageId: Int, fromChunkId: Short, toChunkId: Short): LinkToChunkRange =
    new LinkToChunkRange(pageId, fromChunkId, toChunkId)
}

/** One chunk repeated n times. */
final class RepetitiveLink(pid: Int, cid: Short, count: Int) extends ObjectDataLinkage {
  def pageId(): Int = pid

  def chunkId(): Short = cid

  def n(): Int = count

  def encode: BBuffer = BBuffer(11).put(ObjectDataLinkage.RepetitiveTag).putInt(pid).putShort(cid).putInt(count).flip()

  override def toString(): String = s"RepetitiveLink(p:$pid,c:$cid,n:$count)"
}

object RepetitiveLink {
  def apply(pageId: Int, chunkId: Short, n: Int): RepetitiveLink = new RepetitiveLink(pageId, chunkId, n)
}
