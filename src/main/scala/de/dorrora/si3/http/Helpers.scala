/*
 * Gives the routes two shared pieces: a JSON format that stores an Instant as epoch milliseconds,
 * and an exception handler that turns any Throwable into a 500 response. Before answering, the
 * handler passes the error together with the request method, path and a short entity summary to
 * DefaultErrorHandling. It then sends that result's code and message back as JSON.
 */
package de.dorrora.si3.http

import java.time.Instant

import akka.http.scaladsl.model.HttpEntity.Empty
import akka.http.scaladsl.model.{ContentTypes, HttpEntity, HttpResponse, StatusCodes}
import akka.http.scaladsl.server.ExceptionHandler
import de.dorrora.si3.server.api.DefaultErrorHandling
import spray.json._

trait Helpers {
  this: Routes =>

  implicit object InstantFormat extends JsonFormat[Instant] {
    /**
     * Only millisecond precision survives, so any sub-millisecond part of the Instant is dropped.
     */
    def write(x: Instant): JsValue = if (x ne null) JsNumber(x.toEpochMilli) else JsNull
    def read(value: JsValue) = value match {
      // longValue truncates a fractional number, so 1500.9 reads as 1500 ms.
      case JsNumber(x) => Instant.ofEpochMilli(x.longValue)
      case x => deserializationError("Expected Instant as JsNumber, but got " + x)
    }
  }

  val exceptionHandler =
    ExceptionHandler {
      case e: Throwable ⇒ extractRequest { req =>
        val se = DefaultErrorHandling.apply(e, s"${req.method.value} ${req.uri.path} ${entityDebugInfo(req.entity)}")
        complete(HttpResponse(
          StatusCodes.InternalServerError,
          entity = HttpEntity(ContentTypes.`application/json`,
            s"""{"code": ${JsString(s"${se.code}").compactPrint}, "message": ${JsString(s"${se.message}").compactPrint}}""")
        ))
      }
    }

  /**
   * Describes the entity only by its type and known length and never reads the stream, so logging
   * does not consume the body.
   */
  private def entityDebugInfo(e: HttpEntity): String = e match {
    case Empty => "Empty"
    case HttpEntity.Strict(_, data) => s"Strict(${data.size} bytes)"
    case HttpEntity.Default(_, l, _) => s"Default($l bytes)"
    case HttpEntity.CloseDelimited(_, _) => "CloseDelimited"
    case HttpEntity.IndefiniteLength(_, _) => "IndefiniteLength"
    case _: HttpEntity.Chunked => "Chunked"
  }
}
