/*
 * Sweeps a fixed sequence of page ids, one per message, and reports each page's outcome to the
 * parent actor. It drives itself by sending NextPage to itself after each page, so NewSharedPage
 * updates can arrive between pages and change which page gets Locked instead of a sweep. When the
 * ids run out it sends Finished. The companion builds Props on the "io-a" dispatcher and holds
 * counters rendered into a status line.
 */
package de.dorrora.si3.server.actors.gc

import java.time.Instant

import akka.actor.{Actor, ActorLogging, Props}
import de.dorrora.si3.common.FixedIterator
import de.dorrora.si3.common.richerThrowableWrapper
import de.dorrora.si3.connector.api.chunk.LinkageConsumer
import de.dorrora.si3.connector.api.chunk.LinkageConsumer.References
import de.dorrora.si3.dedup.gc.SweepPage
import de.dorrora.si3.dedup.gc.SweepPage.{Locked, Result}
import de.dorrora.si3.server.actors.NewSharedPage
import de.dorrora.si3.server.api.TaskStatus

class SweepActor(private[this] val consumer : LinkageConsumer, private[this] val pages : FixedIterator[Int], private[this] val sweep : SweepPage, var sharedPage : Int) extends Actor with ActorLogging {
	import SweepActor._
	
	override def preStart(): Unit = {
		self ! NextPage
		log.debug(s"Sweep actor started [${consumer.pages()}/${pages.size()}]")
	}
	
	override def postStop(): Unit = {
		log.debug(s"Sweep actor started stopped")
	}
	
	def receive : Receive = {
		case page : NewSharedPage =>
			sharedPage = page.id
			page.done
		case NextPage if !pages.hasNext =>
			context.parent ! Finished
		case NextPage =>
			val cur = pages.next()
			// The page currently held as shared is not swept, and the parent gets Locked for it.
			if (cur == sharedPage)
				context.parent ! Locked
			else
				context.parent ! sweepPage(cur, consumer.references(cur))
			// Queuing the next step behind pending messages lets a shared-page change take effect
			// before the next page.
			self ! NextPage
	}
	
	private def sweepPage(pid : Int, refs : References) : Result = {
		try {
			sweep.sweep(pid, refs)
		} catch {
			case e : Throwable =>
				// Rethrows with the page id attached, so the failure names the page.
				throw e.wrapWith(pid.toString)
		}
	}
}

object SweepActor {
	class Factory(sweep : SweepPage) {
		def props(consumer : LinkageConsumer, pages : FixedIterator[Int], sharedPage : Int) : Props =
			Props(new SweepActor(consumer, pages, sweep, sharedPage))
				.withDispatcher("io-a")
	}
	
	case object NextPage
	case object Finished
	
	class State() {
		var total     : Int = 0
		var done      : Int = 0
		var deleted   : Int = 0
		var rewritten : Int = 0
		var skipped   : Int = 0
		var locked    : Int = 0
		var missing   : Int = 0
		
		def snapshot(t : Instant) : TaskStatus = TaskStatus.info(s"Sweep Phase: swept $done/$total pages [deleted=$deleted,rewritten=$rewritten,skipped=$skipped," + s"locked=$locked,missing=$missing]", t)
	}
}
