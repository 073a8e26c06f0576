/*
 * Tests the storage core directly, without the HTTP server. Each test builds a fresh repository
 * through Core, wired as the server wires it, then drives buffered or streaming backups and
 * restores and checks sizes, page files, chunk flags and restored bytes. The companion object
 * holds the data builders and the client-side helpers hashList and framed, which shape input the
 * way the backup code reads it. Every repository is recorded so that cleanUp can delete it and
 * reset the global encryption state after each test.
 */
package de.dorrora.si3.dedup

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.nio.ByteBuffer
import java.nio.channels.{Channels, ReadableByteChannel}
import java.nio.file.{Files, Path}
import java.security.MessageDigest
import java.util.Random

import scala.concurrent.ExecutionContext
import scala.jdk.CollectionConverters._
import scala.util.Using

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import de.dorrora.si3.{LoadEncryptionFactory, MainConfig, TestRepo}
import de.dorrora.si3.cache.CachedPageStore
import de.dorrora.si3.common.{BBuffer, Errors, EventBus, Hash, MaxChunkSize, ServerException}
import de.dorrora.si3.connector.api.compress.{EmptyCompression, FastLZ4Compression, HighLZ4Compression}
import de.dorrora.si3.connector.api.encryption.{AesCipher, Encryption}
import de.dorrora.si3.connector.api.obj.{DeletedObjectsTrack, ObjectHeader}
import de.dorrora.si3.connector.api.page.{PageLock, PageTrack}
import de.dorrora.si3.connector.disk.DiskConnectorContainer
import de.dorrora.si3.connector.disk.chunk.DiskChunkReader
import de.dorrora.si3.connector.disk.index.{DiskIndexBackend, DiskIndexHeaderLoader}
import de.dorrora.si3.connector.disk.page.DiskPageCounter
import de.dorrora.si3.dedup.backup.{Backup, StartBackup, StreamingBackup}
import de.dorrora.si3.dedup.index.Index
import de.dorrora.si3.dedup.restore.Restore
import de.dorrora.si3.server.actors.obj.ObjectService

object StorageCoreTest {

  def sha1(b: Array[Byte]): Array[Byte] = MessageDigest.getInstance("SHA-1").digest(b)

  /**
   * Seeded, so equal arguments give equal bytes, and the data is the same on every run.
   */
  def random(seed: Long, n: Int): Array[Byte] = { val a = new Array[Byte](n); new Random(seed).nextBytes(a); a }

  /** Compressible: random words from a small vocabulary. */
  def text(seed: Long, n: Int): Array[Byte] = {
    val rnd = new Random(seed)
    val words = Array("page ", "chunk ", "index ", "object ", "restore ", "backup ")
    val sb = new StringBuilder
    // Appends whole words until the length reaches n, then cuts to n characters. With n = 10,
    // "page " and "chunk " give 11 characters, cut to 10. Every word is ASCII, so the result has
    // exactly n bytes.
    while (sb.length < n) sb.append(words(rnd.nextInt(words.length)))
    sb.substring(0, n).getBytes("UTF-8")
  }

  /** A stream as StreamingBackup.FromChannel reads it: per part [magic][Long size][bytes], then the end magic. */
  def framed(parts: Array[Byte]*): ReadableByteChannel = {
    // Sized exactly: each part takes MetaSize plus its own bytes, and 2 more bytes hold the end
    // magic, written as a short.
    val bb = ByteBuffer.allocate(parts.map(_.length + StreamingBackup.MetaSize).sum + 2)
    parts.foreach(p => bb.putShort(StreamingBackup.MetaMagicPart).putLong(p.length).put(p))
    bb.putShort(StreamingBackup.MetaMagicEnd)
    // The whole backing array becomes the stream, which works because the allocation above leaves
    // no unused bytes.
    Channels.newChannel(new ByteArrayInputStream(bb.array()))
  }

  /** The storage core of a fresh repository, wired as Server.Injector.server wires it. */
  class Core(overrides: Map[String, AnyRef] = Map.empty, phrases: String = null) {
    /**
     * Each Core gets its own temporary root, so tests never share pages, index or objects.
     */
    implicit val conf: MainConfig = TestRepo.config(overrides = overrides)
    implicit val bus: EventBus = _ => ()
    // a fresh JVM has no pass hash; an earlier encrypted test must not leak its key into this repository
    Encryption.passHash = None
    // The phrases reach the encryption factory only through this system property. The encrypted
    // test expects it to be gone again once the core is built.
    if (phrases != null) System.setProperty("secure.phase", phrases)

    /**
     * Built in dependency order: the page counter feeds the connector, whose loaders feed the page
     * and object stores, and the backup and restore factories come last, over all of them.
     */
    val counter = DiskPageCounter.load()
    val connector = new DiskConnectorContainer.Factory().create(counter)
    val index = Index.create(new DiskIndexHeaderLoader, new DiskIndexBackend.Factory)
    val pageStore = CachedPageStore(connector.contentLoader)
    // an empty repository: loadStore starts no actor, so it needs no actor system
    val objectStore = ObjectService.loadStore(connector.objectLoader, connector.objectRewriter, new DeletedObjectsTrack)(
      null, bus, conf, ExecutionContext.global)
    /**
     * Loaded after the property is set above, so new chunks are written with the given phrases.
     */
    val encrypt = LoadEncryptionFactory()
    val chunkReader = new DiskChunkReader.Factory(pageStore, encrypt)
    /**
     * Shares counter, index, page store and object store with the restore side, so whatever
     * finishes here is visible to restores and to later backups of the same core.
     */
    val backups = new Backup.FactoryImpl(connector.objectAppender, connector.pageAppenders, counter, index, pageStore,
      objectStore, new PageLock, new PageTrack, encrypt)
    val restores = new Restore.FactoryImpl(connector.objectReader, new Restore.Deps(chunkReader, pageStore, encrypt))

    /** Restores with another key set, as a server started with other phrases would. */
    def restoresWith(phrases: String): Restore.Factory = {
      // Overwrites the shared property; cleanUp clears it after the test.
      System.setProperty("secure.phase", phrases)
      val e = LoadEncryptionFactory()
      new Restore.FactoryImpl(connector.objectReader, new Restore.Deps(new DiskChunkReader.Factory(pageStore, e), pageStore, e))
    }

    /** A buffered backup as a client drives it: per round test the [count][hash] list, then send the data of every chunk marked missing. */
    def buffered(s: StartBackup, rounds: Seq[Seq[(Array[Byte], Int)]], before: Backup => Unit = _ => ()): ObjectHeader = {
      val b = backups.createBuffered(s)
      // Runs before any hashes are sent, which is where keyValuesAreReadBack puts its values.
      before(b)
      for (chunks <- rounds) {
        // missing holds the indices of chunks whose data must follow. The linked byte count is not
        // needed here.
        val (missing, _) = b.testHashes(hashList(chunks))
        // Data goes in hash-list order and without counts, since the counts came with the hashes.
        // Data sent out of order is refused, as bufferedBackupDeduplicatesAndRestores checks.
        chunks.indices.filter(missing.contains).foreach(i => b.append(BBuffer(chunks(i)._1)))
      }
      b.finish()
    }

    def restore(id: String, factory: Restore.Factory = restores): Array[Byte] = {
      val r = factory(id)
      val out = new ByteArrayOutputStream()
      // not a multiple of any chunk size, so chunks split across reads
      val buf = BBuffer(50001)
      try {
        var n = r.read(buf.clear())
        // After clear, each read fills from position 0, so bytes 0 until n of the backing array
        // are the new data. A read of 0 or less ends the loop.
        while (n > 0) { out.write(buf.bb.array(), 0, n); n = r.read(buf.clear()) }
      } finally r.close()
      out.toByteArray
    }

    def pageFiles: Set[String] = files(conf.pageDir)
  }

  def files(dir: Path): Set[String] = Using.resource(Files.list(dir))(_.iterator().asScala.map(_.getFileName.toString).toSet)

  def hashList(chunks: Seq[(Array[Byte], Int)]): BBuffer = {
    // 22 bytes per chunk, a 2-byte repeat count and a 20-byte SHA-1, so three chunks take 66
    // bytes.
    val hashes = BBuffer(22 * chunks.size)
    chunks.foreach { case (d, n) => hashes.putShort(n.toShort).put(sha1(d)) }
    // flip moves the limit to the written length and the position to 0, so testHashes reads the
    // list from its start.
    hashes.flip()
  }

  def expected(rounds: Seq[Seq[(Array[Byte], Int)]]): Array[Byte] =
    // Each chunk is repeated by its count, round after round: the byte stream a restore has to
    // return.
    rounds.flatten.flatMap { case (d, n) => Seq.fill(n)(d) }.flatten.toArray
}

class StorageCoreTest {

  import StorageCoreTest._

  /**
   * Every root that core made, deleted together in cleanUp.
   */
  private var roots = List.empty[Path]

  private def core(overrides: Map[String, AnyRef] = Map.empty, phrases: String = null): Core = {
    val c = new Core(overrides, phrases)
    roots ::= c.conf.root
    c
  }

  @AfterEach def cleanUp(): Unit = {
    // Encryption keeps its pass hash globally and takes phrases from a system property, so both
    // are reset before the next test builds its core.
    Encryption.passHash = None
    System.clearProperty("secure.phase")
    roots.foreach(TestRepo.delete)
  }

  // A 64 KiB chunk (stored as 0 in the content file), repeats, a page change after 4 chunks, B known from round 1
  private val A = random(1, MaxChunkSize)
  private val B = random(2, 1000)
  private val C = random(3, 30000)
  private val D = random(4, 7)
  private val E = random(5, 50000)
  private val first = Seq(Seq(A -> 1, B -> 1, A -> 3, C -> 1, B -> 1), Seq(B -> 1, D -> 1, E -> 1))

  @Test def bufferedBackupDeduplicatesAndRestores(): Unit = {
    // With four chunks per page, the five distinct chunks in storing order (A, B, C, D, E) fill
    // page 1 and put E on page 2, hence two files of each kind below.
    val c = core(Map("pageMaxChunks" -> Integer.valueOf(4)))
    val h1 = c.buffered(StartBackup("one"), first)
    assertArrayEquals(expected(first), c.restore("one"))
    assertEquals(expected(first).length, h1.objectSize)
    // Each distinct chunk is stored once: 65536 + 1000 + 30000 + 7 + 50000 = 146543 bytes.
    assertEquals(Seq(A, B, C, D, E).map(_.length).sum, h1.dedupSize)
    // The three extra A's and the two repeats of B (one per round) are links: 3 x 65536 + 2 x 1000
    // = 198608. Together with the stored bytes this gives the object size of 345151.
    assertEquals(3 * A.length + 2 * B.length, h1.linkedSize)
    assertEquals(Some(h1), c.objectStore.get("one"))

    val pages = c.pageFiles
    assertEquals(Set("1.pg", "1.pgc", "2.pg", "2.pgc"), pages)
    // everything known: nothing to send, all bytes linked at once, no new chunk data
    val second = Seq(Seq(B -> 1, C -> 1, D -> 1, E -> 1, A -> 2))
    val b = c.backups.createBuffered(StartBackup("two"))
    val (missing, linked) = b.testHashes(hashList(second.head))
    assertTrue(second.head.indices.forall(!missing.contains(_)))
    // Every chunk is known, so testHashes already reports all 212079 bytes (B + C + D + E + 2 x A)
    // as linked.
    assertEquals(expected(second).length, linked)
    val h2 = b.finish()
    assertEquals(0, h2.dedupSize)
    assertEquals(expected(second).length, h2.linkedSize)
    // No chunk data is new, so no page file is added.
    assertEquals(pages, c.pageFiles)
    assertArrayEquals(expected(second), c.restore("two"))

    // data must arrive in the order of the tested hashes
    val x = c.backups.createBuffered(StartBackup("three"))
    x.testHashes(hashList(Seq(random(6, 10) -> 1)))
    // The backup expected the data of the hash just tested, so other bytes are refused.
    assertEquals(Errors.RequirementsFailed, assertThrows(classOf[ServerException], () => x.append(BBuffer(random(7, 10)))).code)
    x.abort()
  }

  @Test def restoreSkipAndRewindLandOnTheRightBytes(): Unit = {
    val c = core(Map("pageMaxChunks" -> Integer.valueOf(4)))
    c.buffered(StartBackup("one"), first)
    val data = expected(first)
    val r = c.restores("one")
    val rnd = new Random(7)
    var pos = 0
    // A seeded walk of 400 steps. About one step in ten rewinds, four skip up to 149999 bytes, and
    // the rest read up to 100000 bytes, while pos tracks where the reader should be.
    for (_ <- 1 to 400) rnd.nextInt(10) match {
      case 0 =>
        r.rewind()
        pos = 0
      case k if k < 5 =>
        val n = rnd.nextInt(150000)
        val s = r.skip(n)
        // A skip stops at the end of the object, and once there it returns 0.
        assertEquals(math.min(n, data.length - pos), s)
        pos += s.toInt
      case _ =>
        val buf = BBuffer(1 + rnd.nextInt(100000))
        val n = r.read(buf)
        // A read fills the buffer unless fewer bytes remain, and at the end it returns 0.
        assertEquals(math.min(buf.capacity(), data.length - pos), n)
        assertArrayEquals(java.util.Arrays.copyOfRange(data, pos, pos + n), java.util.Arrays.copyOf(buf.bb.array(), n), s"at $pos")
        pos += n
    }
    r.close()
  }

  @Test def streamingBackupRestores(): Unit = {
    val c = core()
    // parts are cut into 64 KiB chunks; the second one repeats the first
    val part1 = A ++ A ++ C
    val part2 = E
    val h = c.backups.createStreaming(StartBackup("s")).fromChannel(framed(part1, part2))
    assertArrayEquals(part1 ++ part2, c.restore("s"))
    // 65536 + 30000 + 50000 = 145536 stored bytes.
    assertEquals(A.length + C.length + E.length, h.dedupSize)
    assertEquals(Some(h), c.objectStore.get("s"))
  }

  @Test def compressedStreamingBackupRestores(): Unit = {
    val c = core(Map("compression" -> "fast"))
    // Three compressible text chunks followed by one random 20000-byte chunk.
    val data = text(1, 3 * MaxChunkSize) ++ random(8, 20000)
    val h = c.backups.createStreaming(StartBackup("lz")).fromChannel(framed(data))
    assertArrayEquals(data, c.restore("lz"))
    assertTrue(h.dedupSize < h.objectSize, h.toString)
    // incompressible data stays raw
    assertEquals(Seq(FastLZ4Compression, FastLZ4Compression, FastLZ4Compression, EmptyCompression),
      c.connector.contentLoader.load(1).chunks.map(_.flags.compression))
    // the backup's own choice wins over the configuration
    val other = text(2, 1000)
    // The chunk of this later backup lands on page 2, which is then checked alone.
    c.backups.createStreaming(StartBackup("high", comp = Some("high"))).fromChannel(framed(other))
    assertEquals(Seq(HighLZ4Compression), c.connector.contentLoader.load(2).chunks.map(_.flags.compression))
    assertArrayEquals(other, c.restore("high"))
  }

  @Test def encryptedStreamingBackupNeedsItsKey(): Unit = {
    val c = core(Map("encryption" -> "AES", "compression" -> "fast"), "secret")
    // The property set for this core is already gone once the core is built.
    assertNull(System.getProperty("secure.phase"))
    val data = text(3, 100000) ++ random(9, 70000)
    c.backups.createStreaming(StartBackup("enc")).fromChannel(framed(data))
    val page = c.connector.contentLoader.load(1)
    // The page records the SHA-1 of the SHA-256 of the phrase, the hash by which a listed key is
    // matched to the page.
    assertEquals(Some(Hash(sha1(MessageDigest.getInstance("SHA-256").digest("secret".getBytes("UTF-8"))))), page.passHash)
    assertTrue(page.chunks.forall(_.flags.cipher == AesCipher))
    assertArrayEquals(data, c.restore("enc"))

    // a wrong phrase refuses to decrypt; a key listed after the one for new data is found by its hash
    assertThrows(classOf[ServerException], () => c.restore("enc", c.restoresWith("wrong")))
    assertArrayEquals(data, c.restore("enc", c.restoresWith("newer,secret")))
  }

  @Test def pageModifierRewritesAndDeletesKeepingChunkIds(): Unit = {
    // Encryption and compression are on so that the checks below show the rewrite keeps chunk
    // flags and the pass hash.
    val c = core(Map("pageMaxChunks" -> Integer.valueOf(4), "encryption" -> "AES", "compression" -> "fast"), "secret")
    val t = text(4, 30000)
    c.buffered(StartBackup("one"), Seq(Seq(A -> 1, B -> 1, t -> 1, D -> 1, E -> 1)))
    val before = c.connector.contentLoader.load(1)

    // Keeps chunks 1 and 3, which the backup and restores below show are A and t.
    c.connector.pageModifier.update(1, before.chunks.filter(x => x.id == 1 || x.id == 3))
    val after = c.connector.contentLoader.load(1)
    assertEquals(Seq(1, 3), after.chunks.map(_.id.toInt))
    // zip stops after the two kept chunks, so chunk 1 is compared with 1 and chunk 3 with 3. Ids
    // are not renumbered.
    for ((o, n) <- before.chunks.filter(_.id != 2).zip(after.chunks)) {
      assertEquals(o.hash(), n.hash())
      assertEquals(o.bytesInData, n.bytesInData)
      assertEquals(o.flags, n.flags)
    }
    assertEquals(before.passHash, after.passHash)
    // The page is rewritten under the same file names, and no new page appears.
    assertEquals(Set("1.pg", "1.pgc", "2.pg", "2.pgc"), c.pageFiles)
    val trashed = c.connector.contentLoader.iterPagesFor(1, c.conf.pageTrashDir).toList
    // The old version of page 1, with all four chunks, is moved to the trash directory.
    assertEquals(List(4), trashed.map(_._1.chunks.size))

    // the rewritten page still serves its chunks, B is gone
    c.pageStore.forceUpdate(1)
    val kept = Seq(Seq(t -> 1, A -> 2))
    // t and A are still found on page 1, so nothing is stored anew.
    assertEquals(0, c.buffered(StartBackup("two"), kept).dedupSize)
    assertArrayEquals(expected(kept), c.restore("two"))
    // Object one still needs B, which the rewrite dropped.
    assertEquals(Errors.ChunkNotFound, assertThrows(classOf[ServerException], () => c.restore("one")).code)

    c.connector.pageModifier.delete(2)
    assertEquals(Set("1.pg", "1.pgc"), c.pageFiles)
    // Trash now holds one version each of page 1 and page 2, as iterPagesFor confirms for each,
    // making four files.
    assertEquals(4, files(c.conf.pageTrashDir).size)
    assertEquals(1, c.connector.contentLoader.iterPagesFor(2, c.conf.pageTrashDir).size)
  }

  @Test def keyValuesAreReadBack(): Unit = {
    // checkpoints (one per 2 links) lie between the links and the key values
    val c = core(Map("checkpointThreshold" -> Integer.valueOf(2)))
    c.buffered(StartBackup("kv"), first, { b =>
      // put returns the previous value, and null for a key that is new.
      assertNull(b.put("a", "1"))
      assertEquals("1", b.put("a", "2"))
      b.put("b", "x")
    })
    val r = c.restores("kv")
    // The last put of a key wins.
    assertEquals(Some("2"), r.getValue("a"))
    assertEquals(None, r.getValue("c"))
    r.close()
    assertArrayEquals(expected(first), c.restore("kv"))
    assertEquals(Map("a" -> "2", "b" -> "x"), c.objectStore.listValues("kv").toMap)

    // an existing object is replaced only on request
    assertEquals(Errors.ObjectAlreadyExists,
      assertThrows(classOf[ServerException], () => c.backups.createBuffered(StartBackup("kv"))).code)
    // With overwrite, the new backup replaces both data and values: a is gone, b becomes y, and
    // the content is B alone.
    c.buffered(StartBackup("kv", overwrite = true), Seq(Seq(B -> 1)), _.put("b", "y"))
    assertEquals(Some("y"), c.objectStore.getValue("kv", "b"))
    assertEquals(None, c.objectStore.getValue("kv", "a"))
    assertArrayEquals(B, c.restore("kv"))
  }
}
