/*
 * Builds the server's whole HTTP route tree from the mixed-in route traits plus the status and
 * purge endpoints defined here. The implementing class supplies the coordinator `c`, the start-up
 * data `initial` and the config. Handlers reach the coordinator through futures; `onSuccess`
 * completes the response when they succeed. The explicit marshallers below decide how `Seq`,
 * `List` and `Map` results are written as JSON.
 */
package de.dorrora.si3.http

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import akka.http.scaladsl.marshalling.ToEntityMarshaller
import akka.http.scaladsl.model.{ContentTypes, HttpEntity}
import akka.http.scaladsl.server.{Directives, Route}
import de.dorrora.si3.Server.ServerEvent
import de.dorrora.si3.server.api.{IndexStatus, ServerCoordinatorApi, ServerStatus}
import spray.json._

/**
 * Joins all route traits under "/api". Every error thrown or failed inside a route becomes a 500
 * with a JSON body of code and message.
 */
trait Routes extends Directives with SprayJsonSupport with DefaultJsonProtocol
  with Helpers
  with BackupRoutes
  with ObjectRoutes
  with RestoreRoutes
  with ServerTaskRoutes
  with ReplicationRoutes
  with RepairRoutes {

  def c: ServerCoordinatorApi

  def initial: ServerStatus.Initial

  implicit def conf: HttpConfig

  // spray's own collection formats are ambiguous for complete(Seq/List/Map), so these pick one.
  // A <: AnyRef keeps ByteString (a Seq[Byte]) on akka's binary marshaller.
  implicit def seqJsonMarshaller[A <: AnyRef](implicit f: JsonFormat[A]): ToEntityMarshaller[Seq[A]] =
    // `CompactPrinter` writes each collection as a single line of JSON with no extra whitespace.
    sprayJsonMarshaller[Seq[A]](immSeqFormat(f), CompactPrinter)

  implicit def listJsonMarshaller[A](implicit f: JsonFormat[A]): ToEntityMarshaller[List[A]] =
    sprayJsonMarshaller[List[A]](listFormat(f), CompactPrinter)

  implicit def mapJsonMarshaller[K, V](implicit k: JsonFormat[K], v: JsonFormat[V]): ToEntityMarshaller[Map[K, V]] =
    sprayJsonMarshaller[Map[K, V]](mapFormat(k, v), CompactPrinter)

  /**
   * The status body joins the coordinator's live status with a disk-usage reading taken on each
   * request. It is written by hand as compact JSON rather than through a format.
   */
  lazy val server: Route =
    path("status") {
      get {
        onSuccess(c.status()) { s =>
          complete(HttpEntity(ContentTypes.`application/json`, statusJson(s, ServerStatus.countDiskUsage()).compactPrint))
        }
      }
    } ~
    path("purge") {
      post {
        // tm is epoch millis; absent or 0 means now
        parameterMap { m =>
          // A non-numeric `tm` throws inside the route; the result is sent as plain text, e.g.
          // `"1024"`.
          onSuccess(c.purge(m.get("tm").map(_.toLong).getOrElse(0L))) { size =>
            complete(size.toString)
          }
        }
      }
    }

  /**
   * `~` tries each route in the order listed and the first match answers. Being lazy, the tree is
   * built on first use, when the implementing class binds it.
   */
  lazy val routes: Route =
    handleExceptions(exceptionHandler) {
      pathPrefix("api") {
        backup ~ objects ~ restore ~ gc ~ occk ~ pcck ~ replication ~ repair ~ server
      }
    }

  /**
   * `None` becomes JSON `null`, so the key is always present.
   */
  private def optJson(o: Option[String]): JsValue = o.map(JsString(_)).getOrElse(JsNull)

  /**
   * `reindex` and `utilization` are passed through as strings or `null`.
   */
  private def indexJson(i: IndexStatus): JsValue = JsObject(
    "size" -> JsNumber(i.size),
    "reindex" -> optJson(i.reindex),
    "utilization" -> optJson(i.utilization)
  )

  /**
   * The start-up data, then the live status. While the index reports progress, status is REINDEX.
   */
  private def statusJson(s: ServerStatus, space: ServerStatus.Space): JsObject = JsObject(
    "status" -> JsString(if (s.indexStatus.reindex.isDefined) ServerEvent.Reindex.keyword else initial.status),
    "startup" -> JsNumber(initial.startup),
    "label" -> JsString(initial.label),
    "uuid" -> JsString(initial.uuid),
    "version" -> JsString(initial.version),
    "path" -> JsString(initial.path),
    "jvmArgs" -> JsArray(initial.jvmArgs.map(a => JsString(a): JsValue).toVector),
    "objects" -> JsNumber(s.objects),
    "beforeDedupSize" -> JsNumber(s.beforeDedupSize),
    "dataSize" -> JsNumber(s.dataSize),
    "metaSize" -> JsNumber(s.metaSize),
    "trashSize" -> JsNumber(s.trashSize),
    "index" -> indexJson(s.indexStatus),
    "sanity" -> JsBoolean(s.sanityState),
    "runningTasks" -> JsObject(s.runningTasks.map { case (k, v) => k -> (JsNumber(v): JsValue) }),
    "gc" -> StatusWriter.write(s.gc),
    "occk" -> StatusWriter.write(s.occk),
    "pcck" -> StatusWriter.write(s.pcck),
    "space" -> JsObject(
      "usableSpace" -> JsNumber(space.usableSpace),
      "totalSpace" -> JsNumber(space.totalSpace),
      "storeSpace" -> JsNumber(space.storeSpace)
    )
  )
}
