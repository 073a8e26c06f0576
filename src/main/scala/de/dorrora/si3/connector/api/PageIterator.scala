package de.dorrora.si3.connector.api

import de.dorrora.si3.common.FixedIterator

import java.time.Instant
import scala.collection.mutable

/**
 * Lists the ids of the existing pages.
 */
trait PageIterator {

  /** Ascending page ids up to maxPage, all for -1. */
  def get(maxPage: Int): FixedIterator[Int]

  /**
   * Pages whose content file was modified after tm, and the ids of pages whose file vanished
   * while being checked.
   */
  def modifiedSince(tm: Instant): (FixedIterator[Int], mutable.BitSet)
}
