package de.dorrora.si3.server.actors

import akka.actor.{ActorRef, Props}
import de.dorrora.si3.connector.api.obj.ObjectAppender
import de.dorrora.si3.server.api.{BackupStatus, TaskStatus}

import scala.concurrent.Promise
import scala.util.Try

/**
 * Local request message. The reply travels in the message's own promise.
 */
trait Message[T] {
  val p: Promise[T] = Promise[T]()

  def success(v: T): Unit = p.success(v)

  def failure(e: Throwable): Unit = p.failure(e)

  def complete(v: => T): Unit = p.complete(Try(v))

  def delegateTo(master: String): DelegateMessage[T] = DelegateMessage(master, this)
}

/**
 * Sent to the coordinator, which forwards m to the master registered under that name.
 */
case class DelegateMessage[T](master: String, m: Message[T])

trait SessionMessage[T] extends Message[T] {
  def sid: Int
}

class CreateActor[T](val name: String, val props: Props) extends Message[ActorRef]

/** Answered with the number of open sessions. */
class CountWorkers extends Message[Int]

case class GetBackupStatus() extends Message[List[BackupStatus]]

case class MakeBackupSnapshots() extends Message[List[ObjectAppender.Snap]]

case class NewSharedPage(id: Int) extends Message[Unit] {
  def done: Unit = success(())
}

case object IndexIsReady

case object FlushIndex

/**
 * args are the task's query parameters.
 */
case class StartTask(args: Map[String, String]) extends Message[TaskStatus] {
  def workers: Option[Int] = args.get("workers").flatMap(w => Try(w.toInt).toOption)
}

case class StopTask() extends Message[TaskStatus]

case class GetTaskStatus() extends Message[TaskStatus]
