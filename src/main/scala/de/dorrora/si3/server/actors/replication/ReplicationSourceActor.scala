package de.dorrora.si3.server.actors.replication

import java.util.concurrent.Executor

import akka.actor.Props
import de.dorrora.si3.common._
import de.dorrora.si3.connector.api.obj.ObjectStore
import de.dorrora.si3.dedup.replication.ReplicationSource
import de.dorrora.si3.server.actors.core.MasterActor
import de.dorrora.si3.server.actors.{SessionMessage => SM}
import de.dorrora.si3.server.api.ReplicationStarted

import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Future}

/**
  * Manages replications from the source side. It also closes the open sessions
  * when the actor stops.
  */
object ReplicationSourceActor {

  def props(
    objects: ObjectStore, factory: ReplicationSource.Factory
  )(implicit ioec: Executor): Props
      = Props(new Master(objects, factory, ioec))

  class Master(
    objects:  ObjectStore,
    factory:  ReplicationSource.Factory,
    ioec:     Executor
  ) extends MasterActor {

    var counter = 0
    val sessions:mutable.Map[Int,Session]
      = MapMut.empty

    import ReplicationService._

    val SUCCESS_STATUS = "SUCCESS"
    implicit val ec: ExecutionContext = ExecutionContext.fromExecutor(ioec)

    override def receive: Receive = {

      case m@Init(oid) =>
        if (!objects.exists(oid)) {
          m.failure(error(oid, Errors.ObjectNotFound))
        } else {
          objects get oid match {
            case None => m.failure(error(oid, Errors.ObjectNotFound))
            case Some(obj) =>
              m.complete {
                val source = factory.create(oid)
                counter += 1
                // Session ids start at 1 and rise by one per started session.
                sessions put (counter, Session(oid,source,BBuffer(MaxChunkSize)))
                logger.info("Started SOURCE session: oid={},sid={}",oid,counter:java.lang.Integer)
                ReplicationStarted(obj.id,counter,obj.objectSize,SUCCESS_STATUS)
              }
          }
        }

      // The session is removed before closing, so a repeated Finish gets SessionNotFound. It is
      // closed once its running task is done.
      case m@Finish(sid) => (sessions remove sid) match {
        case None   => m.failure(error(sid.toString, Errors.SessionNotFound))
        case Some(s) =>
          s.last onComplete { _ => m.complete {
            s.repl.close()
          }}
          logger.info("Finished SOURCE session: oid={},sid={}",s.id,sid:Integer)
      }

      case m:SM[_] => sessions get m.sid match {
        case None      => m.failure(error(m.sid.toString, Errors.SessionNotFound))
        case Some(ses) => ses.error match {
          // Session work runs on the I/O executor, off the actor thread, so the actor can keep
          // taking messages while a chunk is read. The tasks of one session run one after another.
          case None      => ses.last = ses.last andThen { case _ => new SourceWork(ses,m).run() }
          case Some(err) => m.failure(err); sessions remove m.sid // Kill session
            ses.last onComplete { _ => ses.repl.close() }
        }
      }

      case Failed(sid,error) => // This is an internal message (see SourceWork)
        sessions get sid foreach { s => s.error = Some(error) }

    }

    override def preStart(): Unit = log.debug("Started master SOURCE")
    override def postStop(): Unit = {
      sessions foreach { case (sid,ses) =>
        logger.warn("Auto closing SOURCE session: oid={},sid={}",ses.id,sid:Integer)
        ses.repl.close()
      }
      log.debug("Stopped master SOURCE")
    }

    case class Failed(sid:Int,error:Throwable)
    private def copy(b:BBuffer) = BBuffer(b.remaining()).put(b).flip()
    class SourceWork(s:Session,m:SM[_]) extends Runnable {

      override def run(): Unit =
        try { m match {
          case m:NextChunk =>
            // The session's one buffer is cleared and refilled on every chunk, so the answer is a
            // copy: the next task may refill the buffer while the caller still reads the answer.
            if (s.repl.nextChunk(s.body.clear())) m.success(Some(copy(s.body))) else m.success(None)
          case m:NextHashes =>
            m.success(s.repl.nextHashes().map(copy))
          case m:PrepareChunks =>
            s.repl prepareChunks m.bb; m.success(())
          case m:GetKeyValuesList =>
            m.success(s.repl.getKeyValuesList)
          case x => m failure error(x.toString, Errors.UnknownMessage)
        }} catch { case e:Throwable =>
          // A failure is handed back as a message so the session's error is set only on the actor
          // thread; the next message for this sid then fails and drops the session.
          self ! Failed(m.sid,e)
          logger.error(s"Error during SOURCE session: oid=${s.id},sid=${m.sid}",e)
          // The promise may already be completed if the failure came after a reply, so it is only
          // failed when still open.
          if (!m.p.isCompleted) m.failure(e)
        }
    }

    case class Session(
      id:String,
      repl: ReplicationSource,
      body: BBuffer) {
      var error: Option[Throwable] = None
      var last: Future[Any] = Future.unit
    }
  }
}
