/*
 * Read-only API offering one asynchronous status query for the index.
 */
package de.dorrora.si3.server.api

import scala.concurrent.Future

trait IndexApi {
  def status(): Future[IndexStatus]
}
