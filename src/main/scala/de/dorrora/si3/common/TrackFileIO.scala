package de.dorrora.si3.common

import java.nio.file.{Files, Path}
import java.util.concurrent.atomic.AtomicLong

/**
 * Process-wide byte counters of the store directories, updated from many threads.
 */
trait TrackFileIO {
  object PagesDirTracker extends DirTracker("pages")
  object ObjectsDirTracker extends DirTracker("objects")
  object TrashDirTracker extends DirTracker("trash")
}

class DirTracker(name: String) {
  private val bytes = new AtomicLong()

  def plus(size: Long): Unit = bytes.addAndGet(size)

  /** Adds the size of an existing file */
  def plus(p: Path): Unit = plus(Files.size(p))

  def minus(size: Long): Unit = bytes.addAndGet(-size)

  /** Subtracts the size of a file that still exists */
  def minus(p: Path): Unit = minus(Files.size(p))

  def size(): Long = bytes.get()

  def size_=(v: Long): Unit = bytes.set(v)

  override def toString(): String = s"$name=${size()}"
}
