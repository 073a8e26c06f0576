/*
 * Saves and reloads which page ids belong to each numbered .ddl file, as one file of tagged
 * records. write puts a header byte, then for each entry a DdlMagic tag with the file's number as
 * a long, followed by one IntPage tag and int per page. apply reads these records back in order.
 * It groups page ids under the preceding number, resolved to a sibling "data" directory, and
 * tracks the largest id.
 */
package de.dorrora.si3.legacy

import de.dorrora.si3.common.{BBuffer, FileChannelBBuffer, SetMut, fail, requireMagic}

import java.nio.channels.FileChannel
import java.nio.file.{Path, StandardOpenOption}
import scala.collection.mutable
import scala.util.Using

case class PageDdlMap(queue: mutable.Queue[(Path, scala.collection.Set[Int])], maxPageId: Int)

object PageDdlMap {
  val DdlMagic: Byte = 10
  val IntPage: Byte = 11
  val LongPage: Byte = 12

  // Layout: one header byte, then a DdlMagic record (ddl number as long) followed by its IntPage records (page id as int)
  def write(path: Path, queue: mutable.Queue[(Path, scala.collection.Set[Int])]): Unit = {
    // Entries whose file name is not digits followed by ".ddl" are skipped together with their
    // pages.
    lazy val regex = raw"([0-9]+)\.ddl".r
    Using.resource(FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) { c =>
      // Nine bytes fit the largest record: a tag byte plus an eight-byte long.
      val bb = BBuffer(9)
      bb.put(LegacyConfig.PagesProgress.toByte).flip().write(c)
      queue.foreach {
        case (ddl, pages) =>
          regex.unapplySeq(ddl.getFileName.toString).foreach { ls =>
            bb.clear().put(DdlMagic).putLong(ls.head.toLong).flip().write(c)
            pages.foreach( page =>
              bb.clear().put(IntPage).putInt(page).flip().write(c))
          }
      }
    }
  }

  def apply(path: Path): PageDdlMap = {
    val parent = path.getParent.resolve("data")
    Using.resource(FileChannel.open(path)) { c =>
      val bb = FileChannelBBuffer(c,1024)
      requireMagic(bb.get(), LegacyConfig.PagesProgress.toByte)

      val queue = mutable.Queue.empty[(Path, scala.collection.Set[Int])]
      var currentPath: Path = null
      var currentSet: mutable.Set[Int] = null
      // Starts at 0, so a file with no page ids, or only negative ones, reports 0.
      var maxPageId
      : Int = 0
      while (bb.hasRemaining) {
        // Page records read before any DdlMagic stay in this set and end up grouped under the
        // first ddl path.
        if (currentSet == null) {
          currentSet = SetMut.empty[Int]
        }
        bb.get() match {
          case `DdlMagic` =>
            if (currentPath != null) {
              queue.enqueue(currentPath -> currentSet)
              currentSet = SetMut.empty[Int]
            }
            // For example, number 42 resolves to data/0000000000000000042.ddl.
            currentPath = parent.resolve("%019d.ddl".format(bb.getLong()))
          case `IntPage` =>
            val page = bb.getInt()
            currentSet += page
            if (page > maxPageId) {
              maxPageId = page
            }
          case `LongPage` =>
            val page = bb.getLong()
            // The long is consumed so the error can name the page.
            throw fail(s"Not yet ready to migrate $page at $currentPath")
          case unknown =>
            throw fail(s"Not yet ready to migrate $unknown")
        }
      }
      // The last group has no following DdlMagic to flush it, so it is added here; a file holding
      // only the header yields an empty queue.
      if (currentPath != null) {
        queue.enqueue(currentPath -> currentSet)
      }
      PageDdlMap(queue, maxPageId)
    }
  }
}
