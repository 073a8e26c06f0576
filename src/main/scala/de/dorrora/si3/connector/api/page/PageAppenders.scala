package de.dorrora.si3.connector.api.page

import java.util.function.Consumer

/**
 * Content and body appenders of one new page.
 */
trait PageAppenders {
  def content: PageContentAppender

  def body: PageBodyAppender
}

object PageAppenders {

  trait Factory {
    def create(pageId: Int): PageAppenders

    /** onClose gets the page id once the body is closed. */
    def create(pageId: Int, onClose: Consumer[Int]): PageAppenders
  }

  case class Summary(id: Int, chunks: Short, bytesInData: Long, bytesOnPage: Long, size: Long)

}
