/*
 * Runs a consistency check as an actor. A Bundler supplies the items, the check for each item, a
 * per-run state and the loading and saving of a summary kept across runs. On StartTask the Master
 * picks a selective, full or incremental iterator and hands items to the executor, starting no
 * more workers than requested. Each result comes back as a Next message, is folded into the run
 * state and pulls the next item. When the last started worker drains, or a Failed arrives, the
 * outcome is written to MainState and persisted, waiting stoppers are answered and the actor goes
 * idle again.
 */
package de.dorrora.si3.server.actors.fsck

import akka.actor.Props
import de.dorrora.si3.common.EventBus.TaskGotError
import de.dorrora.si3.common.Logging.newLogger
import de.dorrora.si3.common.{EventBus, FixedIterator, richerInstantWrapper, richerLongWrapper}
import de.dorrora.si3.connector.api.obj.ElementsTracker
import de.dorrora.si3.server.actors.core.MasterActor
import de.dorrora.si3.server.actors.{GetTaskStatus, StartTask, StopTask}
import de.dorrora.si3.server.api.TaskStatus

import java.time.Instant
import java.util.concurrent.Executor
import scala.util.Try

object Fsck:
  def props(b: Bundler, bus: EventBus, exec: Executor, track: ElementsTracker) =
    Props(Master(b, bus, exec, track))

  /**
   * Summary carried across runs: filled by loadMainState in preStart and saved by persistMainState
   * after each run; a null instant means no such run is recorded.
   */
  class MainState:
    var lastSuccessful: Instant = _
    var lastFullSuccessful: Instant = _
    var sanity: Boolean = true
    var sanityMsg: String = _

  /**
   * Item, Result and RunState are path-dependent, so Master can only mix values from its own
   * bundler `b`.
   */
  trait Bundler:
    b =>

    def name:String
    def iter():FixedIterator[Item]
    def iterSince(tm: Instant): FixedIterator[Item]
    def iterWhere(ls: List[String]): FixedIterator[Item]
    def run(item: Item): Result
    def newRunState(total: Int, mode:String): RunState
    def defaultWorkers: Int

    def loadMainState(in: MainState): Unit
    def persistMainState(s: MainState): Unit

    type Item
    type Result

    trait RunState:
      def update(item: Item, r: Result): Boolean
      def hasCorruption: Boolean
      def corruptions(): List[String]
      def mode:String

  class Master(val b: Bundler,
               bus: EventBus,
               exec: Executor,
               track: ElementsTracker
              ) extends MasterActor:
    private val logger = newLogger(b.name)
    /**
     * Set by initIter and read when a run succeeds, to decide which success timestamps advance.
     */
    private var isFull = true
    private var isSelective = false
    private val mainState = MainState()
    /**
     * Stays null until the first StartTask, which is why enrich checks it.
     */
    private var runState: b.RunState = _
    private var status: TaskStatus = TaskStatus.empty()
    private var items: FixedIterator[b.Item] = _
    private var startedWorkers = 0
    private var finishedWorkers = 0
    private var started: Instant = _
    private var stop = false
    private var stoppers: List[StopTask] = List.empty

    /**
     * Executor threads report only through these messages to self, so all the vars here change on
     * the actor thread alone.
     */
    case class Next(item: b.Item, res: b.Result)
    case class Failed(e: Throwable)

    def info = TaskStatus.info(runState.toString, started)

    override def preStart(): Unit =
      // The idle behaviour must be installed before any message arrives; the empty receive is the
      // fallback, so unmatched messages go unhandled.
      context.become(pending orElse receive)
      b.loadMainState(mainState)
      status = enrich(status)
      log.info(s"Started master")

    override def postStop(): Unit =
      log.info(s"Stopped master")

    def receive: Receive = PartialFunction.empty

    private def pending: Receive =
      // While idle, status and stop requests are answered at once with the last stored status.
      case m: GetTaskStatus => m.success(status)
      case m: StopTask => m.success(status)
      case task: StartTask =>
        val workers = task.workers.getOrElse(b.defaultWorkers)
        val info = initIter(task.args)
        runState = b.newRunState(items.size, info)
        task.success(TaskStatus.empty())

        started = Instant.now()
        bus.started(b.name, s". $info")
        logger.info(s"Started. $info")
        // With nothing to check, the run ends here without switching to running, so no worker is
        // ever started.
        if (items.size == 0) {
          track.disable()
          logger.info(s"Finished")
          status = enrich(TaskStatus.emptyStart(started))
          items = null
          bus.finished(b.name)
        } else {
          context become (running orElse receive)
          // Starts up to `workers` workers, but never more than there are items. startedWorkers counts
          // only the ones actually started in this run.
          startedWorkers = 0
          finishedWorkers = 0
          for (_ <- 1 to workers) {
            if (items.hasNext) {
              runNext()
              startedWorkers += 1
            }
          }
        }

    private def running: Receive =
      case m: StartTask =>
        m.complete(TaskStatus.info("Already running", started))
      case m: GetTaskStatus => 
        m.complete(enrich(info))
      // The stop is not answered yet: it is queued and answered in postWorkStop once the in-flight
      // workers have reported.
      case m:StopTask =>
        stop = true
        stoppers ::= m
      case Next(item, res) =>
        // update runs first on every result; once it returns false, sanity stays false for the
        // rest of the run.
        mainState.sanity = runState.update(item, res) && mainState.sanity
        // With stop set, each worker ends after its current item instead of taking another.
        if (stop) {
          finishWorker()
        } else {
          if (items.hasNext)
            runNext()
          else
            finishWorker()
        }
      // One failure ends the run at once, whatever other workers are still in flight.
      case Failed(e) =>
        track.disable()
        bus.publish(TaskGotError(b.name))
        updateSanityState(e.getMessage)
        postWorkStop(TaskStatus.error(e, started))

    private def runNext(): Unit =
      val n = items.next()
      // b.run runs on the executor, and any throwable it raises is turned into Failed rather than
      // lost.
      exec.execute { () =>
        try self ! Next(n, b.run(n))
        catch case e: Throwable => self ! Failed(e)
      }

    private def finishWorker(): Unit =
      finishedWorkers += 1
      // Only the last of the started workers decides the outcome and ends the tracking; earlier
      // ones just count themselves.
      if (finishedWorkers == startedWorkers)
        track.disable()
        // Stop is checked first, so a stopped run is reported as stopped even if corruption was
        // found.
        val result = if (stop) {
          bus.stopped(b.name)
          TaskStatus.stop(info)
        } else if (runState.hasCorruption) {
          bus.corruption(b.name)
          val cur = info
          updateSanityState(cur.message.orNull)
          TaskStatus.corruption(cur)
        } else {
          bus.finished(b.name)
          val s = TaskStatus.finish(info)
          mainState.sanity = true
          mainState.sanityMsg = null
          // A selective run advances neither timestamp, an incremental one only lastSuccessful,
          // and a full one both.
          if (!isSelective) mainState.lastSuccessful = s.timestamp.orNull
          if (isFull) mainState.lastFullSuccessful = s.timestamp.orNull
          s
        }
        postWorkStop(result)

    private def updateSanityState(m: String): Unit =
      mainState.sanity = false
      mainState.sanityMsg = m

    private def postWorkStop(s: TaskStatus): Unit =
      val m = if runState.hasCorruption then "Corruption" else "Finished"
      logger.info(s"$m. ${info.message.getOrElse("N/A")}. Took ${(System.currentTimeMillis - started.toEpochMilli).humanDuration}")
      if (runState.hasCorruption) {
        // Corruption lines are logged in chunks of 25; 60 corruptions give chunks of 25, 25 and
        // 10.
        runState.corruptions().toVector.grouped(25).foreach { l =>
          logger.warn(s"Errors[${l.size}]: ${l.mkString("\n","\n","")}")
        }
      }

      // State is saved before the stoppers are answered, so a reply never reports unsaved state.
      b.persistMainState(mainState)
      status = enrich(s)
      stoppers.foreach(_.success(status))
      stoppers = Nil
      stop = false
      context become (pending orElse receive)
      isFull = true

    private def initIter(args: Map[String, String]): String =
      logger.info("Fsck iterator init started")
      var res = "Full"
      // since is an epoch-millisecond string; a value that does not parse is ignored as if absent.
      val since = args.get("since").flatMap(s => Try(Instant.ofEpochMilli(s.toLong)).toOption)
      // Only the presence of the "full" key counts, not its value.
      val incr = !args.contains("full")
      val select = args.get("id").map(_.split(',').toList).getOrElse(Nil)

      isFull = true
      isSelective = false
      track.enable()
      // Precedence: an id list wins, then "full", then incremental.
      items = if select.nonEmpty then {
        res = s"Selective: ${args("id")}"
        isFull = false
        isSelective = true
        b.iterWhere(select)
      } else if (!incr) {
        isFull = true
        b.iter()
      } else {
        // Example: with last at 100 ms, since=50 starts from 50, while since=150 starts from 100.
        val last = mainState.lastSuccessful
        // 'since' is taken when there is no earlier successful run or it lies before it
        since
          .filter(i => last == null || i.isBefore(last))
          .orElse(Option(last))
          .map { s =>
            isFull = false
            res = s"Incremental. Since ${s.format}"
            b.iterSince(s)
          }
          .getOrElse {
            // Neither since nor a last success is known, so isFull stays true and this counts as a
            // full run.
            logger.info(s"Cannot start incremental, neither 'since' arg, nor 'lastSuccessful' state is found. Starting full")
            b.iter()
          }
      }
      res
    
    private def enrich(status:TaskStatus): TaskStatus =
      // Corruptions are appended to the status list, and lastFullSuccessful is exposed as epoch
      // milliseconds or null.
      val cors = if runState!=null && runState.hasCorruption then runState.corruptions() else Nil
      val mode = if runState != null then runState.mode else "-"
      status.copy(
        sanity = mainState.sanity,
        list = status.list ++ cors,
        data = status.data ++ Map(
          "lastFullSuccessful" -> Option(mainState.lastFullSuccessful).map(_.toEpochMilli.toString).orNull,
          "sanityMsg" -> mainState.sanityMsg,
          "mode" -> mode
        )
      )
