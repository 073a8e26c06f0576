package de.dorrora.si3.connector.api.obj

/**
 * Modifies stored objects.
 */
trait ObjectRewriter {

  /** Moves the object file to the trash. */
  def remove(id: String): Unit
}
