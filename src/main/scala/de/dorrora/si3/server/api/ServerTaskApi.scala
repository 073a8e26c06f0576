package de.dorrora.si3.server.api

import scala.concurrent.Future

/**
 * A long running server task (gc, occk, pcck).
 */
trait ServerTaskApi {

  /**
   * @param args task arguments, e.g. workers, since, full, id
   */
  def start(args: Map[String, String]): Future[TaskStatus]

  def status(): Future[TaskStatus]

  def stop(): Future[TaskStatus]
}

/**
 * A task run once per call, completing with its result.
 */
trait ServerShortTaskApi[A, R] {
  def run(arg: A): Future[R]
}
