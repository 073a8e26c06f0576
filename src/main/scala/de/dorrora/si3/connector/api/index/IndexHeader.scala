package de.dorrora.si3.connector.api.index

import de.dorrora.si3.common.{BBuffer, require}

/**
 * Header of the index file:
 * maxPages Int | pageMaxChunks Short | version Short | indexed Long | lastPage Int
 */
case class IndexHeader(maxPages: Int, pageMaxChunks: Short, indexed: Long, lastPage: Int) {

  /** IndexHeaderSize bytes, position 0. */
  def encode: BBuffer =
    BBuffer(IndexHeaderSize)
      .putInt(maxPages).putShort(pageMaxChunks).putShort(IndexHeader.Version)
      .putLong(indexed).putInt(lastPage)
      .flip()
}

object IndexHeader {

  val Version: Short = 1

  /** Fails only through require (RequirementsFailed), e.g. on a new, zeroed file. */
  def decode(bb: BBuffer): IndexHeader = {
    require(bb.remaining() >= IndexHeaderSize, s"Index header needs $IndexHeaderSize bytes, found ${bb.remaining()}")
    val maxPages = bb.getInt()
    val pageMaxChunks = bb.getShort()
    val version = bb.getShort()
    require(version == Version, s"Unknown index header version $version")
    IndexHeader(maxPages, pageMaxChunks, bb.getLong(), bb.getInt())
  }

  trait Loader {
    def load(): IndexHeader
  }
}
