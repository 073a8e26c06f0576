/*
 * Keeps one small file per object listing the chunks found missing, grouped by page as bitsets.
 * persist writes a magic followed by one record per page, load parses it back, and corruptsList
 * merges the records of every object whose data file still exists into one consumer.
 */
package de.dorrora.si3.connector.disk.obj

import de.dorrora.si3.common.{BBuffer, FileChannelBBuffer, FixedIterator, Logging, require, richerBitSetWrapper}
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.chunk.{LinkageConsumer, MissingChunks}
import de.dorrora.si3.connector.api.obj.ObjectCorruptionsStore

import java.nio.channels.FileChannel
import java.nio.file.{Files, Path, StandardOpenOption}
import scala.collection.mutable
import scala.jdk.CollectionConverters.IterableHasAsScala
import scala.util.Using
import scala.util.control.NonFatal

object DiskObjectCorruptionsStore extends Logging:
  val Magic: Int = 0x00bec1c6
  val Delim: Byte = '['.toByte

  class Impl(implicit conf : RepoConfig) extends ObjectCorruptionsStore:

    private def pathOf(id: String): Path = conf.objectDataCorruptsDir.resolve(id)

    def persist(id: String, consumer: LinkageConsumer): Unit =
      val p = conf.objectDataCorruptsDir.resolve(id)
      val c = FileChannel.open(p,
        StandardOpenOption.CREATE,
        StandardOpenOption.WRITE,
        StandardOpenOption.TRUNCATE_EXISTING)
      // Sized for the largest record: delimiter, page id, count byte and 32 longs.
      val bb = BBuffer(1 + 4 + 1 + 8 * 32)

      try
        // (inline) format
        // Magic
        bb.putInt(Magic).flip().write(c)

        // <[><pageid:int><elems:byte>[<elem:long>+]>+

        for (pageId, bitset) <- consumer.map do
          val a = bitset.encodedArray
          // The 32-word cap matches the buffer and keeps the count inside a signed byte.
          require(a.length <= 32, s"Unexpected bitset encoded array size: ${a.length}")
          bb.clear()
            .put(Delim).putInt(pageId).put(a.length.toByte)
          a.foreach(bb.putLong)
          bb.flip()
            .write(c)
        c.close()
        logger.info("Wrote missing chunks of {} into disk", id)
      catch
        // A failed write removes the partial file, so contains never reports a truncated record.
        case NonFatal(e) =>
          c.close()
          Files.delete(p)
          throw e

    def contains(id: String): Boolean =
      Files.exists(pathOf(id))

    def load(id: String): LinkageConsumer =
      val p = pathOf(id)
      val bb = FileChannelBBuffer(p, 256)
      try
        val m = bb.getInt()
        require(m == Magic, s"Illegal magic: '$m'")
        val map = LinkageConsumer.emptyMap

        while bb.hasRemaining() do
          val d = bb.get()
          require(d == Delim, s"Illegal delimiter: '$d'")
          val pageId = bb.getInt()
          val size = bb.get()
          val elems = new Array[Long](size)
          for i <- 0 until size do
            elems(i) = bb.getLong()
          map.put(
            pageId,
            new mutable.BitSet(elems).map(_ + 1)
          )

        new LinkageConsumer(map)
      finally
        bb.close()

    def objectList(): Seq[String] = iterAll().toList

    def iterAll(): FixedIterator[String] =
      // The directory stream is closed when the block returns, and each entry is reduced to its
      // file name, which persist uses as the object id.
      Using.resource(Files.newDirectoryStream(conf.objectDataCorruptsDir)) { s =>
        FixedIterator.strict(s.asScala)(_.getFileName.toString)
      }

    def chunksList(): Map[String, String] =
      corruptsList()
        .map.toMap // copy
        .map((p, c) => p.toString -> MissingChunks(c.iterator).toString)

    def corruptsList(): LinkageConsumer =
      val res = LinkageConsumer.empty
      for obj <- iterAll() do
        // Records of objects without a data file are skipped, not deleted.
        if Files.exists(conf.objectPath(obj))
        then
          res.merge(load(obj))
      res

    def deleteFile(objectName: String): Unit =
      val path = conf.objectDataCorruptsDir.resolve(objectName)
      // Missing files are ignored, so deleting twice is harmless.
      if Files.exists(path)
      then Files.delete(path)

    def clear(): Unit =
      for objectName <- iterAll() do deleteFile(objectName)
