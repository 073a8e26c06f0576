/*
 * Names page identifiers; a PageId is a plain Int.
 */
package de.dorrora.si3.common

object Types {
  type PageId = Int
}
