/*
 * Writes an object into a temp file and finalises it in place. The factory opens the file, writes
 * the meta magic and seeks to the links offset, after which linkages are appended in order.
 * Snapshots refresh the header, and close writes the trailer, patches the pointers after the magic
 * and moves the file to its final path through an overwrite strategy.
 */
package de.dorrora.si3.connector.disk.obj

import de.dorrora.si3.common.{BBuffer, Errors, ObjectsDirTracker, fail}
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.obj.{ObjectAppender, ObjectDataLinkage, ObjectHeader, ObjectLinksEofMagic, ObjectMetaMagic, ObjectPostMetaDataSpliteratorMagic, ObjectRewriter}
import de.dorrora.si3.connector.disk.obj.DiskObjectAppender.OverwriteStrategy

import java.nio.channels.FileChannel
import java.nio.file.{Files, Path, StandardOpenOption}

/**
 * @param id associated object id
 * @param channel the channel to write to
 * @param path path of the written file
 * @param ows overwrite strategy of this object
 */
class DiskObjectAppender(id: String,
                         val channel: FileChannel,
                         path: Path,
                         ows: OverwriteStrategy,
                         cpt: Int
                        ) extends ObjectAppender.Abstract(id, cpt):

  protected def append(linkage: ObjectDataLinkage): Long =
    channel.write(linkage.encode)
    channel.position()

  def snapshot(): ObjectAppender.Snap =
    if channel.isOpen then
      // The positional write refreshes the header at offset 4 without moving the channel, so the
      // position below still marks the end of the appended links.
      channel.write(makeHeader.encode, 4)
      channel.force(false)
      new ObjectAppender.Snap(path, channel.position(), id)
    else
      new ObjectAppender.Snap(path, Files.size(path), id)

  override def close(isFailure: Boolean = false): ObjectHeader =
    val hdr = makeHeader
    // A closed channel means close already ran, so a repeat call writes nothing.
    if !channel.isOpen then hdr
    else
      val bb = BBuffer(8)
      // write magic bytes
      channel.write(bb.put(ObjectLinksEofMagic).flip())

      val cpOff = channel.position()
      // write checkpoints
      writeCheckpoints(bb)

      // After the links come the checkpoints, a spliterator magic, the key-value entries and a
      // closing magic; cpOff and valOff mark where the first two start.
      channel.write(bb.clear().putInt(ObjectPostMetaDataSpliteratorMagic).flip())

      val valOff = channel.position()
      DiskObjectLoader.writeKeyValues(
        entries.toList,
        channel
      )
      channel.write(bb.clear().putInt(ObjectPostMetaDataSpliteratorMagic).flip())
      val size = channel.position()

      // finally we have to overwrite the post meta data spliterator offsets
      channel.position(4)
      // Seeking back to 4 writes the header, checkpoint offset, checkpoint count and values offset
      // right after the meta magic, so readers reach the trailer without scanning the links.
      channel.write(hdr.encode)
      channel.write(bb.clear().putLong(cpOff).flip())
      channel.write(bb.clear().putInt(cpt).flip())
      channel.write(bb.clear().putLong(valOff).flip())
      channel.close()
      ObjectsDirTracker.plus(size)
      ows.overwrite()
      hdr

  private def writeCheckpoints(bb: BBuffer): Unit =
    checkpoints.foreach { case (oo, fo) =>
      // Each checkpoint takes six bytes: an int and a short.
      channel.write(bb.clear().putInt(oo).putShort(fo.toShort).flip())
    }

object DiskObjectAppender:

  trait OverwriteStrategy:
    def overwrite(): Unit

  object OverwriteStrategy:
    val Empty: OverwriteStrategy = () => ()

    // removes the existing object before moving the tmp file into its place
    class Replace(id: String, rewriter: ObjectRewriter, tmpPath: Path, destPath: Path) extends OverwriteStrategy:
      def overwrite(): Unit =
        // Files.move without options fails on an existing destination, hence the removal first.
        rewriter.remove(id)
        Files.move(tmpPath, destPath)

    class Move(tmpPath: Path, destPath: Path) extends OverwriteStrategy:
      def overwrite(): Unit =
        Files.move(tmpPath, destPath)

  class Factory(rewriter: ObjectRewriter)(implicit val conf: RepoConfig) extends ObjectAppender.Factory:
    def create(id: String, overwrite: Boolean, cpt: Int): DiskObjectAppender =
      val objectPath = conf.objectPath(id)
      // CREATE_NEW below makes the open fail rather than reuse a temp file with the same
      // timestamped name.
      val tmpObjectPath = conf.tmpObjectsPath(s"tmp-$id.${System.currentTimeMillis()}")
      val exists = Files.exists(objectPath)
      if exists && !overwrite then
        fail(id, Errors.ObjectAlreadyExists)
      val ows =
        if exists && overwrite then new OverwriteStrategy.Replace(id, rewriter, tmpObjectPath, objectPath)
        else new OverwriteStrategy.Move(tmpObjectPath, objectPath)
      val c = FileChannel.open(tmpObjectPath, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
      DiskObjectAppender.create(c, id, tmpObjectPath, ows, cpt)

  // writes the meta magic and moves the channel to the links offset
  private def create(c: FileChannel, id: String, p: Path, ows: OverwriteStrategy, cpt: Int): DiskObjectAppender =
    c.write(BBuffer(4).putInt(ObjectMetaMagic).rewind())
    c.position(ObjectHeader.newestLinksOffset(id))
    new DiskObjectAppender(id, c, p, ows, cpt)

  /**
   * Writes straight to the given path, truncating old content, and moves nothing on close.
   */
  def static(path: Path, id: String, cpt: Int): DiskObjectAppender =
    val c = FileChannel.open(path,
      StandardOpenOption.CREATE,
      StandardOpenOption.TRUNCATE_EXISTING,
      StandardOpenOption.WRITE)
    create(c, id, path, OverwriteStrategy.Empty, cpt)
