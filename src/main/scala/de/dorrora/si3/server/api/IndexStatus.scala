package de.dorrora.si3.server.api

/**
 * @param size        index file size in bytes
 * @param reindex     progress while reindexing
 * @param utilization formatted utilization once the index is ready
 */
case class IndexStatus(size: Long, reindex: Option[String], utilization: Option[String])
