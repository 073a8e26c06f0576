package de.dorrora.si3.connector.api.page

import scala.annotation.tailrec

/**
 * Simple concurrency lock.
 */
class PageLock {
  /**
   * Id of the locked page, -1 if none.
   */
  @volatile protected var locked = -1

  /**
   * Wait in loop until the page id is unlocked.
   */
  @tailrec
  final def waitForPage(id: Int): Int =
    // Polls every 50 ms. Only one page id is tracked, so locking another id replaces it.
    if (id == locked) {
      Thread.sleep(50)
      this.waitForPage(id)
    } else id

  /**
   * Mark given page id as locked.
   */
  def lock(id: Int): Unit =
    locked = id

  /**
   * Release lock.
   */
  def unlock(): Unit =
    locked = -1
}
