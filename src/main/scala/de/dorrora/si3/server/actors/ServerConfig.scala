/*
 * Declares server tuning settings on top of the dedup settings, plus a provider that reads them
 * from configuration. Worker counts, the timeout and the backup close interval are abstract, and
 * the ask timeout and check interval are derived from them.
 */
package de.dorrora.si3.server.actors

import akka.util.Timeout
import de.dorrora.si3.dedup.DedupConfig

import scala.concurrent.duration.{FiniteDuration, SECONDS, MILLISECONDS, DurationInt}

trait ServerConfig extends DedupConfig {
  def occkWorkers: Int

  def pcckWorkers: Int

  def gcWorkers: Int

  def timeout: FiniteDuration

  /**
   * Two seconds longer than the configured timeout, so 5s becomes 7s.
   */
  implicit def askTimeout: Timeout = new Timeout(timeout + 2.seconds)

  def inactiveBackupCloseInterval: FiniteDuration

  /**
   * Whole seconds divided with integer division, so 10s gives 3s and anything under 3s gives zero.
   */
  def inactiveBackupCheckInterval: FiniteDuration = FiniteDuration(inactiveBackupCloseInterval.toSeconds / 3, SECONDS)

}

object ServerConfig {
  trait TypesafeProvider extends ServerConfig with DedupConfig.TypesafeProvider {
    override val occkWorkers: Int = workers("occk.workers")
    override val pcckWorkers: Int = workers("pcck.workers")
    /**
     * Not halved, so this uses the full configured or processor count.
     */
    override val gcWorkers: Int = workers("gc.markWorkers", split = false)

    override val timeout: FiniteDuration = FiniteDuration(c.getDuration("timeout").toMillis, MILLISECONDS)
    override val inactiveBackupCloseInterval: FiniteDuration = {
      val d = c.getDuration("inactiveBackupCloseInterval")
      // Drops any sub-second part, unlike timeout, which keeps milliseconds.
      FiniteDuration(d.getSeconds, SECONDS)
    }

    // Configured worker count (defaults to the number of processors); halved, but at least 1, when split
    private def workers(p: String, split: Boolean = true) = {
      val w = c.getIntOpt(p).getOrElse(Runtime.getRuntime.availableProcessors())
      if(!split) w
      else {
        val nw = w / 2
        if(nw == 0) 1 else nw
      }
    }
  }
}
