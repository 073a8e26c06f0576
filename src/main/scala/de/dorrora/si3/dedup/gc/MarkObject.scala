package de.dorrora.si3.dedup.gc

import com.typesafe.scalalogging.Logger
import de.dorrora.si3.common.{Logging, richerLongWrapper}
import de.dorrora.si3.connector.api.chunk.LinkageConsumer
import de.dorrora.si3.connector.api.obj.{DeletedObjectsTrack, ObjectAppender, ObjectReader}

/**
  * Mark phase of the garbage collector, go through each object and keep a track of the used chunk ids.
  */
trait MarkObject {

  /**
    * Mark all chunk ids for the given object id.
    *
    * @param objectId object id
    * @param consumer linkage consumer
    */
  def mark(objectId: String, consumer: LinkageConsumer): Unit

  /**
    * See [[mark()]] but with a Snapshot instead of the object id
    *
    * @param snapshot Snapshot
    * @param consumer linkage consumer
    */
  def mark(snapshot: ObjectAppender.Snap, consumer: LinkageConsumer): Unit

}

object MarkObject {

  class Impl(objectReaderFact: ObjectReader.Factory,
             objTrack: DeletedObjectsTrack) extends MarkObject with Logging {

    override protected val logger: Logger = newLogger("GC")

    override def mark(objectId: String, consumer: LinkageConsumer): Unit = {
      // The start time is taken before the deletion check and the reader is opened, so the logged
      // duration includes opening the reader.
      val start = System.currentTimeMillis()
      // Objects deleted after the GC started are only logged and skipped, so none of their chunks
      // are marked by this call.
      if (objTrack.contains(objectId)) {
        logger.warn("Mark phase for object '{}' skipped because it was deleted after GC start", objectId)
      } else {
        val reader = objectReaderFact.open(objectId)
        mark(start, objectId, consumer, reader)
      }
    }

    /**
     * This variant has no deleted-object check; the id used for logging comes from the reader's
     * header.
     */
    override def mark(snap: ObjectAppender.Snap, consumer: LinkageConsumer): Unit = {
      val start = System.currentTimeMillis()
      val reader = objectReaderFact.open(snap)
      mark(start, reader.header.id, consumer, reader)
    }

    /**
     * The reader is always closed, even if the consumer throws; the duration is only logged when
     * every chunk was consumed.
     */
    private def mark(start: Long, id: String, consumer: LinkageConsumer, reader: ObjectReader): Unit = {
      try {
        for (c <- reader) {
          consumer consume c
        }

        val duration = System.currentTimeMillis() - start
        logger.debug("Mark phase for object '{}' took {}", id, duration.humanDuration)
      } finally {
        reader.close()
      }
    }

  }

}
