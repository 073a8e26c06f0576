/*
 * Guards a repository with an exclusive file lock so only one server process can use it, where
 * acquire takes the lock without waiting and close releases it.
 */
package de.dorrora.si3

import java.nio.channels.{FileChannel, FileLock}
import java.nio.file.StandardOpenOption._
import java.nio.file.Path

import de.dorrora.si3.common.Errors.RepositoryLocked
import de.dorrora.si3.common._

class RepoLock(path: Path) extends AutoCloseable {
  private var lock: FileLock = _
  private var c: FileChannel = _

  def acquire(): Unit = synchronized {
    c = FileChannel.open(path, CREATE, READ, WRITE)
    // tryLock returns null instead of blocking when another process holds the lock.
    lock = c.tryLock()
    if (lock == null) {
      // close() closes the channel only together with a held lock
      c.close()
      fail("Repository is already in use. You can not run two servers on the same repository", RepositoryLocked)
    }
  }

  override def close(): Unit = synchronized {
    if (lock != null) {
      try lock.release() finally if (c != null) c.close()
      // Clearing the lock makes a second close do nothing.
      lock = null
    }
  }
}
