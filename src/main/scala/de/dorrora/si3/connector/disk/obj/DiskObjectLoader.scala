package de.dorrora.si3
package connector.disk.obj

import common._
import connector.api._
import connector.api.obj._
import connector.disk.obj.DiskObjectLoader._
import connector.disk.utils.DirectoryIter

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.DirectoryStream.Filter
import java.nio.file._
import java.time.Instant
import scala.annotation.tailrec
import scala.jdk.CollectionConverters._
import scala.util.Using
import scala.util.control.NonFatal

class DiskObjectLoader(implicit conf: RepoConfig) extends ObjectLoader {

  /** just used to avoid the inclusion of directories */
  private val avoidDirsFilter: Filter[Path] = (path: Path) => !Files.isDirectory(path)

  override def modifiedSince(names: scala.collection.Set[String], tm: Instant): FixedIterator[String] =
    // The stream closes when this block returns, so matching names are collected inside it. The
    // name check runs first because it needs no file access.
    Using.resource(DirectoryIter(conf.objectDir, "*",
                                 p =>
                                   names(p.getFileName.toString) &&
                                   Files.exists(p) &&
                                   Files.getLastModifiedTime(p).toInstant.isAfter(tm) &&
                                   avoidDirsFilter.accept(p)
    )) { s: DirectoryStream[Path] => FixedIterator.strict(s.asScala, _.getFileName.toString) }

  override def iterAll(): FixedIterator[String] =
    Using.resource(Files.newDirectoryStream(conf.objectDir, avoidDirsFilter)) {
      s: DirectoryStream[Path] => FixedIterator.strict(s.asScala, _.getFileName.toString)
    }

  override def load(objectId: String): ObjectHeader = processObject(objectId, 64) {
    readObjHeader(objectId, _)
  }

  override def getValue(objectId: String, key: String): Option[String] =
    processObject(objectId) { bb =>
      objValueOf(key, bb, getKeyValueOffset(objectId, bb))
    }

  override def listValues(objectId: String): List[(String, String)] =
    processObject(objectId) {
      listObjValues(objectId, _)
    }

  override def setValue(objectId: String, key: String, value: String): Unit = {
    // The trash copy is taken before the rewrite, even when the value is unchanged.
    copyToTrash(objectId)
    processObject(objectId, rw = true) { bb =>
      val existing = listObjValues(objectId, bb)
      // An existing key keeps its place and every entry with that key gets the new value. A new
      // key goes last.
      val newMap = if (existing.exists(_._1 == key)) {
        existing.view.map(x => if (x._1 == key) x._1 -> value else x)
      } else {
        existing.view.appended(key -> value)
      }
      saveKeyValuesMap(objectId, newMap, bb)
    }
  }

  override def clearValue(objectId: String, key: String): Unit = {
    processObject(objectId, rw = true) { bb =>
      val existing = listObjValues(objectId, bb)
      // Without the key, nothing is written and no trash copy is made.
      if (existing.exists(_._1 == key)) {
        copyToTrash(objectId)
        saveKeyValuesMap(objectId, existing.view.filter(_._1 != key), bb)
      }
    }
  }

  private def copyToTrash(id: String): Unit =
    // Files.copy fails if a trash file with the same id and millisecond suffix already exists.
    TrashDirTracker.plus(Files.copy(conf.objectPath(id), conf.objectTrashDir.resolve(s"$id.${System.currentTimeMillis()}")))

  /** execute a function in an object buffer context for the given object id.
    * The operation takes care about closing and other management overhead.
    *
    * @param objectId the object id
    * @param bytes the initial buffer size to use
    * @param rw open the file in read-write mode. (Important: an exclusive lock is not taken)
    * @param f the funtion to execute
    * @tparam T the generic result type of the operation
    * @return the value coming from the block
    */
  private def processObject[T](objectId: String, bytes: Int = 256, rw: Boolean = false)(f: FileChannelBBuffer => T): T = {
    val path = conf.objectPath(objectId)
    // Checked here so that a missing object reports ObjectNotFound rather than an error from
    // opening the channel.
    if (!Files.exists(path)) {
      fail(objectId, Errors.ObjectNotFound)
    }

    val opts = if (rw) Set(StandardOpenOption.READ, StandardOpenOption.WRITE) else Set(StandardOpenOption.READ)
    lazy val channel = FileChannel.open(conf.objectPath(objectId), opts.asJava)

    Using.resource(FileChannelBBuffer(channel, bytes))(f)
  }

}

object DiskObjectLoader {

  /** read the meta data object header from the given buffer.
    *
    * @param id  the expected object id
    * @param b the buffer to read from
    * @return the read ObjectHeader
    */
  def readObjHeader(id: String, b: ReadableBBuffer): ObjectHeader =
    try {
      // A wrong magic or id raises require's exception, which is then wrapped with the id like any
      // other non-fatal error.
      val m = b.getInt()
      require(m == ObjectMetaMagic, s"Illegal magic. Expected '$ObjectMetaMagic', found '$m'")
      val o = ObjectHeader.decode(b)
      require(o.id == id, s"Unexpected object id found: '${o.id}'")
      o
    } catch {
      case NonFatal(e) => throw e.wrapWith(id)
    }

  def listObjValues(id: String, buffer: FileChannelBBuffer): List[(String, String)] = {
    val strategy = new GetAllValues(List.empty)
    iterate(getKeyValueOffset(id, buffer), strategy, buffer)
    // Reversed back into file order.
    strategy.list.reverse
  }

  private def getKeyValueOffset(id: String, buffer: FileChannelBBuffer): Long = {
    // The version follows the 4-byte magic. It gives the position of a long holding the start of
    // the key-value section.
    val offset = ObjectHeader
      .decodeVersion(buffer.position(4))
      .keyValueOffsetPosition(id)
    buffer.position(offset).getLong()
  }

  private type KvIter = Iterable[(String, String)]

  private def saveKeyValuesMap(id: String, list: KvIter, buffer: FileChannelBBuffer): Unit = {
    val offset = getKeyValueOffset(id, buffer)
    buffer.position(offset)
    // Truncation drops everything from the offset on, so the key-value section must be last in the
    // file. The pairs must already be in memory: here they are a view over a list read before this
    // call.
    buffer.channel.truncate(offset)
    writeKeyValues(list, buffer.channel)
    buffer.channel.write(BBuffer(4).putInt(ObjectPostMetaDataSpliteratorMagic).flip().bb)
  }

  /** read the requested value from the buffer, starting at the given key value offset.
    * At the end the position is restored to the initial position.
    *
    * @param searchedKey the key of the value to search for
    * @return String found at the key
    */
  def objValueOf(searchedKey: String, buffer: FileChannelBBuffer, keyValueOffset: Long): Option[String] = {
    val strategy = new GetValue(searchedKey)
    iterate(keyValueOffset, strategy, buffer)
    strategy.result
  }

  private def iterate(keyValueOffset: Long, strategy: GetKeyValueStrategy, buffer: FileChannelBBuffer): Unit = {
    @tailrec
    def recurse(): Unit =
      // Each pair is an int key length, the key, an int value length and the value. The magic int
      // ends the section, and a strategy returning true stops it early.
      if (buffer.getInt() match {
            case ObjectPostMetaDataSpliteratorMagic => true
            case keyLen =>
              val key = buffer.get(keyLen)
              val valLen = buffer.getInt()
              val value = buffer.get(valLen)
              // Bytes are decoded with the platform default charset, the same one getBytes uses in
              // writeKeyValues.
              strategy.process(new String(key), value)
          }) {
        ()
      } else {
        recurse()
      }

    val currPos = buffer.position()
    buffer.position(keyValueOffset)
    recurse()
    buffer.position(currPos)
  }

  def writeKeyValues(list: KvIter, channel: FileChannel): Unit = {
    val keySizeBuf   = BBuffer(4)
    val valueSizeBuf = BBuffer(4)
    list.foreach {
      case (key, value) =>
        val keyBytes   = key.getBytes()
        val valueBytes = value.getBytes
        // Lengths count bytes, not characters: key "ab" with value "x" takes 4 + 2 + 4 + 1 = 11
        // bytes. The size buffers can be reused because each write completes before the next
        // clear.
        val arr: Array[ByteBuffer] = Array(
          keySizeBuf.clear().putInt(keyBytes.size).flip().bb,
          ByteBuffer.wrap(keyBytes),
          valueSizeBuf.clear().putInt(valueBytes.size).flip().bb,
          ByteBuffer.wrap(valueBytes)
        )
        channel.write(arr)
    }
  }

  trait GetKeyValueStrategy {

    /** Process the given key value. The function returns whether to stop the iteration. */
    def process(key: String, value: Array[Byte]): Boolean

  }

  /** Strategy to search for a value for the given key. */
  class GetValue(searchKey: String) extends GetKeyValueStrategy {
    var result: Option[String] = None

    override def process(key: String, value: Array[Byte]): Boolean = {
      // The first matching entry wins, and later duplicates are not read.
      val isPresent = searchKey == key
      if (isPresent) {
        result = Some(new String(value))
      }
      isPresent
    }
  }

  /** Strategy to get all key values of the object. */
  class GetAllValues(var list: List[(String, String)]) extends GetKeyValueStrategy {
    override def process(key: String, value: Array[Byte]): Boolean = {
      // Prepending puts the pairs in reverse file order.
      list = key -> new String(value) :: list
      false
    }
  }

}
