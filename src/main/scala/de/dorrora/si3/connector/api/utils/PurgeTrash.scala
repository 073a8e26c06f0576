package de.dorrora.si3.connector.api.utils

import java.time.Instant

/**
 * Deletes trash older than a timestamp.
 */
trait PurgeTrash {
  /** @return bytes purged from the page trash */
  def pages(timestamp: Instant): Long

  /** @return bytes purged from the object trash */
  def objects(timestamp: Instant): Long
}
