package de.dorrora.si3.connector.api

import de.dorrora.si3.common.Config

import java.nio.file.{Files, Path}
import scala.concurrent.duration.FiniteDuration

/**
 * Locations and limits of the repository.
 */
trait RepoConfig extends Config {
  def pageDir: Path

  def pageContentPath(pageId: Int): Path = pageDir.resolve(s"$pageId.pgc")

  def pageBodyPath(pageId: Int): Path = pageDir.resolve(s"$pageId.pg")

  def pageTrashDir: Path

  def pageCounterFile: Path

  /** At most 2048, the chunk ids of a page in the object corruptions store. */
  def pageMaxChunks: Short

  def objectDir: Path

  def objectPath(id: String): Path = objectDir.resolve(id)

  def objectTrashDir: Path

  def tmpObjectsDir: Path

  def tmpObjectsPath(name: String): Path = tmpObjectsDir.resolve(name)

  def objectDataCorruptsDir: Path

  def indexFile: Path

  def indexMaxPages: Int

  def indexFlushInterval: FiniteDuration

  def checkpointThreshold: Int

  /** None, "none", "fast" or "high" */
  def compression: Option[String]

  /** None or "none" (any case) for off, else "RC4", "AES" or "NONE" */
  def encryption: Option[String]

  /** Old files moved away by the legacy migration. */
  def tmpOldTrash: Path

  /** First byte is the migration mode. */
  def migrationFile: Path = root.resolve("MIGRATION")

  /** Persisted task states. */
  def dumpDir: Path
}

object RepoConfig {

  /**
   * Reads every member from the si3 config; paths are resolved against root.
   */
  trait TypesafeProvider extends RepoConfig with Config.TypesafeProvider {
    override val pageDir: Path               = c.getPath("paths.pageDir")
    override val pageTrashDir: Path          = c.getPath("paths.pageTrashDir")
    override val pageCounterFile: Path       = c.getPath("paths.pageCounterFile")
    override val pageMaxChunks: Short        = c.getShort("pageMaxChunks")
    override val objectDir: Path             = c.getPath("paths.objectDir")
    override val objectTrashDir: Path        = c.getPath("paths.objectTrashDir")
    override val tmpObjectsDir: Path         = c.getPath("paths.tmpObjectsDir")
    override val objectDataCorruptsDir: Path = c.getPath("paths.objectDataCorruptsDir")
    override val indexFile: Path             = c.getPath("paths.indexFile")
    override val indexMaxPages: Int          = c.getInt("indexMaxPages")
    override val indexFlushInterval: FiniteDuration = c.getFinDuration("indexFlushInterval")
    override val checkpointThreshold: Int    = c.getInt("checkpointThreshold")
    override val compression: Option[String] = c.getStringOpt("compression")
    override val encryption: Option[String]  = c.getStringOpt("encryption")
    override val tmpOldTrash: Path           = c.getPath("paths.tmpOldTrash")
    override val dumpDir: Path               = c.getPath("paths.dumpDir")

    /** Also creates the repository directories. */
    override def prepare(): this.type = {
      super.prepare()
      List(pageDir, pageTrashDir, objectDir, objectTrashDir, tmpObjectsDir, objectDataCorruptsDir, tmpOldTrash, dumpDir,
        pageCounterFile.getParent, indexFile.getParent).foreach(Files.createDirectories(_))
      this
    }
  }

}
