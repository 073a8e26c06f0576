/*
 * Declares access to stored objects by id: listing all ids or a subset chosen by a name set and a
 * time, loading one header, and reading, listing, setting or clearing the object's key/values.
 */
package de.dorrora.si3.connector.api.obj

import de.dorrora.si3.common.FixedIterator

import java.time.Instant

/**
 * Lists objects, loads their headers and manages their key/values.
 */
trait ObjectLoader {

  def modifiedSince(names: scala.collection.Set[String], tm: Instant): FixedIterator[String]

  def iterAll(): FixedIterator[String]

  def load(objectId: String): ObjectHeader

  def getValue(objectId: String, key: String): Option[String]

  def listValues(objectId: String): List[(String, String)]

  def setValue(objectId: String, key: String, value: String): Unit

  def clearValue(objectId: String, key: String): Unit
}
