/*
 * Checks stored objects for consistency as a bundler that props hands to the generic fsck actor.
 * It picks the object ids to check: every name, only those updated after an instant, or those
 * matching id patterns. It runs ObjectConsistencyCheck on each id and counts the results in an
 * OcckRunState, which also keeps one message per failed object. The main state is read from and
 * written to a dump of FsckDump. Fsck decides when each of these calls happens.
 */
package de.dorrora.si3.server.actors.fsck

import de.dorrora.si3.common.util.NumericState
import de.dorrora.si3.common.{EventBus, FixedIterator}
import de.dorrora.si3.connector.api.dump.Dump
import de.dorrora.si3.connector.api.obj.{DeletedObjectsTrack, ObjectStore}
import de.dorrora.si3.dedup.fsck.ObjectConsistencyCheck
import de.dorrora.si3.server.actors.ServerConfig

import java.util.concurrent.Executor

object Occk {

  class Bundler(check: ObjectConsistencyCheck,
                objects: ObjectStore,
                dump: Dump[FsckDump],
                override val defaultWorkers: Int) extends Fsck.Bundler {
    import Fsck._

    override type Item = String
    override type Result = ObjectConsistencyCheck.Result

    override val name: String = "OCCK"

    override def iter(): FixedIterator[String] =
      objects.names()

    override def iterSince(tm: java.time.Instant): FixedIterator[String] = {
      // isAfter is false for an equal instant, so an object updated exactly at tm is skipped. The
      // ids are collected into a list first so that the iterator can report its size.
      val ids = objects.headers.filter(_.updated.isAfter(tm)).map(_.id).toList
      FixedIterator.of(ids.iterator, ids.size)
    }

    // each entry is an object id pattern
    override def iterWhere(ls: List[String]): FixedIterator[String] = {
      // An object that several patterns match is checked once. With patterns a* and ab*, id abc is
      // found twice and distinct keeps only the first.
      val ids = ls.flatMap(p => objects.ids(p)).distinct
      FixedIterator.of(ids.iterator, ids.size)
    }

    override def run(item: String): Result =
      check.run(item)

    override def newRunState(total: Int, mode: String): OcckRunState =
      new OcckRunState(total, mode)

    /**
     * When the dump yields nothing, in keeps whatever it already holds.
     */
    override def loadMainState(in: MainState): Unit = dump.read()
      .foreach(_.into(in))

    override def persistMainState(s: MainState): Unit =
      dump.write(FsckDump(s))

    class OcckRunState(total: Int,
                       override val mode: String)
      extends RunState with NumericState {
      import ObjectConsistencyCheck.Result._

      var ok: Int = 0
      var missing: Int = 0
      var notEnoughData: Int = 0
      var tooManyData: Int = 0
      var missingData: Int = 0
      var unexpectedError: Int = 0

      @ignore
      var done: Int = 0

      private val failed = scala.collection.mutable.ListBuffer
        .empty[String]

      override def toString: String =
        // If every checked object was OK, only the count is printed; with no objects checked this
        // also holds, since 0 equals 0. Otherwise only the non-zero counters are listed. For
        // example, done 5, ok 3 and missing 2 prints the ok and missing pairs.
        s"Checked ${done}/${total}" +
          (if (done == ok) ". All objects are OK"
           else " " + List(
            ("ok", ok),
            ("missing", missing),
            ("notEnoughData", notEnoughData),
            ("tooManyData", tooManyData),
            ("missingData", missingData),
            ("unexpectedError", unexpectedError)
          )
            .collect {
              case (name, value) if value != 0 => s"$name${connector}$value"
            }
            .mkString(prefix, separator, suffix)
          )

      /**
       * Returns true only for OK. Every other result counts as a failure and records a message for
       * the object.
       */
      def update(id: String, r: Result): Boolean = {
        // Counted before the match, so done grows for every result, OK or not, and always equals
        // the sum of the six counters.
        done += 1

        r match {
          case OK =>
            ok += 1
            true
          case Missing =>
            missing += 1
            failed.append(s"${id}: object is missing")
            false
          case NotEnoughData(b) =>
            notEnoughData += 1
            failed.append(s"${id}: not enough data, $b bytes missing")
            false
          case TooManyData(b) =>
            tooManyData += 1
            failed.append(s"${id}: too many data, $b bytes more")
            false
          case MissingData(pages, chunks) =>
            missingData += 1
            failed.append(s"${id}: missing $chunks chunks among $pages pages")
            false
          case UnexpectedError(e) =>
            unexpectedError += 1
            failed.append(s"${id}: unexpected error ${e.getMessage}")
            false
        }
      }

      override def hasCorruption: Boolean =
        failed.nonEmpty

      override def corruptions(): List[String] =
        failed.toList
    }
  }

  def props(check: ObjectConsistencyCheck,
            objects: ObjectStore,
            dump: Dump[FsckDump],
            objectTrack: DeletedObjectsTrack)
           (implicit c: ServerConfig,
            bus: EventBus,
            ioec: Executor): akka.actor.Props =
    // The default worker count is occkWorkers from the server config. objectTrack goes to
    // Fsck.props unchanged.
    Fsck.props(new Bundler(check, objects, dump, c.occkWorkers), bus, ioec, objectTrack)
}
