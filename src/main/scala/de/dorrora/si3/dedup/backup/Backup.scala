package de.dorrora.si3.dedup.backup

import de.dorrora.si3.common.EventBus.{TaskFinished, TaskStarted}
import de.dorrora.si3.common._
import de.dorrora.si3.dedup.index.Index
import de.dorrora.si3.dedup.DedupConfig
import de.dorrora.si3.connector.api.chunk.{AppendChunk, ChunkHeader}
import de.dorrora.si3.connector.api.compress.Compression
import de.dorrora.si3.connector.api.encryption.Encryption
import de.dorrora.si3.connector.api.obj.{ObjectAppender, ObjectHeader, ObjectStore, RepetitiveLink}
import de.dorrora.si3.connector.api.page._

import java.security.MessageDigest

/** A backup instance. A backup object is the main 'worker' that deduplicates input and writes to
  * the underlying storage.
  */
trait Backup {
  def objectId: String

  /** Store the internal linkage state.
    *
    * @return
    *   the snapshot with the current data
    */
  def snapshot(): ObjectAppender.Snap

  /** Finishes the backup.
    *
    * @return
    *   statistics about the finished backup
    */
  def finish(): ObjectHeader

  /** Finishes the backup by marking the underlying object as aborted. Should be called in case of
    * an upstream problem, i.e. the input stream throws.
    *
    * @return
    *   statistics about the finished backup
    */
  def abort(): ObjectHeader

  /** Finishes the backup by marking the underlying object as aborted. Should be called in case of
    * an upstream problem, i.e. the input stream throws.
    *
    * @return
    *   statistics about the finished backup
    */
  def finishOnFailure(): ObjectHeader

  /** Returns the current backup statistics.
    *
    * @return
    *   the current backup statistics
    */
  def stats: ObjectAppender.Stats

  /** Put some custom string value that will be written to the underlying object.
    * @param key
    *   the key, must not be null
    * @param value
    *   the value, must not be null
    * @return
    *   the previous value for this key. May be null
    */
  def put(key: String, value: String): String
}

object Backup {

  /** Factory to create backup instances. The parameters provided to the factory methods determine
    * the backups behavior. By default, backups are compressed/encrypted based on the connector
    * settings.
    */
  trait Factory {
    def createBuffered(s: StartBackup, pages: PageResources = createPageResources()): BufferedBackup

    /** Creates a new streaming backup instance. Different to the buffered variant, a streaming
      * backup does not share its de-duplication pages with other backups. It will only work on
      * its own pages.
      */
    def createStreaming(s: StartBackup): StreamingBackup

    /** Creates page resources, that can be shared among threads.
      * @see
      *   [[SharedPageResources]]
      */
    def createSharedPageResources(tracer: PageResourcesTracer): SharedPageResources

    /** Creates a single-threaded page resource.
      * @see
      *   [[PageResources]]
      */
    def createPageResources(): PageResources
  }

  /** Bookkeeping of the currently used de-duplication page. A page has a defined capacity of chunks
    * and internally uses [[PageAppenders]] for writing the incoming bytes. Further, this bookkeeper
    * maintains the set of chunks that have been inserted to the page, to write the updated index
    * information to the storage during [[AbstractBackup#snapshot]].
    */
  trait PageResources {

    /** The map of [[ChunkHeader chunks]] that have been added during this backups run but are not
      * yet indexed. Indexing usually happens after a page is done, however, for data consistency we
      * need to periodically store the current page state (within a backups
      * [[AbstractBackup#snapshot]] call). Hence, there can be the case, that a page has not been
      * fully filled up yet, but we still find its currently pending chunks in the de-duplication
      * index already, so the [[pending]] set needs to be checked before asking the index.
      */
    def pending: Hash.Map[ChunkHeader]

    /** The ID of the page that the underlying [[PageAppenders appenders]] are currently writing to. */
    def pageId: Int

    /** The storage for de-duplication pages. Page resources will update the metadata information of
      * the de-duplication page after the writer has been closed.
      */
    def store: PageStore

    /** The de-duplication index. Must be read for finding yet unknown chunks and written to for
      * newly created chunks.
      */
    def index: Index

    /** Appends the given chunk to the de-duplication page. Automatically opens a new page, if
      * needed, orchestrating the [[pending]] set and de-duplication [[Backup.PageResources#index
      * index]] correctly.
      *
      * @return
      *   the chunk header, holding the chunks id, usually the chunk- unique hash value and the
      *   number of incoming bytes
      */
    def append(chunk: AppendChunk): ChunkHeader

    /** Closes the current page (shared resources only flush it) and stores the pages metadata
      * information. The [[pending]] chunks are added to the [[Backup.PageResources#index index]].
      *
      * After this call, [[store]] is guaranteed to be aware of the current [[pageId]].
      */
    def snapshot(): Unit

    /** Flushes all data to the storage. */
    def flush(): Unit
  }

  trait SharedPageResources extends PageResources {
    def close(): Unit
  }
  trait PageResourcesTracer {
    def newPage(id: Int): Unit
  }

  /** Events notifying when a backup has been started. */
  class Started(id: String) extends TaskStarted("BACKUP", s" - '$id'")

  /** Events notifying when a backup has been completed. */
  class Finished(id: String) extends TaskFinished("BACKUP", s" - '$id'")

  class FactoryImpl(
      objAppFact: ObjectAppender.Factory,
      appendersFact: PageAppenders.Factory,
      pageCounter: PageCounter,
      index: Index,
      pageStore: PageStore,
      objectStore: ObjectStore,
      pageLock: PageLock,
      pageTrack: PageTrack,
      encrFact: Encryption.Factory
  )(implicit conf: DedupConfig, bus: EventBus)
      extends Factory {

    def createBuffered(
        s: StartBackup,
        pages: PageResources
    ): BufferedBackup = {
      val deps = create(s)
      new BufferedBackup.Impl(s.id, pages, deps)
    }

    def createStreaming(s: StartBackup): StreamingBackup = {
      val deps = create(s)
      // Each streaming backup gets its own fresh, non-shared page resources.
      new StreamingBackup.Impl(s.id, createPageResources(), deps)
    }

    def createSharedPageResources(tracer: PageResourcesTracer): SharedPageResources =
      new PageResourcesImpl(pageStore, index, pageCounter, appendersFact, tracer, true)

    def createPageResources(): PageResources =
      new PageResourcesImpl(pageStore, index, pageCounter, appendersFact, EmptyPRTracer, false)

    private def create(s: StartBackup): BackupDeps = {
      val appender = objAppFact.create(s.id, s.overwrite, conf.checkpointThreshold)
      val encrypt = s.encr
        .map(encrFact.createEncryption)
        .getOrElse(encrFact.createEncryption())
      val comp = Compression.compressorInstance(
        s.comp.orElse(conf.compression)
      )
      bus.publish(new Started(s.id))
      // With s.comp = Some(x) and s.encr = None this gives "[c=x]". With both None, nothing is
      // appended to the log line.
      val ops = List(s.comp.map("c=" + _), s.encr.map("e=" + _)).flatten
      logger.info(
        "{} - Started {}",
        s.id,
        if (ops.isEmpty) "" else ops.mkString("[", ",", "]")
      )
      BackupDeps(appender, comp, encrypt, objectStore, pageTrack, pageLock, bus)
    }
  }

  /** Internal dependencies set that the backup needs. */
  private[backup] case class BackupDeps(
      appender: ObjectAppender,
      comp: Compression.CompInstance,
      encrypt: Encryption.Instance,
      objectStore: ObjectStore,
      pageTrack: PageTrack,
      pageLock: PageLock,
      bus: EventBus
  )

  private[backup] abstract class AbstractBackup(deps: BackupDeps, pages: PageResources)
      extends Backup {

    /**
     * Null means no run is open. It is persisted and reset to null whenever a run breaks, and on
     * snapshot and finish.
     */
    var linkage: Linkage = _
    var finished: ObjectHeader = _
    var appendedBytes = 0L

    /**
     * One digest per backup instance. MessageDigest is not thread-safe, so a backup must not hash
     * from several threads at once. digest() resets it for the next chunk.
     */
    val md = MessageDigest.getInstance("SHA-1")

    /**
     * The page snapshot runs first so the index and store know the current page before any linkage
     * that points into it is persisted and snapshotted.
     */
    def snapshot(): ObjectAppender.Snap = {
      pages.snapshot()
      persistCurrentLinkage()
      deps.appender.snapshot()
    }

    /**
     * Idempotent. Once closed, the cached header is returned without writing or publishing again.
     */
    def finish(): ObjectHeader =
      if (finished != null) finished
      else {
        pages.snapshot()
        persistCurrentLinkage()
        finished = deps.appender.close()
        logger.info(
          s"$objectId - Finished. Object size ${finished.objectSize.humanSize} (${finished.objectSize}). " +
            s"Bytes in repository ${finished.dedupSize.humanSize} (${finished.dedupSize}). " +
            s"Linked bytes ${deps.appender.stats().linkedSize().humanSize}"
        )
        deps.objectStore.add(finished)
        deps.bus.publish(new Backup.Finished(objectId))
        finished
      }

    /**
     * If finish() already ran, this returns the successful header and nothing is marked as
     * aborted.
     */
    def finishOnFailure(): ObjectHeader =
      if (finished != null) finished
      else {
        pages.snapshot()
        persistCurrentLinkage()
        // The true flag closes the object as aborted. The steps otherwise mirror finish().
        finished = deps.appender.close(true)
        logger.info(
          s"$objectId - Failed. Object size ${finished.objectSize.humanSize} (${finished.objectSize}). " +
            s"Bytes in repository ${finished.dedupSize.humanSize} (${finished.dedupSize}). " +
            s"Linked bytes ${deps.appender.stats().linkedSize().humanSize}"
        )
        deps.objectStore.add(finished)
        deps.bus.publish(new Backup.Finished(objectId))
        finished
      }

    override def abort(): ObjectHeader = finishOnFailure()

    /**
     * Looks in the pending set first. Chunks of the page being written are not in the index until
     * the page is snapshotted or closed, and for them the current pageId is the answer. An index
     * hit waits on the page lock before the page's chunk list is read from the store.
     */
    def findChunk(hash: Hash): Option[(ChunkHeader, Int)] =
      pages.pending
        .get(hash)
        .map { x =>
          (x, pages.pageId)
        }
        .orElse {
          pages.index
            .get(hash)
            .map { id: Int =>
              deps.pageLock.waitForPage(id)
            }
            .flatMap { pageId =>
              pages.store.find(pageId).flatMap(_.findChunk(hash)).map((_, pageId))
            }
        }

    def hashOf(buffer: BBuffer): Hash = {
      // Hashing a duplicate leaves the caller's buffer position and limit untouched, so the same
      // bytes can still be appended after hashing.
      md.update(buffer.bb.duplicate())
      Hash(md.digest())
    }

    def appendIter(todo: AppendChunk, n: Int): Unit = {
      val hdr = pages.append(todo)
      logger.debug(
        s"$objectId - NEW p:${pages.pageId} c:${hdr.id} h:${hdr.hash} bid:${hdr.bytesInData} " +
          s"bip:${todo.flags.bytesOnPage(hdr.bytesInData)}"
      )
      appendLink(pages.pageId, hdr.id, hdr.bytesInData, todo.flags.bytesOnPage(hdr.bytesInData), n)
    }

    /**
     * Consecutive chunks on the same page are merged into one open Linkage. A repetition (n > 1)
     * first persists the open run to keep the order, then writes one RepetitiveLink covering
     * bytesInData * n bytes. For example, 4096 bytes with n = 3 counts 12288.
     */
    def appendLink(pageId: Int, chunkId: Short, bytesInData: Int, dedupBytes: Int, n: Int): Unit = {
      deps.pageTrack.consume(pageId)
      // n of 0 or 1 is treated as a single chunk.
      if (n > 1) {
        persistCurrentLinkage()
        deps.appender.append(new RepetitiveLink(pageId, chunkId, n), bytesInData * n, dedupBytes)
      } else if (linkage == null)
        linkage = new Linkage(pageId, chunkId, chunkId, bytesInData, dedupBytes)
      else if (linkage.isNext(pageId, chunkId)) linkage.next(bytesInData, dedupBytes)
      else {
        persistCurrentLinkage()
        linkage = new Linkage(pageId, chunkId, chunkId, bytesInData, dedupBytes)
      }

      appendedBytes += bytesInData * (n max 1)
    }

    /**
     * Clearing linkage after writing prevents the same run from being appended twice.
     */
    @inline private def persistCurrentLinkage(): Unit =
      if (linkage != null) {
        deps.appender.append(linkage.encode(), linkage.bytesInData, linkage.dedupBytes)
        linkage = null
      }

    def stats: ObjectAppender.Stats = deps.appender.stats()
    def put(key: String, value: String): String = deps.appender.put(key, value)
  }

  private[backup] class PageResourcesImpl(
      val store: PageStore,
      val index: Index,
      pageCounter: PageCounter,
      appendersFact: PageAppenders.Factory,
      tracer: PageResourcesTracer,
      isShared: Boolean
  ) extends PageResources
      with SharedPageResources {

    val pending = Hash.Map.empty[ChunkHeader]

    var pageId = 0
    private var appenders: PageAppenders = _

    /**
     * The first page is opened lazily. When the body is full, the old page is closed, which
     * indexes its pending chunks, before a new page is opened.
     */
    def append(chunk: AppendChunk): ChunkHeader = {
      if (appenders == null)
        newPage()

      if (!appenders.body.canAppend) {
        closePage()
        newPage()
      }

      val hdr = appenders.body.append(chunk)
      appenders.content.append(hdr)
      // Keyed by hash, so a repeated hash replaces the earlier header.
      pending.put(hdr.hash, hdr)

      hdr
    }

    /**
     * Shared pages are only flushed, not closed, because other backups keep appending to them.
     * Their pending chunks are still indexed and the store updated. A non-shared page is closed,
     * and the next append opens a fresh one.
     */
    def snapshot(): Unit =
      if (appenders != null) {
        if (isShared) {
          appenders.body.flush()
          appenders.content.flush()
          indexChunks()
          store.update(pageId)
        } else
          closePage()
      }

    def flush(): Unit =
      if (appenders != null) {
        appenders.body.flush()
        appenders.content.flush()
      }

    def close(): Unit =
      if (appenders != null) closePage()

    /**
     * Clearing after indexing hands lookups of these chunks over from pending to the index.
     */
    private def indexChunks(): Unit = {
      pending.keys.foreach(x => index.put(x, pageId))
      pending.clear()
    }

    /**
     * Shared pages are registered with the store and the tracer before any appender writes to
     * them.
     */
    private def newPage(): Unit = {
      pageId = pageCounter.nextPage()
      if (isShared) {
        store.updateSharedPage(pageId)
        tracer.newPage(pageId)
      }
      appenders = appendersFact.create(pageId)
      logger.info("New p:{}", pageId)
    }

    /**
     * Pending chunks are indexed before the appenders close.
     */
    private def closePage(): Unit = {
      indexChunks()
      val sum = appenders.body.close()
      val lastChunk = appenders.content.close()
      logger.info(
        s"Finished p:${sum.id}. Chunks: ${sum.chunks}, bytesInData: ${sum.bytesInData.humanSize} (${sum.bytesInData}), file size: ${sum.size.humanSize} (${sum.size})"
      )
      appenders = null
      store.update(pageId)

      // The content's last chunk id must equal the body's chunk count. This is checked only after
      // the store was updated and appenders cleared, so a failure leaves the page closed.
      if (lastChunk != sum.chunks)
        fail(
          s"Last chunk id within page p:${sum.id} content is ${lastChunk}, but body is ${sum.chunks}."
        )
    }
  }

  /**
   * A no-op tracer for non-shared resources, which never call it anyway.
   */
  private[backup] val EmptyPRTracer: PageResourcesTracer = _ => ()

}
