package de.dorrora.si3.connector.api

package object obj {

  /** First Int of every object file. */
  val ObjectMetaMagic: Int = 0x00b1ec75

  /** Ends the links of a closed object; no link type tag uses it. */
  val ObjectLinksEofMagic: Byte = 0

  /** Ends the checkpoints and the key/values of an object. Used as a stable identifier pattern. */
  val ObjectPostMetaDataSpliteratorMagic: Int = -1
}
