/*
 * Defines akka-http routes over the object store reached through the Routes self-type's c.objects:
 * reading headers and key-value maps, setting and clearing single keys, listing by pattern, and
 * removing objects. Each route hands the returned future to complete or onSuccess and relies on
 * the spray-json formats in scope. ObjectHeaderFormat gives write-only JSON for headers, and
 * jsonStreamingSupport turns listed headers into a streamed JSON array.
 */
package de.dorrora.si3.http

import akka.http.scaladsl.common.{EntityStreamingSupport, JsonEntityStreamingSupport}
import akka.http.scaladsl.model.HttpEntity
import akka.stream.scaladsl.Source
import de.dorrora.si3.connector.api.obj.ObjectHeader
import spray.json.{JsObject, JsValue, RootJsonFormat, deserializationError, enrichAny}
import de.dorrora.si3.common.Execs._

trait ObjectRoutes {
  self: Routes =>

  implicit object ObjectHeaderFormat extends RootJsonFormat[ObjectHeader] {
    def write(obj: ObjectHeader): JsValue = {
      JsObject(
        "id" -> obj.id.toJson,
        "created" -> obj.created.toJson(InstantFormat),
        "updated" -> obj.updated.toJson(InstantFormat),
        "objectSize" -> obj.objectSize.toJson,
        "dedupSize" -> obj.dedupSize.toJson,
        "linkedSize" -> obj.linkedSize.toJson,
        "legacy" -> obj.isLegacy.toJson
      )
    }

    /**
     * Fails on every call with a deserialization error, so headers can only be written as JSON.
     */
    def read(json: JsValue): ObjectHeader =
      deserializationError("Reads are not used. Only to compile list marshalling")
  }
  /**
   * Marshals up to 8 elements of a streamed response at once, and unordered = true lets them reach
   * the client in completion order rather than source order.
   */
  implicit val jsonStreamingSupport: JsonEntityStreamingSupport = EntityStreamingSupport.json().withParallelMarshalling(8, unordered = true)
  lazy val objects =
    pathPrefix("object" / Segment) { objectId =>
      get {
        pathEndOrSingleSlash {
          complete(c.objects.header(objectId))
        } ~ path("map") {
          onSuccess(c.objects.getMap(objectId)) { res =>
            // Each (key, value) pair becomes a KeyValue, so the map is sent as a list of objects.
            complete(res.map(KeyValue.tupled))
          }
        } ~ path("get" / Segment) { key =>
          onSuccess(c.objects.getValue(objectId, key)) { value =>
            complete(value)
          }
        }
      } ~ put {
        path("set") {
          entity(as[KeyValue]) { data =>
            onSuccess(c.objects.setValue(objectId, data.key, data.value)) {
              complete(HttpEntity.Empty)
            }
          }
        }
      } ~ delete {
        path("clear" / Segment) { key =>
          onSuccess(c.objects.clear(objectId, key)) { complete(HttpEntity.Empty) }
        }
      }
    } ~ pathPrefix("objects" / Segment) { pattern =>
      get {
        pathEndOrSingleSlash {
          onSuccess(c.objects.list(pattern)) { list =>
            // Wrapping the list in a Source sends it through jsonStreamingSupport as a streamed
            // JSON array.
            complete(Source(list))
          }
        } ~ path("id") {
          onSuccess(c.objects.listIds(pattern)) { value =>
            complete(value)
          }
        }
      } ~ delete {
        // The single segment is wrapped in a List so it can share the multi-pattern remove used by
        // the patterns route.
        complete(c.objects.remove(List(pattern)))
      }
    } ~ pathPrefix("delete_async" / Segments) { patterns =>
      delete {
        onSuccess(c.objects.removeAsync(patterns)) { list =>
          complete(list)
        }
      }
    } ~ pathPrefix("patterns" / Segments) { patterns =>
      delete {
        complete(c.objects.remove(patterns))
      }
    } ~ path("object_size" / Segment) { objectId =>
      get {
        // Runs the mapping on syncEc and replies with only the size as plain text.
        complete(c.objects.header(objectId).map(_.objectSize.toString)(syncEc))
      }
    }
}
