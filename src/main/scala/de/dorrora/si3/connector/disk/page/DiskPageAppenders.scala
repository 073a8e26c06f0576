/*
 * Builds a page's appender pair, which writes its content and body to two new files at paths taken
 * from the repo config. The content file starts with a two-byte magic header, and the body
 * appender carries a close callback.
 */
package de.dorrora.si3.connector.disk.page

import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.connector.api.page.{PageAppenders, PageContentMagic}
import de.dorrora.si3.connector.api.RepoConfig

import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption as SOO
import java.nio.file.{Files, Path}
import java.util.function.Consumer

class DiskPageAppenders(val content: DiskPageContentAppender, val body: DiskPageBodyAppender) extends PageAppenders

object DiskPageAppenders {

  class Factory(implicit conf: RepoConfig) extends PageAppenders.Factory {

    /**
     * Passes NoopConsumer as the body appender's close callback.
     */
    def create(pageId: Int): PageAppenders = create(pageId, NoopConsumer)

    def create(pageId: Int, onClose: Consumer[Int]): PageAppenders = {
      val contPath = conf.pageContentPath(pageId)
      val bodyPath = conf.pageBodyPath(pageId)
      // This check runs before opening, so no content file is created when the body file already
      // exists.
      validate(contPath, bodyPath)
      new DiskPageAppenders(content(pageId, contPath), body(pageId, bodyPath, onClose))
    }

    /**
     * require throws IllegalArgumentException naming the first path found; content is checked
     * before body.
     */
    def validate(cont: Path, body: Path): Unit = {
      require(!Files.exists(cont), s"$cont already exists")
      require(!Files.exists(body), s"$body already exists")
    }

    def content(id: Int, path: Path): DiskPageContentAppender = {
      // CREATE_NEW makes the open itself throw if the file exists, even one created after validate
      // ran.
      val contCn = FileChannel.open(path, SOO.CREATE_NEW, SOO.WRITE)
      // After putShort the position is 2; rewind resets it so both magic bytes are written.
      BBuffer(2).putShort(PageContentMagic).rewind.write(contCn)
      new DiskPageContentAppender(id, contCn)
    }

    /**
     * The default callback lets this be called directly with only an id and path.
     */
    def body(pageId: Int, path: Path, onClose: Consumer[Int] = NoopConsumer): DiskPageBodyAppender = {
      val bodyCn = FileChannel.open(path, SOO.CREATE_NEW, SOO.WRITE)
      new DiskPageBodyAppender(pageId, bodyCn, onClose)
    }

  }

}
