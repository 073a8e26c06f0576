/*
 * Receiving-side client for hot replication that talks to a sending server's HTTP api under /api.
 * The Factory binds a client to one host and port and can fetch a list of object headers matching
 * a pattern. A client first calls start for an object id; the other calls then address paths under
 * /api/replication/source/<sid>, and finish deletes that resource. The BBuffer given to create is
 * shared by every nextHashes and nextChunk call, so each response overwrites the buffer returned
 * by the previous one.
 */
package de.dorrora.si3.http

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import akka.http.scaladsl.model._
import akka.http.scaladsl.settings.ConnectionPoolSettings
import akka.http.scaladsl.unmarshalling.Unmarshal
import akka.stream.Materializer
import akka.util.ByteString
import de.dorrora.si3.common._
import de.dorrora.si3.connector.api.obj.ObjectHeader
import de.dorrora.si3.server.api.{ReplicationSourceApi, ReplicationStarted}

import scala.concurrent.Future
import scala.concurrent.duration._
import spray.json._

object ReplicationSourceHttpClient {
  class Factory(implicit system: ActorSystem, mat: Materializer, conf: HttpConfig) extends ReplicationSourceApi.Factory {
    /**
     * Read-only format: write throws, and read needs exactly these four fields; a missing field or
     * a non-number value fails the match and with it the future.
     */
    implicit object ObjectHeaderFormat extends RootJsonFormat[ObjectHeader] {
      def write(obj: ObjectHeader): JsValue =
        serializationError("Writes are not used. Only to compile list marshalling")
      def read(json: JsValue): ObjectHeader =
        json.asJsObject.getFields("id", "objectSize", "dedupSize", "linkedSize") match {
          case Seq(JsString(id), JsNumber(objectSize), JsNumber(dedupSize), JsNumber(linkedSize)) =>
            ObjectHeader.create(id, objectSize.toLong, dedupSize.toLong, linkedSize.toLong)
        }
    }

    override def create(host: String, port: Int, bb: BBuffer): ReplicationSourceApi = {
      new ReplicationSourceHttpClient(Http(system), s"http://$host:$port", conf.clientTimeout, bb)
    }

    def prepareObjectsList(pattern: String, host: String, port: Int): Future[List[ObjectHeader]] = {
      import Execs.syncEc
      import SprayJsonSupport._
      import DefaultJsonProtocol._
      val uri = s"http://$host:$port"
      // The connection pool may retry the request once.
      val confs = ConnectionPoolSettings(system).withMaxRetries(1)
      val http = Http(system)
      // Uri.Path keeps slashes in the pattern as path separators, so "a/b" becomes two segments.
      val req = HttpRequest(uri = Uri(s"$uri/api/objects/${Uri.Path(pattern)}"), method = HttpMethods.GET)
      http.singleRequest(req, settings = confs) flatMap {
        case r if r.status.intValue() == 200 =>
          Unmarshal(r.entity).to[List[ObjectHeader]]
        // Any status other than 200 reads the whole error body within conf.clientTimeout and
        // passes its text, with uri and pattern, to fail.
        case r =>
          r.entity
            .toStrict(conf.clientTimeout)
            .map(m => new String(m.data.toArray[Byte]))
            .map(x => fail(s"Failed to get objects list from $uri with pattern $pattern: '$x'"))
      }
    }
  }
}

/**
* Client to request data from hot replication.
* This implementation is used on servers receiving data when communicating with the sending side via the http api.
*
* Use [[ReplicationSourceHttpClient#Factory]] to create.
*/
class ReplicationSourceHttpClient(http: akka.http.scaladsl.HttpExt, uri: String, tm: FiniteDuration, bb: BBuffer)
(implicit mat: Materializer, system: ActorSystem) extends ReplicationSourceApi {
  import Execs.syncEc
  import DefaultJsonProtocol._
  import SprayJsonSupport._

  /**
   * jsonFormat4 maps the four constructor parameters to JSON fields of the same names.
   */
  implicit val replStartedFormat: RootJsonFormat[ReplicationStarted] = jsonFormat4(ReplicationStarted)

  override def start(id: String): Future[ReplicationStarted] = {
    val confs = ConnectionPoolSettings(system).withMaxRetries(1)
    val req = HttpRequest(HttpMethods.PUT, Uri(s"$uri/api/replication/source/init/${Uri.Path(id)}"))
    http.singleRequest(req, settings = confs) flatMap {
      case r if r.status.intValue == 200 =>
        Unmarshal(r.entity).to[ReplicationStarted]
      case r =>
        r.entity
          .toStrict(tm)
          .map(m => new String(m.data.toArray[Byte]))
          .map(x => fail(s"Failed to start repl as $uri for $id: '$x'"))
    }
  }

  /**
   * Both calls use PUT and differ only in the final path segment, so the source side decides what
   * each returns.
   */
  override def nextHashes(sid: Int): Future[Option[BBuffer]] = runBbReq(sid, HttpMethods.PUT, "hashes")
  override def nextChunk(sid: Int): Future[Option[BBuffer]] = runBbReq(sid, HttpMethods.PUT, "chunk")

  /**
   * The local bb parameter, not the shared class buffer, is sent as the request body.
   */
  override def prepareChunks(sid: Int, bb: BBuffer): Future[Unit] = {
    val req = HttpRequest(HttpMethods.PUT, Uri(s"$uri/api/replication/source/$sid/prepare"),
      entity = HttpEntity(ByteString(bb.bb)))
    http.singleRequest(req) map { r =>
      // The body is drained without being read, so a non-200 status fails through require without
      // the server's error text.
      r.discardEntityBytes()
      require(r.status.intValue() == 200, r)
    }
  }

  /**
   * The DELETE is checked the same way as prepare: its body is discarded and any status other than
   * 200 fails the future.
   */
  override def finish(sid: Int): Future[Unit] = {
    val req = HttpRequest(HttpMethods.DELETE, Uri(s"$uri/api/replication/source/$sid"))
    http.singleRequest(req) map { r =>
      r.discardEntityBytes()
      require(r.status.intValue() == 200, r)
    }
  }

  private def runBbReq(sid: Int, m: HttpMethod, p: String): Future[Option[BBuffer]] = {
    val req = HttpRequest(m, Uri(s"$uri/api/replication/source/$sid/$p"))

    // A non-200 status fails the request with the source's answer instead of returning it as data.
    val reqRes = http.singleRequest(req) flatMap { r =>
      // The body is read in full within tm before the status check, so a failure message can
      // include the source's answer.
      r.entity.toStrict(tm) map { e => require(r.status.intValue() == 200, s"${req.uri}: '${e.data.utf8String}'"); e }
    }

    reqRes.map { r =>
      // clear, copy every chunk, then flip leaves the buffer positioned for reading exactly the
      // received bytes.
      bb.clear()
      for (x <- r.data.asByteBuffers)
        bb.bb.put(x)
      bb.flip()
      // An empty 200 body, with 0 bytes remaining, yields None instead of an empty buffer.
      if (bb.hasRemaining())
        Some(bb)
      else
        None
    }
  }

  override def getKeyValuesList(sid: Int): Future[List[(String, String)]] = {
    val req = HttpRequest(uri = Uri(s"$uri/api/replication/source/$sid/map"), method = HttpMethods.GET)
    http.singleRequest(req) flatMap { response =>
      // Each pair is expected as a two-element JSON array, the spray tuple format.
      Unmarshal(response.entity).to[List[(String, String)]]
    }
  }
}
