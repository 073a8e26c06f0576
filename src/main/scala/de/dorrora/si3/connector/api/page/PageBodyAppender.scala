package de.dorrora.si3.connector.api.page

import de.dorrora.si3.connector.api.chunk.{AppendChunk, ChunkHeader}
import de.dorrora.si3.connector.api.page.PageAppenders.Summary

/**
 * Interface to write data to a page.
 */
trait PageBodyAppender {
  /**
   * Identifier of this appender. Should reflect managed page id.
   */
  def id: Int

  /**
   * Check if appender is still valid and ready to write next chunk.
   */
  def canAppend: Boolean

  /**
   * Save chunk to the page file and return its header.
   */
  def append(chunk: AppendChunk): ChunkHeader

  /**
   * Write changes to disk and release locks.
   * Should be called automatically during [[close]] operation.
   */
  def flush(): Unit

  /**
   * Close page, save content file & release all resources.
   * Should return a summary with number of written chunks and UIDs of the most fresh one,
   * to be used when updating content file.
   */
  def close(): Summary
}
