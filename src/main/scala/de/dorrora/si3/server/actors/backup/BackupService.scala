/*
 * Exposes backup sessions through an actor: BackupService turns each API call into a message sent
 * with ask to the Master actor. On Start, Master checks its preconditions, registers a numbered
 * Session and replies with the sid. Each later message for that sid is handed to an executor that
 * runs process against the session's BufferedBackup. Ids ending in .info or .info2 share one
 * page-resource set and one single-threaded executor, while other sessions get their own resources
 * and the io executor. Master tracks in-flight promises so it can wait for them before
 * snapshotting, and it finishes any open sessions when it stops.
 */
package de.dorrora.si3.server.actors.backup

import de.dorrora.si3.common.Errors.IndexNotReady
import de.dorrora.si3.common.Errors.ObjectAlreadyExists
import de.dorrora.si3.common.Errors.SessionNotFound
import de.dorrora.si3.common.Errors.NotEnoughSpaceOnDisk
import de.dorrora.si3.common.Execs
import de.dorrora.si3.common.Logging
import de.dorrora.si3.common.MapMut
import de.dorrora.si3.common.SetMut
import de.dorrora.si3.connector.api.obj.ObjectAppender
import de.dorrora.si3.connector.api.obj.ObjectHeader
import de.dorrora.si3.connector.api.obj.ObjectStore
import de.dorrora.si3.dedup.DedupConfig
import de.dorrora.si3.dedup.backup.Backup
import de.dorrora.si3.dedup.backup.BufferedBackup
import de.dorrora.si3.dedup.backup.StartBackup
import de.dorrora.si3.dedup.index.Index
import de.dorrora.si3.server.actors.CountWorkers
import de.dorrora.si3.server.actors.GetBackupStatus
import de.dorrora.si3.server.actors.IndexIsReady
import de.dorrora.si3.server.actors.Message
import de.dorrora.si3.server.actors.MakeBackupSnapshots
import de.dorrora.si3.server.actors.NewSharedPage
import de.dorrora.si3.server.actors.RichActorRefs
import de.dorrora.si3.server.actors.backup.BackupService.BackupMsg
import de.dorrora.si3.server.actors.core.MasterActor
import de.dorrora.si3.server.api.BackupApi
import de.dorrora.si3.server.api.BackupStatus
import de.dorrora.si3.common.BBuffer
import akka.actor.ActorContext
import akka.actor.ActorRef
import akka.actor.Props

import java.util.concurrent.Executor

import scala.concurrent.Future
import scala.concurrent.duration.DurationInt
import scala.concurrent.Await
import scala.util.control.NonFatal

import de.dorrora.si3.common.error
import java.nio.file.Files
import scala.concurrent.Promise

import scala.collection.mutable.ListBuffer

/**
 * Service layer that exposes the backup master actor as a plain API.
 *
 * @param master master actor
 */
class BackupService(master: ActorRef) extends BackupApi {

  /**
   * Start replies with a positive sid on success, or with a negative mode code when disk space or
   * index capacity is short; those two cases do not fail the future.
   */
  def start(s: StartBackup) = master ? BackupMsg.Start(s)

  def testHashes(sid: Int, buffer: BBuffer): Future[(BBuffer, Long)] = master ? BackupMsg.TestHashes(sid, buffer)

  def append(sid: Int, chunk: BBuffer): Future[Long] = master ? BackupMsg.Append(sid, chunk)

  def finish(sid: Int): Future[ObjectHeader] = master ? BackupMsg.Finish(sid)

  def abort(sid: Int): Future[ObjectHeader] = master ? BackupMsg.Abort(sid)

  def status(): Future[List[BackupStatus]] = master ? GetBackupStatus()

  def put(sid: Int, key: String, value: String): Future[String] =
    master ? BackupMsg.PutKeyValue(sid, key, value)

}

object BackupService {

  lazy val logger = Logging.newLogger("BACKUP")

  /**
   * Both mode codes are negative, so they cannot be confused with a sid, which starts at 1.
   */
  val notEnoughSpaceMode = -2

  val indexIsFullMode = -3

  def props(objects: ObjectStore, factory: Backup.Factory, index: Index)(
      implicit ioec: Executor,
      conf: DedupConfig
  ): Props = Props(
    new Master(objects, factory, index, ioec, conf)
  )

  trait BackupMsg[T] extends Message[T] { def sid: Int }
  private[backup] object BackupMsg {
    case class Start(s: StartBackup) extends Message[Int]
    case class TestHashes(sid: Int, buffer: BBuffer) extends BackupMsg[(BBuffer, Long)]
    case class Append(sid: Int, chunk: BBuffer) extends BackupMsg[Long]
    case class PutKeyValue(sid: Int, key: String, value: String) extends BackupMsg[String]
    case class Finish(sid: Int) extends BackupMsg[ObjectHeader]
    case class Abort(sid: Int) extends BackupMsg[ObjectHeader]
  }

  /**
   * Runs on the session's executor, not on the actor thread; only messages carrying a sid reach
   * it, so the fallback case catches any other BackupMsg subtype.
   */
  private[backup] def process(b: BufferedBackup, m: BackupMsg[_], context: ActorContext) = {
    import BackupMsg._
    m match {
      // The buffer in the first element of testHashes' result is unwrapped through bb before the
      // pair is returned.
      case m: TestHashes => m.complete({
        val res = b.testHashes(m.buffer)
        (res._1.bb, res._2)
      })
      case m: Append => m.complete(b.append(m.chunk))
      case m: Finish => m.complete({
        val hdr = b.finish()
        //we try to make checkpoint index on every successful finish operation
        context.parent ! de.dorrora.si3.server.actors.FlushIndex
        hdr
      })
      case m: Abort => m.complete(b.abort())
      case m: PutKeyValue => m.complete(b.put(m.key, m.value))
      case m => m.failure(error(s"${b.objectId} - Cannot process $m"))
    }
  }

  class PageResourcesTracer(coord: ActorRef) extends Backup.PageResourcesTracer {

    /**
     * Blocks the calling backup thread for up to 15 seconds while the gc delegate records the
     * page; a timeout or other non-fatal error is only logged, so the backup carries on.
     */
    def newPage(id: Int): Unit = {
      //we have to wait here completion
      //if waiting too long, something is wrong
      try
        Await.result(coord ? NewSharedPage(id).delegateTo("gc"), 15.seconds)
      catch {
        case NonFatal(e) => logger.warn(s"Error during tracing new shared page p:${id}", e)
      }
    }

  }

  class Master(objects: ObjectStore, factory: Backup.Factory, index: Index, ioec: Executor, conf: DedupConfig)
      extends MasterActor {
    import BackupMsg._

    /**
     * Stays false until IndexIsReady arrives, and every Start before then fails with
     * IndexNotReady.
     */
    var indexIsReady = false
    case class Session(id: String, backup: BufferedBackup, shared: Boolean) {
      def exec = {
        if (shared) sharedExec else ioec
      }
    }
    /**
     * Incremented before use and never decremented, so sids are 1, 2, 3 and are not reused while
     * the actor lives.
     */
    var counter = 0
    val sessions = MapMut.empty[Int, Session]
    val sharedPages = factory.createSharedPageResources(new PageResourcesTracer(context.parent))
    val sharedExec = Execs.single("io-s")
    /**
     * Holds the promise of each message dispatched to a session; completed ones are pruned after
     * every BackupMsg, and pauseBackups polls it.
     */
    val running = SetMut.empty[Promise[_]]
    val EXTREME_INDEX_FILLING_TO_START_NEW_BACKUPS = 0.95

    override def preStart(): Unit = log.debug("Started master")

    /**
     * && binds tighter than ||: the id is taken if it is stored and overwrite is off, or if any
     * open session already uses it.
     */
    private def isAlreadyExists(s: StartBackup): Boolean =
      objects.exists(s.id) && !s.overwrite ||
        sessions.exists(x => x._2.id == s.id)

    private def isEnoughSpaceOnDisk: Boolean = {
      // Compares the usable space of the file store holding conf.root; equality with minFree
      // counts as not enough.
      val store = Files.getFileStore(conf.root)
      store.getUsableSpace > conf.minFree
    }

    private def isIndexFull: Boolean =
      // For example, a utilization of 0.96 blocks new starts, while sessions already open
      // continue.
      index.utilization > EXTREME_INDEX_FILLING_TO_START_NEW_BACKUPS

    def receive =  {
      case m: CountWorkers => m.success(sessions.size)

      case IndexIsReady => indexIsReady = true

      case m: GetBackupStatus => m.success(backupsStatuses())

      //start backup logic goes here >>>
      case m: Start if (!indexIsReady) => m.failure(error("Index not ready", IndexNotReady))

      case m: Start if isAlreadyExists(m.s) => m.failure(error(m.s.id, ObjectAlreadyExists))

      case m: Start if !isEnoughSpaceOnDisk => m.complete(BackupService.notEnoughSpaceMode)

      case m: Start if isIndexFull => m.complete(BackupService.indexIsFullMode)

      case m: Start => m.complete({
        val id = m.s.id
        // For example, "db.info2" is shared and uses sharedExec, while "db.info.bak" is not.
        val isShared = id.endsWith(".info") || id.endsWith(".info2")
        val pages = isShared match {
          case true => sharedPages
          case false => factory.createPageResources()
        }
        val backup = factory.createBuffered(m.s, pages)
        counter += 1
        sessions.put(counter, Session(id, backup, isShared))
        BackupService.logger.debug("Created backup session: sid={}, oid={}", counter, id)
        counter
      })

      case m: BackupMsg[_] => {
        sessions.get(m.sid) match {
          case None => m.failure(error(m.sid.toString(), SessionNotFound))

          case Some(ses) => {
            // The promise is recorded even when the disk-space check below fails it straight away;
            // the pruning further down removes it.
            running.add(m.p)
            // Only TestHashes is refused on low disk space; Append, Finish and the rest still run.
            if (m.isInstanceOf[TestHashes] && !isEnoughSpaceOnDisk)
              m.failure(error("Not enough space on disk to continue backup session", NotEnoughSpaceOnDisk))
            else {
              // Messages for one session go through the same executor; for shared sessions,
              // sharedExec runs them one at a time.
              ses.exec.execute(() => BackupService.process(ses.backup, m, context))
              m match {
                // The session is dropped as soon as Finish or Abort is queued, before it runs, so any later
                // message for this sid fails with SessionNotFound.
                case _: Finish | _: Abort => sessions.remove(m.sid)
                case _ => ()
              }
            }
          }
        }
        // Prunes finished promises so the set holds only work still queued or running.
        running.filterInPlace(_.isCompleted == false)
      }

      //backup logic goes ends here <<<

      case m: MakeBackupSnapshots => {
        // Waits on the actor thread, so no new session work is dispatched until the wait ends.
        pauseBackups()
        val ls = ListBuffer.empty[ObjectAppender.Snap]
        for (ses <- sessions.values) {
          try {
            ls.append(ses.backup.snapshot())
          } catch {
            // A session whose snapshot throws is logged and left out, so the reply lists only the
            // snapshots that succeeded.
            case t: Throwable => logger.error(s"${ses.id} - Could not snapshot backup", t)
          }
        }
        m.success(ls.toList)
      }

    }

    private def pauseBackups(): Unit = {
      // A budget of 20000 ms in 100 ms steps allows at most 200 polls before giving up.
      var waiting = 20000
      while (waiting > 0 && running.nonEmpty) {
        running.filterInPlace(_.isCompleted == false)
        Thread.sleep(100)
        waiting -= 100
      }
      if (running.size > 0) {
        logger.error("Waited more than 20 seconds to pause backups but did not make it. " +
          s"There's still ${running.size} running tasks. It could case the failures")
      }
    }

    def backupsStatuses(): List[BackupStatus] = sessions.toList.map({ case (sid, ses) =>
      BackupStatus(ses.id, sid, ses.backup.stats)
    })

    override def postStop(): Unit = {
      // The shared executor is drained first, so queued work for shared sessions runs before those
      // sessions are finished below.
      Execs.shutdownAndWait(sharedExec, 10)
      for (s <- sessions.values) {
        try {
          logger.warn("{} - Finishing due to master shutdown", s.id)
          s.backup.finish()
        } catch {
          case t: Throwable =>
            logger.error(s"${s.id} - Error during closing backup", t)
            // If finishing throws, the object is removed from the store.
            objects.remove(s.id)
        }
      }
      // Shared page resources are closed only after every session, shared ones included, has been
      // finished or removed.
      sharedPages.close()
      log.debug("Stopped master")
    }

  }

}
