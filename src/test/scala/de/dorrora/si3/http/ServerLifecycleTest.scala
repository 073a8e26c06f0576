package de.dorrora.si3.http

import java.nio.file.{Files, Path}
import java.util.concurrent.TimeUnit

import de.dorrora.si3.TestRepo
import de.dorrora.si3.TestRepo._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{Test, Timeout}
import spray.json._

/**
 * Stopping and restarting Main on one repository: SIGTERM, and repair of a page lost while the server was down.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS)
class ServerLifecycleTest {

  /** Runs `f` with a server on `root`, stopped by SIGTERM afterwards. */
  def withServer(root: Path, port: Int, options: String*)(f: => Unit): Unit = {
    val p = TestRepo.startServer(root, port, options: _*)
    try { assertTrue(TestRepo.answers(port), s"server on $port answers"); TestRepo.awaitRunning(root); f }
    finally if (p.isAlive) TestRepo.stop(p)
  }

  def inTemp(f: Path => Unit): Unit = {
    val root = Files.createTempDirectory("si3-lifecycle")
    try f(root)
    finally for (r <- Seq(root, root.resolveSibling(root.getFileName.toString + ".log"))) TestRepo.deleteTree(r)
  }

  @Test def sigtermHaltsServerAndReleasesLock(): Unit = inTemp { root =>
    val data = randomBytes(1, 2000)
    withServer(root, 18111) { backup(18111, "kept", Seq(data -> 1)) }
    assertEquals("HALTED", Files.readAllLines(root.resolve("status")).get(0))
    // the endpoint type "thrift", which the configuration accepts, is served as well
    withServer(root, 18112, "-Dsi3.endpoint=thrift") { assertArrayEquals(data, restore(18112, "kept")) }
  }

  @Test def repairRestoresChunksOfALostPageFromTrash(): Unit = inTemp { root =>
    val chunks = Seq(randomBytes(2, 3000) -> 1, randomBytes(3, 1000) -> 2)
    withServer(root, 18113) { backup(18113, "lost", chunks) }
    // the only page goes to the page trash, where a page rewrite leaves old versions
    for (f <- Seq("1.pgc", "1.pg")) Files.move(root.resolve("pages").resolve(f), root.resolve("trash/pages").resolve(s"$f.1"))
    val P = 18114
    withServer(root, P) {
      assertEquals(JsArray(), okJson(P, "GET", "/repair/objects"))
      ok(P, "POST", "/occk?full")
      val occk = eventually("occk to finish")(Some(okJson(P, "GET", "/occk").asJsObject).filter(_.fields("type") != JsString("info")))
      assertEquals(JsString("corruption"), occk.fields("type"), occk.toString)
      assertEquals(JsFalse, okJson(P, "GET", "/status").asJsObject.fields("sanity"))
      assertEquals(JsArray(JsString("lost")), okJson(P, "GET", "/repair/objects"))
      assertEquals(Set("1"), okJson(P, "GET", "/repair/chunks").asJsObject.fields.keySet)

      val repair = okJson(P, "POST", "/repair").asJsObject.fields
      assertEquals(JsString("1"), repair("effectedPages"))
      assertEquals(JsNumber(2), repair("repairedChunks"))
      assertEquals(JsNumber(0), repair("notRepairedChunks"))
      assertEquals(JsNumber(4000), repair("totalBytesInData"))
      assertEquals(JsArray(), okJson(P, "GET", "/repair/objects"))
      assertEquals(JsObject(), okJson(P, "GET", "/repair/chunks"))
      assertArrayEquals(content(chunks), restore(P, "lost"))
    }
  }
}
