/*
 * Asynchronous API to start a repair and to list its objects and chunks.
 */
package de.dorrora.si3.server.api

import de.dorrora.si3.dedup.repair.Repair.RepairStatus

import scala.concurrent.Future

trait RepairApi {
  def start(): Future[RepairStatus]

  def objectList(): Future[Seq[String]]

  def chunksList(): Future[Map[String, String]]

}
