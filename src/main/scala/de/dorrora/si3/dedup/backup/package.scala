/*
 * Defines a logger named BACKUP, shared by the code in the backup package.
 */
package de.dorrora.si3.dedup

import com.typesafe.scalalogging.Logger
import de.dorrora.si3.common.Logging.newLogger

package object backup:
  val logger: Logger = newLogger("BACKUP");
