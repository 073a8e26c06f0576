package de.dorrora.si3.common

/**
 * Bit set over a byte buffer: entry i is bit (i & 7) of byte (i >> 3), LSB first. The buffer
 * stays at position 0 and is only accessed absolutely, so received read-only buffers work too.
 */
class BufferedBitset(val bb: BBuffer) {
  def add(i: Int): Unit = {
    val idx = i >> 3
    bb.bb.put(idx, (bb.bb.get(idx) | (1 << (i & 7))).toByte)
  }

  /** False past the end */
  def contains(i: Int): Boolean = {
    val idx = i >> 3
    i >= 0 && idx < bb.limit() && (bb.bb.get(idx) & (1 << (i & 7))) != 0
  }
}

object BufferedBitset {
  /** Room for the given number of bits */
  def apply(bits: Int): BufferedBitset = new BufferedBitset(BBuffer((bits + 7) / 8))
}
