/*
 * Checks one repository page for consistency and reports one of five Result values. It first
 * confirms that the page content file exists, and a missing file counts as OK when the page is
 * tracked as deleted. It then confirms that the page body file exists. Finally it reads each
 * chunk's header and flags from the body file and compares them with the flags recorded in the
 * content. Non-fatal exceptions become UnexpectedError instead of propagating.
 */
package de.dorrora.si3.dedup.fsck

import de.dorrora.si3.common
import de.dorrora.si3.common.richerLongWrapper
import de.dorrora.si3.common.{BBuffer, Errors, Hash, Logging, ServerException}
import de.dorrora.si3.connector.api.RepoConfig
import de.dorrora.si3.connector.api.page._
import de.dorrora.si3.dedup.fsck.PageConsistencyCheck.Result.{PageContentMissing, _}

import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import scala.util.Using
import scala.util.control.NonFatal

/** Checks the given page in the repository for consistency, returning a
  * PageConsistencyCheck.Result.
  */
trait PageConsistencyCheck {
  def apply(pageId: Int): PageConsistencyCheck.Result
}

object PageConsistencyCheck {

  /**
   * Sealed, so matches over the outcomes can be checked for exhaustiveness.
   */
  sealed trait Result

  object Result {
    case object OK                 extends Result
    case object PageContentMissing extends Result
    case object PageBodyMissing    extends Result
    case object CorruptedChunks    extends Result
    case object UnexpectedError    extends Result
  }

  class Impl(
              pageContentLoader: PageContentLoader,
              pageTrack:         PageTrack
            )(implicit conf: RepoConfig) extends PageConsistencyCheck {

    private val logger = Logging.newLogger("PCCK")

    override def apply(pageId: Int): PageConsistencyCheck.Result = {
      val start = System.currentTimeMillis()

      // Missing content is only reported when the page is not marked deleted; a page deleted
      // after the check began is skipped and counts as OK.
      if (!pageContentLoader.hasPage(pageId)) {
        if (pageTrack.isDeleted(pageId)) return OK
        logger.warn("Check of page p:{} has not been ran. Page content file not found.", pageId)
        return PageContentMissing
      }
      // Checking the body before opening it reports a missing body as PageBodyMissing rather than
      // letting FileChannel.open fail into UnexpectedError.
      if (!pageBodyExists(pageId)) {
        // No page body but content file exists
        logger.error("Page body file for page {} not found, however page content is present!", pageId)
        return PageBodyMissing
      }

      try {
        val content = pageContentLoader.load(pageId)
        // Using.resource closes the channel even when checkContent throws, and the error then
        // reaches the NonFatal handler below.
        Using.resource(FileChannel.open(conf.pageBodyPath(pageId), StandardOpenOption.READ))(cn =>
          checkContent(start, content, cn))
      } catch {
        case NonFatal(e) =>
          logger.error("Unexpected error during check of page " + pageId + ". " + dur(start), e);
          UnexpectedError
      }
    }

    private def checkContent(start: Long, content: PageContent, cn: FileChannel): PageConsistencyCheck.Result = {
      var corruptedCount = 0
      val size = cn.size()
      // Each chunk is validated independently. Only RequirementsFailed server exceptions are
      // counted as corruption; any other exception escapes the loop, aborts the whole check and
      // ends as UnexpectedError.
      content.chunks.foreach(c => try {
        // Reads the fixed-size header and flags block at the chunk's offset; the file size is
        // passed on so the reader can check it against the file's bounds.
        val b = BBuffer(PageBodyHeaderAndFlagsSize).read(cn, c.offset)
        val reader = new PageBodyReader(content.id, b, c.offset, size)
        reader.prepareFlags(c)
        val flags = reader.flags(c)
        common.require(c.flags == flags, s"Chunk ${content.id}:${c.id}. Illegal flags found")
      } catch {
        case e: ServerException if e.code == Errors.RequirementsFailed =>
          logger.error("Chunk {}:{} of page {} failed validation: {}",
            c.id, new Hash(c.hash), content.id, e.message: Any)
          corruptedCount += 1
      })

      // For example, 2 bad chunks out of 10 yields CorruptedChunks and a log of "2 corrupted out
      // of 10".
      if (corruptedCount != 0) {
        logger.error("Page {} contains {} corrupted out of {} total chunks. {}",
          content.id, corruptedCount, content.length, dur(start))
        CorruptedChunks
      } else {
        logger.info("Check of page {} has successfully finished. {}", content.id, dur(start))
        OK
      }
    }

    /**
     * Elapsed milliseconds since start, formatted with humanDuration for log messages.
     */
    private def dur(start: Long): String = "Check took " + (System.currentTimeMillis - start).humanDuration

    /** Determines if the page body for the given page exists. */
    private def pageBodyExists(pageId: Int) = java.nio.file.Files.exists(conf.pageBodyPath(pageId))
  }

}
