/*
 * Turns any throwable into a ServerException. An existing one is kept as it is, ask timeouts and
 * JSON decoding errors get their own codes, and the result is logged with the request context and
 * the original cause.
 */
package de.dorrora.si3.server.api

import akka.pattern.AskTimeoutException
import com.typesafe.scalalogging.Logger
import de.dorrora.si3.common.{Errors, Logging, ServerException, error}
import spray.json.DeserializationException

/**
 * Maps any error of a request to the ServerException sent back to the client.
 */
object DefaultErrorHandling {

  private val logger: Logger = Logging.newLogger("HTTP")

  def apply(e: Throwable, context: String): ServerException = {
    val se = e match {
      case x: ServerException => x
      case _: AskTimeoutException => error(e.getMessage, Errors.AskTimeout, e)
      case _: DeserializationException => error(e.getMessage, Errors.JsonParseError, e)
      // Other errors keep their class name, so IllegalStateException("x") becomes
      // "java.lang.IllegalStateException: x".
      case _ => error(s"${e.getClass.getName}: ${e.getMessage}", Errors.UnexpectedServerError, e)
    }
    logger.error(s"$context - ${se.code}: ${se.message}", e)
    se
  }
}
