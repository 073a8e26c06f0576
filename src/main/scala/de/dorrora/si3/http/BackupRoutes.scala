/*
 * Serves the HTTP lifecycle of a backup session under the "backup" path, for a trait that must be
 * mixed into Routes, since it calls c.backup and uses ObjectHeaderFormat. A POST with a JSON
 * StartBackup opens a session and answers with its numeric id as plain text, and a GET returns the
 * current status. Later requests carry that id as a path segment: PUT stores a key/value pair,
 * tests a binary buffer of hashes, or appends binary data. DELETE either finishes or aborts the
 * session, and both answer with the object header as JSON.
 */
package de.dorrora.si3.http

import akka.http.scaladsl.marshalling.{Marshaller, ToResponseMarshallable}
import akka.http.scaladsl.model.HttpEntity.Empty
import akka.util.ByteString
import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.connector.api.obj.ObjectAppender.Stats
import de.dorrora.si3.dedup.backup.StartBackup
import de.dorrora.si3.server.api.BackupStatus
import spray.json._

trait BackupRoutes {
  this: Routes =>

  implicit val startBackupFormat: RootJsonFormat[StartBackup] = jsonFormat5(StartBackup)
  implicit val keyValueFormat: RootJsonFormat[KeyValue] = jsonFormat2(KeyValue)

  /**
   * Write-only format that flattens a BackupStatus into a single JSON object, so clients see the
   * three Stats fields next to id and sid.
   */
  implicit object backupStatusWriter extends RootJsonFormat[BackupStatus] {

    implicit val statsFormat: RootJsonFormat[Stats] = jsonFormat3(Stats)

    override def write(obj: BackupStatus): JsValue = {
      val jsObject = statsFormat.write(obj.stats).asJsObject
      // Because ++ lets the right-hand map win, id and sid replace any Stats field of the same
      // name.
      val map = jsObject.fields ++ Map(
        "id" → obj.id.toJson,
        "sid" → obj.sid.toJson
      )

      JsObject(map)
    }

    override def read(json: JsValue): BackupStatus = deserializationError("Reads are not used. Only to compile list marshalling")
  }

  lazy val backup =
    pathPrefix("backup") {
      pathEndOrSingleSlash {
        post {
          entity(as[StartBackup]) { sb ⇒
            onSuccess(c.backup.start(sb)) { sid ⇒
              complete(sid.toString)
            }
          }
        } ~
        get {
          complete(c.backup.status)
        }
      } ~
      pathPrefix(IntNumber) { sid ⇒
        put {
          pathEndOrSingleSlash {
            entity(as[KeyValue]) { data ⇒
              onSuccess(c.backup.put(sid, data.key, data.value)) { _ =>
                complete(Empty)
              }
            }
          } ~
          path("hashes") {
            entity(as[ByteString]) { data ⇒
              // The backend yields a pair, and onSuccess unpacks it into two arguments; only the
              // first buffer's bytes go back to the client.
              onSuccess(c.backup.testHashes(sid, BBuffer(data.asByteBuffer))) { (bb, _) =>
                complete(ByteString(bb.bb))
              }
            }
          } ~
          path("append") {
            entity(as[ByteString]) { data ⇒
              onSuccess(c.backup.append(sid, BBuffer(data.asByteBuffer))) { _ =>
                complete(Empty)
              }
            }
          }
        } ~
        delete {
          // ObjectHeaderFormat is not implicit, so the marshaller is given explicitly
          pathEndOrSingleSlash {
            complete(ToResponseMarshallable(c.backup.finish(sid))(
              Marshaller.futureMarshaller(Marshaller.liftMarshaller(sprayJsonMarshaller(ObjectHeaderFormat)))))
          } ~
          path("abort") {
            complete(ToResponseMarshallable(c.backup.abort(sid))(
              Marshaller.futureMarshaller(Marshaller.liftMarshaller(sprayJsonMarshaller(ObjectHeaderFormat)))))
          }
        }
      }
    }

}
