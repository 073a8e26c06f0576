/*
 * Builds the disk-backed connector parts from the implicit RepoConfig, each created only on first
 * access and then reused. The page appender factory is extended so that each new content file also
 * gets the current encryption pass hash. The object appender factory is wired to this container's
 * own rewriter. The nested Factory creates one container per call.
 */
package de.dorrora.si3.connector.disk

import de.dorrora.si3.connector.api.{ConnectorContainer, PageIterator, RepoConfig}
import de.dorrora.si3.connector.api.encryption.Encryption
import de.dorrora.si3.connector.api.obj.{ObjectAppender, ObjectLoader, ObjectReader, ObjectRewriter}
import de.dorrora.si3.connector.api.page.{PageAppenders, PageContentLoader, PageCounter, PageModifier}
import de.dorrora.si3.connector.api.utils.{DirSize, PurgeTrash}
import de.dorrora.si3.connector.disk.obj.{DiskObjectAppender, DiskObjectLoader, DiskObjectReader, DiskObjectRewriter}
import de.dorrora.si3.connector.disk.page.{DiskPageAppenders, DiskPageContentAppender, DiskPageContentLoader, DiskPageIterator, DiskPageModifier, writePassHash}
import de.dorrora.si3.connector.disk.utils.{DiskDirSize, DiskPurgeTrash}

import java.nio.file.Path

/**
 * Disk implementations of the connector parts.
 */
class DiskConnectorContainer(counter: PageCounter)(implicit conf: RepoConfig) extends ConnectorContainer {

  lazy val pageIterator: PageIterator = new DiskPageIterator

  lazy val pageModifier: PageModifier = new DiskPageModifier

  lazy val contentLoader: PageContentLoader = new DiskPageContentLoader

  lazy val objectLoader: ObjectLoader = new DiskObjectLoader

  lazy val objectRewriter: ObjectRewriter = new DiskObjectRewriter

  /** New content files record the pass hash of the key in use. */
  lazy val pageAppenders: PageAppenders.Factory = new DiskPageAppenders.Factory {
    // super.content first creates the appender for path. Only then is the pass hash written to
    // that path, and the appender from super is returned unchanged.
    override def content(id: Int, path: Path): DiskPageContentAppender = {
      val appender = super.content(id, path)
      writePassHash(path, Encryption.passHash)
      appender
    }
  }

  lazy val purgeTrash: PurgeTrash = new DiskPurgeTrash

  lazy val dirSize: DirSize = DiskDirSize

  lazy val objectReader: ObjectReader.Factory = new DiskObjectReader.Factory

  /**
   * Reading objectRewriter here creates it on first use, so appenders and direct rewrites share
   * one instance.
   */
  lazy val objectAppender: ObjectAppender.Factory = new DiskObjectAppender.Factory(objectRewriter)

}

object DiskConnectorContainer {

  class Factory(implicit conf: RepoConfig) extends ConnectorContainer.Factory {

    /**
     * Each call yields a fresh container whose lazy parts are separate from those of other
     * containers but use the same conf.
     */
    def create(counter: PageCounter): ConnectorContainer = new DiskConnectorContainer(counter)

  }

}
