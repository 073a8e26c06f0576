/*
 * Declares the settings the HTTP layer needs: a listening port and a client timeout.
 */
package de.dorrora.si3.http

import de.dorrora.si3.connector.api.RepoConfig

import scala.concurrent.duration._

trait HttpConfig extends RepoConfig {
  def port: Int

  def clientTimeout: FiniteDuration
}
