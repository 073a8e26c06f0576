package de.dorrora.si3.server.api

import java.nio.ByteBuffer

import scala.concurrent.Future

/**
 * Calls after start are tied together by the session id it returns. Each session ends with close.
 */
trait RestoreApi {

  def start(id: String): Future[Int]

  def read(sid: Int, bytes: Int): Future[ByteBuffer]

  def skip(sid: Int, bytes: Long): Future[Long]

  def rewind(sid: Int): Future[Unit]

  def close(sid: Int): Future[Unit]

  def getValue(sid: Int, key: String): Future[Option[String]]
}
