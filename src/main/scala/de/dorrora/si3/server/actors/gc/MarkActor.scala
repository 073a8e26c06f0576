/*
 * Runs the mark phase by handing mark jobs for backup snapshots and object names to an executor,
 * keeping at most `workers` jobs in flight. Each finished job reports back with its
 * LinkageConsumer, and the actor hands that same consumer to the next item, so each worker chain
 * fills one consumer. When a chain finds no more items, its consumer is parked. Once all started
 * chains have parked, the consumers are merged and sent to the parent as Finished. A worker error
 * is rethrown inside the actor.
 */
package de.dorrora.si3.server.actors.gc

import java.time.Instant
import java.util.concurrent.Executor

import scala.collection.mutable

import akka.actor.Actor
import akka.actor.ActorLogging
import akka.actor.ActorRef
import akka.actor.Props
import de.dorrora.si3.common.FixedIterator
import de.dorrora.si3.common._
import de.dorrora.si3.connector.api.chunk.LinkageConsumer
import de.dorrora.si3.connector.api.obj.ObjectAppender.Snap
import de.dorrora.si3.dedup.gc.MarkObject
import de.dorrora.si3.server.api.TaskStatus

object MarkActor:

  /** A factory for creating mark actors. */
  class Factory(mark: MarkObject, exec: Executor):

    def props(
        objects: FixedIterator[String],
        backups: FixedIterator[Snap],
        workers: Int): Props =
      Props(
        new MarkActor(objects, backups, workers, mark, exec)
      )

  /**
   * A worker sends this after each item, carrying the consumer it filled so the actor can pass it
   * on to the next job.
   */
  case class ObjectMarked(c: LinkageConsumer)
  case class WorkerFailed(e: Throwable)
  case class Finished(map: LinkageConsumer)

  class CombinedWorkIter(
      ref: ActorRef,
      mark: MarkObject,
      backups: FixedIterator[Snap],
      objects: FixedIterator[String]):

    def hasNext: Boolean = objects.hasNext() || backups.hasNext()

    // backups are handed out before plain objects
    def next(consumer: LinkageConsumer): Runnable =
      // Backups are drained before any object names are taken.
      val work = if (backups.hasNext()) backups.next() else objects.next()
      MarkWork(work, mark, consumer, ref)

  class MarkWork(
      item: AnyRef,
      marker: MarkObject,
      consumer: LinkageConsumer,
      ref: ActorRef)
      extends Runnable:
    def run(): Unit = try {
      item match {
        case s: String =>
          marker.mark(s, consumer)
        case snap: Snap =>
          marker.mark(snap, consumer)
      }
      ref ! ObjectMarked(consumer)
    } catch {
      // An interrupted job ends without sending any message.
      case _: InterruptedException =>
      case e: Throwable => ref ! WorkerFailed(e.wrapWith(item.toString))
    }

  class State:
    var checked = 0
    var total = 0

    /**
     * For example, checked 3 and total 10 give "checked 3/10 objects".
     */
    def snapshot(t: Instant): TaskStatus =
      TaskStatus.info(s"Mark Phase: checked $checked/$total objects", t)

class MarkActor(
    objects: FixedIterator[String],
    backups: FixedIterator[Snap],
    workers: Int,
    mark: MarkObject,
    exec: Executor
) extends Actor with ActorLogging {
  import MarkActor.*

  val finishedWorkers = mutable.ListBuffer.empty[LinkageConsumer]
  var startedWorkers = 0
  val iter = CombinedWorkIter(self, mark, backups, objects)

  /**
   * Starts up to `workers` chains. With 2 items and 4 workers, startedWorkers is 2, and that is
   * the count the receive loop waits for.
   */
  override def preStart(): Unit = {
    (1 to workers).foreach { i =>
      if (iter.hasNext) {
        startedWorkers += 1
        exec.execute(iter.next(LinkageConsumer.empty))
      }
    }
    log debug "Mark actor started [" + startedWorkers + "]"
  }

  override def postStop(): Unit = log debug "Mark actor stopped"

  def receive: Receive = {
    case WorkerFailed(e) =>
      // Rethrowing passes the worker's error to the actor's supervisor.
      throw e

    case m @ ObjectMarked(c) => {
      if (iter.hasNext) {
        context.parent ! m
        // Reusing c keeps each chain's marks in one consumer.
        exec.execute(iter.next(c))
      } else {
        context.parent ! m
        finishedWorkers += c
        // With 3 started chains, the third parked consumer triggers the merge.
        if (finishedWorkers.size == startedWorkers) {
          // done
          logger.debug("Marked all objects. Merging {} consumer maps", startedWorkers)
          val consumer = finishedWorkers.reduce(_ merge _)
          logger.debug("Marked {} pages in total", consumer.pages)
          context.parent ! Finished(consumer)
          finishedWorkers.clear()
        }
      }
    }
  }

}
