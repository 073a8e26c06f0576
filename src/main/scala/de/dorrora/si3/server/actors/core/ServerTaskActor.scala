/*
 * Adapts ServerTaskApi onto an actor, asking it StartTask, GetTaskStatus or StopTask and returning
 * its reply as a future TaskStatus.
 */
package de.dorrora.si3.server.actors.core

import akka.actor.ActorRef
import de.dorrora.si3.server.actors._
import de.dorrora.si3.server.api.{ServerTaskApi, TaskStatus}

import scala.concurrent.Future

class ServerTaskActor(ref: ActorRef) extends ServerTaskApi {

  override def start(args: Map[String, String]): Future[TaskStatus] =
    ref ? StartTask(args)

  override def status(): Future[TaskStatus] =
    ref ? GetTaskStatus()

  override def stop(): Future[TaskStatus] =
    ref ? StopTask()
}
