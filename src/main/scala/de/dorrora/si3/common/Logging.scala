package de.dorrora.si3.common

import com.typesafe.scalalogging.Logger

/**
 * Gives a logger named after the class; inheritors may override it, e.g. with newLogger("GC").
 */
trait Logging {
  protected val logger: Logger = newLogger(getClass.getName.stripSuffix("$"))

  protected def newLogger(name: String): Logger = Logging.newLogger(name)
}

object Logging {
  def newLogger(name: String): Logger = Logger(name)
}
