/*
 * Collects page ids in two concurrent sets, one filled by consume and one by markDeleted, only
 * while enabled. Lookups work at any time. disable stops recording and empties both sets.
 */
package de.dorrora.si3.connector.api.page

import de.dorrora.si3.connector.api.obj.ElementsTracker

import java.util.concurrent.ConcurrentHashMap

/**
 * Pages consumed (appended to or linked) and deleted while enabled. Disabling clears them.
 */
class PageTrack extends ElementsTracker {
  /**
   * Volatile, so a change made by enable or disable on one thread is seen by other threads calling
   * consume or markDeleted.
   */
  @volatile private var enabled = false
  private val consumed = ConcurrentHashMap.newKeySet[Int]()
  private val deleted = ConcurrentHashMap.newKeySet[Int]()

  def enable(): Unit =
    enabled = true

  def disable(): Unit = {
    enabled = false
    consumed.clear()
    deleted.clear()
  }

  def consume(pageId: Int): Unit =
    if (enabled) consumed.add(pageId)

  def contains(pageId: Int): Boolean = consumed.contains(pageId)

  def markDeleted(pageId: Int): Unit =
    if (enabled) deleted.add(pageId)

  def isDeleted(pageId: Int): Boolean = deleted.contains(pageId)
}
