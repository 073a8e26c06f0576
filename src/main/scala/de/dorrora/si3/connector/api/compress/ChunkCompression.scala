/*
 * Maps a numeric compression id to one of three singleton compression kinds, handing any other id
 * to fail.
 */
package de.dorrora.si3.connector.api.compress

import de.dorrora.si3.common.fail

/**
 * Describes the compression method used for this chunk's body.
 */
sealed abstract class ChunkCompression(val id: Byte)

object ChunkCompression {
  /**
   * Each Byte id is compared numerically with the Int argument, so 2 yields HighLZ4Compression,
   * while 3 or -1 falls through to the fail case.
   */
  def apply(id: Int): ChunkCompression = id match {
    case id if EmptyCompression.id == id => EmptyCompression
    case id if FastLZ4Compression.id == id => FastLZ4Compression
    case id if HighLZ4Compression.id == id => HighLZ4Compression
    case unknown => fail(s"Unknown compression: '$unknown'")
  }
}

/* 000 */ case object EmptyCompression extends ChunkCompression(0)
/* 001 */ case object FastLZ4Compression extends ChunkCompression(1)
/* 010 */ case object HighLZ4Compression extends ChunkCompression(2)
