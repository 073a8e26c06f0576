package de.dorrora.si3.server.actors

import com.typesafe.scalalogging.Logger
import de.dorrora.si3.common.Logging

package object replication {

  val logger: Logger = Logging.newLogger("REPLICATION")

  /** Records the final state of every replication session. */
  val replStatusStore: Logger = Logging.newLogger("REPL_STATUS")
}
