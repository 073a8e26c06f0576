/*
 * Reads the index header from the configured index file, creating the file if it is absent. When
 * the stored page limits disagree with the configuration, the old index is discarded and a fresh
 * header takes its place.
 */
package de.dorrora.si3.connector.disk.index

import de.dorrora.si3.common.{BBuffer, Errors, ServerException, require}
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.index.{IndexHeader, IndexHeaderSize, logger}

import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption

class DiskIndexHeaderLoader(implicit conf : RepoConfig) extends IndexHeader.Loader :
  def load(): IndexHeader =
    val c = FileChannel.open(conf.indexFile,
      StandardOpenOption.CREATE,
      StandardOpenOption.WRITE,
      StandardOpenOption.READ)

    try
      val h = IndexHeader.decode(BBuffer(IndexHeaderSize).read(c).clear())
      require(
        h.maxPages == conf.indexMaxPages && h.pageMaxChunks == conf.pageMaxChunks,
        s"Loaded index header $h does not match configs [maxPages: ${conf.indexMaxPages} pagesMaxChunks: ${conf.pageMaxChunks}]"
      )
      h
    catch
      // A RequirementsFailed error, such as the check above, empties the file and writes at offset
      // 0 a header with the configured limits and zeros in its last two fields; other errors
      // propagate.
      case e: ServerException if e.code == Errors.RequirementsFailed =>
        logger.warn("Building new index. {}", e.message)
        c.truncate(0)
        val h = IndexHeader(conf.indexMaxPages, conf.pageMaxChunks, 0, 0)
        h.encode.write(c, 0)
        h

      case error => throw error
    finally
      c.close()
