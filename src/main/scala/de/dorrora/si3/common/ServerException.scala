package de.dorrora.si3.common

/**
 * The server's error with a code from Errors. With noStackTrace the stack trace is not filled in.
 */
class ServerException(val code: String, val message: String, cause: Throwable = null, noStackTrace: Boolean = false)
  extends RuntimeException(message, cause, true, !noStackTrace)
