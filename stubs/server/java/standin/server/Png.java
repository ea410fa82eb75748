// Stand-in server: writes the small PNG images the app's backend serves (default profile
// pictures, group covers, flight previews) without java.awt.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Pictures are drawn into argb, one int per pixel, row by row. encode writes them as an 8-bit RGBA
 * PNG with a single IDAT chunk.
 */
final class Png {

    final int w, h;
    final int[] argb;

    Png(int w, int h, int background) {
        this.w = w;
        this.h = h;
        argb = new int[w * h];
        java.util.Arrays.fill(argb, background);
    }

    void set(int x, int y, int c) {
        if (x >= 0 && y >= 0 && x < w && y < h) argb[y * w + x] = c;
    }

    void line(int x0, int y0, int x1, int y1, int c) {
        int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1, err = dx + dy;
        // Each step also sets the pixel to the right, so the line is two pixels wide.
        while (true) {
            set(x0, y0, c);
            set(x0 + 1, y0, c);
            if (x0 == x1 && y0 == y1) return;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x0 += sx; }
            if (e2 <= dx) { err += dx; y0 += sy; }
        }
    }

    /** A filled square, or a filled disc on a transparent ground when round, in a colour taken from the seed. */
    static byte[] avatar(int seed, int size, boolean round) {
        // Each channel is 0x40 plus seven bits of the seed times a factor, so it stays between
        // 0x40 and 0xbf; seed 1 gives a1, 79, 5f.
        int color = 0xff000000 | (0x40 + (seed * 97 & 0x7f)) << 16 | (0x40 + (seed * 57 & 0x7f)) << 8 | (0x40 + (seed * 31 & 0x7f));
        Png p = new Png(size, size, round ? 0 : color);
        if (round) {
            double r = size / 2.0;
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++)
                    if ((x + .5 - r) * (x + .5 - r) + (y + .5 - r) * (y + .5 - r) <= r * r) p.set(x, y, color);
        }
        return p.encode();
    }

    /** The track (list of {lat, lon}) drawn in red on white, north up. */
    static byte[] track(List<double[]> pts, int w, int h) {
        Png p = new Png(w, h, 0xffffffff);
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (double[] q : pts) {
            minLat = Math.min(minLat, q[0]); maxLat = Math.max(maxLat, q[0]);
            minLon = Math.min(minLon, q[1]); maxLon = Math.max(maxLon, q[1]);
        }
        double k = Math.cos(Math.toRadians((minLat + maxLat) / 2));
        double span = Math.max(Math.max((maxLon - minLon) * k / (w - 8), (maxLat - minLat) / (h - 8)), 1e-9);
        int px = -1, py = -1;
        for (double[] q : pts) {
            int x = 4 + (int) ((q[1] - minLon) * k / span);
            int y = h - 5 - (int) ((q[0] - minLat) / span);
            if (px >= 0) p.line(px, py, x, y, 0xffcc0000);
            px = x;
            py = y;
        }
        return p.encode();
    }

    byte[] encode() {
        try {
            byte[] raw = new byte[h * (w * 4 + 1)];
            int i = 0;
            for (int y = 0; y < h; y++) {
                // Filter type 0 before each row: the bytes are stored unfiltered.
                raw[i++] = 0;
                for (int x = 0; x < w; x++) {
                    int c = argb[y * w + x];
                    raw[i++] = (byte) (c >> 16);
                    raw[i++] = (byte) (c >> 8);
                    raw[i++] = (byte) c;
                    raw[i++] = (byte) (c >>> 24);
                }
            }
            Deflater d = new Deflater();
            d.setInput(raw);
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!d.finished()) z.write(buf, 0, d.deflate(buf));
            d.end();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream ih = new DataOutputStream(ihdr);
            ih.writeInt(w);
            ih.writeInt(h);
            ih.write(new byte[]{8, 6, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream o = new DataOutputStream(out);
        o.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        o.write(t);
        o.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt((int) crc.getValue());
    }
}
