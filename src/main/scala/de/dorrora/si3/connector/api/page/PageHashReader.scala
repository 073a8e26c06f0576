package de.dorrora.si3.connector.api.page

import de.dorrora.si3.common.Hash

/**
 * Reads only the chunk hashes of a page.
 */
trait PageHashReader {
  def read(pageId: Int, consume: Hash => Unit): Unit
}
