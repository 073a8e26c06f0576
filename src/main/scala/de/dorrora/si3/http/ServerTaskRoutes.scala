/*
 * Serves three background tasks over HTTP and turns their status into JSON. Each of gc, occk and
 * pcck shares one route builder under its own path. POST starts the task with the request's query
 * parameters, GET reports its status and DELETE stops it. The results reach the client through the
 * implicit formats defined here. The self-type means this trait only works mixed into Routes,
 * which supplies the task APIs and the other JSON formats used.
 */
package de.dorrora.si3.http

import akka.http.scaladsl.server.Route
import de.dorrora.si3.server.api.TaskStatus
import spray.json.{JsBoolean, JsNull, JsNumber, JsObject, JsString, JsValue, RootJsonFormat, RootJsonWriter, enrichAny, serializationError}

import scala.collection.MapView
import scala.util.Try

trait ServerTaskRoutes {

  self: Routes =>

  /**
   * Maps each state to a lowercase string and back; Failure travels as "error", not "failure". Any
   * other JSON value makes read raise a serialization error.
   */
  implicit object StatusStateFormat extends RootJsonFormat[TaskStatus.State] {
    import TaskStatus._
    override def read(json: JsValue): TaskStatus.State = json match {
      case JsString("empty") => Empty
      case JsString("error") => Failure
      case JsString("stopped") => Stopped
      case JsString("finished") => Finished
      case JsString("corruption") => Corruption
      case JsString("info") => Info
      case e => serializationError(s"Cannot serialize $e")
    }
    override def write(obj: TaskStatus.State): JsValue = obj match {
      case Empty => JsString("empty")
      case Failure => JsString("error")
      case Stopped => JsString("stopped")
      case Finished => JsString("finished")
      case Corruption => JsString("corruption")
      case Info => JsString("info")
    }
  }

  implicit object StatusWriter extends RootJsonWriter[TaskStatus] {

    // Turns the string values into JSON null, booleans or numbers where they parse as such
    private def mapValues(map: Map[String, String]): MapView[String, JsValue] = map.view.mapValues(s => {
      // Example: "" gives null, "true" gives a boolean, "42" gives the number 42, and "4.2" stays
      // a string because toLong fails on it.
      if (s == null || s == "") JsNull
      else if (s == "true" || s == "false") JsBoolean(s.toBoolean)
      else Try { JsNumber(s.toLong) }.getOrElse(JsString(s))
    })

    override def write(s: TaskStatus): JsValue = {
      val msg: JsValue =
        // A finished task with no message still reports text, so clients never see an empty
        // message for a run that found nothing.
        if (s.message.isEmpty && s.finished) JsString("No items found to process")
        else s.message.toJson

      val map = Map[String, JsValue](
        "type" -> s.tpe.toJson,
        "message" -> msg,
        "start" -> s.start.toJson(optionFormat(InstantFormat)),
        "timestamp" -> s.timestamp.toJson(optionFormat(InstantFormat)),
        "list" -> s.list.toJson
      )

      // Data entries are added after the fixed fields, so a data key such as "type" overrides the
      // fixed value of that name.
      JsObject(map ++ mapValues(s.data))
    }
  }

  lazy val gc: Route = taskRoute(c.gc, "gc")
  lazy val occk: Route = taskRoute(c.occk, "occk")
  lazy val pcck: Route = taskRoute(c.pcck, "pcck")

  /**
   * The three method routes are tried in order with ~, and each reply comes from whatever the
   * API's future yields.
   */
  private def taskRoute(api: de.dorrora.si3.server.api.ServerTaskApi, prefix: String) = {
    path(prefix) {
      post {
        parameterMap { m =>
          onSuccess(api.start(m)) { task =>
            complete(task)
          }
        }
      } ~
      get {
        onSuccess(api.status) { status =>
          complete(status)
        }
      } ~
      delete {
        onSuccess(api.stop) { task =>
          complete(task)
        }
      }
    }
  }
}
