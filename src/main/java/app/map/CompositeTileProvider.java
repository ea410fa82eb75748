/*
 * Builds each map tile at double resolution: it fetches the four child tiles one zoom level deeper
 * from the wrapped provider and draws them into a transparent 512-pixel square. getTile creates
 * the blank bitmap, lets drawSubTiles fill its quadrants, encodes the result as PNG and then
 * recycles the bitmap. When the source has none of the four children, the source's own tile at the
 * requested zoom is returned instead, so coarser imagery still shows where deeper tiles are
 * missing.
 */
package app.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

/**
 * Creates a TileProvider that merges four tiles of the next zoom level,
 * fetched from the "source" TileProvider, into a single 512x512 tile
 */
public class CompositeTileProvider implements TileProvider {

    /**
     * The source provider
     */
    private TileProvider source;

    /**
     * Reusable paint
     */
    private Paint paint;


    /**
     * The paint is created once and reused for every quadrant; it carries no filter, so children
     * are copied unchanged.
     */
    public CompositeTileProvider(TileProvider source) {
        this.source = source;
        paint = new Paint();
    }

    private static byte[] toPngBytes(Bitmap b) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect, and PNG keeps the
        // transparent quadrants.
        b.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] bytes = stream.toByteArray();
        try {
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    private Bitmap createBlankTile() {
        Bitmap target = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        // The transparent background lets quadrants without a child tile show the layers beneath.
        target.eraseColor(Color.TRANSPARENT);
        return target;
    }

    /**
     * Fills the canvas with the four children at zoom + 1, e.g. x 3, y 5 at zoom 4 draws (6, 10),
     * (7, 10), (6, 11), (7, 11) at zoom 5. Returns false when all four are NO_TILE.
     */
    private boolean drawSubTiles(Canvas target, int zoom, int x, int y) {
        TileProvider src = source;
        int sx = x * 2;
        int sy = y * 2;
        int sz = zoom + 1;

        Tile topleft = src.getTile(sx, sy, sz);
        Tile bottomleft = src.getTile(sx, sy + 1, sz);
        Tile topright = src.getTile(sx + 1, sy, sz);
        Tile bottomright = src.getTile(sx + 1, sy + 1, sz);

        boolean draw = (topleft != TileProvider.NO_TILE) || (bottomleft != TileProvider.NO_TILE) ||
            (topright != TileProvider.NO_TILE) || (bottomright != TileProvider.NO_TILE);


        if (!draw)
            return false;

        if (topleft != TileProvider.NO_TILE) {
            // Each child is decoded from its encoded bytes and drawn unscaled at a 256-pixel
            // offset, so a 256-pixel image fills its quadrant exactly. The decoded bitmap is
            // recycled right after drawing to free its pixels before the next decode.
            Bitmap bitmap = BitmapFactory.decodeByteArray(topleft.data, 0, topleft.data.length);
            target.drawBitmap(bitmap, 0, 0, paint);
            bitmap.recycle();
        }

        if (bottomleft != TileProvider.NO_TILE) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bottomleft.data, 0, bottomleft.data.length);
            target.drawBitmap(bitmap, 0, 256, paint);
            bitmap.recycle();
        }

        if (topright != TileProvider.NO_TILE) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(topright.data, 0, topright.data.length);
            target.drawBitmap(bitmap, 256, 0, paint);
            bitmap.recycle();
        }

        if (bottomright != TileProvider.NO_TILE) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bottomright.data, 0, bottomright.data.length);
            target.drawBitmap(bitmap, 256, 256, paint);
            bitmap.recycle();
        }

        return true;
    }

    @Override
    public com.google.android.gms.maps.model.Tile getTile(int x, int y, int zoom) {

        Bitmap target = createBlankTile();
        Canvas canvas = new Canvas(target);

        boolean drawn = drawSubTiles(canvas, zoom, x, y);

        byte[] data = toPngBytes(target);

        // The PNG bytes have already been copied out, so the bitmap can be recycled before the
        // tile is returned.
        target.recycle();

        if (drawn)
            return new Tile(512, 512, data);
        else
            return source.getTile(x, y, zoom);
    }
}
