/*
 * Integration tests that assemble one repository's actor services without the HTTP endpoint and
 * drive them through the ServerCoordinator's APIs: backup and restore sessions, gc, object and
 * page checks, repair, index rebuild and replication. `Services` builds every component on a root
 * directory, and `ready()` must be called before any index-dependent call, which otherwise fails
 * with IndexNotReady. The helpers in the companion wrap each future in a 30-second await, send
 * chunks the way a client does, and poll tasks until they stop running. Several tests reopen the
 * same root in successive `withServices` blocks to check what survives a restart.
 */
package de.dorrora.si3.server

import java.net.{InetAddress, InetSocketAddress}
import java.nio.file.{Files, Path}
import java.security.MessageDigest
import java.util.concurrent.Executors

import akka.actor.ActorSystem
import akka.stream.Materializer
import com.sun.net.httpserver.HttpServer
import de.dorrora.si3.{LoadEncryptionFactory, MainConfig, RepoLock, Server, TestRepo}
import de.dorrora.si3.Server.ServerEvent
import de.dorrora.si3.cache.CachedPageStore
import de.dorrora.si3.common.{BBuffer, BufferedBitset, Errors, ServerException}
import de.dorrora.si3.connector.api.obj.ObjectHeader
import de.dorrora.si3.connector.api.page.{PageBodyChunkHeaderSize, PageTrack}
import de.dorrora.si3.connector.disk.chunk.DiskChunkReader
import de.dorrora.si3.connector.disk.index.{DiskIndexBackend, DiskIndexHeaderLoader}
import de.dorrora.si3.connector.disk.obj.DiskObjectCorruptionsStore
import de.dorrora.si3.connector.disk.page.{DiskLegacyPageContentScanner, DiskPageContentLoader, DiskPageCounter, PageUpdater}
import de.dorrora.si3.dedup.backup.StartBackup
import de.dorrora.si3.dedup.fsck.PageConsistencyCheck
import de.dorrora.si3.dedup.index.Index
import de.dorrora.si3.dedup.repair.Repair.RepairStatus
import de.dorrora.si3.http.ReplicationSourceHttpClient
import de.dorrora.si3.server.actors.ServerCoordinator
import de.dorrora.si3.server.actors.backup.BackupService
import de.dorrora.si3.server.actors.core.ServerTaskActor
import de.dorrora.si3.server.actors.index.IndexService
import de.dorrora.si3.server.actors.obj.ObjectService
import de.dorrora.si3.server.actors.repair.RepairService
import de.dorrora.si3.server.actors.replication.ReplicationService
import de.dorrora.si3.server.actors.restore.RestoreService
import de.dorrora.si3.server.api.{ReplStatus, ReplicationStarted, ServerStatus, ServerTaskApi, TaskStatus}
import de.dorrora.si3.server.impl.PurgeTrashService
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, ExecutionContext, ExecutionContextExecutorService, Future, Promise}
import scala.jdk.CollectionConverters._
import scala.util.Using

class ServiceLayerTest {
  import ServiceLayerTest._

  /**
   * Seeded random chunks with distinct sizes, so every chunk has its own hash and sums of sizes
   * are easy to check, e.g. c1 ++ c2 ++ c2 is 5000 + 3000 * 2 = 11000 bytes.
   */
  private val (c1, c2, c3, c4, c5, c6, c7) =
    (data(1, 5000), data(2, 3000), data(3, 4000), data(4, 2000), data(5, 1000), data(6, 1500), data(7, 700))

  /**
   * The first start comes before `ready()`, so the index is not loaded yet and the start is
   * refused with IndexNotReady.
   */
  @Test def backupAndRestoreSessions(): Unit = withServices() { s =>
    val (b, r) = (s.coord.backup, s.coord.restore)
    assertEquals(Errors.IndexNotReady, code(b.start(StartBackup("a"))))
    s.ready()

    // c2 twice in a row is sent once as a repetition; c1 of "b" is already stored and not sent again
    val sid = get(b.start(StartBackup("a")))
    get(b.put(sid, "k", "v"))
    // The pair (c2, 2) is one hash entry with a repetition count of 2, so the object size is 5000
    // + 2 * 3000 = 11000.
    assertEquals(11000, backup(s, sid, List(c1 -> 1, c2 -> 2)).objectSize)
    // `finish` ends the session, so a later append on the same id finds no session.
    assertEquals(Errors.SessionNotFound, code(b.append(sid, BBuffer(c1))))
    // "a" now exists, and a start without `overwrite` is refused.
    assertEquals(Errors.ObjectAlreadyExists, code(b.start(StartBackup("a"))))
    val hb = backup(s, "b", List(c1 -> 1, c3 -> 1))
    // The object size is 5000 + 4000, while dedupSize is only c3's 4000, because c1 was stored by
    // "a".
    assertEquals((9000, 4000), (hb.objectSize, hb.dedupSize))

    val rid = get(r.start("a"))
    assertEquals(Some("v"), get(r.getValue(rid, "k")))
    assertArrayEquals(c1 ++ c2 ++ c2, readAll(s, rid))
    get(r.rewind(rid))
    // `skip` answers with the bytes skipped; of the 11000 bytes, 5000 then remain to be read.
    assertEquals(6000L, get(r.skip(rid, 6000)))
    assertArrayEquals((c1 ++ c2 ++ c2).drop(6000), readAll(s, rid))
    get(r.close(rid))
    // After `close` the restore session id is gone, so reads fail with SessionNotFound.
    assertEquals(Errors.SessionNotFound, code(r.read(rid, 10)))
    assertEquals(Errors.ObjectNotFound, code(r.start("x")))

    // overwrite replaces the stored object
    backup(s, get(b.start(StartBackup("a", overwrite = true))), List(c4 -> 1))
    assertArrayEquals(c4, restore(s, "a"))
    // an aborted session is closed, so its object can be backed up again
    get(b.abort(get(b.start(StartBackup("x")))))
    // An empty status list shows that the aborted session was removed.
    assertEquals(Nil, get(b.status()))
    backup(s, get(b.start(StartBackup("x", overwrite = true))), List(c5 -> 1))
    assertArrayEquals(c5, restore(s, "x"))
    // a finish that fails answers with its error, here when the object's temporary file is gone
    val lost = get(b.start(StartBackup("y")))
    // Every temporary object file is deleted, including the one of the open session "y".
    names(s.conf.tmpObjectsDir).foreach(f => Files.delete(s.conf.tmpObjectsDir.resolve(f)))
    // `get` rethrows the future's failure as it is, so the file system's exception arrives instead
    // of a ServerException.
    assertThrows(classOf[java.nio.file.NoSuchFileException], () => { get(b.finish(lost)); () })
  }

  @Test def gcFreesChunksOfRemovedObjectsAndKeepsLinkedOnes(): Unit = withServices() { s =>
    assertEquals(Errors.IndexNotReady, code(s.coord.gc.start(Map.empty)))
    s.ready()
    backup(s, "a", List(c1 -> 1, c2 -> 1, c3 -> 1)) // page 1
    backup(s, "b", List(c1 -> 1, c4 -> 1)) // page 2, c1 linked on page 1
    backup(s, "c", List(c5 -> 1)) // page 3
    // open sessions: page 4 is kept through the session's snapshot, the shared page 5 is not swept
    val open = get(s.coord.backup.start(StartBackup("e")))
    send(s, open, List(c6 -> 1))
    val shared = get(s.coord.backup.start(StartBackup("e.info")))
    send(s, shared, List(c7 -> 1))
    // Removing "a" and "c" leaves page 3 with no linked chunk and page 1 with only c1, which "b"
    // still links.
    get(s.coord.objects.remove(List("a", "c")))

    val st = run(s.coord.gc)
    assertEquals(TaskStatus.Finished, st.tpe, st.toString)
    // The five counts cover all five pages: page 3 is deleted and page 1 is rewritten.
    assertTrue(st.message.get.contains("swept 5/5 pages [deleted=1,rewritten=1,skipped=2,locked=1,"), st.toString)
    // After the rewrite, page 1 keeps only chunk id 1, which is c1.
    assertEquals(Vector[Short](1), new DiskPageContentLoader()(s.conf).load(1).chunks.map(_.id))
    // Page 3's files are gone; page 1 stays under its number with its new content.
    assertEquals(List("1.pg", "1.pgc", "2.pg", "2.pgc", "4.pg", "4.pgc", "5.pg", "5.pgc"), names(s.conf.pageDir))
    // Trash file names carry a suffix after the page file name, so only the first two
    // dot-separated parts are compared; the trash holds the old page 1 and page 3.
    assertEquals(List("1.pg", "1.pgc", "3.pg", "3.pgc"), names(s.conf.pageTrashDir).map(_.split('.').take(2).mkString(".")))

    get(s.coord.backup.finish(open))
    get(s.coord.backup.finish(shared))
    assertArrayEquals(c6, restore(s, "e"))
    assertArrayEquals(c7, restore(s, "e.info"))
    assertArrayEquals(c1 ++ c4, restore(s, "b"))
    // c1 is still found on its rewritten page
    assertEquals(c2.length.toLong, backup(s, "d", List(c1 -> 1, c2 -> 1)).dedupSize)

    // a run fails on a lost object file; the next one is stopped while its mark workers wait
    Files.move(s.conf.objectPath("b"), s.conf.root.resolve("b"))
    assertEquals(TaskStatus.Failure, run(s.coord.gc).tpe)
    Files.move(s.conf.root.resolve("b"), s.conf.objectPath("b"))
    // Submits eight blocking tasks to the eight-thread `io` pool, so no other work on that pool
    // runs until the returned latch is released.
    def gate() = { val g = new java.util.concurrent.CountDownLatch(1); (1 to 8).foreach(_ => s.io.execute(() => g.await())); g }
    val (f, g1) = (get(s.coord.backup.start(StartBackup("f"))), gate())
    try {
      // the put waits at the gate, and with it the backup snapshots of the next start
      s.coord.backup.put(f, "k", "v")
      val (first, second) = (s.coord.gc.start(Map.empty), s.coord.gc.start(Map.empty))
      // A start while a run is in progress is answered at once with the message "Already running".
      assertEquals(Some("Already running"), get(second).message)
      // This gate is queued behind the work already waiting, so once the first gate opens the
      // pool's threads block again and the run stays unfinished while `stop` is sent.
      val g2 = gate()
      g1.countDown()
      assertEquals(TaskStatus.Empty, get(first).tpe)
      try assertEquals(TaskStatus.Stopped, get(s.coord.gc.stop()).tpe) finally g2.countDown()
    } finally g1.countDown()
  }

  @Test def occkFindsMissingChunksAndRepairPutsThemBackFromTrash(): Unit = {
    // One root directory is used by three successive service lifetimes.
    val root = Files.createTempDirectory("si3-services")
    withServices(root) { s =>
      s.ready()
      backup(s, "a", List(c1 -> 1, c2 -> 1, c3 -> 1)) // page 1
      backup(s, "b", List(c4 -> 1)) // page 2
    }
    // while the server is down, page 1 lands in the page trash as an old version
    val conf = TestRepo.config(root)
    // Both files of page 1 are moved into the trash with the suffix ".1", so page 1 is absent from
    // the page directory on the next start.
    for (f <- List("1.pgc", "1.pg")) Files.move(conf.pageDir.resolve(f), conf.pageTrashDir.resolve(f + ".1"))
    withServices(root) { s =>
      s.ready()
      val st = run(s.coord.occk, "full" -> "")
      assertEquals(TaskStatus.Corruption, st.tpe, st.toString)
      // "a" lost c1, c2 and c3, all three on page 1; "b" is intact on page 2.
      assertEquals((List("a: missing 3 chunks among 1 pages"), false), (st.list, st.sanity))
    }

    // the result and the missing chunks outlive a restart
    withServices(root) { s =>
      s.ready()
      // `status()` of a fresh start, without a run, still reports the failed sanity and message of
      // the last run.
      val st = get(s.coord.occk.status())
      assertEquals(false, st.sanity)
      assertTrue(st.data("sanityMsg").startsWith("Checked 2/2"), st.toString)
      assertEquals(Seq("a"), get(s.coord.repair.objectList()))
      // The missing chunks are keyed by page number, here chunk ids 1 to 3 of page 1.
      assertEquals(Map("1" -> "1-3"), get(s.coord.repair.chunksList()))

      // Page 1 is restored with 3 chunks of 5000 + 3000 + 4000 = 12000 bytes.
      assertEquals(RepairStatus(List(1), 3, 12000, 0), get(s.coord.repair.start()))
      // The repair takes the old page version out of the trash, leaving it empty.
      assertEquals(Nil, names(s.conf.pageTrashDir))
      val again = run(s.coord.occk, "full" -> "")
      assertEquals((TaskStatus.Finished, true), (again.tpe, again.sanity), again.toString)
      assertArrayEquals(c1 ++ c2 ++ c3, restore(s, "a"))
      // without "full", only the objects written since the last successful run are checked
      backup(s, "c", List(c5 -> 1))
      assertEquals(Some("Checked 1/1. All objects are OK"), run(s.coord.occk).message)
    }
  }

  @Test def indexIsRebuiltFromThePagesOnStart(): Unit = {
    val root = Files.createTempDirectory("si3-services")
    withServices(root) { s =>
      s.ready()
      backup(s, "a", List(c1 -> 1, c2 -> 1))
      backup(s, "b", List(c3 -> 1))
    }
    // The index file is deleted while no services run on the root.
    Files.delete(TestRepo.config(root).indexFile)
    withServices(root) { s =>
      s.ready()
      // A dedupSize of 0 shows that c3 and c2 were both found in the index rebuilt from the pages
      // on start.
      assertEquals(0L, backup(s, "c", List(c3 -> 1, c2 -> 1)).dedupSize)
    }
  }

  @Test def pcckReportsMissingBodyAndCorruptedFlags(): Unit = withServices() { s =>
    s.ready()
    backup(s, "a", List(c1 -> 1)) // page 1
    backup(s, "b", List(c2 -> 1)) // page 2
    backup(s, "c", List(c3 -> 1, c4 -> 1)) // page 3
    // Page 2 keeps its content file but loses its body file.
    Files.delete(s.conf.pageBodyPath(2))
    // flip the lowest bit of the stored size in the flags of chunk 2 of page 3
    val flagsEnd = new DiskPageContentLoader()(s.conf).load(3).chunks(1).offset + PageBodyChunkHeaderSize + 3
    val body = Files.readAllBytes(s.conf.pageBodyPath(3))
    // XOR with 1 flips the lowest bit of that byte.
    body(flagsEnd) = (body(flagsEnd) ^ 1).toByte
    Files.write(s.conf.pageBodyPath(3), body)

    val st = run(s.coord.pcck, "full" -> "")
    assertEquals(TaskStatus.Corruption, st.tpe, st.toString)
    // Sorted because the order of the reports is not fixed.
    assertEquals(List("2: body is missing", "3: corrupted chunks"), st.list.sorted)
    assertTrue(st.message.get.startsWith("Checked 3/3"), st.toString)
    // a page deleted after the check began is skipped
    val track = new PageTrack
    track.enable()
    track.markDeleted(1)
    Files.delete(s.conf.pageContentPath(1))
    Files.delete(s.conf.pageBodyPath(1))
    assertEquals(PageConsistencyCheck.Result.OK, new PageConsistencyCheck.Impl(new DiskPageContentLoader()(s.conf), track)(s.conf)(1))
  }

  @Test def replicationCopiesAnObjectFromASourceServer(): Unit = {
    val src = Files.createTempDirectory("si3-services-src")
    withServices(src) { s =>
      s.ready()
      val sid = get(s.coord.backup.start(StartBackup("a")))
      get(s.coord.backup.put(sid, "k", "v"))
      backup(s, sid, List(c1 -> 1, c2 -> 2, c3 -> 1, c4 -> 1, c5 -> 1))
    }
    // Picks the first port in the range that can be bound on loopback and released again; `.get`
    // throws if every port is taken.
    val port = (18340 to 18399).find(p => scala.util.Try(new java.net.ServerSocket(p, 1, java.net.InetAddress.getLoopbackAddress).close()).isSuccess).get
    // the source hands out the hashes two by two, so the links of "a" span several batches
    val source = TestRepo.startServer(src, port, "-Dsi3.chunksInReplicationHashes=2")
    try withServices() { s =>
      s.ready()
      backup(s, "b", List(c1 -> 1))
      // The size is 5000 + 2 * 3000 + 4000 + 2000 + 1000 = 18000.
      assertEquals(List(ReplicationStarted("a", 1, 18000, "SUCCESS")), get(s.coord.replClient.start("a", "127.0.0.1", port, false)))
      val deadline = System.currentTimeMillis() + 60000
      var st = get(s.coord.replClient.statuses())
      // a finishing session leaves the running map before it enters the finished one
      while (st.isEmpty || st.exists(_.state == ReplStatus.Running)) {
        assertTrue(System.currentTimeMillis() < deadline, st.toString)
        Thread.sleep(50)
        st = get(s.coord.replClient.statuses())
      }
      assertEquals(List(ReplStatus.Finished), st.map(_.state), st.toString)
      assertArrayEquals(c1 ++ c2 ++ c2 ++ c3 ++ c4 ++ c5, restore(s, "a"))
      assertEquals(Some("v"), get(s.coord.objects.getValue("a", "k")))
      // c1 was already stored here
      assertEquals(10000L, get(s.coord.objects.header("a")).dedupSize)
    } finally TestRepo.stop(source)
  }

  @Test def replicationEndsWhatTheSourceFails(): Unit = withServices() { s =>
    s.ready()
    // a source that lists the objects of a pattern, starts only "ok" and answers the rest with an error
    val src = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, 0), 0)
    src.createContext("/", x => {
      def header(id: String) = s"""{"id":"$id","objectSize":0,"dedupSize":0,"linkedSize":0}"""
      val (status, body) = x.getRequestURI.getPath match {
        // Lists maxReplicateSessions + 1 objects, m0 to mN; this case must come before the next
        // one, whose pattern would also match "many".
        case "/api/objects/many" => 200 -> (0 to s.conf.maxReplicateSessions).map(i => header(s"m$i")).mkString("[", ",", "]")
        // The interpolated pattern matches any other object id and binds it to `id`.
        case s"/api/objects/$id" => 200 -> s"[${header(id)}]"
        // Only the init of "ok" succeeds; the inits of "bad" and of every m object fall through to
        // the 500 answer.
        case "/api/replication/source/init/ok" => 200 -> """{"id":"ok","sid":1,"size":0,"message":"SUCCESS"}"""
        case "/api/replication/source/1/hashes" => 200 -> ""
        case "/api/replication/source/1/map" => 200 -> "[]"
        case _ => 500 -> "boom"
      }
      x.getResponseHeaders.add("Content-Type", "application/json")
      // A length of -1 sends no body; otherwise the character count matches the bytes of this
      // ASCII text.
      x.sendResponseHeaders(status, if (body.isEmpty) -1 else body.length)
      x.getResponseBody.write(body.getBytes); x.close()
    })
    src.start()
    val port = src.getAddress.getPort
    try {
      val http = new ReplicationSourceHttpClient.Factory()(s.system, Materializer(s.system), s.conf).create("127.0.0.1", port, BBuffer(100))
      // Session 1 has no chunk path in the fake source, so it gets the 500 answer, which must not
      // be taken as chunk data.
      assertEquals(Errors.RequirementsFailed, code(http.nextChunk(1)), "an error answer is no chunk")

      val c = s.coord.replClient
      assertEquals(List(ReplicationStarted("ok", 1, 0, "SUCCESS")), get(c.start("ok", "127.0.0.1", port, false)))
      val deadline = System.currentTimeMillis() + 30000
      var st = get(c.statuses())
      while (st.exists(_.state == ReplStatus.Running)) {
        assertTrue(System.currentTimeMillis() < deadline, "a session whose source can not finish still runs")
        Thread.sleep(50)
        st = get(c.statuses())
      }
      // "ok" started, but its later requests get the 500 answer, so the session ends in Failure
      // instead of running on.
      assertEquals(List(ReplStatus.Failure), st.map(_.state), st.toString)

      // a refused start frees its worker slot once, so one of maxReplicateSessions + 1 starts waits
      assertEquals(List(-1), get(c.start("bad", "127.0.0.1", port, false)).map(_.sid))
      assertEquals(1, get(c.start("many", "127.0.0.1", port, false)).count(_.message == "PENDING"))
    } finally src.stop(0)
  }
}

object ServiceLayerTest {

  /**
   * The services of one repository under a ServerCoordinator master, built the way
   * Server.Injector.server builds them, but without the HTTP endpoint.
   */
  class Services(root: Path) extends AutoCloseable {
    /**
     * `minfree` is set to 0, presumably so that tests are not refused for lack of free disk space.
     */
    implicit val conf: MainConfig = TestRepo.config(root, Map("minfree" -> Integer.valueOf(0)))
    implicit val system: ActorSystem = ActorSystem("si3")
    /**
     * Exactly eight threads; the gates in the gc test rely on this count to block the whole pool.
     */
    implicit val io: ExecutionContextExecutorService = ExecutionContext.fromExecutorService(Executors.newFixedThreadPool(8))
    private val lock = new RepoLock(conf.lockFile)
    // The lock is held for the lifetime of these services and released in `close`, so the next
    // `Services` on the same root can take it.
    lock.acquire()
    private val injector = new Server.Injector(lock, ServerStatus.Initial("RUNNING", 0L, conf.label, conf.uuid, "test", root.toString, Nil))
    import injector.{bus, objectTrack}
    bus.publish(ServerEvent.Starting)
    /**
     * Completed only in `ready()`, which holds back the coordinator's Started event until then.
     */
    private val everythingUps = Promise[Unit]()
    private val master = ServerCoordinator.createMaster(ServerEvent.Started, everythingUps)

    /**
     * Builds the connector, index and stores in the order the test code gives.
     * `PageUpdater.updateStore` runs over the existing pages before the page cache and object
     * store are built. The for-comprehension chains the masters' futures one after another, and
     * `backupApi` is bound inside it because the replication client needs it. `get` awaits the
     * whole chain for at most 30 seconds.
     */
    val coord: ServerCoordinator = {
      val counter = DiskPageCounter.load()
      val c = get(injector.loadConnector(master, counter)).create(counter)
      val index = Index.create(new DiskIndexHeaderLoader, new DiskIndexBackend.Factory)
      PageUpdater.updateStore(new DiskLegacyPageContentScanner(), c.pageIterator, c.pageModifier)
      val pages = CachedPageStore(c.contentLoader)
      val objects = ObjectService.loadStore(c.objectLoader, c.objectRewriter, objectTrack)
      val encrypt = LoadEncryptionFactory()
      val chunkReader = new DiskChunkReader.Factory(pages, encrypt)
      val corrupts = new DiskObjectCorruptionsStore.Impl
      get(for {
        indexRef <- injector.indexMaster(master, index, counter)
        occk <- injector.occkMaster(master, c, objects, pages, corrupts)
        pcck <- injector.pcckMaster(master, c)
        gc <- injector.gcMaster(master, c, counter, index, objects, pages)
        restore <- injector.restoreMaster(master, c, objects, chunkReader, pages, encrypt)
        backup <- injector.backupMaster(master, c, index, objects, pages, counter, encrypt)
        backupApi = new BackupService(backup)
        repair <- injector.repairMaster(master, c, corrupts, index, pages)
        replClient <- injector.replClientMaster(master, backupApi, objects)
        replSource <- injector.replSourceMaster(master, c, objects, chunkReader, pages)
      } yield new ServerCoordinator(master, objects, new IndexService(indexRef), backupApi, new RestoreService(restore),
        new ServerTaskActor(gc), new ServerTaskActor(occk), new ServerTaskActor(pcck), new ReplicationService.Client(replClient),
        new ReplicationService.Source(replSource), new PurgeTrashService.Impl(c.purgeTrash), new RepairService(repair)))
    }

    /** What Server.Injector.start does last; the coordinator then publishes Started once the index is ready. */
    def ready(): Unit = {
      // Reindex is published before the promise completes. The wait ends when the status file
      // reads RUNNING, within 30 seconds.
      bus.publish(ServerEvent.Reindex)
      everythingUps.success(())
      val deadline = System.currentTimeMillis() + 30000
      while (!(Files.exists(conf.statusFile) && Files.readString(conf.statusFile).startsWith("RUNNING"))) {
        assertTrue(System.currentTimeMillis() < deadline, "server did not get ready")
        Thread.sleep(50)
      }
    }

    override def close(): Unit = {
      // The actor system is terminated before the pool that its work may use is shut down and
      // before the lock is released.
      Await.ready(system.terminate(), 30.seconds)
      io.shutdown()
      lock.close()
    }
  }

  /**
   * The default root is evaluated on each call, so each call without a root gets a new temporary
   * directory.
   */
  def withServices(root: Path = Files.createTempDirectory("si3-services"))(f: Services => Unit): Unit = {
    val s = new Services(root)
    try f(s) finally s.close()
  }

  /**
   * Waits at most 30 seconds and rethrows the future's failure.
   */
  def get[T](f: Future[T]): T = Await.result(f, 30.seconds)

  /**
   * Fails the test if the future succeeds or fails with anything other than a ServerException;
   * returns that exception's error code.
   */
  def code(f: Future[_]): String = assertThrows(classOf[ServerException], () => { get(f); () }).code

  /**
   * `java.util.Random` with a fixed seed returns the same bytes on every run.
   */
  def data(seed: Int, size: Int): Array[Byte] = {
    val a = new Array[Byte](size)
    new java.util.Random(seed).nextBytes(a)
    a
  }

  /** Like a client: tests the hashes of all chunks (data, repetitions), then sends the data of those the server lacks, in order. */
  def send(s: Services, sid: Int, chunks: List[(Array[Byte], Int)]): Unit = {
    // Each entry is 22 bytes: a 2-byte repetition count and a 20-byte SHA-1.
    val hashes = BBuffer(22 * chunks.size)
    chunks.foreach((d, n) => hashes.putShort(n.toShort).put(MessageDigest.getInstance("SHA-1").digest(d)))
    // The first element of the answer is a bitset of the indexes of the entries the server lacks.
    val missing = new BufferedBitset(get(s.coord.backup.testHashes(sid, hashes.flip()))._1)
    // Data goes out once per missing entry in list order, even when its repetition count is above
    // 1.
    for (((d, _), i) <- chunks.zipWithIndex if missing.contains(i)) get(s.coord.backup.append(sid, BBuffer(d)))
  }

  def backup(s: Services, sid: Int, chunks: List[(Array[Byte], Int)]): ObjectHeader = {
    send(s, sid, chunks)
    get(s.coord.backup.finish(sid))
  }

  def backup(s: Services, id: String, chunks: List[(Array[Byte], Int)]): ObjectHeader =
    backup(s, get(s.coord.backup.start(StartBackup(id))), chunks)

  /**
   * Reads 4096 bytes at a time until the service answers with an empty buffer. Each buffer is
   * copied from its backing array starting at `arrayOffset + position`.
   */
  def readAll(s: Services, sid: Int): Array[Byte] = {
    val out = new java.io.ByteArrayOutputStream()
    var bb = get(s.coord.restore.read(sid, 4096))
    while (bb.hasRemaining) {
      out.write(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining())
      bb = get(s.coord.restore.read(sid, 4096))
    }
    out.toByteArray
  }

  def restore(s: Services, id: String): Array[Byte] = {
    val sid = get(s.coord.restore.start(id))
    // The session is closed even when a read fails.
    try readAll(s, sid) finally get(s.coord.restore.close(sid))
  }

  /** Starts the task and polls its status until it no longer runs. */
  def run(task: ServerTaskApi, args: (String, String)*): TaskStatus = {
    get(task.start(args.toMap))
    val deadline = System.currentTimeMillis() + 60000
    var st = get(task.status())
    // Polls every 50 ms while the status type is Info, failing the test after 60 seconds.
    while (st.tpe == TaskStatus.Info) {
      assertTrue(System.currentTimeMillis() < deadline, s"task still running: $st")
      Thread.sleep(50)
      st = get(task.status())
    }
    st
  }

  /**
   * Sorted so that comparisons do not depend on directory order; `Using` closes the listing
   * stream.
   */
  def names(dir: Path): List[String] = Using.resource(Files.list(dir))(_.iterator().asScala.map(_.getFileName.toString).toList.sorted)
}
