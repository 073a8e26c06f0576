/*
 * Checks the migration of a legacy repository written by LegacyRepo.sample into the current store
 * layout. Three tests build the stores in-process: the helper mirrors the server's wiring, runs
 * Legacy when the configuration marks a migration, and hands the caller the index, object store
 * and a restore factory. Another test drives the Ddl actor on an executor the test steps by hand,
 * checking how queued page files and page requests are ordered. The last starts a real server on a
 * legacy repository and reads the object back over HTTP.
 */
package de.dorrora.si3.legacy

import akka.actor.ActorSystem
import akka.pattern.ask
import de.dorrora.si3.{LoadEncryptionFactory, LogbackEventBus, MainConfig, TestRepo}
import de.dorrora.si3.cache.CachedPageStore
import de.dorrora.si3.common.{BBuffer, EventBus}
import de.dorrora.si3.connector.api.obj.{DeletedObjectsTrack, ObjectStore}
import de.dorrora.si3.connector.disk.DiskConnectorContainer
import de.dorrora.si3.connector.disk.chunk.DiskChunkReader
import de.dorrora.si3.connector.disk.index.{DiskIndexBackend, DiskIndexHeaderLoader}
import de.dorrora.si3.connector.disk.page.{DiskPageAppenders, DiskPageCounter}
import de.dorrora.si3.dedup.index.Index
import de.dorrora.si3.dedup.restore.Restore
import de.dorrora.si3.server.actors.obj.ObjectService
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{Test, Timeout}

import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.{HttpRequest, HttpResponse}
import java.nio.file.{Files, Path}
import java.util.concurrent.{Executors, LinkedBlockingQueue, TimeUnit}
import scala.collection.mutable
import scala.concurrent.{Await, ExecutionContext, ExecutionContextExecutorService, Promise}
import scala.concurrent.duration.DurationInt
import scala.util.Try

/**
 * Each test creates its own temporary repository, so the tests share no state.
 */
class LegacyMigrationTest {

  /** The stores as Server.scala builds them, Legacy as it calls it, then f with the stores and a restore factory. */
  private def migrate(root: Path)(f: (MainConfig, Index, ObjectStore, Restore.Factory, Int) => Unit): Unit = {
    // Implicit configuration, actor system, I/O pool and event bus are taken by the store
    // constructors below; a fresh set is built per call.
    implicit val conf: MainConfig = TestRepo.config(root)
    implicit val system: ActorSystem = ActorSystem("legacy")
    implicit val io: ExecutionContextExecutorService = ExecutionContext.fromExecutorService(Executors.newFixedThreadPool(4))
    implicit val bus: EventBus = LogbackEventBus()
    try {
      val counter = DiskPageCounter.load()
      val connector = new DiskConnectorContainer.Factory().create(counter)
      val index = Index.create(new DiskIndexHeaderLoader, new DiskIndexBackend.Factory)
      val pages = CachedPageStore(connector.contentLoader)
      val objects = ObjectService.loadStore(connector.objectLoader, connector.objectRewriter, new DeletedObjectsTrack)
      // Legacy runs only when the configuration reports a pending migration, so a second call on a
      // finished repository builds the stores without migrating.
      if (conf.isMigration) Legacy(index, counter, connector.pageAppenders, objects, pages)
      val encrypt = LoadEncryptionFactory()
      val restore = new Restore.FactoryImpl(connector.objectReader, new Restore.Deps(new DiskChunkReader.Factory(pages, encrypt), pages, encrypt))
      // The page counter is read after the migration, so it reflects the pages the migration
      // created.
      f(conf, index, objects, restore, counter.get())
    } finally {
      // Shuts down the pool and the actor system even when f fails, so repeated calls on one
      // repository do not leave threads behind.
      io.shutdown()
      Await.result(system.terminate(), 30.seconds)
    }
  }

  /**
   * Reads the whole object in 3000-byte steps until a read leaves nothing in the buffer, then
   * closes the reader.
   */
  private def restored(restore: Restore.Factory, id: String): Array[Byte] = {
    val r = restore(id)
    val out = new ByteArrayOutputStream()
    val buf = BBuffer(3000)
    while ({ r.read(buf.clear()); buf.hasRemaining() }) out.write(buf.get(buf.remaining()))
    r.close()
    out.toByteArray
  }

  @Test @Timeout(120)
  def migratesLegacyRepositoryAndRestoresItsObject(): Unit = {
    val root = Files.createTempDirectory("si3-legacy")
    val data = LegacyRepo.sample(root)
    migrate(root) { (conf, index, objects, restore, counter) =>
      assertArrayEquals(data, restored(restore, "legacy-1"))
      assertFalse(Files.exists(conf.migrationFile))
      assertFalse(conf.isMigration)
      // new pages must not take legacy page ids
      assertEquals(7, counter)
      // Data chunks are indexed by Ddl, Raw chunks only through the legacy objects
      assertEquals(Some(3), index.get(LegacyRepo.C.hash))
      assertEquals(Some(7), index.get(LegacyRepo.E.hash))
      assertEquals(Some(5), index.get(LegacyRepo.F.hash))
      // The migrated header's size must equal the sample data's length.
      assertEquals(data.length.toLong, objects.get("legacy-1").get.objectSize)
      // The legacy object's files are kept in tmpOldTrash under both "objects" and "object".
      assertTrue(Files.exists(conf.tmpOldTrash.resolve("objects").resolve("legacy-1")))
      assertTrue(Files.exists(conf.tmpOldTrash.resolve("object").resolve("legacy-1")))
    }
  }

  @Test @Timeout(120)
  def objectWithMissingChunkGoesToTrashAndMigrationFinishesOnNextStart(): Unit = {
    val root = Files.createTempDirectory("si3-legacy")
    val data = LegacyRepo.sample(root)
    // "broken" references chunks A and D; the test name says a missing chunk sends such an object
    // to the trash.
    LegacyRepo.obj(root, "broken", 3 -> LegacyRepo.A, 3 -> LegacyRepo.D)
    migrate(root) { (conf, _, _, restore, _) =>
      assertArrayEquals(data, restored(restore, "legacy-1"))
      assertTrue(Files.exists(conf.objectTrashDir.resolve("broken")))
      assertFalse(Files.exists(conf.objectPath("broken")))
      // the store still holds the legacy header, so the migration is not finished yet
      assertArrayEquals(Array[Byte](1), Files.readAllBytes(conf.migrationFile))
    }
    // The second start finds the legacy header gone from the store, removes the migration file,
    // and no longer lists "broken".
    migrate(root) { (conf, _, objects, restore, _) =>
      assertFalse(Files.exists(conf.migrationFile))
      assertEquals(None, objects.get("broken"))
      assertArrayEquals(data, restored(restore, "legacy-1"))
    }
  }

  @Test @Timeout(60)
  def pagesAskedForWhileQueuedAreAnsweredAndFilesRunOneAtATime(): Unit = {
    val root = Files.createTempDirectory("si3-legacy")
    LegacyRepo.sample(root)
    implicit val conf: MainConfig = TestRepo.config(root)
    implicit val system: ActorSystem = ActorSystem("legacy")
    // the files run only when the test runs them, so the queues hold still while pages are asked for
    val tasks = new LinkedBlockingQueue[Runnable]()
    // This executor only enqueues each task, so the Ddl actor makes progress only when the test
    // polls a task and runs it.
    implicit val ec: ExecutionContext = ExecutionContext.fromExecutor(tasks.add(_))
    implicit val timeout: akka.util.Timeout = akka.util.Timeout(10.seconds)
    try {
      val done = Promise[Boolean]()
      // Maps a file number to its path under data: 19 zero-padded digits plus ".ddl", for example
      // 1 becomes 0000000000000000001.ddl.
      val data = (n: Long) => root.resolve("data").resolve("%019d.ddl".format(n))
      // file 1 is migrated, but a directory of its name in the trash makes its move fail
      Files.createDirectories(conf.tmpOldTrash.resolve("data").resolve(data(1).getFileName).resolve("x"))
      // The queue says file 1 holds page 3 and file 2 holds pages 7 and 5; done completes when the
      // actor finishes.
      val ddl = system.actorOf(Ddl.props(done, mutable.Queue(data(1) -> Set(3), data(2) -> Set(7, 5)),
        new DiskPageAppenders.Factory, Index.create(new DiskIndexHeaderLoader, new DiskIndexBackend.Factory)))
      // The first scheduled task processes file 1; the asks are sent before it runs.
      val first = tasks.poll(10, TimeUnit.SECONDS)
      // page 7's file waits in the normal queue; once asked for, page 5's file waits in the priority queue
      val asked = List(7, 5).map(ddl ? Ddl.MigratePage(_))
      first.run()
      val second = tasks.poll(10, TimeUnit.SECONDS)
      // file 1's failed move must not answer for the pages of file 2 before these are migrated
      assertTrue(Try(Await.ready(asked.head, 1.second)).isFailure)
      second.run()
      asked.foreach(Await.result(_, 10.seconds))
      // Once file 2 has run, both asks are answered and the promise completes with true.
      assertTrue(Await.result(done.future, 10.seconds))
    } finally Await.result(system.terminate(), 30.seconds)
  }

  @Test @Timeout(180)
  def migratesAtServerStartAndRestoresOverHttp(): Unit = {
    val root = Files.createTempDirectory("si3-legacy")
    val data = LegacyRepo.sample(root)
    val port = 18231
    val p = TestRepo.startServer(root, port)
    try {
      // Sends raw requests to /api/restore, because the helper paths may not cover a freshly
      // migrated server; the session id comes back as plain text.
      def send(r: HttpRequest.Builder) = TestRepo.http.send(r.build(), HttpResponse.BodyHandlers.ofByteArray())
      val start = send(HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$port/api/restore"))
        .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("""{"id":"legacy-1"}""")))
      assertEquals(200, start.statusCode(), new String(start.body()))
      val sid = new String(start.body()).trim
      // Asks for 100 bytes more than the object holds, so an exact match shows the read stops at
      // the object's end.
      val read = send(HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:$port/api/restore/$sid/read/${data.length + 100}")))
      assertEquals(200, read.statusCode())
      assertArrayEquals(data, read.body())
      // The MIGRATION marker file is gone once the server has started.
      assertFalse(Files.exists(root.resolve("MIGRATION")))
    } finally TestRepo.stop(p)
  }
}
