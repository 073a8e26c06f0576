/*
 * Keeps object headers in a concurrent map keyed by id, with a running total of their objectSize
 * values. add and remove keep that total in step with the map. remove also records each id in the
 * deleted-objects track and hands it to the rewriter. Glob patterns become anchored regexes for
 * listing, removal and id lookup. Key/value calls go straight to the loader and do not touch the
 * map.
 */
package de.dorrora.si3.connector.api.obj

import com.typesafe.scalalogging.Logger
import de.dorrora.si3.common.{FixedIterator, Logging}

import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern
import scala.collection.concurrent.TrieMap
import scala.concurrent.{ExecutionContext, Future}

/**
 * In-memory headers of all stored objects. Patterns are globs: '*' any characters, '?' one character.
 */
trait ObjectStore {

  def exists(id: String): Boolean

  def get(id: String): Option[ObjectHeader]

  /** Adds or replaces the header of an object. */
  def add(h: ObjectHeader): Unit

  def update(h: ObjectHeader): Unit

  /** Trashes the matching objects and returns their headers. */
  def remove(pattern: String): Seq[ObjectHeader]

  /** Removes the matching objects in the background. */
  def removeAsync(patterns: List[String]): Unit

  def list(pattern: String): Seq[ObjectHeader]

  def ids(pattern: String): Seq[String]

  def listValues(id: String): List[(String, String)]

  def getValue(id: String, key: String): Option[String]

  def setValue(id: String, key: String, value: String): Unit

  def clear(id: String, key: String): Unit

  /** Snapshot of the object ids. */
  def names(): FixedIterator[String]

  /** Snapshot of the headers. */
  def headers: Seq[ObjectHeader]

  def amount: Int

  /** Sum of the object sizes. */
  def beforeDedupSize: Long
}

object ObjectStore {

  class Impl(map: TrieMap[String, ObjectHeader],
             totalSize: Long,
             loader: ObjectLoader,
             rewriter: ObjectRewriter,
             objectTrack: DeletedObjectsTrack) extends ObjectStore {

    private val logger: Logger = Logging.newLogger("OBJECTS")
    /**
     * Starts from the totalSize the caller passes in. From then on only add and remove change it,
     * and beforeDedupSize reads it.
     */
    private val size = new AtomicLong(totalSize)

    def exists(id: String): Boolean = map.contains(id)

    def get(id: String): Option[ObjectHeader] = map.get(id)

    def add(h: ObjectHeader): Unit = {
      // put returns the header it replaced. Its size is subtracted before the new size is added,
      // so replacing a 10-byte object with a 15-byte one moves the total by +5.
      map.put(h.id, h).foreach(old => size.addAndGet(-old.objectSize))
      size.addAndGet(h.objectSize)
    }

    def update(h: ObjectHeader): Unit = add(h)

    /**
     * synchronized keeps two removals from running at once. For each match, the id is tracked and
     * trashed before it leaves the map. If map.remove finds nothing, flatMap drops the entry and
     * no size is subtracted.
     */
    def remove(pattern: String): Seq[ObjectHeader] = synchronized {
      list(pattern).flatMap { h =>
        objectTrack.consume(h.id)
        rewriter.remove(h.id)
        map.remove(h.id).map { old =>
          size.addAndGet(-old.objectSize)
          old
        }
      }
    }

    def removeAsync(patterns: List[String]): Unit = {
      implicit val ec: ExecutionContext = ExecutionContext.global
      // Patterns are removed one after another on the global pool. An exception in one pattern
      // ends the loop, so later patterns are skipped, and the error is only logged.
      Future(patterns.foreach(remove)).failed.foreach { e =>
        logger.error(s"Failed to remove objects ${patterns.mkString(",")}", e)
      }
    }

    def list(pattern: String): Seq[ObjectHeader] = {
      val p = glob(pattern)
      // Scans every header on each call. matches() requires the whole id to fit the pattern.
      map.values.filter(h => p.matcher(h.id).matches()).toSeq
    }

    def ids(pattern: String): Seq[String] = list(pattern).map(_.id)

    def listValues(id: String): List[(String, String)] = loader.listValues(id)

    def getValue(id: String, key: String): Option[String] = loader.getValue(id, key)

    def setValue(id: String, key: String, value: String): Unit = loader.setValue(id, key, value)

    def clear(id: String, key: String): Unit = loader.clearValue(id, key)

    /**
     * A strict copy, so later map changes do not show up in the iterator.
     */
    def names(): FixedIterator[String] = FixedIterator.strict(map.keys)

    def headers: Seq[ObjectHeader] = map.values.toVector

    def amount: Int = map.size

    def beforeDedupSize: Long = size.get()
  }

  /** Regex of a glob: '*' and '?' are wildcards, everything else is literal. */
  private def glob(pattern: String): Pattern =
    // For example, "a*b?c" splits on '*' into "a" and "b?c". The second piece splits on '?' into
    // quoted "b" and "c" joined by ".", giving \Qa\E.*\Qb\E.\Qc\E. The limit -1 keeps trailing
    // empty pieces, so "a*" still ends in ".*".
    Pattern.compile(pattern.split("\\*", -1).map(_.split("\\?", -1).map(Pattern.quote).mkString(".")).mkString(".*"))
}
