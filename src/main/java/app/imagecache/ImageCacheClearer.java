package app.imagecache;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

/**
 * Drops every size of the url's image from the memory cache, so the next display loads it again.
 */
public abstract class ImageCacheClearer {

    public static void clear(String url, MemoryCache memoryCache) {
        MemoryCacheUtils.removeFromCache(url, memoryCache);
    }
}
