/*
 * Fetches map tiles over the network from URLs that a subclass builds in buildUrl. Each getTile
 * call loads the image synchronously through the shared image loader with disk caching, lowers its
 * saturation and re-encodes it as PNG. A failed load yields NO_TILE, which CompositeTileProvider
 * treats as an empty quadrant.
 */
package app.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public abstract class UrlTileProvider implements TileProvider {

    private final DisplayImageOptions cacheConfig;
    private final int tileHeight;
    private final int tileWidth;

    public UrlTileProvider(Context context, int width, int height) {
        this.tileWidth = width;
        this.tileHeight = height;

        // The image loader is a process-wide singleton, so it is initialised only if no earlier
        // code has done so.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).build();
            ImageLoader.getInstance().init(config);
        }

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(false).cacheOnDisk(true);
        // Runs inside the constructor, before a subclass's own fields are assigned, so overrides
        // may only adjust the builder.
        configure(builder);
        this.cacheConfig = builder.build();
    }

    protected void configure(DisplayImageOptions.Builder displayOptionsBuilder){

    }

    private byte[] loadTileBytes(int x, int y, int zoom) {
        String url = buildUrl(x, y, zoom);
        ImageLoader loader = ImageLoader.getInstance();
        // Blocks until the image is fetched or read from the disk cache; null means the load
        // failed.
        Bitmap bitmap = loader.loadImageSync(url, cacheConfig);
        if (bitmap == null) return null;
        // Keeps 30% of the original colour saturation.
        bitmap = desaturate(bitmap, 0.3f);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    private Bitmap desaturate(Bitmap bitmap, float saturation) {
        Bitmap copy = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(copy);
        Paint paint = new Paint();
        ColorMatrix colorFilterMatrix = new ColorMatrix();
        colorFilterMatrix.setSaturation(saturation);
        paint.setColorFilter(new ColorMatrixColorFilter(colorFilterMatrix));

        canvas.drawBitmap(bitmap, 0, 0, paint);
        // The input bitmap is recycled here, so callers must not use it after this call.
        bitmap.recycle();

        return copy;
    }

    @Override
    public com.google.android.gms.maps.model.Tile getTile(int x, int y, int zoom) {
        byte[] bytes = loadTileBytes(x, y, zoom);
        if (bytes != null)
            return new com.google.android.gms.maps.model.Tile(tileWidth / 2, tileHeight / 2, bytes);
        else
            return TileProvider.NO_TILE;
    }

    public abstract String buildUrl(int x, int y, int z);

    public TileOverlayOptions createOverlay() {
        TileOverlayOptions opts = new TileOverlayOptions().tileProvider(this);
        try {
            // The method is looked up by reflection, so fade-in is switched off only when the Maps
            // library offers it; any failure leaves the options holding just the provider.
            Method fadeIn = TileOverlayOptions.class.getMethod("fadeIn", boolean.class);
            fadeIn.invoke(opts, false);
        } catch (Exception e) {
        }
        return opts;
    }


}
