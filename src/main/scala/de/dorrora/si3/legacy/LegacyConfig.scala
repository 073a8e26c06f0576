package de.dorrora.si3.legacy

import de.dorrora.si3.connector.api.RepoConfig

trait LegacyConfig extends RepoConfig {
  /** 0 when no migration is running */
  def migrationMode: Int

  def newMigrationMode(m: Int): Unit

  /** A def, since the mode is set after construction */
  def isMigration: Boolean = migrationMode != 0
}

object LegacyConfig {
  /** Mode of a running page (ddl) migration */
  val PagesProgress: Int = 1
}
