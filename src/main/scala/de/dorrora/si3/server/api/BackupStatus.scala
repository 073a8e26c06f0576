package de.dorrora.si3.server.api

import de.dorrora.si3.connector.api.obj.ObjectAppender

/**
 * An open backup session.
 */
case class BackupStatus(id: String, sid: Int, stats: ObjectAppender.Stats)
