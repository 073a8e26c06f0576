package de.dorrora.si3.connector.api.obj

/**
 * Records elements changed while a task runs, only while enabled.
 */
trait ElementsTracker {
  def enable(): Unit

  def disable(): Unit
}
