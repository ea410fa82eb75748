package app.imageloading;

import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;

/**
 * The app's image loader: Universal Image Loader's, as set up by FlySafeApp. The "display options"
 * are its memory cache (what is shown), the "cache options" its disk cache.
 */
public class ImageLoader {

    private static final ImageLoader instance = new ImageLoader();

    public static ImageLoader getInstance() {
        return instance;
    }

    public MemoryCache getDisplayOptions() {
        return com.nostra13.universalimageloader.core.ImageLoader.getInstance().getMemoryCache();
    }

    public DiskCache getCacheOptions() {
        return com.nostra13.universalimageloader.core.ImageLoader.getInstance().getDiskCache();
    }

    public void displayImage(String url, ImageView imageView) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, imageView);
    }
}
