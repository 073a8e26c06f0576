/*
 * Exposes restore sessions over HTTP: POST /restore with a JSON id starts one and replies with its
 * integer session number, and later calls put that number in the path, e.g. GET
 * /restore/7/read/512, PUT /restore/7/skip/100 or /restore/7/rewind, DELETE /restore/7. Each route
 * waits on the future from c.restore, and a failed future goes to the route's exception handling
 * instead of a reply.
 */
package de.dorrora.si3.http

import akka.util.ByteString
import akka.http.scaladsl.model.HttpEntity

trait RestoreRoutes {
  // The self-type lets this trait mix only into Routes, which supplies c and jsonFormat1.
  this: Routes =>

  case class StartRestore(id: String)
  /**
   * The request body must be an object with one string field, such as {"id":"abc"}.
   */
  implicit val startRestoreFormat: spray.json.RootJsonFormat[StartRestore] = jsonFormat1(StartRestore)

  lazy val restore =
    pathPrefix("restore") {
      pathEndOrSingleSlash {
        post {
          entity(as[StartRestore]) { sr =>
            onSuccess(c.restore.start(sr.id)) { sid =>
              complete(sid.toString())
            }
          }
        }
      } ~ pathPrefix(IntNumber) { sid =>
        get {
          // path must match all of the remaining path, so read/512/x matches neither this route
          // nor get.
          path("read" / IntNumber) { bytes =>
            onSuccess(c.restore.read(sid, bytes)) { bb =>
              // ByteString makes the reply raw application/octet-stream, not JSON.
              complete(ByteString(bb))
            }
          } ~ path("get" / Segment) { key =>
            complete(c.restore.getValue(sid, key))
          }
        } ~ put {
          path("skip" / LongNumber) { bytes =>
            onSuccess(c.restore.skip(sid, bytes)) { skipped =>
              complete(skipped.toString)
            }
          } ~ path("rewind") {
            onSuccess(c.restore.rewind(sid)) {
              complete(HttpEntity.Empty)
            }
          }
        } ~ delete {
          pathEndOrSingleSlash {
            onSuccess(c.restore.close(sid)) {
              complete(HttpEntity.Empty)
            }
          }
        }
      }
    }
}
