package de.dorrora.si3.common

import java.util.concurrent.{ExecutorService, Executors, TimeUnit}

import scala.concurrent.{ExecutionContext, ExecutionContextExecutor}

object Execs {
  /** Runs every task on the calling thread */
  implicit val syncEc: ExecutionContextExecutor = ExecutionContext.parasitic

  def runtimeCores(): Int = Runtime.getRuntime.availableProcessors()

  /** One thread named name */
  def single(name: String): ExecutorService = Executors.newSingleThreadExecutor((r: Runnable) => new Thread(r, name))

  /** Lets queued work finish, waiting up to the given seconds */
  def shutdownAndWait(es: ExecutorService, seconds: Int): Unit = {
    es.shutdown()
    es.awaitTermination(seconds.toLong, TimeUnit.SECONDS)
  }
}
