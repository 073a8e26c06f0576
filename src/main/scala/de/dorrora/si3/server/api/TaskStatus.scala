/*
 * Describes the state of a long running server task and builds each state. Empty starts fresh,
 * while Info, Failure and an empty finished run are stamped with the current time. stop, finish
 * and corruption copy an existing status and change only its kind and timestamp, so message, list,
 * data and start carry over.
 */
package de.dorrora.si3.server.api

import java.time.Instant

case class TaskStatus(tpe: TaskStatus.State,
                      message: Option[String] = None,
                      start: Option[Instant] = None,
                      timestamp: Option[Instant] = None,
                      list: List[String] = Nil,
                      data: Map[String, String] = Map.empty,
                      sanity: Boolean = true) {

  def failure: Boolean = tpe == TaskStatus.Failure

  def finished: Boolean = tpe == TaskStatus.Finished
}

object TaskStatus {

  sealed trait State
  case object Empty extends State
  case object Failure extends State
  case object Stopped extends State
  case object Finished extends State
  case object Corruption extends State
  case object Info extends State

  def empty(): TaskStatus = TaskStatus(Empty)

  /** A run that found nothing to process. */
  def emptyStart(started: Instant): TaskStatus =
    // Option(started) turns a null start into None. The timestamp is always set.
    TaskStatus(Finished, start = Option(started), timestamp = Some(Instant.now()))

  def info(msg: String, started: Instant): TaskStatus =
    TaskStatus(Info, Some(msg), Option(started), Some(Instant.now()))

  def error(e: Throwable, started: Instant): TaskStatus =
    // A throwable without a message leaves message as None.
    TaskStatus(Failure, Option(e.getMessage), Option(started), Some(Instant.now()))

  def stop(s: TaskStatus): TaskStatus = s.copy(tpe = Stopped, timestamp = Some(Instant.now()))

  def finish(s: TaskStatus): TaskStatus = s.copy(tpe = Finished, timestamp = Some(Instant.now()))

  def corruption(s: TaskStatus): TaskStatus = s.copy(tpe = Corruption, timestamp = Some(Instant.now()))
}
