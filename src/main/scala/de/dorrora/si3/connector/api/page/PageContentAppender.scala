package de.dorrora.si3.connector.api.page

import de.dorrora.si3.connector.api.chunk.ChunkHeader

/**
 * Interface to update page content file.
 */
trait PageContentAppender {
  /**
   * Identifier of the updated page.
   */
  def id: Int

  /**
   * Add a single chunk to the page headers list.
   */
  def append(chunk: ChunkHeader): Unit

  /**
   * Release manually all resources, write changes to disk.
   * Should be called automatically during [[close]] operation.
   */
  def flush(): Unit

  /**
   * Close access to the page & save content file, if needed.
   * @return Number of chunks in the modified page.
   */
  def close(): Short

  /**
   * Check if the appender is still opened and can be used.
   * Should return false if trying to do so may cause an error.
   */
  def isOpen: Boolean
}
