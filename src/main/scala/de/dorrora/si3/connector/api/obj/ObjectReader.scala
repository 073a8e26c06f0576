package de.dorrora.si3.connector.api.obj

/**
 * Reads the header, links and key/values of one object (or of a snapshot, up to its size).
 */
trait ObjectReader {

  def header: ObjectHeader

  /** The next link, None at the end of the links. */
  def next(): Option[ObjectDataLinkage]

  /** Key/values of the object; Nil for snapshots. */
  def getKeyValuesList: List[(String, String)]

  def close(): Unit

  /** Consumes the remaining links. */
  def foreach[U](f: ObjectDataLinkage => U): Unit = {
    var l = next()
    while (l.isDefined) {
      f(l.get)
      l = next()
    }
  }
}

object ObjectReader {

  trait Factory {
    def open(objectId: String): ObjectReader

    def open(snap: ObjectAppender.Snap): ObjectReader

    def hasObject(objectId: String): Boolean
  }
}
