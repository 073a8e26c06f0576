/*
 * Wraps byte arrays as hash values with content-based equals and hashCode, so they work as keys of
 * Hash.Map. Implicit conversions let arrays and Hash be used interchangeably.
 */
package de.dorrora.si3.common

import scala.collection.mutable
import scala.language.implicitConversions

/**
 * A 20-byte SHA-1 value, compared by content.
 */
class Hash(val array: Array[Byte]) {
  def apply(): Array[Byte] = array

  def equalsTo(o: Hash): Boolean = java.util.Arrays.equals(array, o.array)

  /** Lower case hex */
  def string(): String = {
    val sb = new StringBuilder(array.length * 2)
    // Each byte gives two hex digits, high nibble first; masking with 0xF handles negative bytes,
    // e.g. -1 gives "ff".
    array.foreach(b => sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16)))
    sb.toString
  }

  override def equals(o: Any): Boolean = o match {
    case h: Hash => equalsTo(h)
    case _       => false
  }

  override def hashCode(): Int = java.util.Arrays.hashCode(array)

  override def toString(): String = string()
}

object Hash {
  type Map[V] = mutable.HashMap[Hash, V]

  object Map {
    def empty[V]: Map[V] = mutable.HashMap.empty[Hash, V]
  }

  /**
   * Keeps the given array itself, so changing it later changes this hash and its hashCode.
   */
  def apply(a: Array[Byte]): Hash = new Hash(a)

  /** None when all bytes are zero (no hash stored) */
  def optional(a: Array[Byte]): Option[Hash] = if (a.forall(_ == 0)) None else Some(new Hash(a))

  implicit def fromArray(a: Array[Byte]): Hash = new Hash(a)

  implicit def toArray(h: Hash): Array[Byte] = h.array
}
