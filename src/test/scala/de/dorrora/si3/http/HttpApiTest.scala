/*
 * Drives the si3 HTTP API end to end against two server processes that are started once for the
 * whole class. One server runs on a plain temporary repository. The other runs on a second
 * repository whose ini file sets its label, fast compression and two chunks per replication hashes
 * request, and it encrypts with AES. Tests talk to the servers through TestRepo's request helpers
 * and the JSON accessors defined here. Where the API cannot show an effect, such as the trash or
 * raw page bytes, they read repository files directly. All tests share both repositories, so each
 * test uses its own id prefix and filters listings by that prefix.
 */
package de.dorrora.si3.http

import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets.{ISO_8859_1, UTF_8}
import java.nio.file.{Files, Path}
import java.util.concurrent.{CompletableFuture, TimeUnit}

import de.dorrora.si3.TestRepo
import de.dorrora.si3.TestRepo._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance, Timeout}
import spray.json._

import scala.jdk.CollectionConverters._

/**
 * Every HTTP job against servers started by Main in their own JVMs: the main server, and a second one on another
 * repository (AES encryption, settings from an ini file) as replication source.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@Timeout(value = 120, unit = TimeUnit.SECONDS)
class HttpApiTest {
  /**
   * Fixed ports of the main server (P1) and the replication source (P2); a third port is used only
   * by the test that expects a second server on root1 to be refused.
   */
  val P1 = 18101
  val P2 = 18102
  /**
   * Repository roots and server processes stay null until startServers runs; the PER_CLASS
   * lifecycle lets these instance fields survive from test to test.
   */
  var root1: Path = _
  var root2: Path = _
  var s1: Process = _
  var s2: Process = _

  /**
   * Runs once before all tests, because PER_CLASS allows a non-static BeforeAll.
   */
  @BeforeAll def startServers(): Unit = {
    root1 = Files.createTempDirectory("si3-http-main")
    root2 = Files.createTempDirectory("si3-http-source")
    // The ini file sits beside root2 as a sibling named after it with ".ini", and its path is
    // passed to the second server through -Dconfig.inifile.
    val ini = Files.writeString(root2.resolveSibling(root2.getFileName.toString + ".ini"),
      "[DEDUP]\nlabel = \"replica source\"\ncompression = fast\nchunksInReplicationHashes = 2\n")
    // Starts the second server on another thread so that both JVMs boot in parallel; get() below
    // joins it after the first has started.
    val second = CompletableFuture.supplyAsync(() => TestRepo.startServer(root2, P2, s"-Dconfig.inifile=$ini",
      "-Dsi3.encryption=AES", "-Dsecure.phase=first phrase,older phrase"))
    s1 = TestRepo.startServer(root1, P1)
    s2 = second.get()
    // Both servers must answer HTTP before any test runs, and awaitRunning then waits on each
    // repository in turn.
    assertTrue(TestRepo.answers(P1) && TestRepo.answers(P2), "both servers answer")
    Seq(root1, root2).foreach(TestRepo.awaitRunning)
  }

  /**
   * Skips processes and roots that stayed null because startup failed. It deletes each root
   * together with its ".log" and ".ini" siblings.
   */
  @AfterAll def stopServers(): Unit = {
    for (p <- Seq(s1, s2) if p != null) TestRepo.stop(p)
    for (r <- Seq(root1, root2) if r != null; f <- Seq(r, r.resolveSibling(r.getFileName.toString + ".log"),
      r.resolveSibling(r.getFileName.toString + ".ini"))) TestRepo.deleteTree(f)
  }

  /**
   * Map apply on the fields throws if the name is missing, and asInstanceOf throws when the value
   * has another JSON type, so a malformed response fails the test at the access.
   */
  def field(js: JsValue, name: String): JsValue = js.asJsObject.fields(name)
  def str(js: JsValue, name: String): String = field(js, name).asInstanceOf[JsString].value
  def long(js: JsValue, name: String): Long = field(js, name).asInstanceOf[JsNumber].value.toLong
  /**
   * Accepts both listing shapes: an array of bare id strings, as "/objects/<pattern>/id" returns,
   * and an array of objects carrying an "id" field.
   */
  def ids(list: JsValue): Set[String] = list.asInstanceOf[JsArray].elements.map {
    case JsString(id) => id
    case o => str(o, "id")
  }.toSet
  /**
   * Reads an object's key-value map as a set of pairs, so the order of the server's array does not
   * matter.
   */
  def keyValues(port: Int, id: String): Set[(String, String)] =
    okJson(port, "GET", s"/object/$id/map").asInstanceOf[JsArray].elements.map(kv => str(kv, "key") -> str(kv, "value")).toSet
  def backupSessions(port: Int): Set[(Long, String)] =
    okJson(port, "GET", "/backup").asInstanceOf[JsArray].elements.map(s => long(s, "sid") -> str(s, "id")).toSet

  /**
   * Server-side failures arrive as status 500 with a UTF-8 JSON body whose "code" field names the
   * error.
   */
  def assertError(code: String, r: HttpResponse[Array[Byte]]): Unit = {
    assertEquals(500, r.statusCode())
    assertEquals(code, str(new String(r.body(), UTF_8).parseJson, "code"))
  }

  /**
   * The main server reports the default label "si3", while the second must report the label from
   * its ini file.
   */
  @Test def statusReportsServerStateAndConfiguration(): Unit = {
    val s = okJson(P1, "GET", "/status")
    assertEquals("RUNNING", str(s, "status"))
    assertEquals(root1.toString, str(s, "path"))
    assertEquals("si3", str(s, "label"))
    assertTrue(long(field(s, "index"), "size") > 0)
    assertTrue(long(field(s, "space"), "storeSpace") > 0)
    // The runningTasks object must have exactly these five task names as keys.
    assertEquals(Set("BACKUP", "RESTORE", "GC", "OCCK", "PCCK"), field(s, "runningTasks").asJsObject.fields.keySet)
    // the [DEDUP] section of the ini file wins over reference.conf
    assertEquals("replica source", str(okJson(P2, "GET", "/status"), "label"))
  }

  /**
   * Chunk a appears once and b twice, giving an object of 5000 + 2 × 3000 = 11000 bytes. Only 5000
   * + 3000 = 8000 distinct bytes are new, which is the first dedupSize.
   */
  @Test def bufferedBackupDeduplicatesSecondObjectAndAborts(): Unit = {
    val a = randomBytes(1, 5000)
    val b = randomBytes(2, 3000)
    val chunks = Seq(a -> 1, b -> 2)
    val sid = ok(P1, "POST", "/backup", """{"id":"bk-1","overwrite":false}""")
    // With a fresh session, the hashes response is the single byte 3 when both chunks must be
    // sent.
    assertArrayEquals(Array[Byte](3), call(P1, "PUT", s"/backup/$sid/hashes", hashes(chunks)).body(), "both chunks missing")
    ok(P1, "PUT", s"/backup/$sid/append", a)
    ok(P1, "PUT", s"/backup/$sid/append", b)
    ok(P1, "PUT", s"/backup/$sid", """{"key":"owner","value":"me"}""")
    assertTrue(backupSessions(P1).contains(sid.toLong -> "bk-1"))
    val first = okJson(P1, "DELETE", s"/backup/$sid")
    assertEquals(11000, long(first, "objectSize"))
    assertEquals(8000, long(first, "dedupSize"))

    val sid2 = ok(P1, "POST", "/backup", """{"id":"bk-2","overwrite":false}""")
    // The second backup announces the same chunks and gets 0, so nothing is appended, and all
    // 11000 bytes count as linked rather than deduplicated.
    assertArrayEquals(Array[Byte](0), call(P1, "PUT", s"/backup/$sid2/hashes", hashes(chunks)).body(), "nothing missing")
    val second = okJson(P1, "DELETE", s"/backup/$sid2")
    assertEquals(11000, long(second, "objectSize"))
    assertEquals(0, long(second, "dedupSize"))
    assertEquals(11000, long(second, "linkedSize"))
    assertArrayEquals(content(chunks), restore(P1, "bk-2"))
    // The key value set during bk-1's session is stored on bk-1.
    assertEquals(Set("owner" -> "me"), keyValues(P1, "bk-1"))

    val sid3 = ok(P1, "POST", "/backup", """{"id":"bk-3","overwrite":false}""")
    call(P1, "PUT", s"/backup/$sid3/hashes", hashes(Seq(randomBytes(3, 100) -> 1)))
    assertEquals("bk-3", str(okJson(P1, "DELETE", s"/backup/$sid3/abort"), "id"))
    // Only "bk-" sessions are checked, because other tests may hold sessions open on the shared
    // server.
    assertEquals(Set(), backupSessions(P1).filter(_._2.startsWith("bk-")), "finished and aborted sessions are closed")
    // an aborted backup can be tried again
    ok(P1, "DELETE", s"/backup/${ok(P1, "POST", "/backup", """{"id":"bk-3","overwrite":true}""")}/abort")
  }

  /**
   * Expected outcomes in order: a taken id without overwrite is refused; a request missing
   * overwrite gets 400; an unknown session id is refused. With overwrite true a session opens on a
   * taken id, but a second session on the same id is refused. A chunk not announced by hashes is
   * refused, and a second append of the same chunk fails. The finished object replaces bf-1's
   * data.
   */
  @Test def backupRefusesTakenIdsUnknownSessionsAndUnexpectedChunks(): Unit = {
    val x = randomBytes(10, 1000)
    backup(P1, "bf-1", Seq(randomBytes(11, 10) -> 1))
    assertError("OBJECT_ALREADY_EXISTS", call(P1, "POST", "/backup", """{"id":"bf-1","overwrite":false}"""))
    assertEquals(400, call(P1, "POST", "/backup", """{"id":"bf-2"}""").statusCode(), "overwrite is required")
    assertError("SESSION_NOT_FOUND", call(P1, "PUT", "/backup/99999/append", x))

    val sid = ok(P1, "POST", "/backup", """{"id":"bf-1","overwrite":true}""")
    assertError("OBJECT_ALREADY_EXISTS", call(P1, "POST", "/backup", """{"id":"bf-1","overwrite":true}"""))
    call(P1, "PUT", s"/backup/$sid/hashes", hashes(Seq(x -> 1)))
    assertError("REQUIREMENTS_FAILED", call(P1, "PUT", s"/backup/$sid/append", randomBytes(12, 1000)))
    ok(P1, "PUT", s"/backup/$sid/append", x)
    assertError("SERVER_ERROR", call(P1, "PUT", s"/backup/$sid/append", x))
    assertEquals(1000, long(okJson(P1, "DELETE", s"/backup/$sid"), "objectSize"))
    assertArrayEquals(x, restore(P1, "bf-1"), "overwritten")
  }

  /**
   * The three chunks give 5000 + 3 × 3000 + 700 = 14700 bytes. The position moves 6000 after the
   * read, 10500 after the skip, 12000 after the next read. The large skip then moves only 14700 −
   * 12000 = 2700 bytes, and a read at the end returns no bytes.
   */
  @Test def restoreReadsSkipsRewindsAndGetsValues(): Unit = {
    val chunks = Seq(randomBytes(20, 5000) -> 1, randomBytes(21, 3000) -> 3, randomBytes(22, 700) -> 1)
    val all = content(chunks)
    backup(P1, "rs-1", chunks, Map("k" -> "v"))
    val sid = ok(P1, "POST", "/restore", """{"id":"rs-1"}""")
    def read(n: Int) = call(P1, "GET", s"/restore/$sid/read/$n").body()
    assertArrayEquals(all.take(6000), read(6000))
    assertEquals("4500", ok(P1, "PUT", s"/restore/$sid/skip/4500"))
    assertArrayEquals(all.slice(10500, 12000), read(1500))
    assertEquals("2700", ok(P1, "PUT", s"/restore/$sid/skip/100000"), "skips only up to the end")
    assertEquals(0, read(10).length)
    ok(P1, "PUT", s"/restore/$sid/rewind")
    assertArrayEquals(all, read(100000))
    assertEquals("v", ok(P1, "GET", s"/restore/$sid/get/k"))
    // An absent key reads as an empty body, not as an error.
    assertEquals("", ok(P1, "GET", s"/restore/$sid/get/none"))
    ok(P1, "DELETE", s"/restore/$sid")
    assertError("SESSION_NOT_FOUND", call(P1, "GET", s"/restore/$sid/read/10"))
    assertError("OBJECT_NOT_FOUND", call(P1, "POST", "/restore", """{"id":"rs-none"}"""))
  }

  /**
   * ob-1 holds chunk x twice, so its size is 2 × 1000 = 2000.
   */
  @Test def objectHeaderListsSizeAndKeyValues(): Unit = {
    val x = randomBytes(30, 1000)
    backup(P1, "ob-1", Seq(x -> 2), Map("a" -> "1"))
    backup(P1, "ob-2", Seq(x -> 1))
    val h = okJson(P1, "GET", "/object/ob-1")
    assertEquals("ob-1", str(h, "id"))
    assertEquals(2000, long(h, "objectSize"))
    assertEquals(JsFalse, field(h, "legacy"))
    assertEquals("2000", ok(P1, "GET", "/object_size/ob-1"))
    assertEquals(Set("ob-1", "ob-2"), ids(okJson(P1, "GET", "/objects/ob-*")))
    // %3F is the URL-encoded "?", a one-character wildcard, so "o?-2" matches ob-2 only.
    assertEquals(Set("ob-2"), ids(okJson(P1, "GET", "/objects/o%3F-2/id")))
    assertError("OBJECT_NOT_FOUND", call(P1, "GET", "/object/ob-none"))
    assertError("OBJECT_NOT_FOUND", call(P1, "GET", "/object_size/ob-none"))

    assertEquals("1", ok(P1, "GET", "/object/ob-1/get/a"))
    ok(P1, "PUT", "/object/ob-1/set", """{"key":"b","value":"2"}""")
    ok(P1, "PUT", "/object/ob-1/set", """{"key":"a","value":"3"}""")
    assertEquals(Set("a" -> "3", "b" -> "2"), keyValues(P1, "ob-1"))
    ok(P1, "DELETE", "/object/ob-1/clear/a")
    assertEquals(Set("b" -> "2"), keyValues(P1, "ob-1"))
    assertEquals("", ok(P1, "GET", "/object/ob-1/get/a"))
    assertArrayEquals(content(Seq(x -> 2)), restore(P1, "ob-1"), "key values leave the data alone")
  }

  /**
   * Six objects of 100 bytes each. "rm-c?" matches rm-c1 but not rm-keep. The async delete answers
   * at once with its pattern, so the listing is polled until only rm-keep remains.
   */
  @Test def objectsRemovedByPatternByPatternsAndAsync(): Unit = {
    for (id <- Seq("rm-a1", "rm-a2", "rm-b1", "rm-c1", "rm-d1", "rm-keep")) backup(P1, id, Seq(randomBytes(40, 100) -> 1))
    assertEquals(Set("rm-a1", "rm-a2"), ids(okJson(P1, "DELETE", "/objects/rm-a*")))
    assertEquals(Set("rm-b1", "rm-c1"), ids(okJson(P1, "DELETE", "/patterns/rm-b*/rm-c%3F")))
    assertEquals(JsArray(JsString("rm-d*")), okJson(P1, "DELETE", "/delete_async/rm-d*"))
    eventually("the async removal")(Some(ids(okJson(P1, "GET", "/objects/rm-*/id"))).filter(_ == Set("rm-keep")))
    // The removed object's file goes into trash/objects under its id followed by a dot and a
    // suffix.
    assertTrue(Files.list(root1.resolve("trash/objects")).iterator().asScala.exists(_.getFileName.toString.startsWith("rm-d1.")))
    assertError("OBJECT_NOT_FOUND", call(P1, "POST", "/restore", """{"id":"rm-a1"}"""))
  }

  /** Waits until the task is neither running nor in the state it had before its start. */
  def finishedTask(task: String): JsValue =
    // Polls the task's GET endpoint until its "type" is neither "info" (running) nor "empty"
    // (never run), and returns that status.
    eventually(s"$task to finish")(Some(okJson(P1, "GET", s"/$task")).filter(s => !Set("info", "empty").contains(str(s, "type"))))

  /**
   * gc-gone and gc-kept share chunk x, so deleting gc-gone leaves only its second chunk as
   * garbage. GC must rewrite a nonzero count and still restore gc-kept.
   */
  @Test def gcOcckAndPcckStartReportAndStop(): Unit = {
    val x = randomBytes(50, 4000)
    backup(P1, "gc-gone", Seq(x -> 1, randomBytes(51, 4000) -> 1))
    backup(P1, "gc-kept", Seq(x -> 1))
    ok(P1, "DELETE", "/objects/gc-gone")

    // Starting GC returns the status it had before the start, which is "empty" when GC has not run
    // before.
    assertEquals("empty", str(okJson(P1, "POST", "/gc"), "type"))
    val gc = finishedTask("gc")
    assertEquals("finished", str(gc, "type"))
    assertTrue(str(gc, "message").matches(".*rewritten=[1-9].*"), str(gc, "message"))
    assertArrayEquals(x, restore(P1, "gc-kept"))
    assertEquals(200, call(P1, "DELETE", "/gc").statusCode())

    for ((task, allOk) <- Seq("occk" -> "All objects are OK", "pcck" -> "All pages are OK")) {
      okJson(P1, "POST", s"/$task?full")
      val s = finishedTask(task)
      assertEquals("finished", str(s, "type"), s.toString)
      assertEquals("Full", str(s, "mode"))
      assertTrue(str(s, "message").endsWith(allOk), str(s, "message"))
      // Stopping a task that is not running returns its last status unchanged.
      assertEquals(s, okJson(P1, "DELETE", s"/$task"), "stopping an idle task gives its last status")
    }
    okJson(P1, "POST", "/occk?id=gc-kept")
    // Waits until the status is no longer the full run's status and shows a finished run.
    val selective = eventually("the selective occk")(Some(okJson(P1, "GET", "/occk")).filter(s => str(s, "mode") != "Full" &&
      str(s, "type") == "finished"))
    assertEquals("Selective: gc-kept", str(selective, "mode"))
    assertTrue(str(selective, "message").startsWith("Checked 1/1"), str(selective, "message"))
  }

  /**
   * rp-1 and rp-2 share a chunk, and rp-1 carries a key value that must reach the main server
   * along with the data.
   */
  @Test def replicationOfObjectsByPatternWithStatusesAndAbort(): Unit = {
    val shared = randomBytes(70, 3000)
    val rp1 = Seq(randomBytes(71, 5000) -> 1, shared -> 3, randomBytes(72, 200) -> 1)
    val rp2 = Seq(shared -> 1, randomBytes(73, 4000) -> 1)
    backup(P2, "rp-1", rp1, Map("origin" -> "source"))
    backup(P2, "rp-2", rp2)
    def start(pattern: String): Vector[JsValue] = okJson(P1, "POST", "/replication/client",
      s"""{"id":"$pattern","host":"127.0.0.1","port":$P2,"watch":false}""").asInstanceOf[JsArray].elements

    // an object with an open backup session is not replicated
    val open = ok(P1, "POST", "/backup", """{"id":"rp-1","overwrite":false}""")
    // The main server has an open backup session on rp-1, so the client refuses that replication:
    // its status has sid −1 and the message BACKUP_SESSION_FAILURE.
    val refused = start("rp-1").head
    assertEquals(-1, long(refused, "sid"))
    assertEquals("BACKUP_SESSION_FAILURE", str(refused, "message"))
    ok(P1, "DELETE", s"/backup/$open/abort")
    ok(P1, "DELETE", "/objects/rp-1")

    // "rp-?" matches rp-1 and rp-2 but not rp-big, which is backed up later.
    val started = start("rp-?").map(s => str(s, "id") -> long(s, "sid")).toMap
    assertEquals(Set("rp-1", "rp-2"), started.keySet)
    // Statuses accumulate over polls, because each finished session appears in only one listing,
    // as the assertion after the restores checks.
    var finished = Map.empty[String, Long]
    eventually("the replications to finish") {
      for (s <- okJson(P1, "GET", "/replication/client").asInstanceOf[JsArray].elements if str(s, "state") == "finished") {
        assertEquals("127.0.0.1:" + P2, str(s, "source"))
        finished += str(s, "id") -> long(s, "sid")
      }
      Option(finished).filter(_.size == 2)
    }
    assertEquals(started, finished, "statuses report the sessions under the ids given at their start")
    assertArrayEquals(content(rp1), restore(P1, "rp-1"))
    assertArrayEquals(content(rp2), restore(P1, "rp-2"))
    assertEquals(Set("origin" -> "source"), keyValues(P1, "rp-1"))
    assertEquals(JsArray(), okJson(P1, "GET", "/replication/client"), "finished sessions are reported once")

    // a long replication (2 hashes a request) stops on abort
    val big = (1 to 150).map(i => randomBytes(1000 + i, 100) -> 1)
    backup(P2, "rp-big", big)
    val sid = long(start("rp-big").head, "sid")
    assertTrue(okJson(P1, "GET", "/replication/client").asInstanceOf[JsArray].elements
      .exists(s => long(s, "sid") == sid && str(s, "id") == "rp-big" && str(s, "state") == "running"))
    ok(P1, "DELETE", s"/replication/client/$sid")
    assertTrue(long(okJson(P1, "GET", "/object/rp-big"), "objectSize") < 15000, "the object is left incomplete")
    def statuses = okJson(P1, "GET", "/replication/client").asInstanceOf[JsArray].elements.filter(s => long(s, "sid") == sid)
    val aborted = eventually("the aborted session to end")(statuses.find(s => str(s, "state") != "running"))
    assertEquals("failure", str(aborted, "state"))
    assertTrue(str(aborted, "error").contains("Aborted"), aborted.toString)
    assertEquals(Vector(), statuses, "an aborted session is reported once")
    ok(P1, "DELETE", s"/replication/client/$sid/clear")
    // An unknown replication sid is answered with status 500.
    assertEquals(500, call(P1, "DELETE", "/replication/client/99999").statusCode())

    // overlapping chunk requests of one source session each get a whole chunk
    val src = long(okJson(P2, "PUT", "/replication/source/init/rp-big"), "sid")
    // Hashes are kept as Seq because arrays compare by reference; a Set of arrays would never
    // match a fresh hash.
    val hashes = big.map(c => sha1(c._1).toSeq).toSet
    // Keeps asking the source session for hashes until it returns an empty body. After each batch
    // it sends two chunk requests at once, and each body must be one whole chunk whose SHA-1 is
    // among rp-big's chunk hashes.
    while (call(P2, "PUT", s"/replication/source/$src/hashes").body().nonEmpty)
      for (r <- Seq.fill(2)(CompletableFuture.supplyAsync(() => call(P2, "PUT", s"/replication/source/$src/chunk"))).map(_.get()))
        assertTrue(r.statusCode() == 200 && hashes(sha1(r.body()).toSeq), s"${r.statusCode()}: ${r.body().length} bytes")
    ok(P2, "DELETE", s"/replication/source/$src")
  }

  /**
   * Setting and clearing the key leave key-value copies in the trash besides the deleted object.
   */
  @Test def purgeRemovesTrashOlderThanTm(): Unit = {
    backup(P1, "pu-1", Seq(randomBytes(60, 500) -> 1), Map("k" -> "v"))
    ok(P1, "PUT", "/object/pu-1/set", """{"key":"k","value":"w"}""")
    ok(P1, "DELETE", "/object/pu-1/clear/k")
    ok(P1, "DELETE", "/objects/pu-1")
    def trash = Files.list(root1.resolve("trash/objects")).count()
    // tm=1000 is 1 s after the epoch, so no trash entry is older and the purge count is "0". A
    // purge without tm then removes everything and returns a count above zero.
    assertEquals("0", ok(P1, "POST", "/purge?tm=1000"), "nothing is older than 1 s after the epoch")
    assertTrue(trash > 0)
    assertTrue(ok(P1, "POST", "/purge").toLong > 0)
    assertEquals(0, trash)
    assertEquals(0, long(okJson(P1, "GET", "/status"), "trashSize"), "the trash size counts the key value copies")
  }

  @Test def compressedAndEncryptedBackupsRestore(): Unit = {
    // 31 bytes × 2000 = 62000 bytes of repeated text, so compression must bring dedupSize under
    // 6200.
    val text = ("si3 compresses this line well. " * 2000).getBytes(UTF_8)
    val high = backup(P1, "cz-high", Seq(text -> 1), comp = "high")
    assertTrue(long(high, "dedupSize") < text.length / 10, high.toString)
    assertArrayEquals(text, restore(P1, "cz-high"))

    // the second server compresses (ini: fast) and encrypts (AES) its chunks
    val fast = backup(P2, "cz-fast", Seq(text -> 1))
    assertTrue(long(fast, "dedupSize") < text.length / 10, fast.toString)
    assertArrayEquals(text, restore(P2, "cz-fast"))
    val secret = ("top secret payload " * 100).getBytes(UTF_8)
    // Compression is off for enc-1, so only encryption can keep the plaintext out of the pages.
    backup(P2, "enc-1", Seq(secret -> 1), comp = "none")
    assertArrayEquals(secret, restore(P2, "enc-1"))
    // Pages are decoded as ISO-8859-1 so that every byte maps to one character and the plaintext
    // search runs over the raw bytes.
    for (page <- Files.list(root2.resolve("pages")).iterator().asScala)
      assertFalse(new String(Files.readAllBytes(page), ISO_8859_1).contains("top secret payload"), page.toString)
  }

  @Test def secondServerOnTheSameRepositoryIsRefused(): Unit = {
    // A second server on root1 must exit by itself within 60 seconds. If it does not, it is
    // stopped before the assertion so that no process is left behind.
    val p = TestRepo.startServer(root1, 18103)
    val exited = p.waitFor(60, TimeUnit.SECONDS)
    if (!exited) TestRepo.stop(p)
    assertTrue(exited, "the second server exits")
    // Exit code 2 is the code this test names REPOSITORY_LOCKED.
    assertEquals(2, p.exitValue(), "REPOSITORY_LOCKED exit code")
    assertTrue(TestRepo.answers(P1), "the first server keeps serving")
  }
}
