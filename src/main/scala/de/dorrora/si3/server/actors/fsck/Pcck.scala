/*
 * Plugs a page consistency check into the generic Fsck actor through a Bundler that chooses which
 * page ids to check, runs the check on each one and tallies the outcomes. Page ids come from a
 * full scan, from the pages modified since an instant plus the extra ids returned with them that
 * are not deleted, or from an explicit list. Each result goes into a PcckRunState, which counts
 * outcomes by kind and keeps a message for each failing page.
 */
package de.dorrora.si3.server.actors.fsck

import de.dorrora.si3.common.util.NumericState
import de.dorrora.si3.common.{EventBus, FixedIterator}
import de.dorrora.si3.connector.api.PageIterator
import de.dorrora.si3.connector.api.dump.Dump
import de.dorrora.si3.connector.api.page.PageTrack
import de.dorrora.si3.dedup.fsck.PageConsistencyCheck
import de.dorrora.si3.server.actors.ServerConfig

import java.util.concurrent.Executor
import scala.util.Try

object Pcck {

  class Bundler(pcck: PageConsistencyCheck,
                pageIter: PageIterator,
                pageTrack: PageTrack,
                dump: Dump[FsckDump],
                override val defaultWorkers: Int) extends Fsck.Bundler {
    import Fsck._

    override type Item = Int
    override type Result = PageConsistencyCheck.Result

    override val name: String = "PCCK"

    override def iter(): FixedIterator[Int] =
      pageIter.get(-1)

    override def iterSince(tm: java.time.Instant): FixedIterator[Int] = {
      val (iter, failedPages) = pageIter.modifiedSince(tm)
      //check whether page still exists
      failedPages.foreach(pageId => {
        if (pageTrack.isDeleted(pageId)) {
          failedPages.remove(pageId)
        }
      })

      // With no extra ids left, the original iterator is returned without being consumed;
      // otherwise it must be materialized to learn the total size.
      if (failedPages.isEmpty)
        iter
      else {
        // For example, 3 modified pages plus 2 remaining extra ids give an iterator of 5 entries
        // with a size of 5.
        val in = iter.toList
        FixedIterator.of(in.appendedAll(failedPages).iterator, in.size + failedPages.size)
      }
    }

    // each entry is either a single page id or an inclusive range "from-to"
    override def iterWhere(ls: List[String]): FixedIterator[Int] = {
      // A malformed entry makes recover fail, and getOrElse(Nil) drops it silently, so ("5",
      // "10-12", "x") yields 5, 10, 11, 12 with a size of 4. A reversed range such as "12-10"
      // yields nothing.
      val range = ls.flatMap(s => Try(List(s.toInt))
        .recover {
          case _ => {
            val arr = s.split('-').map(_.toInt)
            require(arr.length == 2)
            (arr(0) to arr(1)).toList
          }
        }.getOrElse(Nil))
      FixedIterator.of(range.iterator, range.size)
    }

    override def run(item: Int): Result =
      pcck(item)

    override def newRunState(total: Int, mode: String): PcckRunState =
      new PcckRunState(total, mode)

    override def loadMainState(in: MainState): Unit = dump.read()
      .foreach(_.into(in))

    override def persistMainState(s: MainState): Unit =
      dump.write(FsckDump(s))

    class PcckRunState(total: Int,
                       override val mode: String)
      extends RunState with NumericState {
      import PageConsistencyCheck.Result._

      var ok: Int = 0
      var contentMissing: Int = 0
      var bodyMissing: Int = 0
      var corruptedChunks: Int = 0
      var unexpectedError: Int = 0

      @ignore
      var done: Int = 0

      private val failed = scala.collection.mutable.ListBuffer
        .empty[String]

      override def toString: String =
        // When every checked page was OK, a single summary is printed; otherwise only the non-zero
        // counters are listed, joined with the connector, prefix, separator and suffix in scope.
        s"Checked ${done}/${total}" +
          (if (done == ok) ". All pages are OK"
           else " " + List(
            ("ok", ok),
            ("contentMissing", contentMissing),
            ("bodyMissing", bodyMissing),
            ("corruptedChunks", corruptedChunks),
            ("unexpectedError", unexpectedError)
          )
            .collect {
              case (name, value) if value != 0 => s"$name${connector}$value"
            }
            .mkString(prefix, separator, suffix)
          )

      /**
       * Every result counts towards done. The method returns true only for OK, while each failure
       * bumps its counter and appends a message, so done equals the sum of the five counters.
       */
      def update(page: Int, r: Result): Boolean = {
        done += 1

        r match {
          case OK =>
            ok += 1
            true
          case PageContentMissing =>
            contentMissing += 1
            failed.append(s"${page}: content is missing")
            false
          case PageBodyMissing =>
            bodyMissing += 1
            failed.append(s"${page}: body is missing")
            false
          case CorruptedChunks =>
            corruptedChunks += 1
            failed.append(s"${page}: corrupted chunks")
            false
          case UnexpectedError =>
            unexpectedError += 1
            failed.append(s"${page}: unexpected error")
            false
        }
      }

      /**
       * This becomes true as soon as one non-OK result has been recorded through update.
       */
      override def hasCorruption: Boolean =
        failed.nonEmpty

      override def corruptions(): List[String] =
        failed.toList
    }
  }

  def props(pcck: PageConsistencyCheck,
            pageIter: PageIterator,
            pageTrack: PageTrack,
            dump: Dump[FsckDump])
           (implicit c: ServerConfig,
            bus: EventBus,
            ioec: Executor): akka.actor.Props =
    // The worker count comes from the server config's pcckWorkers.
    Fsck.props(new Bundler(pcck, pageIter, pageTrack, dump, c.pcckWorkers), bus, ioec, pageTrack)
}
