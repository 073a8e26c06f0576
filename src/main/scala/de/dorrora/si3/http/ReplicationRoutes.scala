/*
 * Serves replication over HTTP under /replication. The client branch starts, lists, aborts and
 * clears replications, and the source branch serves sessions addressed by a numeric sid in the
 * path. JSON formats read the start request and write lists of statuses and start results. Each
 * route waits with onSuccess on a future from c.replClient or c.replSource, then completes.
 */
package de.dorrora.si3.http

import akka.http.scaladsl.model._
import akka.http.scaladsl.server.Route
import akka.util.ByteString
import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.server.api.{ReplStatus, ReplicationStarted}
import de.dorrora.si3.server.api.ReplStatus._
import spray.json._

/**
 * The self-type lets this trait be mixed only into Routes, which supplies c.
 */
trait ReplicationRoutes { this: Routes =>

  // /replication/client

  case class StartRepl(id: String, host: String, port: Int, watch: Boolean)

  implicit object StartReplFormat extends RootJsonFormat[StartRepl] {
    /**
     * Only read is needed for the POST body; calling write throws.
     */
    override def write(obj: StartRepl): JsValue = serializationError("Writes are not used. Only to compile list marshalling")
    /**
     * fromField fails on a missing or wrongly typed field, so all four fields are required.
     */
    override def read(json: JsValue): StartRepl = {
      val id = fromField[String](json, "id")
      val host = fromField[String](json, "host")
      val port = fromField[Int](json, "port")
      val watch = fromField[Boolean](json, "watch")
      StartRepl(id, host, port, watch)
    }
  }

  implicit class ReplStateJson(s: ReplStatus.State) {
    /**
     * Gives each listed state a lowercase string for the status JSON.
     */
    def toJson: JsValue = s match {
      case Running => JsString("running")
      case Finished => JsString("finished")
      case Failure => JsString("failure")
      case Pending => JsString("pending")
    }
  }

  implicit object ListReplStatus extends RootJsonWriter[List[ReplStatus]] {
    override def write(list: List[ReplStatus]): JsValue = {
      val b = Vector.newBuilder[JsValue]
      // Each status becomes one object, and error becomes JsNull when absent, so every object has
      // the same eleven keys.
      list.foreach(s => b += JsObject(Map(
        "state" -> s.state.toJson,
        "id" -> JsString(s.id),
        "source" -> JsString(s.source),
        "sid" -> JsNumber(s.sid),
        "size" -> JsNumber(s.size),
        "transBrutto" -> JsNumber(s.transBrutto),
        "transNetto" -> JsNumber(s.transNetto),
        "speed" -> JsString(s.speedUp),
        "throughput" -> JsNumber(s.throughput),
        "started" -> JsString(s.started),
        "error" -> s.error.map(JsString(_)).getOrElse(JsNull)
      )))
      // Keeps the order of the input list; an empty list gives [].
      JsArray(b.result())
    }
  }

  implicit object ListReplicationStarted extends RootJsonWriter[List[ReplicationStarted]] {
    override def write(list: List[ReplicationStarted]): JsValue = {
      val b = Vector.newBuilder[JsValue]
      list.foreach(s => b += JsObject(Map(
        "id" -> JsString(s.id),
        "sid" -> JsNumber(s.sid),
        "size" -> JsNumber(s.size),
        "message" -> JsString(s.message)
      )))
      JsArray(b.result())
    }
  }

  lazy val replication: Route =
    pathPrefix("replication") {
      pathPrefix("client") {
        pathEndOrSingleSlash {
          post {
            entity(as[StartRepl]) { s =>
              onSuccess(c.replClient.start(s.id, s.host, s.port, s.watch))(ls => complete(ls))
            }
          } ~
          get {
            onSuccess(c.replClient.statuses())(ls => complete(ls))
          }
        } ~
        pathPrefix(IntNumber) { sid =>
          delete {
            pathEndOrSingleSlash {
              // Abort and clear both answer with an empty body once their future succeeds.
              onSuccess(c.replClient.abort(sid))(complete(HttpEntity.Empty))
            } ~
            path("clear") {
              onSuccess(c.replClient.clear(sid))(complete(HttpEntity.Empty))
            }
          }
        }
      } ~
      pathPrefix("source") {
        path("init" / Segment) { id =>
          put {
            // Declared inside this route, so the format applies only to the init response.
            implicit val replStartedFormat: RootJsonFormat[ReplicationStarted] = jsonFormat4(ReplicationStarted)
            onSuccess(c.replSource.start(id)) { rs =>
              complete(rs)
            }
          }}~
        pathPrefix(IntNumber) { sid =>
          put {
            // The three PUT paths are alternatives under the same sid; any other path under PUT is
            // rejected.
            path("hashes") {
              onSuccess(c.replSource.nextHashes(sid)) { opt =>
                toBsOrEmpty(opt)
              }} ~
            path("prepare") {
              entity(as[ByteString]) { b =>
                // The raw request body is wrapped as a BBuffer over the ByteString's ByteBuffer.
                onSuccess(c.replSource.prepareChunks(sid, BBuffer(b.asByteBuffer)))(complete(HttpEntity.Empty))
              }} ~
            path("chunk") {
              onSuccess(c.replSource.nextChunk(sid)) { opt =>
                toBsOrEmpty(opt)
              }}
            } ~
          get {
            path("map") {
              onSuccess(c.replSource.getKeyValuesList(sid)) { res =>
                complete(res)
              }
            }
          } ~
          delete {
            pathEndOrSingleSlash {
              onSuccess(c.replSource.finish(sid)) {
                complete(HttpEntity.Empty)
              }
            }
          }
        }
      }
    }

  /**
   * For Some the buffer's bytes become the body; for None the response has an empty body.
   */
  private def toBsOrEmpty(opt: Option[BBuffer]) = opt match {
    case Some(b) => complete(ByteString(b.bb))
    case None => complete(HttpEntity.Empty)
  }

}
