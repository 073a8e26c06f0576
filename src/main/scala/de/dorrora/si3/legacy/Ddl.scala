/*
 * Migrates legacy ddl data files into the page format one file at a time, on demand or in queue
 * order. Master is an actor that owns the file queues. It runs one Work runnable per file on the
 * execution context and starts the next file only after Work reports Next or Failed. Callers send
 * MigratePage to move a page's file to the front of the queue, and they are answered with () once
 * that page is migrated or its file ends. Work reads the header's page offsets and decodes every
 * record through Chunk.apply, reusing the buffers in one State. It appends chunks through page
 * appenders, records Data hashes in the index, and moves the file to trash. On stop, the remaining
 * files are persisted, or a progress marker is written.
 */
package de.dorrora.si3.legacy

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption.READ

import akka.actor.{Actor, ActorRef, Props, Status}
import de.dorrora.si3.common._
import de.dorrora.si3.connector.api.chunk.AppendChunk
import de.dorrora.si3.connector.api.compress.FastLZ4Compression
import de.dorrora.si3.connector.api.encryption.NoCipher
import de.dorrora.si3.connector.api.page.{ChunkHashSize, PageAppenders}
import de.dorrora.si3.dedup.index.Index
import de.dorrora.si3.server.actors.ServerConfig
import java.nio.file.Files._
import java.nio.file.StandardCopyOption.REPLACE_EXISTING
import java.nio.file._

import de.dorrora.si3.connector.api.chunk.{ChunkFlags, ChunkFlagsVersion3 ⇒ Flags}
import de.dorrora.si3.connector.api.compress.EmptyCompression

import scala.collection.Set
import scala.collection.mutable
import scala.concurrent.{ExecutionContext, Promise}

object Ddl {
  /**
   * The pages queue is dequeued and mutated by the actor from here on, so no other code should
   * touch it.
   */
  def props(p: Promise[Boolean], pages: mutable.Queue[(Path, Set[Int])], pgFact: PageAppenders.Factory, index: Index)(implicit conf: ServerConfig, ec: ExecutionContext): Props = Props(new Master(p, pages, pgFact, index, ec, conf))

  case class MigratePage(pageId: Int)
  /**
   * Sent by Work for each page that got chunks, and also used as the reply once the actor has
   * finished.
   */
  case class Migrated(pageId: Int)

  private case object Next
  private case class Failed(p: Path)

  class Master(p: Promise[Boolean], pages: mutable.Queue[(Path, Set[Int])], pgFact: PageAppenders.Factory, index: Index, ec: ExecutionContext, conf: ServerConfig) extends Actor {

    import Legacy.logger

    val total = pages.size
    var done = 0
    /**
     * Page id to the actors waiting on it; entries are removed as each one is answered.
     */
    var waiters: mutable.Map[Int, Set[ActorRef]] = MapMut.empty
    /**
     * Files that callers asked for explicitly; Next takes these before the ordinary pages queue.
     */
    var priority = mutable.Queue.empty[(Path, Set[Int])]
    /**
     * Page ids of the file now being worked on; null before the first spawn and after finishing.
     */
    var current: Set[Int] = _

    override def preStart(): Unit = {
      // Created before the first Next, so Work's move into trash has a target directory.
      createDirectories(conf.tmpOldTrash.resolve("data"))
      self ! Next
    }

    override def postStop(): Unit = {
      if (!p.isCompleted)
        p success false

      // The file in progress has already been dequeued, so rest holds only the files not yet
      // started.
      if (pages.isEmpty && priority.isEmpty) {
        write(conf.migrationFile, Array[Byte](LegacyConfig.PagesProgress.toByte))
      } else {
        val rest = pages ++ priority
        logger.debug(s"Ddl migration is shutting down but there's ${rest.size} ddl to do. Persisting not migrated ddl meta into file")
        PageDdlMap.write(conf.migrationFile, rest)
        logger.debug("Pending ddl meta is persisted")
      }
    }

    def finished: Receive = {
      // After completion every page is done, so requests are answered at once.
      case MigratePage(page) => sender ! Migrated(page)
    }

    def receive = {
      case Migrated(p) =>
        waiters.remove(p).foreach(_.foreach(_ ! ()))

      case Failed(path) =>
        // The failed file was dequeued before spawn, so the lookup normally falls back to current;
        // its waiters are released rather than left hanging.
        priority.find(_._1 == path)
          .orElse(pages.find(_._1 == path))
          .map(_._2)
          .getOrElse(current)
          .foreach(p => waiters.remove(p).foreach(_.foreach(_ ! ())))

        self ! Next

      // Guard order matters: this case ends migration, and the next one gives priority files
      // precedence over pages.
      case Next if pages.isEmpty && priority.isEmpty =>
        done += 1
        // Waiters left over are on pages of the last file that had no chunks to migrate.
        waiters.values.foreach(_.foreach(_ ! ()))
        current = null
        waiters = null
        context become finished
        p success true

      case Next if priority.nonEmpty =>
        done += 1
        spawn(priority.dequeue())

      case Next =>
        done += 1
        spawn(pages.dequeue())

      // A page already awaited, in the current file, or in an already prioritised file only needs
      // a new waiter. Otherwise its file moves from pages to priority. For example, page 7 in the
      // third queued file jumps ahead, and the next Next runs that file.
      case MigratePage(id) =>
        if (waiters.contains(id))
          waitFor(id)
        else if (current != null && current.contains(id))
          waitFor(id)
        else if (priority.exists(_._2.contains(id)))
          waitFor(id)
        else {
          // Captured so the failure reply goes to the requester.
          val ref = sender
          pages.dequeueFirst(_._2.contains(id)) match {
            case None ⇒
              ref ! Status.Failure(error(id.toString, Errors.PageNotFound))
            case Some(pathSet) ⇒
              priority enqueue pathSet
              waitFor(id)
          }
        }
    }

    def spawn(pathSet: (Path, Set[Int])) = {
      // Waiters left over are on pages of the previous file that had no chunks to migrate.
      if (current != null) current.foreach(p => waiters.remove(p).foreach(_.foreach(_ ! ())))
      current = pathSet._2
      work(pathSet._1)
    }

    /**
     * Reads sender, so it must run while handling the MigratePage message itself.
     */
    def waitFor(id: Int): Unit = waiters(id) = waiters.getOrElse(id, Set.empty[ActorRef]) union Set(sender)

    /**
     * Work reports back only by messages to the actor, so actor state is never touched off-thread.
     */
    def work(path: Path): Unit = ec execute new Work(self, path, pgFact, index)(conf)
  }

  class Work(ref: ActorRef, path: Path, pgFact: PageAppenders.Factory, index: Index)(implicit conf: ServerConfig) extends Runnable {

    import Legacy.logger

    override def run(): Unit = {
      try {
        // Next is sent only once the file is moved to trash, so a failed move sends Failed alone
        // and the master never runs two files at once.
        migrateDdl(x ⇒ ref ! Migrated(x))
        val trash = conf.tmpOldTrash.resolve("data").resolve(path.getFileName)
        move(path, trash, REPLACE_EXISTING)
        ref ! Next
      } catch {
        case e: Throwable ⇒
          logger.error(s"Failed migrating $path", e)
          ref ! Failed(path)
      }
    }

    def migrateDdl(cb: Int ⇒ Unit): Unit = {
      val channel = FileChannel.open(path, READ)
      // meta holds the 7-byte record head: a 2-byte magic, a 4-byte size and a 1-byte type.
      val state = State(
        channel = channel,
        meta = BBuffer(7),
        hash = BBuffer(ChunkHashSize),
        body = BBuffer(MaxChunkSize)
      )

      try {
        val pages = readHeader(state)
        readCryptHash(state)

        for ((pageId, offset) ← pages) {
          channel.position(offset)
          Chunk(state) match {
            case Chunk.Page(bytesOnPage) ⇒
              // Reads the page's 16 header bytes, skipping 4 to reach the stored page id.
              val pid = state.withSize(16).read(channel).skip(4).getLong

              require(pid == pageId, s"Expected page p:$pageId, found p:$pid")

              // Each chunk entry takes 28 bytes; for example, bytesOnPage 100 gives (100-16)/28 =
              // 3 chunks.
              val chunks = (bytesOnPage - 16) / 28

              // Skips the rest of the page area; the chunk records follow it.
              channel.position(channel.position() + bytesOnPage - 16)

              if (chunks > 0)
                processPage(cb, state, legacyPageId(pageId), chunks)

            case other ⇒
              throw fail(s"Expected page, but found '$other'")
          }
        }

      } finally {
        channel.close()
      }
    }

    def legacyPageId(p: Long): Int = p.toInt

    def readHeader(state: State) = {
      val list = mutable.ListBuffer.empty[(Int, Long)]

      Chunk(state) match {
        case Chunk.Page(bytesOnPage) ⇒
          // Entries start at absolute offset 60, and each is 37 bytes; for example, bytesOnPage
          // 107 gives a limit of 74, which is two entries.
          state.body.clear.limit(bytesOnPage - 33).read(state.channel, 60)

          // each entry: 20 skipped bytes, page id, offset, chunk type
          while (state.body.hasRemaining) {
            state.body.skip(20)
            val pageId = state.body.getLong
            val offset = state.body.getLong
            val m = state.body.get
            require(m == 1, s"Illegal chunk type '$m' found")
            list += legacyPageId(pageId) → offset
          }

          if (list.nonEmpty)
            logger.info(s"Found {} pages in {}", list.size, path)
          else
            logger.info(s"Cannot find any page in {}. It's empty", path)

          list

        case other ⇒
          throw fail(s"Expected ddl header, found $other")
      }
    }

    def readCryptHash(state: State): Option[Array[Byte]] = {
      val arr = new Array[Byte](20)
      // A positional read, so the channel position used by later sequential reads is left
      // unchanged.
      state.channel.read(ByteBuffer.wrap(arr), 24 + 8 * 16376)
      if (arr.forall(_ == 0)) None
      else Some(arr)
    }

    def rawFlags(bytesOnPage: Int): ChunkFlags = Flags create (EmptyCompression, NoCipher, bytesOnPage)

    def compFlags(bytesOnPage: Int): ChunkFlags = Flags create (FastLZ4Compression, NoCipher, bytesOnPage)

    def processPage(cb: Int ⇒ Unit, state: State, pageId: Int, chunks: Int): Unit = {
      logger.info("Migrating page p:{}", pageId)

      Chunk(state) match {
        case _: Chunk.Refs ⇒ // ignore
        case _: Chunk.Page ⇒ throw fail("Expected chunk, found page")

        case chunk ⇒
          // The 7 bytes are read only to move the header buffer forward.
          lazy val forCryptHash = new Array[Byte](7)

          val appenders = pgFact create pageId

          def append(chunk: Chunk): Unit = {
            chunk match {
              case Chunk.Data(_, hash) ⇒
                // Of the 22 header bytes, this reads 2 skipped bytes, a 4-byte bytesInData, 4
                // skipped bytes, the compression and cipher markers and 7 more bytes.
                val bb = state
                  .body
                  .clear.limit(chunk.headerBytes)
                  .read(state.channel)
                  .skip(2)
                val bytesInData = bb.getInt
                val compMag = bb.skip(4).get
                val cryptMag = bb.get
                bb.get(forCryptHash)

                if (cryptMag != 0)
                  throw fail("Cannot migrate encrypted repo yet")

                bb.clear.limit(chunk.dataBytes).read(state.channel)

                // Raw flags use the uncompressed size, while LZ4 flags use the on-page size; for
                // example, bytesOnPage 122 gives dataBytes 100.
                val flags = if (compMag == 0) rawFlags(bytesInData) else compFlags(chunk.dataBytes)

                val appendChunk = AppendChunk(hash, flags, bytesInData, bb)
                val hdr = appenders.body append appendChunk
                appenders.content append hdr
                // Only Data chunks are indexed; Raw chunks are appended without an index entry.
                index.put(hdr.hash, pageId)
                logger.debug(s"${appendChunk.chunkType} $pageId - ${hdr.id}:${new Hash(hdr.hash)}, data:${hdr.bytesInData}, page:${appendChunk.flags bytesOnPage hdr.bytesInData}")

              case org: Chunk.Raw ⇒
                val bb = state
                  .body
                  .clear.limit(org.bytesOnPage)
                  .read(state.channel)
                val flags = rawFlags(org.bytesOnPage)

                val appendChunk = AppendChunk(org.hash, flags, org.bytesOnPage, bb)
                val hdr = appenders.body append appendChunk
                appenders.content append hdr
                logger.debug(s"${appendChunk.chunkType} p:$pageId c:${hdr.id} h:${new Hash(hdr.hash)} bid:${hdr.bytesInData} bip:${appendChunk.flags bytesOnPage hdr.bytesInData}")

            }
          }

          try {
            append(chunk)
            // The first record was read by the match above, so this loop reads the remaining
            // chunks-1 records.
            for (_ ← 1 until chunks)
              append(Chunk(state))
          } finally {
            appenders.content.close()
            appenders.body.close()
          }
          // The body's close is idempotent, so this gives the summary taken above.
          val sum = appenders.body.close()

          // Only pages that received chunks trigger the callback; empty page files are removed.
          if (sum.chunks > 0) {
            logger.info(s"Finished page p:${sum.id}. Chunks: ${sum.chunks}, bytesInData: ${sum.bytesInData.humanSize} (${sum.bytesInData}), file size: ${sum.size.humanSize} (${sum.size})")
            cb(sum.id)
          } else {
            delete(conf.pageBodyPath(pageId))
            delete(conf.pageContentPath(pageId))
          }
      }
    }
  }

  /**
   * One buffer set per file, reused for every record; withSize reuses the body buffer.
   */
  case class State(channel: FileChannel, meta: BBuffer, hash: BBuffer, body: BBuffer) {
    def withSize(lim: Int): BBuffer = body.clear.limit(lim)
  }

  abstract class Chunk(val headerBytes: Int) {
    def bytesOnPage: Int
    /**
     * For example, a Data record with bytesOnPage 50 has 28 data bytes.
     */
    def dataBytes: Int = bytesOnPage - headerBytes
  }

  object Chunk {

    case class Data(bytesOnPage: Int, hash: Array[Byte]) extends Chunk(22)
    case class Refs(bytesOnPage: Int) extends Chunk(33)
    case class Page(bytesOnPage: Int) extends Chunk(16)
    case class Raw(bytesOnPage: Int, hash: Array[Byte]) extends Chunk(0)
    case class Compressed(bytesOnPage: Int, hash: Array[Byte]) extends Chunk(0)

    val Magic: Short = 0x37c8

    /**
     * Each record is 7 meta bytes followed by a hash-sized block, which is read for every type.
     * The returned hash is the backing array of the shared hash buffer, so the next call
     * overwrites it, and it must be used before the next record is read.
     */
    def apply(s: State): Chunk = {
      s.channel read s.meta.clear.bb
      val m = s.meta.flip.getShort
      require(m == Magic, s"Illegal magic '$m' found")
      val bytes = s.meta.getInt
      val tpe = s.meta.get
      s.channel read s.hash.clear.bb

      tpe match {
        case 1 ⇒ Page(bytes)
        case 2 ⇒ Raw(bytes, s.hash.bb.array())
        case 3 ⇒ Refs(bytes)
        case 4 ⇒ Compressed(bytes, s.hash.bb.array())
        case 5 ⇒ Data(bytes, s.hash.bb.array())
        case x ⇒ throw fail(s"Unknown chunk type $x")
      }
    }
  }

}
