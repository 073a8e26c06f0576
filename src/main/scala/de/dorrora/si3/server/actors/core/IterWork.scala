/*
 * Runs a Work over each item of a FixedIterator with at most `workers` items in flight on the
 * master actor's dispatcher. Each Runnable reports Next or Failed back to the master, which hands
 * the Scope a Next to start the following item. The future from runDefault completes with the
 * Scope when the actor stops, or fails when an error handler refuses to go on.
 */
package de.dorrora.si3.server.actors.core

import java.util.concurrent.Executor

import akka.actor.{ActorRef, ActorSystem, Props}
import de.dorrora.si3.common.FixedIterator

import scala.concurrent.{Future, Promise}

object IterWork {

  case class Next(ok: Boolean)

  case class Failed(e: Throwable, item: Any)

  trait Work[T] {
    def apply(item: T): Unit
  }

  trait ErrorHandler[T] {
    // true = proceed, false = stop with exception
    def apply(item: T, t: Throwable): Boolean
  }

  class DefaultMaster[T](p: Promise[Scope[T]], workers: Int, it: FixedIterator[T],
                         work: Work[T], errHandler: ErrorHandler[T])
    extends MasterActor {

    var scope: Scope[T] = _

    override def preStart(): Unit = {
      scope = Scope(self, workers, context.dispatcher, it, work, errHandler)
      if (!scope.start()) {
        context stop self
      }
    }

    /**
     * Completes with the scope on normal stop, including an empty iterator; the check avoids
     * completing twice after a Failed.
     */
    override def postStop(): Unit =
      if (!p.isCompleted) p.success(scope)

    def receive:Receive = {
      case Next(ok) =>
        // Stop only once every started worker has reported its last item.
        if (scope.next(Next(ok))) {
          context stop self
        }
      case Failed(t, item) =>
        log.error(t, s"Unrecoverable error during processing $item")
        context stop self
        p.failure(t)
    }
  }

  case class Scope[T](ref: ActorRef, workers: Int, exec: Executor, it: FixedIterator[T],
                      work: Work[T], errorHandler: ErrorHandler[T]) {

    def start(): Boolean = {
      started = System.currentTimeMillis()
      // Launches up to `workers` items; false means the iterator was empty.
      while (it.hasNext && startedWorkers < workers) {
        exec execute make(it.next())
        startedWorkers += 1
      }
      startedWorkers > 0
    }

    /**
     * Worked example: workers=2, 3 items; start runs 2, the first Next runs the third, and the
     * next two reports raise finishedWorkers to 2, which equals startedWorkers, so this returns
     * true.
     */
    def next(n: Next): Boolean = {
      if (n.ok) processed += 1
      done += 1
      if (it.hasNext) {
        exec execute make(it.next())
        return false
      } else finishedWorkers += 1
      startedWorkers == finishedWorkers
    }

    private[core] def make(i: T): Runnable = new Runnable() {
      override def run(): Unit = {
        try {
          work(i)
          ref ! Next(true)
        } catch {
          case t: Throwable => {
            // Next(false) counts as done but not processed.
            val x = if (errorHandler(i, t)) {
              Next(false)
            } else {
              Failed(t, i)
            }
            ref ! x
          }
        }
      }
    }

    var finishedWorkers: Int = 0
    var startedWorkers: Int = 0
    var done: Int = 0
    var processed = 0
    var started: Long = 0l
  }

  // will start it's own actor:
  def runDefault[T](workers: Int, it: FixedIterator[T],
                    work: Work[T], err: ErrorHandler[T])(implicit system: ActorSystem): Future[Scope[T]] = {
    val p = Promise[Scope[T]]
    system.actorOf(Props(new DefaultMaster[T](p, workers, it, work, err)))
    p.future
  }
}
