/*
 * Bootstraps the storage server and defines the lifecycle events it publishes on the event bus.
 * Injector.start publishes Starting, loads the page counter, creates the master actor and picks
 * the disk connector, then server builds the index, the page and object stores and one service
 * actor per function, asking the master for each in turn. start blocks until that chain finishes,
 * registers shutdown hooks and only then completes the promise handed to the master. The page
 * track, page lock and deleted-objects track are single lazy instances per Injector, shared by the
 * GC, backup, repair and consistency-check actors.
 */
package de.dorrora.si3

import java.lang.management.ManagementFactory

import akka.actor.{ActorRef, ActorSystem}
import akka.stream.ActorMaterializer
import de.dorrora.si3.cache.CachedPageStore
import de.dorrora.si3.common.{EventBus, Execs, PagesDirTracker, ServerException, TrashDirTracker}
import de.dorrora.si3.common.EventBus.Event
import de.dorrora.si3.connector.api.ConnectorContainer
import de.dorrora.si3.connector.api.chunk.ChunkReader
import de.dorrora.si3.connector.api.encryption.Encryption
import de.dorrora.si3.connector.api.obj.{DeletedObjectsTrack, ObjectCorruptionsStore, ObjectStore}
import de.dorrora.si3.connector.api.page.{PageCounter, PageLock, PageStore, PageTrack}
import de.dorrora.si3.connector.disk.chunk.DiskChunkReader
import de.dorrora.si3.connector.disk.dump.DiskDump
import de.dorrora.si3.connector.disk.index.{DiskIndexBackend, DiskIndexHeaderLoader}
import de.dorrora.si3.connector.disk.obj.DiskObjectCorruptionsStore
import de.dorrora.si3.connector.disk.page.{DiskLegacyPageContentScanner, DiskPageCounter, DiskPageHashReader, PageUpdater}
import de.dorrora.si3.connector.disk.DiskConnectorContainer
import de.dorrora.si3.dedup.backup.Backup
import de.dorrora.si3.dedup.fsck.{ObjectConsistencyCheck, PageConsistencyCheck}
import de.dorrora.si3.dedup.index.Index
import de.dorrora.si3.dedup.repair.Repair
import de.dorrora.si3.dedup.replication.ReplicationSource
import de.dorrora.si3.dedup.restore.Restore
import de.dorrora.si3.http.{HttpEndpoint, ReplicationSourceHttpClient}
import de.dorrora.si3.legacy.Legacy
import de.dorrora.si3.server.actors.{CreateActor, ServerCoordinator}
import de.dorrora.si3.server.actors.backup.BackupService
import de.dorrora.si3.server.actors.core.ServerTaskActor
import de.dorrora.si3.server.actors.fsck.{FsckDump, Occk, Pcck}
import de.dorrora.si3.server.actors.gc.CmsGCService
import de.dorrora.si3.server.actors.index.IndexService
import de.dorrora.si3.server.actors.obj.ObjectService
import de.dorrora.si3.server.actors.repair.RepairService
import de.dorrora.si3.server.actors.replication.{ReplicationClientActor, ReplicationService, ReplicationSourceActor}
import de.dorrora.si3.server.actors.restore.RestoreService
import de.dorrora.si3.server.actors.RichActorRefs
import de.dorrora.si3.ServerLifecycle.{ExitVm, onlyExecutors}
import de.dorrora.si3.server.api.BackupApi
import de.dorrora.si3.server.api.ServerStatus.Initial
import de.dorrora.si3.server.impl.PurgeTrashService

import scala.concurrent.duration.Duration
import scala.concurrent.{Await, ExecutionContextExecutorService, Future, Promise}

object Server {

  /**
   * keyword is the short state word, and text goes to Event under the fixed "SERVER" category;
   * statusText repeats that text unless a subclass overrides it.
   */
  abstract class ServerEvent(val keyword: String, text: String) extends Event("SERVER", text) {
    def statusText: String = super.text
  }

  object ServerEvent {
    object Starting extends ServerEvent("STARTING", "Starting...")
    object Reindex extends ServerEvent("REINDEX", "Reindexing")
    object Started extends ServerEvent("RUNNING", "Started!") {
      /**
       * The runtime name is usually "pid@host", so takeWhile keeps the part before '@':
       * "12345@node1" gives "Server PID: 12345".
       */
      override val statusText: String = "Server PID: " + ManagementFactory.getRuntimeMXBean.getName.takeWhile(_ != '@')
    }
    /**
     * String concatenation turns a null message into "null", so a failure without a message still
     * yields readable text.
     */
    case class ErrorStart(m: String) extends ServerEvent("ERROR", "Not started due to error: "+m)
    object Stopping extends ServerEvent("STOPPING", "Shutdown started..")
    object Stopped extends ServerEvent("HALTED", "Shutdown finished!")
    case class UnexpectedError(e: Throwable) extends ServerEvent("ERROR", "Stopped with unexpected error "+e.getClass+":"+e.getMessage)
  }

  /**
   * The lock is either closed in start's failure branches or handed to ServerLifecycle.finalServer
   * as the "lock" resource once the server is built.
   */
  class Injector(lock: RepoLock, initial: Initial)(implicit
    conf: MainConfig,
    system: ActorSystem,
    io: ExecutionContextExecutorService
  ) {

    /**
     * Created eagerly when the Injector is built, so the implicit ActorSystem must already be
     * running.
     */
    implicit val mat: ActorMaterializer = ActorMaterializer()

    implicit lazy val bus: EventBus = LogbackEventBus()

    /**
     * These three trackers are lazy vals, so every actor built below receives the same instance
     * and they coordinate through it.
     */
    lazy val pageTrack = new PageTrack
    lazy val pageLock = new PageLock
    lazy val objectTrack = new DeletedObjectsTrack

    /**
     * Any Throwable, including one from Await when a step of server fails, lands in the catch: the
     * lock is closed, only the executors are shut down and the VM exits with ErrorStart.
     */
    def start(): Unit = {
      try {
        bus.publish(ServerEvent.Starting)

        // Handed to the master and completed only after the server exists and both shutdown hooks
        // are in place; on failure it is never completed.
        val everythingUps: Promise[Unit] = Promise[Unit]()

        val counter = DiskPageCounter.load()
        val master = ServerCoordinator.createMaster(ServerEvent.Started, everythingUps)
        // loadConnector returns an already completed future, so the flatMap on the synchronous
        // executor goes straight on to building the server.
        val serverFuture = loadConnector(master, counter)
          .flatMap(cf => server(master, cf.create(counter), counter))(Execs.syncEc)
        // Blocks without a time limit; start returns only after every service actor has been
        // created or one creation has failed.
        val s = Await.result(serverFuture, Duration.Inf)
        // Actor-system termination calls shutdown(false), while a JVM shutdown hook calls
        // shutdown(true); both bodies are by-name and run only when triggered.
        system.registerOnTermination(s.shutdown(false))
        sys.addShutdownHook(s.shutdown(true))

        bus.publish(ServerEvent.Reindex)
        everythingUps.success(())
      } catch {
        // A ServerException reports its own message field; any other error reports getMessage,
        // which may be null.
        case e: Throwable => e match {
          case ex: ServerException =>
            lock.close()
            logger.error("Error during bootstrap: {}", ex.message)
            onlyExecutors(system, io).shutdown(false)
            new ExitVm(bus, false).exit(ServerEvent.ErrorStart(ex.message))
          case _ =>
            lock.close()
            logger.error("Error during bootstrap", e)
            onlyExecutors(system, io).shutdown(false)
            new ExitVm(bus, false).exit(ServerEvent.ErrorStart(e.getMessage))
        }
      }
    }

    /**
     * Always picks the disk connector factory, whatever the configuration.
     */
    def loadConnector(master: ActorRef, counter: PageCounter): Future[ConnectorContainer.Factory] = {
        val disk = new DiskConnectorContainer.Factory()
        logger.info("Using disk connector")
        Future.successful(disk)
    }

    /**
     * Order matters: pages are updated before the cached page store and the object store are built
     * over the same connector, and migration runs before any service actor is created.
     */
    def server(master: ActorRef, connector: ConnectorContainer, counter: PageCounter): Future[ServerLifecycle] = {
      val index = Index.create(
        new DiskIndexHeaderLoader,
        new DiskIndexBackend.Factory
      )

      PageUpdater.updateStore(
        new DiskLegacyPageContentScanner(),
        connector.pageIterator,
        connector.pageModifier
      )
      val pageStore = CachedPageStore(connector.contentLoader)
      val objectStore = ObjectService.loadStore(
        connector.objectLoader,
        connector.objectRewriter,
        objectTrack
      )

      // Legacy runs only in migration mode, using the index, counter, appenders and the two stores
      // just built.
      if (conf.isMigration) {
       Legacy(
         index,
         counter,
         connector.pageAppenders,
         objectStore,
         pageStore
       )
      }
      val encrypt = LoadEncryptionFactory()
      val purge = new PurgeTrashService.Impl(connector.purgeTrash)
      val chunkReader = new DiskChunkReader.Factory(pageStore, encrypt)
      val corruptionStore: ObjectCorruptionsStore = new DiskObjectCorruptionsStore.Impl

      // create the service actors one after another and wire them into the coordinator
      for {
        // Each generator waits for the previous ask, so actors are created one at a time; if one
        // fails, the rest are skipped and the returned future fails.
        indexRef <- indexMaster(master, index, counter)
        occk <- occkMaster(master, connector, objectStore, pageStore, corruptionStore)
        pcck <- pcckMaster(master, connector)
        gc <- gcMaster(master, connector, counter, index, objectStore, pageStore)
        restore <- restoreMaster(master, connector, objectStore, chunkReader, pageStore, encrypt)
        backup <- backupMaster(master, connector, index, objectStore, pageStore, counter, encrypt)
        // backupApi is an assignment inside the chain, so the replication client below can receive
        // the backup service without another ask.
        backupApi = new BackupService(backup)
        repair <- repairMaster(master, connector, corruptionStore, index, pageStore)
        repairApi = new RepairService(repair)
        replClient <- replClientMaster(master, backupApi, objectStore)
        replSource <- replSourceMaster(master, connector, objectStore, chunkReader, pageStore)
      } yield {
        // Runs once after all actors exist: the pages directory size goes to the pages tracker,
        // the page trash, object trash and temporary objects sizes go to the trash tracker.
        PagesDirTracker.plus(connector.dirSize.of(conf.pageDir))
        TrashDirTracker.plus(connector.dirSize.of(conf.pageTrashDir))
        TrashDirTracker.plus(connector.dirSize.of(conf.objectTrashDir))
        TrashDirTracker.plus(connector.dirSize.of(conf.tmpObjectsDir))

        val coord = new ServerCoordinator(
          master,
          objectStore,
          new IndexService(indexRef),
          backupApi,
          new RestoreService(restore),
          new ServerTaskActor(gc),
          new ServerTaskActor(occk),
          new ServerTaskActor(pcck),
          new ReplicationService.Client(replClient),
          new ReplicationService.Source(replSource),
          purge,
          repairApi
        )

        // prepare accepts "http" and "thrift"; the HTTP endpoint is the only one there is, so it
        // serves both.
        conf.endpointType match {
          // Any other endpointType has no case, so the match throws a MatchError, the future
          // fails, and start reports it through its generic error branch.
          case "http" | "thrift" =>
            val endpoint = HttpEndpoint(coord, initial)
            // The configuration is persisted only after the endpoint has been created.
            conf.persistConfig()
            ServerLifecycle.finalServer(
              bus,
              system,
              io,
              List(
                "endpoint" -> endpoint,
                "lock" -> lock
              )
            )
        }
      }
    }

    /**
     * The dump name picks the dump for each check: "occk" for object checks and "pcck" for page
     * checks.
     */
    def fsckDump(name: String): DiskDump[FsckDump] = DiskDump(name, FsckDump.ser, FsckDump.der)

    /**
     * Each ...Master method follows one pattern: build the dependencies, build props, then ask the
     * master to create a named actor and return the future ActorRef.
     */
    def indexMaster(master: ActorRef, index: Index.Impl, counter: PageCounter): Future[ActorRef] = {
      val pageHash = new DiskPageHashReader()
      val props = IndexService.props(index, counter, pageHash)
      master ? new CreateActor("index", props)
    }

    /**
     * The object check shares objectTrack with the GC actor and records problems in
     * corruptionStore, which the repair actor reads.
     */
    def occkMaster(master: ActorRef, c: ConnectorContainer, objects: ObjectStore, pages: PageStore, corruptionStore: ObjectCorruptionsStore): Future[ActorRef] = {
      val check = new ObjectConsistencyCheck.Impl(
        c.objectReader,
        pages,
        corruptionStore,
        objectTrack
      )
      val props = Occk.props(check, objects, fsckDump("occk"), objectTrack)
      master ? new CreateActor("occk", props)
    }

    /**
     * The page check and its actor share pageTrack, and the actor walks pages through the
     * connector's page iterator.
     */
    def pcckMaster(master: ActorRef, c: ConnectorContainer): Future[ActorRef] = {
      val check = new PageConsistencyCheck.Impl(c.contentLoader, pageTrack)
      val props = Pcck.props(check, c.pageIterator, pageTrack, fsckDump("pcck"))
      master ? new CreateActor("pcck", props)
    }

    /**
     * GC receives the page track, page lock and object track, so it works on the same state as
     * backup, repair and the checks.
     */
    def gcMaster(master: ActorRef, c: ConnectorContainer, counter: PageCounter, index: Index, objects: ObjectStore, pages: PageStore): Future[ActorRef] = {
      val props = CmsGCService.props(
        pageTrack,
        pageLock,
        objectTrack,
        counter,
        c.pageIterator,
        c.objectReader,
        c.pageModifier,
        index,
        objects,
        pages
      )
      master ? new CreateActor("gc", props)
    }

    /**
     * Backup also takes the page lock and page track, which GC and repair use as well.
     */
    def backupMaster(master: ActorRef, c: ConnectorContainer, index: Index, objects: ObjectStore, pages: PageStore, counter: PageCounter, encrypt: Encryption.Factory): Future[ActorRef] = {
      val factory = new Backup.FactoryImpl(
        c.objectAppender,
        c.pageAppenders,
        counter,
        index,
        pages,
        objects,
        pageLock,
        pageTrack,
        encrypt
      )
      val props = BackupService.props(objects, factory, index)
      master ? new CreateActor("backup", props)
    }

    /**
     * Repair takes the corruption store filled by the object check and changes pages through the
     * connector's page modifier.
     */
    def repairMaster(master: ActorRef, c: ConnectorContainer, objects: ObjectCorruptionsStore, index: Index, pages: PageStore): Future[ActorRef] = {
      val factory = new Repair.Impl(
        pageTrack,
        pageLock,
        index,
        pages,
        c.pageModifier,
        objects,
        c.contentLoader
      )
      val props = RepairService.props(factory, objects)
      master ? new CreateActor("repair", props)
    }

    /**
     * Restore reads chunks through the same chunk reader factory and encryption factory used by
     * replication and backup.
     */
    def restoreMaster(master: ActorRef, c: ConnectorContainer, objects: ObjectStore, chunkReader: ChunkReader.Factory, pages: PageStore, encrypt: Encryption.Factory): Future[ActorRef] = {
      val deps = new Restore.Deps(chunkReader, pages, encrypt)
      val props = RestoreService.props(objects, new Restore.FactoryImpl(c.objectReader, deps))
      master ? new CreateActor("restore", props)
    }

    /**
     * conf.maxReplicateSessions is passed as the limit for replication sessions, and received data
     * is written through the backup API.
     */
    def replClientMaster(master: ActorRef, backup: BackupApi, objects: ObjectStore): Future[ActorRef] = {
      val props = ReplicationClientActor.props(
        new ReplicationSourceHttpClient.Factory,
        backup,
        objects,
        conf.maxReplicateSessions
      )
      master ? new CreateActor("repl-client", props)
    }

    /**
     * The replication source reads objects and chunks the same way restore does, but without an
     * encryption factory of its own.
     */
    def replSourceMaster(master: ActorRef, c: ConnectorContainer, objects: ObjectStore, chunkReader: ChunkReader.Factory, pages: PageStore): Future[ActorRef] = {
      val fact = new ReplicationSource.FactoryImpl(c.objectReader, chunkReader, pages)
      val props = ReplicationSourceActor.props(objects, fact)
      master ? new CreateActor("repl-source", props)
    }
  }


}
