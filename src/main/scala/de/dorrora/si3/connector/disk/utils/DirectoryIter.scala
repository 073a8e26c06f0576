package de.dorrora.si3.connector.disk.utils

import java.nio.file.{DirectoryStream, Files, Path}

object DirectoryIter {

  /**
   * Entries of dir whose file name matches glob and which pass filter; the filter runs lazily
   * while iterating and its exceptions propagate.
   */
  def apply(dir: Path, glob: String, filter: Path => Boolean = _ => true): DirectoryStream[Path] = {
    val matcher = dir.getFileSystem.getPathMatcher(s"glob:$glob")
    val f: DirectoryStream.Filter[Path] = (p: Path) => matcher.matches(p.getFileName) && filter(p)
    Files.newDirectoryStream(dir, f)
  }

}
