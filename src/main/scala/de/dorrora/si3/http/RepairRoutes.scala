/*
 * Serves repair over HTTP: POST /repair starts a repair and answers with its status as JSON, and
 * GET /repair/objects or /repair/chunks returns a list from c.repair.
 */
package de.dorrora.si3.http

import de.dorrora.si3.dedup.repair.Repair.RepairStatus
import spray.json._

trait RepairRoutes {
	// This trait can only be mixed into Routes, which supplies c.
	this:Routes =>

	/**
	 * effectedPages is sent as one comma-separated string, so pages 3 and 7 become "3, 7".
	 */
	private def toMap(status:RepairStatus): Map[String, JsValue] = Map(
		"effectedPages" → status.effectedPages.mkString(", ").toJson,
		"repairedChunks" → status.repairedChunks.toJson,
		"totalBytesInData" → status.totalBytesInData.toJson,
		"notRepairedChunks" → status.notRepairedChunks.toJson
	)

	// format: OFF
	lazy val repair = pathPrefix("repair") {
		post {
			pathEndOrSingleSlash {
				// The response is sent only after the start() future completes successfully.
				onSuccess(c.repair.start()) { status ⇒ complete(JsObject(toMap(status))) }
			}
		}~
		get {
			path("objects"){
				complete(c.repair.objectList())
			}~
			path("chunks"){
				complete(c.repair.chunksList())
			}
		}
	}
	// format: ON
}
