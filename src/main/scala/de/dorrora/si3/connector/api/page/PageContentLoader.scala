package de.dorrora.si3.connector.api.page

import de.dorrora.si3.common.FixedIterator

import java.nio.file.Path

/**
 * Generic interface to page manager part responsible for
 * loading page content files.
 */
trait PageContentLoader {
  /**
   * Read page content for one page.
   *
   * @param pageId  Id of the page to read content
   * @return Page content
   */
  def load(pageId: Int): PageContent

  /**
   * Read page content for one page.
   *
   * @param pageId    Id of the page to read content
   * @param pagePath  Page location to read from
   * @return Page content
   */
  def load(pageId: Int, pagePath: Path): PageContent

  /**
   * Quick check if page content exists for given id.
   *
   * @param id  Page ID
   */
  def hasPage(id: Int): Boolean

  /**
   * Create iterator, which loads all modified pages files for an unmanaged page.
   *
   * @param pageId  Moved partial page id
   * @param dir     Directory to scan for page files
   */
  def iterPagesFor(pageId: Int, dir: Path): FixedIterator[(PageContent, Path)]
}
