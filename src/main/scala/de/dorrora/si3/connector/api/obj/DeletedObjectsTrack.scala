/*
 * Object ids given to consume are recorded only while tracking is enabled, and contains can report
 * them later. disable stops recording and empties the set.
 */
package de.dorrora.si3.connector.api.obj

import java.util.concurrent.ConcurrentHashMap

/**
 * Ids of the objects deleted while enabled. Disabling clears them.
 */
class DeletedObjectsTrack extends ElementsTracker {
  @volatile private var enabled = false
  private val deleted = ConcurrentHashMap.newKeySet[String]()

  def enable(): Unit =
    enabled = true

  def disable(): Unit = {
    enabled = false
    deleted.clear()
  }

  def consume(id: String): Unit =
    if (enabled) deleted.add(id)

  def contains(id: String): Boolean = deleted.contains(id)
}
