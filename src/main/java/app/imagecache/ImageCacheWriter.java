package app.imagecache;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

/**
 * Drops the url's file from the disk cache, so the next load fetches and writes it anew.
 */
public abstract class ImageCacheWriter {

    public static void write(String url, DiskCache diskCache) {
        DiskCacheUtils.removeFromCache(url, diskCache);
    }
}
