/*
 * Serves restore sessions as futures by sending each call as a message to a master actor. The
 * actor keeps a map of numbered sessions, each wrapping a Restore built by the factory and a
 * reusable read buffer. Start checks that the object exists, takes the next counter value as the
 * session id and registers the session. Every other message looks up its session by id and chains
 * its work onto that session's last future on the io executor. Close schedules the restore's close
 * and drops the session from the map at once, so later messages for that id fail with
 * SessionNotFound.
 */
package de.dorrora.si3.server.actors.restore

import java.nio.ByteBuffer
import java.util.concurrent.Executor
import akka.actor.ActorRef
import akka.actor.Props
import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.common.Errors
import de.dorrora.si3.common.Logging
import de.dorrora.si3.common.MapMut
import de.dorrora.si3.common.error
import de.dorrora.si3.connector.api.obj.ObjectStore
import de.dorrora.si3.dedup.restore.Restore
import de.dorrora.si3.server.actors.CountWorkers
import de.dorrora.si3.server.actors.Message
import de.dorrora.si3.server.actors.RichActorRefs
import de.dorrora.si3.server.actors.core.MasterActor
import de.dorrora.si3.server.api.RestoreApi
import de.dorrora.si3.server.actors.restore.RestoreService.RestoreMsg
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

class RestoreService(master: ActorRef) extends RestoreApi {

  /**
   * The future holds the new session id, which the other calls take as sid.
   */
  def start(id: String)                                       = master ? RestoreMsg.Start(id)
  def read(sid: Int, bytes: Int): Future[ByteBuffer]          = master ? RestoreMsg.Read(sid, bytes)
  def skip(sid: Int, bytes: Long): Future[Long]               = master ? RestoreMsg.Skip(sid, bytes)
  def rewind(sid: Int): Future[Unit]                          = master ? RestoreMsg.Rewind(sid)
  def close(sid: Int): Future[Unit]                           = master ? RestoreMsg.Close(sid)
  def getValue(sid: Int, key: String): Future[Option[String]] = master ? RestoreMsg.GetValue(sid, key)
}

object RestoreService {
  val logger = Logging.newLogger("RESTORE")

  /** creates the Props of the restore service's master actor */
  def props(objects: ObjectStore, factory: Restore.Factory)(implicit ioec: Executor): Props =
    Props(new Master(objects, factory, ioec))

  class Master(objects: ObjectStore, factory: Restore.Factory, ioec: Executor) extends MasterActor {

    /**
     * Incremented before the session is built, so ids start at 1, are never reused, and a start
     * whose factory throws still uses up its number.
     */
    var counter = 0
    val sessions: collection.mutable.Map[Int, Session] = MapMut.empty
    val ec = ExecutionContext.fromExecutor(ioec)

    override def preStart(): Unit =
      log.debug("Started master")

    override def postStop(): Unit = {
      // Each close is wrapped in Try so that one failing restore does not keep the others from
      // being closed.
      sessions.values.foreach(s => Try(s.restore.close()))
      sessions.clear()
      log.debug("Stopped master")
    }

    def receive: Receive = {
      case m: CountWorkers =>
        m.success(sessions.size)

      case m @ RestoreMsg.Start(id) =>
        if (!objects.exists(id)) m.failure(error(id, Errors.ObjectNotFound))
        else {
          counter += 1
          m.complete {
            val r = factory(id)
            sessions.put(counter, new Session(r, BBuffer(0)))
            logger.debug("Created restore session: sid={}, oid={}", counter, id)
            counter
          }
        }

      case m: RestoreMsg.Read =>
        work(m) { s =>
          // The capacity was raised to at least m.bytes just before this, by adjustBufferIfNeeded
          // in the same task. For example, a 4096-byte buffer asked for 8192 bytes is replaced, so
          // the limit fits.
          s.restore.read(s.buffer.clear().limit(m.bytes))
          // a copy, because the session's next read refills the buffer while the caller may still use it
          BBuffer(s.buffer.remaining()).put(s.buffer).flip().bb
        }

      case m: RestoreMsg.Skip => work(m)(s => s.restore.skip(m.bytes))

      case m: RestoreMsg.GetValue => work(m)(s => s.restore.getValue(m.key))

      case m: RestoreMsg.Rewind => work(m)(s => s.restore.rewind())

      case m: RestoreMsg.Close =>
        work(m)(s => s.restore.close())
        // The session leaves the map while its close is still queued; the queued task keeps its
        // own reference to s.
        sessions.remove(m.sid)
    }

    // completes the message with f applied to its session, run on the io executor after the
    // session's previous task, so the tasks of one session never overlap
    def work[T](m: RestoreMsg[T])(f: Session => T): Unit =
      sessions.get(m.sid) match {
        case None    => m.failure(error(m.sid.toString(), Errors.SessionNotFound))
        // andThen runs the step whether the previous task succeeded or failed. s.last is replaced
        // on the actor thread before the next message is handled, so tasks queue in arrival order.
        case Some(s) => s.last = s.last.andThen(_ => { adjustBufferIfNeeded(m, s); m.complete(f(s)) })(ec)
      }

    private def adjustBufferIfNeeded(m: RestoreMsg[_], ses: Session): Unit =
      m match {
        // The buffer only ever grows. A smaller read keeps the larger buffer.
        case r: RestoreService.RestoreMsg.Read if ses.buffer.capacity() < r.bytes =>
          ses.buffer = BBuffer(r.bytes)
        case _ =>
      }

    /**
     * last starts completed, so a session's first task runs at once.
     */
    class Session(val restore: Restore, var buffer: BBuffer) { var last: Future[Any] = Future.unit }
  }

  sealed trait RestoreMsg[T] extends Message[T] {
    def sid: Int
  }

  private[restore] object RestoreMsg {
    /**
     * Start has no sid and is not a RestoreMsg, so it cannot go through work.
     */
    case class Start(id: String) extends Message[Int]
    case class Read(sid: Int, bytes: Int) extends RestoreMsg[ByteBuffer]
    case class Skip(sid: Int, bytes: Long) extends RestoreMsg[Long]
    case class Rewind(sid: Int) extends RestoreMsg[Unit]
    case class Close(sid: Int) extends RestoreMsg[Unit]
    case class GetValue(sid: Int, key: String) extends RestoreMsg[Option[String]]
  }
}
