/*
 * Serves the joined routes on all interfaces at the configured port as soon as the endpoint is
 * built. The constructor blocks until the binding completes, for at most 30 seconds.
 */
package de.dorrora.si3.http

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.server.Route
import de.dorrora.si3.common.Logging
import de.dorrora.si3.server.api.{ServerCoordinatorApi, ServerStatus}

import scala.concurrent.Await
import scala.concurrent.duration._

object HttpEndpoint {
  def apply(coord: ServerCoordinatorApi, initial: ServerStatus.Initial)(implicit conf: HttpConfig, system: ActorSystem): HttpEndpoint =
    new HttpEndpoint(coord, initial)
}

/**
 * Binds 0.0.0.0:port when built and waits for the binding, so a bind failure fails the start.
 */
class HttpEndpoint(val c: ServerCoordinatorApi, val initial: ServerStatus.Initial)(implicit val conf: HttpConfig, system: ActorSystem)
  extends Routes with AutoCloseable {

  private val binding: Http.ServerBinding =
    Await.result(Http().newServerAt("0.0.0.0", conf.port).bind(Route.toFunction(routes)), 30.seconds)

  Logging.newLogger("HTTP").info(s"Listening on ${binding.localAddress}")

  /**
   * Unbinds and gives open requests up to 10 seconds; the caller waits at most 15 seconds for
   * this.
   */
  override def close(): Unit = Await.result(binding.terminate(10.seconds), 15.seconds)
}
