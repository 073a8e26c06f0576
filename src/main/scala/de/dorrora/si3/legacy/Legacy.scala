package de.dorrora.si3.legacy

import akka.actor.ActorSystem
import akka.pattern.gracefulStop
import com.typesafe.scalalogging.Logger
import de.dorrora.si3.common.{Logging, fail}
import de.dorrora.si3.connector.api.obj.ObjectStore
import de.dorrora.si3.connector.api.page.{PageAppenders, PageCounter, PageStore}
import de.dorrora.si3.dedup.index.Index
import de.dorrora.si3.server.actors.ServerConfig

import java.nio.file.Files
import scala.concurrent.duration.Duration
import scala.concurrent.{Await, ExecutionContext, Promise}

/**
 * Migration of a legacy repository: pages (ddl files), then the index entries of legacy objects,
 * then the objects themselves. Blocks until done.
 */
object Legacy {

  val logger: Logger = Logging.newLogger("LEGACY")

  def apply(index: Index, counter: PageCounter, pageAppenders: PageAppenders.Factory, objects: ObjectStore, pages: PageStore)
           (implicit conf: ServerConfig with LegacyConfig, system: ActorSystem, ec: ExecutionContext): Unit = {
    val mode = conf.migrationMode
    if (mode != LegacyConfig.PagesProgress)
      fail(s"Unknown migration mode $mode in ${conf.migrationFile}")

    migratePages(index, counter, pageAppenders)

    logger.info("Indexing legacy objects")
    LegacyObjectIndexer(objects, index)

    Await.result(MigrateObjects(objects, pages), Duration.Inf)

    // The ddl actor has persisted what is left of its queue, so the file is read again.
    if (PageDdlMap(conf.migrationFile).queue.isEmpty && !objects.headers.exists(_.isLegacy)) {
      Files.deleteIfExists(conf.migrationFile)
      conf.newMigrationMode(0)
      logger.info("Migration finished")
    } else {
      logger.warn("Migration is not complete. It continues on the next start")
    }
  }

  private def migratePages(index: Index, counter: PageCounter, pageAppenders: PageAppenders.Factory)
                          (implicit conf: ServerConfig with LegacyConfig, system: ActorSystem, ec: ExecutionContext): Unit = {
    val map = PageDdlMap(conf.migrationFile)

    // New pages must not reuse the ids of legacy pages.
    if (counter.get() < map.maxPageId) {
      logger.info("Raising page counter from {} to {}", counter.get(), map.maxPageId)
      counter.setPage(map.maxPageId)
      counter.flush()
    }

    if (map.queue.nonEmpty) {
      logger.info("Migrating pages of {} ddl files", map.queue.size)
      val p = Promise[Boolean]()
      val ref = system.actorOf(Ddl.props(p, map.queue, pageAppenders, index), "migration-ddl")
      // false means the actor was stopped before all files were taken; it has then already stopped.
      if (!Await.result(p.future, Duration.Inf))
        fail("Legacy page migration interrupted")
      // Its postStop writes the migration file, so the stop is awaited.
      Await.result(gracefulStop(ref, conf.timeout), Duration.Inf)
      logger.info("Pages are migrated")
    }
  }
}
