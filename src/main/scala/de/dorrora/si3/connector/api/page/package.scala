package de.dorrora.si3.connector.api

import de.dorrora.si3.common.fail

package object page {

  /** First Short of a page content file. */
  val PageContentMagic: Short = 0x5343

  /** First Short of a legacy page content file (records without flags). */
  val PageContentMagicOld: Short = 0x5350

  /** Magic, chunk count and the 20-byte pass hash; the records start here. */
  val PageContentHeaderSize: Int = 24

  /** One record: id, hash, offset, bytesInData, flags. */
  val PageContentChunkSize: Int = 32

  /** SHA-1 */
  val ChunkHashSize: Int = 20

  /** First Short of every chunk block in a page body file. */
  val PageBodyChunkMagic: Short = 0x5342

  /** Block header in the body file: magic Short, chunk id Short, bytesInData Int. */
  val PageBodyChunkHeaderSize: Int = 8

  /** Block header plus the 4 flag bytes, followed by the stored body. */
  val PageBodyHeaderAndFlagsSize: Int = PageBodyChunkHeaderSize + 4

  /** Largest block of one chunk: header, flags and a stored body (LZ4 worst case 65809 bytes). */
  val MaxSingleChunkBodySize: Int = 66 * 1024

  /** Offset of record n (0-based) in a page content file. */
  def pageContentSizeOf(n: Int): Long = PageContentHeaderSize + n.toLong * PageContentChunkSize

  def checkPageContentMagic(pageId: Int, magic: Short): Unit =
    if (magic != PageContentMagic) fail(s"Page p:$pageId has an invalid content magic '$magic'")
}
