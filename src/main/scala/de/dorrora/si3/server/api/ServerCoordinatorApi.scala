package de.dorrora.si3.server.api

import scala.concurrent.Future

trait ServerCoordinatorApi {

  def status(): Future[ServerStatus]
  def stop(): Future[Unit]

  /**
   * starts the purge task
   *
   * @example
   *   {{{ api.purge.run(Instant.now) }}}
   */
  def purge: ServerShortTaskApi[java.time.Instant, Long]

  /**
   * runs purge
   *
   * @param tm
   *   all versions created before this time will be deleted; now if not positive
   * @return
   *   size deleted
   */
  def purge(tm: Long): Future[Long] =
    // A zero or negative tm means now, so purge(0) removes every trash version created before the
    // call. For example, 1000 means one second after the epoch.
    purge.run(
      if (tm > 0) java.time.Instant.ofEpochMilli(tm) else java.time.Instant.now()
    )

  def index: IndexApi
  def backup: BackupApi
  def restore: RestoreApi
  def gc: ServerTaskApi
  def occk: ServerTaskApi
  def pcck: ServerTaskApi

  def objects: ObjectsApi

  /**
   * Allows a server to be a replication client
   */
  def replClient: ReplicationApi
  def replSource: ReplicationSourceApi

  def repair: RepairApi
}
