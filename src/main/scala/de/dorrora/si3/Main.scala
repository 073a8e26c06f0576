/*
 * Starts the server. It loads and prepares the config, then takes the repository lock, exiting
 * with status 2 if another process holds it. Next it builds the actor system, a fixed-size io
 * thread pool and the initial status snapshot, and hands them with the lock to Server.Injector.
 * The lock is taken before any threads exist, so a refused start leaves nothing to shut down.
 */
package de.dorrora.si3

import java.lang.management.ManagementFactory
import java.util.concurrent.Executors

import akka.actor.ActorSystem
import de.dorrora.si3.Server.ServerEvent
import de.dorrora.si3.common.{Errors, ServerException}
import de.dorrora.si3.server.api.ServerStatus

import scala.concurrent.{ExecutionContext, ExecutionContextExecutorService}
import scala.jdk.CollectionConverters._

object Main {

  def main(args: Array[String]): Unit = {
    implicit val conf: MainConfig = MainConfig.load().prepare()

    val lock = new RepoLock(conf.lockFile)
    // Only a RepositoryLocked failure exits here; any other exception propagates out of main.
    try lock.acquire() catch {
      case e: ServerException if e.code == Errors.RepositoryLocked =>
        logger.error(e.message)
        sys.exit(2)
    }

    implicit val system: ActorSystem = ActorSystem("si3")
    // one thread for every session and worker that may run at once, so blocking work never starves
    val ioThreads = conf.maxBackupSessions + conf.maxRestoreSessions + conf.maxReplicateSessions +
      conf.gcWorkers + conf.occkWorkers + conf.pcckWorkers
    implicit val io: ExecutionContextExecutorService =
      // The pool has at least 8 threads, e.g. a sum of 5 still gives 8.
      ExecutionContext.fromExecutorService(Executors.newFixedThreadPool(math.max(8, ioThreads)))

    val initial = ServerStatus.Initial(
      ServerEvent.Started.keyword,
      System.currentTimeMillis(),
      conf.label,
      conf.uuid,
      Option(getClass.getPackage.getImplementationVersion).getOrElse("unknown"),
      conf.root.toString,
      // the key phrases stay hidden, as LoadEncryptionFactory clears their property
      ManagementFactory.getRuntimeMXBean.getInputArguments.asScala.toList.filterNot(_.startsWith("-Dsecure.phase"))
    )

    new Server.Injector(lock, initial).start()
  }
}
