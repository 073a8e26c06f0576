package de.dorrora.si3.connector.api.utils

import java.nio.file.Path

/**
 * Disk usage of a directory.
 */
trait DirSize {
  /** Total size of the regular files under dir, 0 if it is missing. */
  def of(dir: Path): Long
}
