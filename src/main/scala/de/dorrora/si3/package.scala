package de.dorrora

import com.typesafe.scalalogging.Logger

package object si3 {
  /** The server logger, seen by files opened with a separate `package de.dorrora.si3` clause */
  val logger: Logger = Logger("SERVER")
}
