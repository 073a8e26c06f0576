package de.dorrora.si3.connector.api.obj

import de.dorrora.si3.connector.api.chunk.LinkageConsumer

/**
 * Manages reading and writing corrupted object information.
 */
trait ObjectCorruptionsStore {
  /**
   * Write or replace linkages information for given object id.
   *
   * @param id        Object identifier
   * @param linkages  Linkage information
   */
  def persist(id: String, linkages: LinkageConsumer): Unit

  /**
   * Check if given object is stored.
   *
   * @param id   Object identifier
   */
  def contains(id: String): Boolean

  /**
   * Load linkage information for an object.
   *
   * @param id   Object identifier
   */
  def load(id: String): LinkageConsumer

  /**
   * List managed objects.
   */
  def objectList(): Seq[String]

  /**
   * Make a list of chunks of a single object.
   * In particular this method returns a map, where key is identifier of chunks the
   * object is linked to, and value is list of backlinks (identifiers of other chunks)
   * that link to these chunks. Chunks that are not linked to anything has empty backlinks
   * list.
   */
  def chunksList(): Map[String, String]

  /**
   * List of all corrupted links.
   * Key is the identifier of source object, value - identifier of not found object.
   */
  def corruptsList(): LinkageConsumer

  /**
   * Delete management file for an object.
   */
  def deleteFile(objectName: String): Unit

  /**
   * Delete all link files.
   */
  def clear(): Unit
}
