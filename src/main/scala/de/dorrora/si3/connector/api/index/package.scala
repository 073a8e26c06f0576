package de.dorrora.si3.connector.api

import com.typesafe.scalalogging.Logger
import de.dorrora.si3.common.Logging

package object index {

  val logger: Logger = Logging.newLogger("INDEX")

  /** Size of the immutable header part (maxPages, pageMaxChunks, version); indexed and lastPage follow. */
  val IndexHeaderImmuSize: Int = 8

  /** Size of the whole index file header; the slot table starts here. */
  val IndexHeaderSize: Int = 20
}
