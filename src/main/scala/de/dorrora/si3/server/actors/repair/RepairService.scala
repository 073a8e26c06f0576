/*
 * Implements the repair API by sending one message per call to a master actor, which replies with
 * the repair's start status or with one of the two listings from the corruptions store.
 */
package de.dorrora.si3.server.actors.repair

import akka.actor.{ActorRef, Props}
import de.dorrora.si3.connector.api.obj.ObjectCorruptionsStore
import de.dorrora.si3.dedup.repair.Repair
import de.dorrora.si3.server.actors.{Message, RichActorRefs}
import de.dorrora.si3.server.actors.core.MasterActor
import de.dorrora.si3.server.api.RepairApi

import scala.concurrent.Future

/**
 * The messages sent here are handled by the Master actor defined below, so master should be an
 * actor created from RepairService.props.
 */
class RepairService(master: ActorRef) extends RepairApi {

  import RepairService.RepairMessage._

  override def start(): Future[Repair.RepairStatus] = master ? Start()

  override def objectList(): Future[Seq[String]] = master ? ObjectList()

  override def chunksList(): Future[Map[String, String]] = master ? CorruptsMap()
}

object RepairService {
  def props(repair: Repair, store: ObjectCorruptionsStore): Props = Props(new Master(repair, store))

  class Master(repair: Repair, store: ObjectCorruptionsStore) extends MasterActor {
    override def receive: Receive = {
      case m: RepairMessage.Start => m.complete(repair.start())
      case m: RepairMessage.ObjectList => m.complete(store.objectList())
      case m: RepairMessage.CorruptsMap => m.complete(store.chunksList())
    }
  }

  // Each parameterless request names its reply type through Message's type parameter, which
  // matches the Future type that the caller receives.
  private [repair] object RepairMessage {
    case class Start() extends Message[Repair.RepairStatus]
    case class ObjectList() extends Message[Seq[String]]
    case class CorruptsMap() extends Message[Map[String, String]]
  }
}
