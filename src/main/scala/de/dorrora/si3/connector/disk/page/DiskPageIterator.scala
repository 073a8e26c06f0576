/*
 * Lists the page numbers of the .pgc files in the configured page directory. It reads each number
 * from the part of the file name before the first dot. Both get and modifiedSince hand a directory
 * listing to iter, which closes the listing and returns the distinct numbers in ascending order
 * with their count. modifiedSince keeps only files changed after the given time, and also returns
 * the numbers of pages whose files vanished during that check.
 */
package de.dorrora.si3.connector.disk.page

import de.dorrora.si3.common.FixedIterator
import de.dorrora.si3.connector.api.{ PageIterator, RepoConfig }
import de.dorrora.si3.connector.disk.utils.DirectoryIter

import java.nio.file.{ DirectoryStream, Files, NoSuchFileException, Path }
import java.time.Instant
import scala.collection.mutable
import scala.util.Using

/** [[PageIterator]]
  *
  * _read the doc of [[PageIterator]]_
  *
  * @param conf
  *   implicit
  */
class DiskPageIterator(implicit conf: RepoConfig) extends PageIterator {
  private def iter(stream: DirectoryStream[Path], maxPage: Int): FixedIterator[Int] = {
    val set = mutable.BitSet.empty
    Using.resource(stream) {
      _.forEach { p =>
        try {
          // "12.pgc" gives 12; a name with no number before the dot, such as "x.pgc", throws
          // NumberFormatException and is skipped.
          val i = p.getFileName.toString.takeWhile(_ != '.').toInt
          // -1 means no limit; with maxPage 5, page 7 is dropped and page 5 is kept.
          if (maxPage != -1 && i > maxPage) {}
          else set.add(i)
        } catch {
          case _: NumberFormatException => // ignore
          case _: NoSuchFileException   => // ignore
        }
      }
    }
    // A BitSet iterates in ascending order, so pages come out sorted and without duplicates.
    FixedIterator.of(set.iterator, set.size)
  }

  /** [[PageIterator]]
    *
    * _read the doc of [[PageIterator]]_
    *
    * @return
    *   pages <= maxPage. All pages if maxPage is -1
    */
  override def get(maxPage: Int) = iter(DirectoryIter(conf.pageDir, "*.pgc"), maxPage)

  /** [[PageIterator]] */
  override def modifiedSince(tm: Instant) = {
    val failedPages = mutable.BitSet.empty;
    val res = iter(
      DirectoryIter(
        conf.pageDir,
        "*.pgc",
        p =>
          try { Files.exists(p) && Files.getLastModifiedTime(p).toInstant().isAfter(tm) }
          catch {
            // A file deleted between the existence check and the time lookup is left out, but its
            // page number is recorded for the caller.
            case _: NoSuchFileException => { failedPages.addOne(p.getFileName.toString.split('.')(0).toInt); false }
          }
      ),
      -1
    )
    (res, failedPages)
  }
}
