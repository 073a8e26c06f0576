/*
 * Declares the two sides of replication: a client that pulls objects, and a source that serves one
 * object per session keyed by sid. Also declares the status and start records they report.
 */
package de.dorrora.si3.server.api

import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.connector.api.obj.ObjectHeader

import scala.concurrent.Future

/**
 * Replication client side: pulls objects from another server.
 */
trait ReplicationApi {

  /**
   * Starts a replication for every object matching the pattern id on host:port.
   */
  def start(id: String, host: String, port: Int, watch: Boolean): Future[List[ReplicationStarted]]

  def statuses(): Future[List[ReplStatus]]

  def abort(sid: Int): Future[Unit]

  def clear(sid: Int): Future[Unit]
}

/**
 * Replication source side: serves an object to a replication client.
 */
trait ReplicationSourceApi {

  def start(id: String): Future[ReplicationStarted]

  def nextHashes(sid: Int): Future[Option[BBuffer]]

  def prepareChunks(sid: Int, bb: BBuffer): Future[Unit]

  def nextChunk(sid: Int): Future[Option[BBuffer]]

  def getKeyValuesList(sid: Int): Future[List[(String, String)]]

  def finish(sid: Int): Future[Unit]
}

object ReplicationSourceApi {

  trait Factory {
    def create(host: String, port: Int, bb: BBuffer): ReplicationSourceApi

    def prepareObjectsList(pattern: String, host: String, port: Int): Future[List[ObjectHeader]]
  }
}

/**
 * One entry of the client's status list. speedUp and started are preformatted strings, as the
 * pending form "0.00" and "-" shows, and error is optional.
 */
case class ReplStatus(state: ReplStatus.State,
                      id: String,
                      sid: Int,
                      size: Long,
                      transBrutto: Long,
                      transNetto: Long,
                      speedUp: String,
                      throughput: Double,
                      started: String,
                      source: String,
                      error: Option[String])

object ReplStatus {

  sealed trait State
  case object Running extends State
  case object Finished extends State
  case object Failure extends State
  case object Pending extends State
}

case class ReplicationStarted(id: String, sid: Int, size: Long, message: String)

/**
 * Once a case class has an explicit companion, that companion is no longer a function by itself.
 * Extending the four-argument function type lets ReplicationStarted still be passed wherever such
 * a function is expected.
 */
object ReplicationStarted extends ((String, Int, Long, String) => ReplicationStarted)
