/*
 * Cache limit read from "cache.maxPagesSize", which getBytes accepts with size units such as 512M.
 */
package de.dorrora.si3.cache

import de.dorrora.si3.common.Config

trait CacheConfig extends Config {
  /** In bytes */
  def maxCachedPagesSize: Long
}

object CacheConfig {
  trait TypesafeProvider extends CacheConfig with Config.TypesafeProvider {
    override val maxCachedPagesSize: Long = c.getBytes("cache.maxPagesSize").longValue
  }
}
