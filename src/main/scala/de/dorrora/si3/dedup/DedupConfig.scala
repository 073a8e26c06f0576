/*
 * Declares the deduplication limits on top of the repository settings. TypesafeProvider fills each
 * one through c.getInt once, when the provider is constructed.
 */
package de.dorrora.si3.dedup

import de.dorrora.si3.connector.api.RepoConfig

trait DedupConfig extends RepoConfig {
  def maxBackupSessions:          Int
  def maxRestoreSessions:         Int
  def maxOpenPageBodyReaders:     Int
  def chunksInReplicationHashes:  Int
  def minFree:                    Long
}

object DedupConfig {
  trait TypesafeProvider extends DedupConfig with RepoConfig.TypesafeProvider {
    override val maxBackupSessions:         Int  = c.getInt("maxBackupSessions")
    override val maxRestoreSessions:        Int  = c.getInt("maxRestoreSessions")
    override val maxOpenPageBodyReaders:    Int  = c.getInt("maxOpenPageBodyReaders")
    override val chunksInReplicationHashes: Int  = c.getInt("chunksInReplicationHashes")
    /**
     * This value is not part of DedupConfig, so only code holding the provider type can read it.
     */
    val maxReplicateSessions:               Int  = c.getInt("maxReplicateSessions")
    // configured in GiB
    override val minFree:                   Long = c.getInt("minfree") * 1024L * 1024L * 1024L
  }
}
