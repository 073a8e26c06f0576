package de.dorrora.si3.dedup.backup

import de.dorrora.si3.common.*
import de.dorrora.si3.connector.api.chunk.AppendChunk
import de.dorrora.si3.connector.api.obj.ObjectHeader
import de.dorrora.si3.dedup.backup.Backup.{AbstractBackup, BackupDeps, PageResources}

import java.nio.channels.ReadableByteChannel
import scala.annotation.tailrec

trait StreamingBackup extends Backup:
  /**
   * appends a chunk of data to the backup
   *
   * @param data data to append
   */
  def append(data: BBuffer): Unit

  def fromChannel(channel: ReadableByteChannel) = StreamingBackup.fromChannel(this, channel)

object StreamingBackup:
  /**
   * technically, we read a short, which has 2 bytes
   */
  val MetaMagicPart = ((0x8 << 8) + 0xB6).shortValue // 0xB6 -> 182
  val MetaMagicEnd = ((0x8 << 8) + 0xBE).shortValue // 0xBE -> 190
  /**
   * One part header is 10 bytes: the 2-byte magic followed by the 8-byte size.
   */
  val MetaSize = 8 + 2 // long + magic

  class Impl(override val objectId: String, pages: PageResources, deps: BackupDeps)
    extends AbstractBackup(deps, pages)
      with StreamingBackup:

    /**
     * A chunk already stored under the same hash is only linked, not stored again.
     */
    override def append(data: BBuffer): Unit =
      var h: Hash = hashOf(data)

      findChunk(h) match
        case Some((chunk, page)) => appendLink(page, chunk.id, chunk.bytesInData, 0, 1)
        case None =>
          val apChunk = AppendChunk(h, data, compress = deps.comp, encrypt = deps.encrypt)
          appendIter(apChunk, 1)

  /**
   * reads parts, each framed by a magic and a size, from the channel until the end magic
   * and appends them to the backup, tracking the time spent reading and appending
   */
  class FromChannel(backup: StreamingBackup, channel: ReadableByteChannel):

    private var appendDur: Long = 0
    private var readDur: Long = 0

    private val chunk: BBuffer = BBuffer(MaxChunkSize)
    private val metaMagicBuf: BBuffer = BBuffer(2)
    private val metaSizeBuf: BBuffer = BBuffer(8)

    /**
     * Returns both durations in milliseconds, append time first.
     */
    def run() =
      iterBackup()
      (appendDur, readDur)

    /**
     * Fills b until it is full or the channel ends. At end of stream the buffer position is the
     * count, because callers clear b first.
     */
    @tailrec @inline private def pullBytes(b: BBuffer, read: Int = 0): Int =
      if !b.hasRemaining() then read
      else
        val r: Int = channel.read(b.bb)
        if r == -1 then b.position()
        else pullBytes(b, r + read)

    @inline @tailrec private def iterPart(bytes: Long): Unit =
      if bytes == 0 then return

      chunk.clear()
      var expected = MaxChunkSize
      // Limit the last piece so reading never runs into the next part's magic. For example, a part
      // of 2.5 chunks is read as two full chunks and then a half chunk.
      if bytes < MaxChunkSize then
        expected = bytes.toInt
        chunk.limit(expected)

      val startRead = System.currentTimeMillis()
      val r = pullBytes(chunk)
      readDur += System.currentTimeMillis() - startRead

      // A short read means the stream ended inside a part.
      require(r == expected, s"Expected to read $expected, but read $r from pipe")

      chunk.flip()
      val startAppend = System.currentTimeMillis()
      backup.append(chunk)
      appendDur += System.currentTimeMillis() - startAppend
      iterPart(bytes - r)

    @inline @tailrec private def iterBackup(): Unit =
      val start = System.currentTimeMillis
      // The stream must close with the end magic; any other unknown magic fails.
      metaMagicBuf.clear().read(channel)
      readDur += System.currentTimeMillis - start
      val m = metaMagicBuf.getShort()
      if m == MetaMagicEnd then return
      else if m != MetaMagicPart then
        fail(s"Expected to read known magic but read $m")

      metaSizeBuf.position(0)
      val startSizeRead = System.currentTimeMillis
      metaSizeBuf.clear().read(channel)
      readDur += System.currentTimeMillis - startSizeRead

      iterPart(metaSizeBuf.getLong())
      iterBackup()

  /**
   * reads all parts from the channel into the backup and finishes it
   * @param channel channel to read from
   */
  def fromChannel(backup: StreamingBackup, channel: ReadableByteChannel): ObjectHeader =
    val (a, r) = FromChannel(backup, channel).run()
    val o = backup.finish()
    logger.info("{} - Total read from pipe took {}, total appends took {}", backup.objectId, r.humanDuration, a.humanDuration)
    o
