/*
 * Purges objects and pages of trash older than a timestamp in parallel and sums the sizes both
 * report. On success it publishes the total on the event bus and logs how long the purge took; on
 * failure it logs the error and passes it on unpublished.
 */
package de.dorrora.si3.server.impl

import de.dorrora.si3.common.EventBus.Event
import de.dorrora.si3.common.{EventBus, Logging, richerLongWrapper}
import de.dorrora.si3.connector.api.utils.PurgeTrash
import de.dorrora.si3.server.api.ServerShortTaskApi

import java.time.Instant
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

trait PurgeTrashService extends ServerShortTaskApi[Instant, Long] {
  def run(timestamp: Instant): Future[Long]
}

object PurgeTrashService extends Logging{
  case class PurgeResult(msg: String) extends Event("PURGE", msg)
  case class PurgeFailed(msg: String, tm: Instant) extends
    Event("PURGE", s"Purge of trash older than $tm failed with $msg")

  class Impl(purge: PurgeTrash)(implicit ec: ExecutionContext, bus: EventBus) extends PurgeTrashService {
    override def run(timestamp: Instant): Future[Long] = {
      val start = System.currentTimeMillis()

      // Evaluated at each call, so it measures the time up to logging rather than up to
      // definition.
      def took: String = (System.currentTimeMillis() - start).humanDuration

      // objects and pages are purged in parallel
      Future.sequence(List(
        Future{
          purge.objects(timestamp)
        },
        Future{
          purge.pages(timestamp)
        }
      )) transform {
        // ls holds the objects size and the pages size; for example, 3 and 5 give a total of 8.
        case Success(ls) =>
          val s = ls.sum
          val res = PurgeResult(s"Purged ${s.humanSize} of trash older than ${timestamp}")
          bus.publish(res)
          logger.info(s"${res.msg}. Took $took")
          Success(s)
        // Only the error is logged here, and the returned Future still fails with it.
        case Failure(err) =>
          val res = PurgeResult(s"Purge of trash older than ${timestamp} failed")
          logger.error(s"${res.msg}. Took $took", err)
          Failure(err)
      }
    }
  }
}
