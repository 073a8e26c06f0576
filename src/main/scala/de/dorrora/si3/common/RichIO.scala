/*
 * Filesystem helpers mixed into the common package object: a directory emptiness check and a
 * first-line reader.
 */
package de.dorrora.si3.common

import java.nio.file.{Files, Path}
import scala.util.Using

trait RichIO {

  /** Is the given path a directory AND empty? */
  def isDirEmpty(path: Path, pattern: String = null): Boolean = {
    if (!Files.isDirectory(path)) return false
    val s =
      // With a glob, only matching entries count, so a directory holding only nonmatching files is
      // reported empty.
      if (pattern != null) Files.newDirectoryStream(path, pattern)
      else Files.newDirectoryStream(path)
    val empty = !s.iterator().hasNext
    s.close()
    empty
  }

  def readLine(p: Path): String =
    // An empty file throws a ServerException, and the line stream is closed in every case.
    Using.resource(Files.lines(p))(_.findFirst().orElseThrow(() => fail(s"Could not read first line of $p")))

}
