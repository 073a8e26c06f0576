package de.dorrora.si3.server.actors.replication

import java.nio.file.Files
import java.time.Instant
import java.util.Locale

import akka.actor.Props
import de.dorrora.si3.common.{BBuffer, Errors, MapMut, richerInstantWrapper}
import de.dorrora.si3.connector.api.obj.{ObjectHeader, ObjectStore}
import de.dorrora.si3.dedup.DedupConfig
import de.dorrora.si3.server.actors.{Message, RichActorRefs}
import de.dorrora.si3.server.actors.backup.BackupService
import de.dorrora.si3.server.actors.core.MasterActor
import de.dorrora.si3.server.api.ReplStatus.State
import de.dorrora.si3.server.api.{BackupApi, ReplStatus, ReplicationSourceApi, ReplicationStarted}

import scala.collection.mutable
import scala.concurrent.duration.Duration
import scala.concurrent.{Await, Future, Promise}
import scala.util.{Failure, Success, Try}

object ReplicationClientActor {

  def props(fact: ReplicationSourceApi.Factory,
            backup: BackupApi,
            objects: ObjectStore,
            maxReplicateSessions: Int)(implicit conf: DedupConfig): Props = Props(new Master(fact, backup, objects, maxReplicateSessions, conf))

  /**
   * Internal messages, responses for futures
   */
  case class SessionInit(s: Session, m: ReplicationService.Start, r: ReplicationStarted)

  /**
   * Starts the replications of the objects found by a pattern. It is handled on the actor thread, as
   * startRepl changes workers and pending.
   */
  case class StartAll(ls: List[ObjectHeader], m: ReplicationService.StartByPattern) extends Message[List[Option[ReplicationStarted]]]

  /**
   * Session messages. Each message executes one phase of a session, see [[Master#nextWork]]
   */
  sealed trait SessionMsg {

    def sid: Int
  }

  case class Hashes(sid: Int) extends SessionMsg

  case class Chunks(sid: Int) extends SessionMsg

  case class Failed(oid: String, sid: Int, error: Throwable)

  case class Clear(sid: Int)

  /**
   * Master actor for replication client sessions
   *
   * @param backupApi local backup API receiving the replicated data
   */
  class Master(replFact: ReplicationSourceApi.Factory, backupApi: BackupApi, objects: ObjectStore, maxReplicateSessions: Int, conf: DedupConfig)
    extends MasterActor {

    import context.dispatcher

    /**
     * Local session ids start at 1 and are separate from the source and backup session ids.
     */
    var counter = 0
    val sessions: MapMut[Int, Session] = MapMut.empty
    val finished: MapMut[Int, Session] = MapMut.empty
    val pending: mutable.Queue[ReplicationService.Start] = mutable.Queue.empty
    var workers = 0

    /**
     * This marks a start that never produced a session.
     */
    val FAILED_SESSION = -1
    val BACKUP_SESSION_FAILED = "BACKUP_SESSION_FAILURE"

    private def isEnoughSpaceOnDisk: Boolean = {
      val store = Files.getFileStore(conf.root)
      // Usable space must be strictly greater than minFree.
      store.getUsableSpace > conf.minFree
    }

    def receive: Receive = {
      case p@ReplicationService.StartByPattern(pattern, host, port, watch, overwrite) =>
        if (!isEnoughSpaceOnDisk) {
          p.complete(List(ReplicationStarted(pattern, BackupService.notEnoughSpaceMode, 0, Errors.NotEnoughSpaceOnDisk)))
        } else {
          logger.debug("Retrieving list of files by pattern {}", pattern)
          replFact.prepareObjectsList(pattern, host, port) recover {
            case e: Throwable =>
              logger.error("Unexpected error on prepareObjectsList {}", e.getMessage)
              p.failure(e)
              List()
          } flatMap { ls =>
            logger.debug("Found relevant objects: {}  by pattern {}", ls.size, pattern)
            self ? StartAll(ls, p)
          } onComplete {
            case Success(lsOpt) =>
              logger.debug("Successfully started replications")
              p.success(lsOpt.flatten)
            case Failure(exception) =>
              logger.error(exception.getMessage)
              p.failure(exception)
          }
        }

      case m@StartAll(ls, ReplicationService.StartByPattern(_, host, port, watch, overwrite)) =>
        m.p.completeWith(Future.sequence {
          for (x <- ls) yield startRepl(x, host, port, watch, overwrite)
        })

      case s@ReplicationService.Start(obj, host, port, _, overwrite) =>

        // The caller took a worker slot before sending Start, so a refusal must still release it
        // through startNext.
        if (isNotOverwritable(obj, overwrite)) {
          startNext()
          s.complete(ReplicationStarted(obj.id, FAILED_SESSION, 0L, Errors.ObjectAlreadyExists))
        } else {
          logger.debug("Creating http client...")
          val client = replFact.create(host, port, BBuffer(de.dorrora.si3.common.MaxChunkSize))
          logger.debug("Initialization replication session on source for obj: {}", obj.id)
          client.start(s.obj.id) recover {
            case e: Throwable => {
              logger.error("Unexpected error on replication start {}", e.getMessage)
              throw e
            }
          } flatMap { case rs =>
            // Overwrite is forced because isNotOverwritable has already decided whether this
            // object may be replaced.
            backupApi.start(de.dorrora.si3.dedup.backup.StartBackup(s.obj.id, overwrite = true)) map { bid =>
              bid match {
                // These backup ids mark a refused backup session rather than a real session.
                case BackupService.notEnoughSpaceMode =>
                  startNext()
                  logger.error("Can not start backup session for object {}. Reason: not enough space on disk", s.obj.id)
                  s.complete(ReplicationStarted(s.obj.id, FAILED_SESSION, 0L, Errors.NotEnoughSpaceOnDisk))
                case BackupService.indexIsFullMode =>
                  startNext()
                  logger.error("Can not start backup session for object {}. Reason: index is full", s.obj.id)
                  s.complete(ReplicationStarted(s.obj.id, FAILED_SESSION, 0L, Errors.IndexIsFull))
                case _ =>
                  // The session is registered through a message so that the sessions map is
                  // changed only on the actor thread.
                  self ! SessionInit(Session(s.obj.id, s"$host:$port", client, bid, rs.sid, rs.size), s, rs)
              }
            }
          } recover {
            case e: Throwable =>
              logger.error(s"Caught error during CLIENT backup session initialization: oid=${s.obj.id}", e)
              startNext()
              s.complete(ReplicationStarted(s.obj.id, FAILED_SESSION, 0L, BACKUP_SESSION_FAILED))
          }
        }
      case SessionInit(ses, m, r) =>
        counter += 1
        val sid = counter
        logger.debug("Session started succesfully")
        m.success(r.copy(sid = sid))
        sessions.put(sid, ses)
        logger.info("Actor status: sessions count: {}, workers: {}, pending: {}, finished: {}", sessions.size, workers, pending.size, finished.size)
        logger.info("Replication session {}-{} started", sid, m.obj.id)
        // This starts the phase loop: Hashes, then Chunks repeated until no chunk is left, then
        // Hashes again until the source has no more hashes.
        self ! Hashes(sid)

      case ReplicationService.GiveMeWork =>
        // The slot released by startNext is freed here, on the actor thread.
        workers -= 1
        logger.debug("Next work called. Workers: {}, sesions: {}", workers, sessions.size)
        if (workers < maxReplicateSessions && pending.nonEmpty) {
          workers += 1
          // The reply of this ask is not used. The queued caller was already answered with a
          // PENDING status when the start was enqueued.
          self ? pending.dequeue
        }

      case msg: ReplicationService.GetStatuses =>
        val ls = mutable.ListBuffer.empty[ReplStatus]
        sessions.toList foreach { case (sid, ses) =>
          val rs = ses.toReplStatus(sid)
          // A session whose result is already completed is dropped here, before its Clear arrives,
          // and its worker slot is freed.
          if (rs.state != ReplStatus.Running) {
            logger.warn("Finished session {}-{} wasn't removed from running list", sid, ses.id)
            sessions remove sid foreach (_ => startNext())
          }
          ls.append(rs)
        }

        finished.toList foreach { case (sid, ses) =>
          val rs = ses.toReplStatus(sid)
          // A finished session is reported once more in this call and then removed.
          if (rs.state != ReplStatus.Running) {
            finished remove sid
          }
          ls.append(rs)
        }
        pending foreach { start =>
          ls.append(start.toReplStatus)
        }
        msg.success(ls.toList)
      case m: SessionMsg =>

        sessions.get(m.sid) match {
          case None => logger.error("Unknown CLIENT session sid={}", m.sid)
          // Messages that arrive after the result is completed are ignored, so a session never
          // runs a phase twice.
          case Some(ses) if ses.result.isCompleted =>
            logger.warn("CLIENT session is already completed for msg {}", m)
          case Some(ses) if ses.abort == null => nextWork(ses, m)
          // Abort order: finish the source session, then abort the backup session, then complete
          // the abort promise. The result fails and Clear is sent in every case, so the session
          // leaves the running map, its slot is freed and its status is reported once as failure.
          case Some(ses) => // in case of abortion
            ses.client.finish(ses.getSourceSid()) recover {
              case e: Throwable => logger.error(s"Caught error SOURCE session finishing: oid=${ses.id},sid=${m.sid}", e)
            } flatMap { _ =>
              backupApi.abort(ses.backupSid)
            } map { _ =>
              ses.abort.success(()); logger.info("Aborted CLIENT session due to request: oid={},sid={}", ses.id, m.sid)
            } recover {
              case e: Throwable =>
                ses.abort.failure(e); logger.error(s"Caught error during CLIENT session abortion: oid=${ses.id},sid=${m.sid}", e)
            } onComplete { _ =>
              ses.result.failure(de.dorrora.si3.common.error(s"Aborted CLIENT session due to request: oid=${ses.id},sid=${m.sid}"))
              self ! Clear(m.sid)
            }
        }
      case msg@ReplicationService.Abort(sid, p) =>
        sessions.get(sid) match {
          case None => msg.failure(de.dorrora.si3.common.error(s"Unknown CLIENT session sid=$sid"))
          // Only the promise is stored here. The abort runs when the next SessionMsg for this
          // session is handled, and p is completed there; a session that ends without one fails p.
          case Some(ses) => ses.abort = p
            ses.result.future.onComplete(_ => p.tryFailure(de.dorrora.si3.common.error(s"CLIENT session ended before its abort: sid=$sid")))
        }
      case Clear(sid) =>
        sessions remove sid map (ses => onReplFinish(sid, ses))
    }

    def startRepl(header: ObjectHeader, host: String, port: Int, watch: Boolean, overwrite: Boolean): Future[Option[ReplicationStarted]] = {
      logger.info("Replication session for object: {} submitted", header.id)
      val future = if (workers < maxReplicateSessions) {
        workers += 1
        self ? ReplicationService.Start(header, host, port, watch, overwrite)
      } else {
        pending.enqueue(ReplicationService.Start(header, host, port, watch, overwrite))
        // A queued start is answered at once with session id 0 and the state PENDING.
        Future(ReplicationStarted(header.id, 0, header.objectSize, "PENDING"))
      }
      future.recover {
        case e: Throwable => logger.error("Caught error on sending Start message", e); throw e
      }
        .map(Some(_)).recover { case cause =>
        logger.error(s"Could not start replication session for object: ${header.id}", cause)
        startNext()
        Some(ReplicationStarted(header.id, FAILED_SESSION, 0L, cause.getMessage))
      }
    }

    // Safe off the actor thread: the slot is freed when GiveMeWork is handled.
    private def startNext(): Unit = {
      self ! ReplicationService.GiveMeWork
    }

    private def onReplFinish(sid: Int, ses: Session): Unit = {
      finished.put(sid, ses)
      startNext()
    }

    private def nextWork(ses: Session, m: SessionMsg): Unit =
      m match {

        /**
         * HASHES WORK
         * Retrieve new hashes from server and test for existing.
         * In success case send message to this actor for execution of next phase for this session [[Chunks]]
         */
        case Hashes(sid) =>
          ses.client.nextHashes(ses.getSourceSid()) flatMap {
            // When there are no more hashes, the object's key-value rows are copied, then the
            // backup and the source session are finished and the result is completed. Failed puts
            // are logged and skipped; a failed finish fails the session through handleError.
            case None => {
              val future = Future {
                ses.client.getKeyValuesList(ses.getSourceSid()).recover {
                  case e: Throwable =>
                    logger.warn("Unexpected error on retrieving of object's info list. Error: {}", e.getMessage)
                    List()
                }.flatMap(list => {
                  Future.sequence(list.map(kv => backupApi.put(ses.backupSid, kv._1, kv._2).recover { case e: Throwable => logger.error(s"Could not append info for object ${ses.id}. Error: ", e) }))
                }).flatMap(res => {
                  logger.info("Successfully saved mata information rows: {}", res.size)
                  backupApi.finish(ses.backupSid) flatMap { hdr =>
                    ses.client.finish(ses.getSourceSid()) map { _ =>
                      ses.result.success(hdr)
                      logResults(ses, hdr, m.sid)
                      //clean up
                      self ! Clear(sid)
                    }
                  }
                })
              }
              future.flatten
            }
            case Some(bbuf) =>
              ses.transNetto += bbuf.limit()
              backupApi.testHashes(ses.backupSid, bbuf) flatMap {
                case (missing, brutto) =>
                  ses.transBrutto = brutto
                  // The missing-hash buffer sent back to the source is counted in bytesSent.
                  ses.client.prepareChunks(ses.getSourceSid(missing.limit()), missing)
              } map (_ => self ! Chunks(sid))
          } recover {
            case e: Throwable => handleError(e, ses, m.sid)
          }

        /**
         * CHUNKS WORK
         * Retrieve new data chunks (content) from server and append existing object.
         * In success case send message to this actor for execution of next phase for this session
         */
        case c@Chunks(sid) =>
          ses.client.nextChunk(ses.getSourceSid()) flatMap {
            case None =>
              // The chunk stream for this hash batch is exhausted, so the next hash batch is
              // requested.
              self ! Hashes(sid)
              Future.unit
            case Some(bbuf) =>
              ses.transNetto += bbuf.limit()
              backupApi.append(ses.backupSid, bbuf) map { done =>
                ses.transBrutto = done
                ses.newChunksCount += 1
                // The same Chunks message is resent to fetch the next chunk, so each session has
                // at most one step in flight.
                self ! c
              }
          } recover {
            case e: Throwable => handleError(e, ses, c.sid)
          }
      }

    // an object is skipped if it already exists and may not be overwritten, or if it is replicated right now
    private def isNotOverwritable(obj: ObjectHeader, ow: Boolean): Boolean = {
      val exists = objects.exists(obj.id)
      // Lazy so that objects.get runs only when the object exists. An existing object is replaced
      // only if its size differs and overwrite was requested, so an equal-sized copy is kept even
      // with overwrite set.
      lazy val overwrite = exists && obj.objectSize != objects.get(obj.id).get.objectSize && ow
      // Reads as (exists && !overwrite) || already in sessions, so an object with a running
      // session is always refused.
      exists && !overwrite || sessions.exists { case (_, s) => s.id == obj.id }
    }

    private def logResults(ses: Session, hdr: ObjectHeader, sid: Int): Unit = {
      // The ratio is in KiB, and transBrutto / 1024 uses integer division. For example, brutto
      // 10240 and netto 2048 give 10 / 2.0 = 5.00. It is 0 while netto is at most 1024.
      val speedup = if (ses.transNetto > 1024) ses.transBrutto / 1024 / (ses.transNetto / 1024.0) else 0.0
      // Locale.US keeps a dot as the decimal separator in the log.
      val speedupStr = String.format(Locale.US, "%.2f", speedup.asInstanceOf[AnyRef])
      // save stats
      ses.finish = System.currentTimeMillis
      val runtime = ses.finish - ses.start
      // Throughput is in KiB/s. For example, a 10485760-byte object in 5000 ms gives 10240 / 5 =
      // 2048.0.
      val tp = if (runtime > 1000) (hdr.objectSize / 1024.0) / (runtime / 1000.0) else 0.0
      val replStats = s"ReplicationStats: oid=${hdr.id},sessionId=${sid}-${hdr.id},runtime=$runtime,objectSize=${hdr.objectSize},txBytes=${ses.bytesSent},rxBytes=${ses.transNetto},newBytes=${hdr.dedupSize},newDataChunks=${ses.newChunksCount}"
      val replReport = s"ReplicationReport: oid=${hdr.id},sessionId=${sid}-${hdr.id},runtime=$runtime,size=${hdr.objectSize},trans_brutto=${ses.transBrutto},trans_netto=${ses.transNetto},speedup=$speedupStr,throughput=$tp,started=${Instant.ofEpochMilli(ses.start).format}"

      logger.info(replStats)
      logger.info(replReport)
      replStatusStore.info(s"Object: ${ses.id}, State: FINISHED, Session id: $sid, Transferred bytes: ${ses.transBrutto}, Total bytes: ${ses.size}, Dedup bytes: ${hdr.dedupSize}")
    }

    private def handleError(e: Throwable, ses: Session, sid: Int): Unit = {
      // Clear removes the session on the actor thread only if still present, so its worker slot is
      // not freed twice.
      backupApi.abort(ses.backupSid)
      ses.result.failure(e)
      logger.error(s"Caught error during CLIENT session: oid=${ses.id},sid=$sid", e)
      replStatusStore.info(s"Object: ${ses.id}, State: ERROR, Session id: $sid, Transferred bytes: ${ses.transBrutto}, Total bytes: ${ses.size}, Error: ${e.getMessage}")
      self ! Clear(sid)
    }

    override def preStart(): Unit = log.debug("Started master CLIENT")

    override def postStop(): Unit = {
      // abort running sessions
      sessions foreach { case (sid, ses) =>
        logger.warn("Trying to abort running CLIENT session: oid={},sid={}", ses.id, sid)
        ses.client.finish(ses.getSourceSid())
      }
      log.debug("Stopped master CLIENT")
    }

  }

  case class Session(id: String, source: String, client: ReplicationSourceApi, backupSid: Int, sourceSid: Int, size: Long) {

    val start = System.currentTimeMillis
    var finish = 0L
    val result: Promise[ObjectHeader] = Promise[ObjectHeader]()
    var transNetto = 0L // payload during transfer
    var transBrutto: Long = 0L // total amount of transfered bytes
    /**
     * The object id counts as initial metadata sent.
     */
    var bytesSent: Long = id.getBytes.length // metadata stats
    var newChunksCount: Int = 0
    /**
     * This is null until an Abort request is received.
     */
    var abort: Promise[Unit] = _

    /**
     * Every call adds 4 bytes for the session id plus the payload to bytesSent. For example, a
     * 320-byte missing-hash buffer adds 324, so each request should call this exactly once.
     */
    def getSourceSid(sentBytesSize: Long = 0L): Int = {
      // 4 metadata stats
      bytesSent = bytesSent + 4 + sentBytesSize
      sourceSid
    }

    def toReplStatus(sid: Int): ReplStatus = {

      var st: State = ReplStatus.Running
      var err: Option[String] = None
      var hdr: Option[ObjectHeader] = None
      val speedup: Double = if (transNetto > 1024) transBrutto / 1024 / (transNetto / 1024.0) else 0.0
      val speedupStr = String.format(Locale.US, "%.2f", speedup.asInstanceOf[AnyRef])
      val currTime = System.currentTimeMillis - start
      // While the session runs, throughput is bytes transferred over elapsed time. After success
      // it is replaced by object size over runtime.
      var tp = if (currTime > 1000) transBrutto / 1024 / (currTime / 1000.0) else 0.0
      if (result.isCompleted) {
        // This is reached only after isCompleted, so the infinite wait returns immediately.
        Try(Await.result(result.future, Duration.Inf)) match {
          case Success(h) => hdr = Some(h); st = ReplStatus.Finished;
            val runtime = finish - start
            tp = if (runtime > 1000) (hdr.get.objectSize / 1024.0) / (runtime / 1000.0) else 0.0
          case Failure(e) => err = Some(e.getMessage); st = ReplStatus.Failure
        }
      }
      ReplStatus(st, id, sid, size, transBrutto, transNetto, speedupStr, tp, Instant.ofEpochMilli(start).format, source, err)
    }
  }

}
