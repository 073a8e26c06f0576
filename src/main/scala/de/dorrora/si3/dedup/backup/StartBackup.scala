/*
 * A backup request is built from its id alone; every option defaults to None, and overwrite
 * defaults to off.
 */
package de.dorrora.si3.dedup.backup

case class StartBackup(
  val id:        String,
  val pipe:      Option[String] = None,
  val comp:      Option[String]  = None,
  val encr:      Option[String]  = None,
  val overwrite: Boolean          = false
) {}
