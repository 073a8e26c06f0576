/*
 * Serves pages through a Caffeine cache bounded by an estimated weight, loading misses from a
 * PageContentLoader. For unknown ids the loader yields null, which Caffeine does not store, so
 * find, get and contains see null for a missing page and retry the load on each call. The shared
 * page id is a separate value kept outside the cache.
 */
package de.dorrora.si3.cache

import java.util.concurrent.atomic.AtomicInteger

import com.github.benmanes.caffeine.cache.{CacheLoader, Caffeine, LoadingCache, Weigher}
import de.dorrora.si3.common.Errors.PageNotFound
import de.dorrora.si3.common._
import de.dorrora.si3.connector.api.page.{PageContent, PageContentLoader, PageStore}

/** implements PageStore via caffeine cache
  * uses caffeine loading interface to load pages
  */
class CachedPageStore(cache: LoadingCache[Integer, PageContent]) extends PageStore {

  // impl detail

  private val sharedPage = new AtomicInteger(0)

  // interface impl

  override def find(id: Int): Option[PageContent] = Option(cache.get(id))

  override def get(id: Int): PageContent = {
    val p = cache.get(id)
    if (p != null) p else fail(id.toString, PageNotFound)
  }

  /**
   * Goes through get, so a check can load and cache the page.
   */
  override def contains(id: Int): Boolean = cache.get(id) != null

  override def update(id: Int): Unit = cache.refresh(id)

  override def clear(id: Int): Unit = cache.invalidate(id)

  override def getSharedPage: Int = sharedPage.get()

  override def updateSharedPage(pageId: Int): Unit = sharedPage.set(pageId)

  /**
   * Invalidating first drops the old content, so reads stop seeing it while the page is loaded
   * again.
   */
  override def forceUpdate(id: Int): Unit = {
    clear(id)
    update(id)
  }
}

object CachedPageStore {

  val pagesWeigher: Weigher[Integer, PageContent] = (_, p) => {
    val pass = if (p.passHash.isDefined) 20 else 0 // sha1
    // For example, 100 elements with a pass hash weigh 20 + 10 + 3000 = 3030.
    pass + 4 + 4 + 2 + p.length * 30 // fixed fields + 30 per element
  }

  def cacheLoader(loader: PageContentLoader): CacheLoader[Integer, PageContent] =
    id => if (loader.hasPage(id)) loader.load(id) else null

  def apply(loader: PageContentLoader)(implicit conf: CacheConfig): CachedPageStore = {

    val cache = Caffeine.newBuilder()
      .maximumWeight(conf.maxCachedPagesSize)
      .weigher(pagesWeigher)
      .build[Integer, PageContent](cacheLoader(loader))

    Logging.newLogger("CACHE").info(s"Pages cache size: ${conf.maxCachedPagesSize.humanSize}")

    new CachedPageStore(cache)
  }
}
