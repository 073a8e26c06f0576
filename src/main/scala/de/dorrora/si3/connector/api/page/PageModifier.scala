package de.dorrora.si3.connector.api.page

import de.dorrora.si3.connector.api.chunk.ChunkHeader

import java.nio.file.Path

/**
 * Basic modification of page data.
 */
trait PageModifier {

  /**
   * Update content of existing page.
   *
   * @param id
   *   Id of page to update
   * @param chunks
   *   header data of inner chunks
   */
  def update(id: Int, chunks: Seq[ChunkHeader]): Unit

  /**
   * Update page content and delete all contents of the removed page.
   *
   * @param id
   *   Id of page to update
   * @param chunks
   *   Header data of inner chunks along with source pages (which will be deleted)
   * @param oldPagesFix
   *   if set, content of the target page file will be saved if page update fails,
   *   and restored if deleting old contents also fails
   */
  def updateAndRemove(id: Int, chunks: Seq[(ChunkHeader, Path)], oldPagesFix: Boolean): Unit

  /**
   * Remove page data, blocks & movedinfo files.
   */
  def delete(id: Int): Unit
}
