package de.dorrora.si3.server.actors.gc

import java.time.Instant
import java.util.concurrent.Executor
import akka.actor.SupervisorStrategy.Stop
import akka.actor.{OneForOneStrategy, Props, SupervisorStrategy}
import de.dorrora.si3.common.EventBus.{Event, TaskFinished, TaskGotError, TaskStarted, TaskStopped}
import de.dorrora.si3.common._
import de.dorrora.si3.connector.api._
import de.dorrora.si3.connector.api.chunk._
import de.dorrora.si3.connector.api.obj._
import de.dorrora.si3.connector.api.page._
import de.dorrora.si3.dedup.gc.{MarkObject, SweepPage}
import de.dorrora.si3.dedup.index.Index
import de.dorrora.si3.server.actors._
import de.dorrora.si3.server.actors.core.MasterActor
import de.dorrora.si3.server.api.TaskStatus
import scala.concurrent.Promise

object CmsGCService {
  val Name = "GC"
  case object StartedMark extends TaskStarted(Name)
  case object StartedNoMark extends TaskStarted(Name, ". Skipped mark phase, no objects found")
  case object StartedSweep extends Event(Name, "Started Sweep Phase")
  case object Finished extends TaskFinished(Name)
  case object StoppedManually extends TaskStopped(Name)
  case object StoppedError extends TaskGotError(Name)

  /**
    * Creates a new GC actor props.
    * This actor is responsible for freeing space used by objects
    * that no longer exist in the object store.
    * GC is done in 2 parts. One is mark where it collects the
    * links of all objects and backup snapshots.
    * The other phase is sweep, during this phase, all pages are looped
    * and the ones with no marked references are rewritten or deleted.
    * While GC is running, modified pages and deleted objects are tracked.
    */
  def props(track: PageTrack,
            lock: PageLock,
            objTrack: DeletedObjectsTrack,
            pgCounter: PageCounter,
            pgIter: PageIterator,
            objRdr: ObjectReader.Factory,
            modifier: PageModifier,
            index: Index,
            objects: ObjectStore,
            pages: PageStore)
           (implicit conf: ServerConfig, bus: EventBus, ioec: Executor) = {
    val markFact = new MarkActor.Factory(new MarkObject.Impl(objRdr, objTrack), ioec)
    val sweepFact = new SweepActor.Factory(new SweepPage.Impl(track, lock, index, pages, modifier))
    Props(new Master(conf, bus, ioec, pgCounter, lock, pgIter, objects, markFact, sweepFact, track, objTrack, index))
  }

  class Master(conf: ServerConfig, bus: EventBus, exec: Executor, pageCounter: PageCounter,
               pageLock: PageLock, pageIter: PageIterator,
               objects: ObjectStore, markFact: MarkActor.Factory,
               sweepFact: SweepActor.Factory, pageTrack: PageTrack,
               objectTrack: DeletedObjectsTrack, index: Index) extends MasterActor {

    import context.dispatcher

    /**
     * Survives across runs, so GetTaskStatus while pending returns the result of the last run.
     */
    var status: TaskStatus = TaskStatus.empty
    var started:Instant = _

    /**
     * Handed to the sweeper when it is created, and forwarded to it while a sweep is running.
     */
    var sharedPage = 0

    // snapshot of max page number at the start of mark phase
    var maxPage = 0

    // when index is not ready we cant start GC
    var indexReady = false

    override def preStart() = {
      // Pending comes first, so StartTask starts a run here. While the snapshots are awaited and in
      // the mark and sweep phases it goes to receive and is answered with "Already running".
      context.become(pending orElse receive)
      log.info("Started master")
    }

    override def postStop(): Unit = log.info("Stopped master")

    /**
      * If one child gets error, we stop everything and reset
      */
    override def supervisorStrategy: SupervisorStrategy =
      // Any non-fatal failure of a child stops only that child, and GC is then torn down through
      // the normal stop path for whichever phase is current.
      OneForOneStrategy(loggingEnabled = false) {
        case util.NonFatal(e) =>
          // Inside the supervisor strategy, sender() is the child that failed.
          logger.error(s"${sender()} got an error. Stopping current GC", e)
          status = TaskStatus.error(e, started)
          // The stop goes through a message instead of happening here, so the current phase's
          // handler clears its own state and publishes the event.
          self ! GCStopItself
          Stop
      }

    /**
      * Default receive when actor is pending for new tasks
      * @return
      */
    override def receive = {

      case IndexIsReady =>
        indexReady = true

      case r: StartTask =>
        r.success(TaskStatus.info("Already running", started))

      case r: StopTask =>
        r.success(TaskStatus.empty)

      case r: GetTaskStatus => r.success(status)

      case r:NewSharedPage =>
        sharedPage = r.id
        r.done
    }

    def pending: Receive = {

      case r: StartTask =>

        if (!indexReady) r.failure(error("Index not ready", Errors.IndexNotReady))
        else {
          // find the number of workers
          val markWorkers = r.workers.getOrElse(conf.gcWorkers)
          logger.info("Starting GC")
          // get an iterator of names and sizes of all objects at the start of GC
          // we have to do it at this early step because it might be modified while GC is running
          val oi = objects.names()
          // start object track so that we can keep everything concurrently modified/deleted
          objectTrack.enable()
          // Taken after object tracking is on and before page tracking is on. The sweep only lists
          // pages up to this number.
          maxPage = pageCounter.get()
          // enable page track
          pageTrack.enable()
          // get all backup snapshots and do the job at the snaps.
          context.parent ? MakeBackupSnapshots().delegateTo("backup") map { b =>
            // The ask callback runs outside the actor, so it only sends a message to self and does
            // not touch actor state.
            self ! ActualStart(r.p, markWorkers, oi, FixedIterator.of(b.iterator, b.size))
          } recover {
            case e: Throwable => self ! StartFailed(r.p, e)
          }
          // Until the snapshots come back, StartTask is answered by receive with "Already running",
          // and ActualStart or StartFailed fall through to pending.
          context.become(receive orElse pending)
        }

      // The backup snapshots could not be taken, so the run ends before its mark phase.
      case StartFailed(p, e) =>
        pageTrack.disable()
        objectTrack.disable()
        context.become(pending orElse receive)
        p.failure(e)

      /**
        * Start the actual Mark Phase
        */
      case ActualStart(p, ws, oi, bi) =>
        // A new run starts without the error of an earlier one.
        status = TaskStatus.empty
        markState = new MarkActor.State
        // Objects and backup snapshots both count toward mark progress.
        markState.total = oi.size + bi.size
        p.success(TaskStatus.empty)
        context.become(markPhase orElse receive)
        // Every status snapshot for this run measures from this instant.
        started = Instant.now()

        // With nothing to mark, the sweep still runs, with an empty set of links.
        if (markState.total > 0) {
          marker = context.actorOf(markFact.props(oi, bi, ws), "mark")

          logger.info(s"Started Mark Phase [workers={},objects={},backups={}]", ws, oi.size, bi.size)
          bus.publish(StartedMark)
        } else {
          bus.publish(StartedNoMark)
          // 0 workers and empty result because mark phase skipped
          self ! MarkActor.Finished(LinkageConsumer.empty())
        }
    }

    /**
      * During mark phase
      */
    def markPhase: Receive = {

      case r: GetTaskStatus => r.success(markState.snapshot(started))

      case _: MarkActor.ObjectMarked =>
        // count every marked object to have a progress
        markState.checked += 1

      // GC is manually stopped
      case kill @ (_: StopTask | GCStopItself) =>
        logger.warn(s"Manually stopped GC at mark phase. Marked {}/{} objects", markState.checked, markState.total)
        // If the supervisor already set an error status, it is kept. StopTask requests are still
        // answered.
        stopStatusAndRespond(markState.snapshot(started), kill)
        becomePending()

      /**
        * All workers have finished the job so we start sweeping the pages and the actual deletion
        * At the end, we will have only the marked files
        */
      case MarkActor.Finished(refs) =>
        // get rid of the marker
        nullMarker()

        // page numbers and a snapshot of it. pages present now but not at this exact moment wont be deleted since maybe they being uploaded or modified just now by user
        val pages = pageIter.get(maxPage)

        // create the sweeper
        sweeper = context.actorOf(sweepFact.props(refs, pages, sharedPage), "sweep")
        sweepState = new SweepActor.State
        // Progress is shown as done out of total. Each page result below increments exactly one
        // outcome counter and also done.
        sweepState.total = pages.size

        logger.info(s"Started Sweep Phase [pages={}]", sweepState.total)
        bus.publish(StartedSweep)

        // start to receive status changes from the sweeper
        context.become(sweepPhase orElse receive)
    }

    var marker: akka.actor.ActorRef = _
    var markState: MarkActor.State = _

    var sweeper: akka.actor.ActorRef = _
    var sweepState: SweepActor.State = _

    /**
      * During sweep phase
      */
    def sweepPhase: Receive = {
      case r: GetTaskStatus =>
        r.success(sweepState.snapshot(started))

      case stat: SweepPage.Result =>
        stat match {
          case _: SweepPage.Rewritten => sweepState.rewritten += 1
          case SweepPage.Deleted => sweepState.deleted += 1
          case SweepPage.Skip => sweepState.skipped += 1
          case SweepPage.Locked => sweepState.locked += 1
          case SweepPage.Missing => sweepState.missing += 1
        }
        sweepState.done += 1

      case kill @ (_: StopTask | GCStopItself) =>
        // get rid of sweeper
        context.stop(sweeper)
        val snapshot = sweepState.snapshot(started)
        logger.warn(s"Manually stopped GC at sweep phase. {}", snapshot.message.getOrElse(""))
        stopStatusAndRespond(snapshot, kill)
        becomePending()

      /**
        * Sweeper has finished the job so idle and wait for new tasks.
        */
      case SweepActor.Finished =>
        context.stop(sweeper)
        val snapshot = sweepState.snapshot(started)
        // The index is flushed only after a sweep that completes, never after a stop.
        context.parent ! FlushIndex
        logger.info(s"Finished GC. {}", snapshot.message.getOrElse(""))
        status = TaskStatus.finish(snapshot)
        bus.publish(Finished)
        becomePending()

      case s:NewSharedPage =>
        sharedPage = s.id
        // forward to sweeper so that it can skip it
        sweeper ! s
    }

    /**
      * Depending on whom is calling, we create stop result, set the status of the actor
      * and respond to the caller
      * @param at by name status
      * @param msg stop message request. If by [[GCStopItself]], then it is due to some supervised child dying
      */
    private def stopStatusAndRespond(at: => TaskStatus, msg: Any): Unit = {
      // if it is already stopped due to an error, so keep it like that
      if (!status.failure)
        // Evaluated only here, because `at` is by-name and the snapshot is skipped when an error
        // status is kept.
        status = TaskStatus.stop(at)

      msg match {
        case stop: StopTask =>
          stop.success(status)
          bus.publish(StoppedManually)
        // Any message other than StopTask is treated as GCStopItself, meaning a child failed.
        case _ =>
          bus.publish(StoppedError)
      }
    }

    /**
     * Every way out of a run passes through here. It turns off page and object tracking, releases
     * the page lock, and stops any remaining children before accepting a new StartTask.
     */
    private def becomePending(): Unit = {
      pageTrack.disable()
      pageLock.unlock()
      objectTrack.disable()
      nullMarker()
      nullSweep()
      context.become(pending orElse receive)
    }

    private def nullMarker(): Unit = {
      if (marker != null) {
        context.stop(marker)
        marker = null
      }

      // Cleared even when no marker exists, so a mark state never outlives its phase.
      markState = null
    }

    private def nullSweep(): Unit = {
      if (sweeper != null) {
        context.stop(sweeper)
        sweeper = null
      }

      sweepState = null
    }

    case object GCStopItself
    case class ActualStart(p: Promise[TaskStatus], w:Int, oi:FixedIterator[String], bi:FixedIterator[ObjectAppender.Snap])
    case class StartFailed(p: Promise[TaskStatus], e: Throwable)
  }
}
