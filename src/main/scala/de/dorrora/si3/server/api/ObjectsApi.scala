/*
 * Asynchronous operations on stored objects: reading headers or ids by id or pattern, removing
 * objects by patterns, and reading or changing each object's key values, each answered through a
 * Future.
 */
package de.dorrora.si3.server.api

import de.dorrora.si3.connector.api.obj.ObjectHeader

import scala.concurrent.Future

trait ObjectsApi {

  def header(id: String): Future[ObjectHeader]

  def list(pattern: String): Future[Seq[ObjectHeader]]

  def listIds(pattern: String): Future[Seq[String]]

  /**
   * Completes with the removed objects.
   */
  def remove(patterns: List[String]): Future[Seq[ObjectHeader]]

  def removeAsync(patterns: List[String]): Future[Seq[String]]

  def getMap(id: String): Future[List[(String, String)]]

  def getValue(id: String, key: String): Future[Option[String]]

  def setValue(id: String, key: String, value: String): Future[Unit]

  def clear(id: String, key: String): Future[Unit]
}
