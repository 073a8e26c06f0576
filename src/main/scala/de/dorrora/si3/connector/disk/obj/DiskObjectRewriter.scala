/*
 * Removes an object by moving its file into the trash directory and updating the objects and trash
 * directory trackers.
 */
package de.dorrora.si3.connector.disk.obj

import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.obj.ObjectRewriter
import de.dorrora.si3.common.{ObjectsDirTracker, TrashDirTracker}

import java.nio.file.Files

class DiskObjectRewriter(implicit conf: RepoConfig) extends ObjectRewriter {

  override def remove(id: String): Unit = {
    val origin = conf.objectPath(id)
    // The millisecond suffix separates this trash copy from earlier copies of the same id.
    val trash  = conf.objectTrashDir.resolve(s"$id.${System.currentTimeMillis()}")
    ObjectsDirTracker.minus(origin)
    Files.move(origin, trash)
    TrashDirTracker.plus(trash)
  }

}
