/*
 * Defines the messages for the replication client and source actors, and wraps an ActorRef in each
 * API trait so that each call becomes one message. For a client, pattern starts, status lists and
 * aborts are asked and completed by the reply, while clear is sent one way and not awaited. Client
 * messages start replications, list their statuses, and abort or clear sessions. Source messages
 * serve one object to a remote client. After Init, each of them carries the session id sid that
 * Init reported.
 */
package de.dorrora.si3.server.actors.replication

import akka.actor.ActorRef
import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.connector.api.obj.ObjectHeader
import de.dorrora.si3.server.actors.{Message, RichActorRefs, SessionMessage}
import de.dorrora.si3.server.api.{ReplStatus, ReplicationApi, ReplicationSourceApi, ReplicationStarted}

import scala.concurrent.{Future, Promise}

/**
 * Messages of the replication client and source masters, and the API facades over them.
 */
object ReplicationService {

  // client messages

  case class Start(obj: ObjectHeader, host: String, port: Int, watch: Boolean, overwrite: Boolean)
    extends Message[ReplicationStarted] {

    /** A queued start, reported as pending. */
    def toReplStatus: ReplStatus =
      // sid is 0 and every counter is zero because no session exists yet. size is the full object
      // size and source is host:port.
      ReplStatus(ReplStatus.Pending, obj.id, 0, obj.objectSize, 0, 0, "0.00", 0.0, "-", s"$host:$port", None)
  }

  case class StartByPattern(pattern: String, host: String, port: Int, watch: Boolean, overwrite: Boolean)
    extends Message[List[ReplicationStarted]]

  case object GiveMeWork

  case class GetStatuses() extends Message[List[ReplStatus]]

  /**
   * Each Abort gets a fresh promise by default, so two aborts never share one reply.
   */
  case class Abort(sid: Int, override val p: Promise[Unit] = Promise[Unit]()) extends Message[Unit]

  // source messages

  case class Init(oid: String) extends Message[ReplicationStarted]

  case class Finish(sid: Int) extends SessionMessage[Unit]

  case class NextHashes(sid: Int) extends SessionMessage[Option[BBuffer]]

  case class PrepareChunks(sid: Int, bb: BBuffer) extends SessionMessage[Unit]

  case class NextChunk(sid: Int) extends SessionMessage[Option[BBuffer]]

  case class GetKeyValuesList(sid: Int) extends SessionMessage[List[(String, String)]]

  /**
   * Client side. The HTTP request has no overwrite flag, so existing objects are never replaced.
   */
  class Client(ref: ActorRef) extends ReplicationApi {

    override def start(id: String, host: String, port: Int, watch: Boolean): Future[List[ReplicationStarted]] =
      // One pattern may match several objects, so the reply lists one entry per started
      // replication.
      ref ? StartByPattern(id, host, port, watch, overwrite = false)

    override def statuses(): Future[List[ReplStatus]] = ref ? GetStatuses()

    override def abort(sid: Int): Future[Unit] = ref ? Abort(sid)

    override def clear(sid: Int): Future[Unit] = {
      // A one-way tell: the returned future is already complete and says nothing about whether the
      // session was cleared.
      ref ! ReplicationClientActor.Clear(sid)
      Future.unit
    }
  }

  class Source(ref: ActorRef) extends ReplicationSourceApi {

    /**
     * The returned ReplicationStarted carries the sid that each later call of this session passes.
     */
    override def start(id: String): Future[ReplicationStarted] = ref ? Init(id)

    override def nextHashes(sid: Int): Future[Option[BBuffer]] = ref ? NextHashes(sid)

    override def prepareChunks(sid: Int, bb: BBuffer): Future[Unit] = ref ? PrepareChunks(sid, bb)

    override def nextChunk(sid: Int): Future[Option[BBuffer]] = ref ? NextChunk(sid)

    override def getKeyValuesList(sid: Int): Future[List[(String, String)]] = ref ? GetKeyValuesList(sid)

    override def finish(sid: Int): Future[Unit] = ref ? Finish(sid)
  }
}
