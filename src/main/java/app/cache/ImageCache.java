package app.cache;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Maps image urls to cached files; put and putStream report through their result whether the item
 * was stored.
 */
public interface ImageCache {
    /**
     * @param key   - an url of image
     * @param value - it's a bitmap
     * @return true if item was put into cache, otherwise false
     */
    boolean put(String key, Bitmap value) throws IOException;

    boolean putStream(String key, InputStream value, IoUtils.CopyListener options) throws IOException;

    File get(String url);

    void clear();
}
