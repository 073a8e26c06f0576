/*
 * Builds the Encryption.Factory for the configured cipher. Keys come from comma-separated phrases
 * in the secure.phase system property: the UTF-8 bytes of each phrase are hashed with SHA-256 to
 * form a key, and the SHA-1 of that key is the Hash that names it. New data is encrypted with the
 * first phrase's key, and decryption looks the key up by the Hash it is given.
 */
package de.dorrora.si3

import java.security.MessageDigest

import de.dorrora.si3.common._
import de.dorrora.si3.connector.api.encryption.Encryption.{decryptionInstance, encryptionInstance}
import de.dorrora.si3.connector.api.encryption._

object LoadEncryptionFactory {

  // impl details, both of LoadEncryptionFactory

  private object Empty extends Encryption.Factory {
    /**
     * Asking for a named cipher fails outright, since this factory holds no key.
     */
    def createEncryption(cipher: String): Encryption.Instance = fail("Encryption is not available")
    def createEncryption(): Encryption.Instance = encryptionInstance(null, NoCipher)
    def createDecryption(hash: Hash, cipher: ChunkCipher): Encryption.Instance = decryptionInstance(null, NoCipher)
  }

  private class WithCiphers(map: Map[Hash, Array[Byte]], hash: Hash, cipher: ChunkCipher) extends Encryption.Factory {
    def createEncryption(cipher: String): Encryption.Instance =
      // Uses the first phrase's key with a cipher chosen by label instead of the configured one.
      encryptionInstance(map(hash), cipherOf(cipher))
    def createEncryption(): Encryption.Instance =
      encryptionInstance(map(hash), cipher)
    def createDecryption(hash: Hash, cipher: ChunkCipher): Encryption.Instance =
      // The hash parameter shadows the field, and an unknown hash fails rather than falling back
      // to another key.
      map.get(hash).map(decryptionInstance(_, cipher))
        .getOrElse(fail("Could not find cipher key which would satisfy given hash"))
  }

  private def cipherOf(label: String) = label match {
    case "RC4" => Rc4Cipher
    case "AES" => AesCipher
    case "NONE" => NoCipher
    case x => fail(s"Unknown encryption cipher: '$x'")
  }

  // this is the factory body

  def apply()(implicit conf: MainConfig): Encryption.Factory = {
    // An absent setting also counts as none, because forall is true on None.
    if (conf.encryption.forall(_.toLowerCase == "none"))
      Empty
    else {
      val cipher = cipherOf(conf.encryption.get)
      val sha1 = MessageDigest.getInstance("SHA-1")
      val sha256 = MessageDigest.getInstance("SHA-256")

      // the key phrases are read once and removed from the system properties
      val prop = System.getProperty("secure.phase")
      System.clearProperty("secure.phase")
      if (prop == null) fail("cipher key not found")
      val keys = prop.split(',').map(_.utf8bytes).map(sha256.digest).map(x => Hash(sha1.digest(x)) -> x)
      new WithCiphers(keys.toMap, keys.head._1, cipher)
    }
  }
}
