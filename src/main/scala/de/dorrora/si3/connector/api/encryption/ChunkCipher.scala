package de.dorrora.si3.connector.api.encryption

import de.dorrora.si3.common.fail

/**
 * Describes the cipher used for this chunk's body.
 */
sealed abstract class ChunkCipher(val id: Byte)

object ChunkCipher {
  /**
   * Maps a stored id back to its cipher. Unknown ids fail.
   */
  def apply(id: Int): ChunkCipher = id match {
    case id if NoCipher.id == id => NoCipher
    case id if Rc4Cipher.id == id => Rc4Cipher
    case id if AesCipher.id == id => AesCipher
    case unknown => fail(s"Unknown cipher: '$unknown'")
  }
}

/* 000 */ case object NoCipher extends ChunkCipher(0)
/* 001 */ case object Rc4Cipher extends ChunkCipher(1)
/* 010 */ case object AesCipher extends ChunkCipher(2)
