package de.dorrora.si3.connector.api.page

/**
 * Hands out page ids.
 */
trait PageCounter {
  /** Last id handed out. */
  def get(): Int

  def nextPage(): Int

  def setPage(id: Int): Unit

  def flush(): Unit
}
