package app.cache

import com.obvotec.agylia.agylia.AgyliaApplication

/**
 * The application's cache holder. The application creates it at the start and nothing reads it
 * yet; Picasso's image cache (AgyliaApplication.initImageLoader) keeps its own size limit.
 */
class CacheManager(val app: AgyliaApplication)
