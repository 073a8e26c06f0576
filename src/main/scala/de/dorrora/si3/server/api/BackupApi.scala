package de.dorrora.si3.server.api

import de.dorrora.si3.common.BBuffer
import de.dorrora.si3.connector.api.obj.ObjectHeader
import de.dorrora.si3.dedup.backup.StartBackup

import scala.concurrent.Future

/**
 * Calls after start are tied together by the session id it returns. Each session ends with finish
 * or abort.
 */
trait BackupApi {
  /**
   * start a new backup
   *
   * @param startBackup
   *   the details on where to keep the backup
   * @return
   *   a new session id
   */
  def start(startBackup: StartBackup): Future[Int]

  /**
   * writes a new metadata object
   *
   * @param sid
   *   session id
   * @param key
   *   the key of the entry
   * @param value
   *   the value of the entry
   */
  def put(sid: Int, key: String, value: String): Future[String]

  /**
   * tests weak/strong hashes of the specified buffer
   *
   * @param sid
   *   session id
   * @param buffer
   *   weak-hash followed by strong-hash, repeating
   * @return
   *   the strong hashes + chunk lengths, not existing in the CAS
   */
  def testHashes(sid: Int, buffer: BBuffer): Future[(BBuffer, Long)]

  /**
   * add a chunk to the backup
   *
   * @param sid
   *   session id
   * @param chunk
   *   the chunk
   * @return
   *   current + chunk size
   */
  def append(sid: Int, chunk: BBuffer): Future[Long]

  /**
   * complete a backup session
   *
   * @param sid
   *   session id
   * @return
   *   the result of a completed backup session
   */
  def finish(sid: Int): Future[ObjectHeader]

  /**
   * aborts a currently running backup
   *
   * @param sid
   *   session id
   */
  def abort(sid: Int): Future[ObjectHeader]

  /**
   * Reports the backups as a list of BackupStatus values; the future completes asynchronously.
   */
  def status(): Future[List[BackupStatus]]
}
