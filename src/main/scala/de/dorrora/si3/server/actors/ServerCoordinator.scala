/*
 * A coordinator actor keeps a name-to-ActorRef group of child actors it creates on request, and
 * routes delegated messages to them by name. Unknown names and duplicate creations are failed
 * through the message's own promise. When IndexIsReady arrives, it waits for the everythingUps
 * promise, then tells the "backup" and "gc" children and publishes the started event.
 * ServerCoordinator wraps that actor together with the service APIs, and status merges index
 * status, worker counts asked of the "backup" and "restore" children and the three task statuses
 * into one ServerStatus.
 */
package de.dorrora.si3.server.actors

import java.time.Instant

import akka.actor._
import de.dorrora.si3.common.EventBus.Event
import de.dorrora.si3.common._
import de.dorrora.si3.connector.api.obj.ObjectStore
import de.dorrora.si3.server.actors.core.MasterActor
import de.dorrora.si3.server.actors.obj.ObjectService
import de.dorrora.si3.server.api._

import scala.concurrent.{Future, Promise}

//
// ========================================== Master Creation ========================================================
//

object ServerCoordinator {

  private[actors] class Master(startedMsg: Event, everythingUps: Promise[Unit], bus: EventBus) extends MasterActor {
    import context.dispatcher

    val group: MapMut[String, ActorRef] = MapMut.empty[String, ActorRef]

    case object NotifyIndexIsReady

    def receive = {
      case DelegateMessage(master, msg) =>
        group.get(master) match {
          case Some(ref) => ref ! msg
          case None      => msg.failure(error(s"Master '$master' not found"))
        }

      // This guard must stay above the general CreateActor case, so that a duplicate name fails
      // instead of reaching actorOf.
      case ca: CreateActor[_] if group.contains(ca.name) =>
        ca.failure(error(s"Actor ${ca.name} is already in master group"))

      case ca: CreateActor[_] =>
        val ref = context.actorOf(ca.props, ca.name)
        ca.success(ref)
        context.watch(ref)
        group.put(ca.name, ref)

      case IndexIsReady =>
        // The callback sends a private message to self instead of touching group directly, so the
        // children are reached from the actor's own message handling; it fires whether the promise
        // succeeded or failed.
        everythingUps.future.onComplete {
          case _ => self ! NotifyIndexIsReady
        }

      case NotifyIndexIsReady =>
        group("backup") ! IndexIsReady
        group("gc") ! IndexIsReady
        bus.publish(startedMsg)

      case FlushIndex => group("index") ! FlushIndex

      case m: Message[_] => m.failure(error(s"$m from $sender", Errors.UnknownMessage))
    }
  }

  def createMaster(startedMsg: Event, everythingUps: Promise[Unit])(implicit bus: EventBus, system: ActorSystem): ActorRef = {
    system.actorOf(Props(new ServerCoordinator.Master(startedMsg, everythingUps, bus)), "coord")
  }
}

//
// ========================================== Server Implementation ========================================================
//

class ServerCoordinator(master: ActorRef,
                        objectStore: ObjectStore,
                        val index: IndexApi,
                        val backup: BackupApi,
                        val restore: RestoreApi,
                        val gc: ServerTaskApi,
                        val occk: ServerTaskApi,
                        val pcck: ServerTaskApi,
                        val replClient: ReplicationApi,
                        val replSource: ReplicationSourceApi,
                        val purge: ServerShortTaskApi[Instant, Long],
                        val repair: RepairApi)
                       (implicit system: ActorSystem)
  extends ServerCoordinatorApi {

  val objects: ObjectsApi = new ObjectService.Impl(objectStore)

  def status(): Future[ServerStatus] = {
    import system.dispatcher
    val tasks = Future.sequence(List(gc, occk, pcck).map(_.status()))
    val backupCount = master ? new CountWorkers().delegateTo("backup")
    val restoreCount = master ? new CountWorkers().delegateTo("restore")
    for {
      indexStatus <- index.status()
      backups <- backupCount
      restores <- restoreCount
      // The pattern expects exactly three results in gc, occk, pcck order, matching the list built
      // above; these names shadow the fields.
      List(gc, occk, pcck) <- tasks
    } yield {
      val status = new ServerStatus(objectStore.amount, objectStore.beforeDedupSize, PagesDirTracker.size,
        ObjectsDirTracker.size, TrashDirTracker.size, indexStatus)
      status.consumeRunningTasks(backups, restores, gc, occk, pcck)
    }
  }

  def stop(): Future[Unit] = {
    // This returns at once while Akka stops the actor and its children asynchronously.
    system.stop(master)
    Future.unit
  }
}
