package de.dorrora.si3.connector.api.encryption

import de.dorrora.si3.common.{BBuffer, Hash, fail}

import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.{IvParameterSpec, SecretKeySpec}

/**
 * Chunk body encryption.
 *
 * Without a key bodies are kept as they are (NoCipher only). With a key every body is stored as
 * [cipher id: Byte][data transformed by that cipher], so a decryption instance of a key reads chunks
 * of any cipher, whatever cipher it was created for.
 */
object Encryption {

  /**
   * Direction dependent cipher instance.
   */
  trait Instance {

    /**
     * Transforms one chunk body (position to limit); the result is a new buffer, or the input for
     * NoCipher without a key.
     */
    def apply(body: BBuffer): BBuffer

    /** Cipher of the produced chunks (for the flags). */
    def cipher: ChunkCipher
  }

  trait Factory {
    def createEncryption(cipher: String): Instance

    def createEncryption(): Instance

    def createDecryption(hash: Hash, cipher: ChunkCipher): Instance
  }

  /**
   * SHA-1 of the last non-empty encryption key, None if none was used. Page writers store it as
   * the pass hash of new pages.
   */
  @volatile var passHash: Option[Hash] = None

  def encryptionInstance(key: Array[Byte], cipher: ChunkCipher): Instance =
    if (key == null || key.isEmpty) plain(cipher)
    else {
      passHash = Some(Hash(MessageDigest.getInstance("SHA-1").digest(key)))
      new Keyed(key, cipher, Cipher.ENCRYPT_MODE)
    }

  def decryptionInstance(key: Array[Byte], cipher: ChunkCipher): Instance =
    if (key == null || key.isEmpty) plain(cipher)
    else new Keyed(key, cipher, Cipher.DECRYPT_MODE)

  private def plain(cipher: ChunkCipher): Instance =
    if (cipher == NoCipher) Plain else fail(s"Cipher $cipher needs a key")

  private object Plain extends Instance {
    def apply(body: BBuffer): BBuffer = body

    def cipher: ChunkCipher = NoCipher
  }

  private val ZeroIv = new IvParameterSpec(new Array[Byte](16))

  private class Keyed(key: Array[Byte], val cipher: ChunkCipher, mode: Int) extends Instance {
    private val jces = new Array[Cipher](3)

    def apply(body: BBuffer): BBuffer = {
      val in = body.bb.duplicate()
      if (mode == Cipher.ENCRYPT_MODE) {
        val out = ByteBuffer.allocate(1 + in.remaining())
        out.put(cipher.id)
        transform(cipher, in, out)
      } else transform(ChunkCipher(in.get()), in, ByteBuffer.allocate(in.remaining()))
    }

    private def transform(c: ChunkCipher, in: ByteBuffer, out: ByteBuffer): BBuffer = {
      if (c == NoCipher) out.put(in)
      else jce(c).doFinal(in, out)
      out.flip()
      BBuffer(out)
    }

    /** A cipher re-initialized for one chunk. */
    private def jce(c: ChunkCipher): Cipher = {
      if (jces(c.id) == null) jces(c.id) = c match {
        case AesCipher => Cipher.getInstance("AES/CTR/NoPadding")
        case _ => Cipher.getInstance("ARCFOUR")
      }
      val j = jces(c.id)
      c match {
        case AesCipher => j.init(mode, new SecretKeySpec(key, "AES"), ZeroIv)
        case _ => j.init(mode, new SecretKeySpec(key, "ARCFOUR"))
      }
      j
    }
  }
}
