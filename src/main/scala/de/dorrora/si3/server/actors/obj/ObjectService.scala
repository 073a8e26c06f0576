/*
 * Builds the in-memory object store at server start and serves it through the objects API.
 * loadStore takes every object id from the loader and has ObjectHeaderConsumer read each header in
 * parallel into a shared concurrent map, summing logical and on-disk sizes as it goes. Failures
 * that escape a single item go to ErrorHandler. After that pass it moves the temporary objects
 * directory into trash, publishes the on-disk total to ObjectsDirTracker and wraps the map in an
 * ObjectStore.Impl. Impl answers each API call by delegating to that store and returning an
 * already-completed Future.
 */
package de.dorrora.si3.server.actors.obj

import java.nio.file.{ Files, NoSuchFileException }
import java.util.concurrent.atomic.AtomicLong

import scala.collection.concurrent.TrieMap
import scala.concurrent.duration.Duration
import scala.concurrent.{ Await, ExecutionContext, Future }
import scala.util.{ Try, Using }
import scala.util.control.NonFatal

import akka.actor.ActorSystem

import de.dorrora.si3.common._
import de.dorrora.si3.connector.api.obj._
import de.dorrora.si3.server.actors.ServerConfig
import de.dorrora.si3.server.actors.core.IterWork
import de.dorrora.si3.server.api.ObjectsApi

object ObjectService extends Logging {

  class ObjectHeaderConsumer(map : TrieMap[String, ObjectHeader], loader : ObjectLoader, objectRewriter : ObjectRewriter)(implicit conf : ServerConfig) extends IterWork.Work[String] {
    /**
     * Several worker threads add to these counters at once, so the AtomicLong does the
     * accumulation; loadStore reads them only after all work has finished.
     */
    @volatile var totalSize = new AtomicLong(0)
    @volatile var totalObjectFilesSize = new AtomicLong(0)

    override def apply(item : String) : Unit = {
      try {
        // Sizes are added and the header stored only after load succeeds; a ServerException from
        // load skips all three steps.
        val header = loader.load(item)
        totalSize.addAndGet(header.objectSize)
        totalObjectFilesSize.addAndGet(Files.size(conf.objectPath(item)))
        map.put(item, header)
      } catch {
        // if something goes wrong during the load, we move it to trash
        case e : ServerException =>
          // Only ServerException is handled here; other exceptions leave apply and reach the error
          // handler. The trash name gets a millisecond suffix, so object abc trashed at time 42
          // becomes abc.42. If the file is already gone, nothing moves but the error is still
          // logged.
          val origin = conf.objectPath(item)
          val trash = conf.objectTrashDir.resolve(s"$item.${System.currentTimeMillis()}")
          if(Files.exists(origin)) {
            Files.move(origin, trash)
          }
          logger.error(s"Can not load object $item, moving it to trash", e)
      }
    }
  }

  class ErrorHandler() extends IterWork.ErrorHandler[String] {
    /**
     * Returns false only for fatal throwables; a missing file or any non-fatal error returns true,
     * after at most a log line.
     */
    override def apply(objectId : String, t : Throwable) : Boolean = {
      t match {
        case _ : NoSuchFileException =>
        // a missing file is ignored
        case NonFatal(e) =>
          logger.error(s"Failed to read object $objectId", e)
        case _ =>
          logger.error(s"Fatal error")
          return false
      }
      true
    }
  }

  /**
   * Loads all objects found from [[ObjectLoader#iterAll()]] and loads their
   * header via [[ObjectLoader#load()]] to create a [[ObjectStore]].
   */
  def loadStore(objectLoader : ObjectLoader, objectRewriter : ObjectRewriter, objectTrack : DeletedObjectsTrack)(implicit
    system : ActorSystem,
    bus : EventBus,
    conf : ServerConfig,
    ioex : ExecutionContext
  ) : ObjectStore = {
    val map = TrieMap[String, ObjectHeader]()
    val consumer = new ObjectHeaderConsumer(map, objectLoader, objectRewriter)
    val it = objectLoader.iterAll()
    // With no objects the parallel load and its log lines are skipped, but the temporary cleanup
    // and store creation below still run.
    if(it.size > 0) {
      logger.info("Loading {} objects...", it.size)
      val f = IterWork.runDefault(Execs.runtimeCores(), it, consumer, new ErrorHandler())
      // Blocks with no time limit until the work finishes, so the map and both counters are
      // complete before they are read below.
      val result = Await.result(f, Duration.Inf)
      val took = (System.currentTimeMillis() - result.started).humanDuration
      logger.info("Loaded {}/{} objects. Took {}", result.processed, result.done, took)
    }
    moveTmpObjectsToTrash
    ObjectsDirTracker.size = consumer.totalObjectFilesSize.get()
    new ObjectStore.Impl(map, consumer.totalSize.get(), objectLoader, objectRewriter, objectTrack)
  }

  /**
   * Moves all temporary objects to trash.
   */
  def moveTmpObjectsToTrash(implicit conf : ServerConfig) : Unit = {
    // Using closes the directory stream even if iteration throws; a failed move is logged and the
    // remaining files are still tried.
    Using.resource(Files.list(conf.tmpObjectsDir)) { x =>
      x.forEach { path =>
        try {
          Files.move(path, conf.objectTrashDir.resolve(path.getFileName))
        } catch {
          case e : Throwable =>
            logger.error(s"Can not move temporary object file to trash: ${path.getFileName}", e)
        }
      }
    }
  }

  /**
   * Simple plain delegation impl
   */
  class Impl(store : ObjectStore) extends ObjectsApi {

    /**
     * fail runs inside Try, so an unknown id gives a failed Future carrying ObjectNotFound instead
     * of a thrown exception.
     */
    override def header(id : String) : Future[ObjectHeader] = Future.fromTry(Try({
      store.get(id).getOrElse(fail(id, Errors.ObjectNotFound))
    }))

    override def list(pattern : String) : Future[Seq[ObjectHeader]] = {
      logger.info("Retrieving objects list...")
      Future.successful(store.list(pattern))
    }

    override def listIds(pattern : String) : Future[Seq[String]] = Future.successful(store.ids(pattern))

    override def remove(patterns : List[String]) : Future[Seq[ObjectHeader]] = Future.successful(patterns.flatMap(pattern => store.remove(pattern)))

    /**
     * Replies with the given patterns, not the ids removed, and does not wait on anything the
     * store returns.
     */
    override def removeAsync(patterns : List[String]) : Future[Seq[String]] = {
      store.removeAsync(patterns)
      Future.successful(patterns)
    }

    override def getMap(id : String) : Future[List[(String, String)]] = Future.successful(store.listValues(id))

    override def getValue(id : String, key : String) : Future[Option[String]] = Future.successful(store.getValue(id, key))

    override def setValue(id : String, key : String, value : String) : Future[Unit] = Future.successful(store.setValue(id, key, value))

    override def clear(id : String, key : String) : Future[Unit] = Future.successful(store.clear(id, key))
  }
}
