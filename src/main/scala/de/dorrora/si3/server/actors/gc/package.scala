/*
 * One logger, named GC, shared by the code of this package.
 */
package de.dorrora.si3.server.actors

import com.typesafe.scalalogging.Logger
import de.dorrora.si3.common.Logging

package object gc {

  val logger: Logger = Logging.newLogger("GC")
}
