package de.dorrora.si3.connector.api.dump

/**
 * A persisted single value.
 */
trait Dump[T] {
  /** None if nothing (readable) was written yet. */
  def read(): Option[T]

  def write(value: T): Unit
}
