/*
 * Groups a storage connector's page and object components behind one interface. A Factory builds a
 * container for a given page counter, from which callers take the loaders, appenders and utilities
 * they need.
 */
package de.dorrora.si3.connector.api

/**
 * The parts of a storage connector.
 */
trait ConnectorContainer {
  def pageIterator: PageIterator

  def pageModifier: page.PageModifier

  def contentLoader: page.PageContentLoader

  def objectLoader: obj.ObjectLoader

  def objectRewriter: obj.ObjectRewriter

  def pageAppenders: page.PageAppenders.Factory

  def purgeTrash: utils.PurgeTrash

  def dirSize: utils.DirSize

  def objectReader: obj.ObjectReader.Factory

  def objectAppender: obj.ObjectAppender.Factory
}

object ConnectorContainer {

  trait Factory {
    def create(counter: page.PageCounter): ConnectorContainer
  }

}
