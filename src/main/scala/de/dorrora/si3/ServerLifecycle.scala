package de.dorrora.si3

import java.util.concurrent.atomic.AtomicBoolean

import akka.actor.{ActorSystem, ExtendedActorSystem}
import de.dorrora.si3.Server.ServerEvent
import de.dorrora.si3.common.{EventBus, Execs}
import de.dorrora.si3.common.EventBus.Event

import scala.concurrent.{Await, ExecutionContextExecutorService}
import scala.concurrent.duration._
import scala.util.Try
import scala.util.control.NonFatal

/**
 * fromJvmHook = true means the call runs inside a JVM shutdown hook, so the VM is not exited.
 */
trait ServerLifecycle {
  def shutdown(fromJvmHook: Boolean): Unit
}

object ServerLifecycle {

  // Only the first shutdown runs: the JVM hook and the actor system termination both call it.
  private abstract class Once extends ServerLifecycle {
    private val done = new AtomicBoolean(false)

    protected def stop(fromJvmHook: Boolean): Unit

    override def shutdown(fromJvmHook: Boolean): Unit =
      if (done.compareAndSet(false, true)) stop(fromJvmHook)
  }

  /**
   * Publishes Stopping, closes the resources in list order, stops the executors, then publishes
   * Stopped and exits the VM unless inside the JVM hook.
   */
  def finalServer(bus: EventBus, system: ActorSystem, io: ExecutionContextExecutorService,
                  resources: List[(String, AutoCloseable)]): ServerLifecycle = new Once {
    protected def stop(fromJvmHook: Boolean): Unit = {
      bus.publish(ServerEvent.Stopping)
      resources.foreach { case (name, r) =>
        try r.close() catch {
          case NonFatal(e) => logger.error(s"Failed to close $name", e)
        }
      }
      onlyExecutors(system, io).shutdown(fromJvmHook)
      new ExitVm(bus, fromJvmHook).exit(ServerEvent.Stopped)
    }
  }

  /**
   * Terminates the actor system and shuts the io executor down; never exits the VM.
   */
  def onlyExecutors(system: ActorSystem, io: ExecutionContextExecutorService): ServerLifecycle = new Once {
    protected def stop(fromJvmHook: Boolean): Unit = {
      system.terminate()
      // whenTerminated completes only after the termination callbacks, which may include this call
      Try(Await.ready(system.asInstanceOf[ExtendedActorSystem].provider.terminationFuture, 30.seconds))
      Execs.shutdownAndWait(io, 30)
    }
  }

  class ExitVm(bus: EventBus, fromJvmHook: Boolean) {
    /**
     * Publishes e, then exits with 0 for Stopped and 1 for any other event, unless inside the JVM hook.
     */
    def exit(e: Event): Unit = {
      bus.publish(e)
      if (!fromJvmHook) sys.exit(if (e == ServerEvent.Stopped) 0 else 1)
    }
  }
}
