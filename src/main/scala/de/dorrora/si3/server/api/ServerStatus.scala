/*
 * Builds a snapshot of a repository server's status: object count, sizes, index state and statuses
 * of the GC, OCCK and PCCK tasks. consumeRunningTasks returns a copy carrying new task statuses
 * and a merged map of running-task counts. The companion object measures disk usage from the file
 * store under the configured root.
 */
package de.dorrora.si3.server.api

import java.nio.file.Files

import de.dorrora.si3.common.{ObjectsDirTracker, PagesDirTracker, TrashDirTracker}
import de.dorrora.si3.connector.api.RepoConfig

case class ServerStatus(
   objects: Int,
   beforeDedupSize: Long,
   dataSize: Long,
   metaSize: Long,
   trashSize: Long,
   indexStatus: IndexStatus,
   gc: TaskStatus = TaskStatus.empty,
   occk: TaskStatus = TaskStatus.empty,
   pcck: TaskStatus = TaskStatus.empty,
   runningTasks: Map[String, Int] = Map.empty
 ) {

  /**
   * True only when both check tasks report sanity; the gc status plays no part.
   */
  def sanityState: Boolean = occk.sanity && pcck.sanity

  // A task counts as running (1) while its status is Info
  private def isRunning(name: String, st: TaskStatus) = {
    name -> (if (st.tpe == TaskStatus.Info) 1 else 0)
  }

  def consumeRunningTasks(backups: Int, restores: Int, gcs: TaskStatus, occks: TaskStatus, pccks: TaskStatus): ServerStatus = {
    // Later keys replace earlier ones, so BACKUP, RESTORE, GC, OCCK and PCCK entries are
    // overwritten while other names already in runningTasks stay; e.g. a gcs of type Info with
    // backups=2 gives GC -> 1 and BACKUP -> 2.
    val tasks = runningTasks + ("BACKUP" -> backups) + ("RESTORE" -> restores) + isRunning("GC", gcs) + isRunning("OCCK", occks) + isRunning("PCCK", pccks)
    this.copy(gc = gcs, occk = occks, pcck = pccks, runningTasks = tasks)
  }
}

object ServerStatus {

  case class Space(
    usableSpace: Long,
    totalSpace: Long,
    storeSpace: Long
  )

  // Store space is the sum of pages, objects, index file and trash
  def countDiskUsage()(implicit conf: RepoConfig): Space = {
    val fs = Files.getFileStore(conf.root)
    // Files.size throws an IOException if the index file does not exist, so the whole call fails
    // then.
    val storeSpace = PagesDirTracker.size() + ObjectsDirTracker.size() + Files.size(conf.indexFile) + TrashDirTracker.size()
    ServerStatus.Space(fs.getUsableSpace, fs.getTotalSpace, storeSpace)
  }

  case class Initial(
    status: String,
    startup: Long,
    label: String,
    uuid: String,
    version: String,
    path: String,
    jvmArgs: List[String]
  )
}
