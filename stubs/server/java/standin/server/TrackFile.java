// Stand-in server: reads an uploaded IGC or GPX track and works out what the app's backend
// reports about a flight (times, altitudes, speeds, vario, hike part, free distance and triangles).
package standin.server;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TrackFile {

    /** t = seconds since the epoch (UTC), alt = metres. */
    static final class Fix {
        final long t;
        final double lat, lon;
        final int alt;

        Fix(long t, double lat, double lon, int alt) {
            this.t = t;
            this.lat = lat;
            this.lon = lon;
            this.alt = alt;
        }
    }

    final List<Fix> all = new ArrayList<>();
    /** Indexes into all: flying part takeoff..landing; the hike is 0..takeoff when hike is true. */
    int takeoff, landing;
    boolean hike;
    int hikeDuration, hikeAlt;
    double hikeKm;
    double pathKm, vmax, maxVar, minVar;
    int hmax;
    /** Score kilometres and turnpoints (flat lat,lon) per type: 1 free distance, 2 free triangle, 3 FAI triangle; null when none. */
    final double[] typeKm = new double[4];
    final double[][] opt = new double[4][];

    static final double[] WEIGHT = {0, 1.0, 1.2, 1.4};

    /** Reads the file (GPX when it looks like XML, else IGC); fewer than two fixes gives an error. */
    static TrackFile read(String name, byte[] data, long uploadMillis) {
        String text = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
        TrackFile tf = new TrackFile();
        String trimmed = text.trim();
        if (name.toLowerCase().endsWith(".gpx") || trimmed.startsWith("<")) tf.readGpx(text);
        else tf.readIgc(text, uploadMillis);
        if (tf.all.size() < 2) throw new IllegalArgumentException("no valid fixes in track");
        tf.analyse();
        return tf;
    }

    private void readIgc(String text, long uploadMillis) {
        LocalDate date = Instant.ofEpochMilli(uploadMillis).atZone(ZoneOffset.UTC).toLocalDate();
        Matcher dm = Pattern.compile("^HFDTE(?:DATE:)?(\\d{2})(\\d{2})(\\d{2})", Pattern.MULTILINE).matcher(text);
        if (dm.find()) {
            date = LocalDate.of(2000 + Integer.parseInt(dm.group(3)), Integer.parseInt(dm.group(2)), Integer.parseInt(dm.group(1)));
        }
        long day = date.atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        long last = -1;
        for (String line : text.split("\r?\n")) {
            if (line.length() < 35 || line.charAt(0) != 'B') continue;
            try {
                long sec = Integer.parseInt(line.substring(1, 3)) * 3600L + Integer.parseInt(line.substring(3, 5)) * 60L + Integer.parseInt(line.substring(5, 7));
                double lat = Integer.parseInt(line.substring(7, 9)) + Integer.parseInt(line.substring(9, 14)) / 60000.0;
                if (line.charAt(14) == 'S') lat = -lat;
                double lon = Integer.parseInt(line.substring(15, 18)) + Integer.parseInt(line.substring(18, 23)) / 60000.0;
                if (line.charAt(23) == 'W') lon = -lon;
                int pressAlt = Integer.parseInt(line.substring(25, 30).trim());
                int gpsAlt = Integer.parseInt(line.substring(30, 35).trim());
                if (lat == 0 && lon == 0) continue;
                long t = day + sec;
                // past midnight UTC the clock starts again at 00:00:00
                while (last >= 0 && t < last - 43200) t += 86400;
                last = t;
                // a 'V' (2D) fix has no trustworthy GPS altitude: the pressure altitude is used then
                boolean valid3d = line.charAt(24) == 'A';
                all.add(new Fix(t, lat, lon, valid3d && gpsAlt != 0 || pressAlt == 0 ? gpsAlt : pressAlt));
            } catch (RuntimeException e) {
                // not a B record after all
            }
        }
    }

    private void readGpx(String text) {
        Matcher m = Pattern.compile("<trkpt\\b([^>]*?)(?:/>|>(.*?)</trkpt>)", Pattern.DOTALL).matcher(text);
        while (m.find()) {
            String attrs = m.group(1), body = m.group(2) == null ? "" : m.group(2);
            String lat = find(attrs, "lat\\s*=\\s*[\"']([^\"']+)"), lon = find(attrs, "lon\\s*=\\s*[\"']([^\"']+)");
            String ele = find(body, "<ele>\\s*([^<]+)</ele>"), time = find(body, "<time>\\s*([^<]+?)\\s*</time>");
            if (lat == null || lon == null || time == null) continue;
            long t = OffsetDateTime.parse(time.endsWith("Z") || time.matches(".*[+-]\\d\\d:\\d\\d$") ? time : time + "Z").toEpochSecond();
            all.add(new Fix(t, Double.parseDouble(lat), Double.parseDouble(lon), ele == null ? 0 : (int) Math.round(Double.parseDouble(ele))));
        }
    }

    private static String find(String s, String re) {
        Matcher m = Pattern.compile(re).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    /** Great-circle distance in metres. */
    static double dist(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    static double dist(Fix a, Fix b) {
        return dist(a.lat, a.lon, b.lat, b.lon);
    }

    /** First index at least secs after i (or the last one). */
    private int ahead(int i, int secs) {
        int j = i;
        while (j < all.size() - 1 && all.get(j).t - all.get(i).t < secs) j++;
        return j;
    }

    /** Ground speed in km/h over the next 20 s. */
    private double speed(int i) {
        int j = ahead(i, 20);
        long dt = all.get(j).t - all.get(i).t;
        return dt <= 0 ? 0 : dist(all.get(i), all.get(j)) / dt * 3.6;
    }

    private void analyse() {
        int n = all.size();
        // flying: faster than 15 km/h; a track that is never that fast is taken whole
        takeoff = -1;
        landing = n - 1;
        for (int i = 0; i < n; i++) {
            if (speed(i) > 15) {
                if (takeoff < 0) takeoff = i;
                landing = ahead(i, 20);
            }
        }
        if (takeoff < 0) takeoff = 0;
        // a hike: at least 5 minutes on foot before takeoff, climbing 50 m or more
        int top = 0;
        for (int i = 0; i <= takeoff; i++) top = Math.max(top, all.get(i).alt);
        hike = takeoff > 0 && all.get(takeoff).t - all.get(0).t >= 300 && top - all.get(0).alt >= 50;
        if (hike) {
            hikeDuration = (int) (all.get(takeoff).t - all.get(0).t);
            hikeAlt = top - all.get(0).alt;
            for (int i = 1; i <= takeoff; i++) hikeKm += dist(all.get(i - 1), all.get(i)) / 1000;
        }
        hmax = Integer.MIN_VALUE;
        maxVar = 0;
        minVar = 0;
        for (int i = takeoff; i <= landing; i++) {
            Fix f = all.get(i);
            hmax = Math.max(hmax, f.alt);
            if (i > takeoff) pathKm += dist(all.get(i - 1), f) / 1000;
            vmax = Math.max(vmax, speed(i));
            int j = ahead(i, 10);
            long dt = all.get(j).t - f.t;
            if (dt > 0 && j <= landing) {
                double v = (all.get(j).alt - f.alt) / (double) dt;
                maxVar = Math.max(maxVar, v);
                minVar = Math.min(minVar, v);
            }
        }
        score();
    }

    List<Fix> flying() {
        return all.subList(takeoff, landing + 1);
    }

    /** Evenly spread fixes of the flying part, first and last kept. */
    private List<Fix> sample(int max) {
        List<Fix> f = flying();
        if (f.size() <= max) return f;
        List<Fix> s = new ArrayList<>();
        for (int i = 0; i < max; i++) s.add(f.get((int) Math.round(i * (f.size() - 1) / (double) (max - 1))));
        return s;
    }

    private void score() {
        // free distance: start, up to three turnpoints, end (four legs), in track order
        List<Fix> p = sample(200);
        int n = p.size(), legs = 4;
        double[][] best = new double[legs + 1][n];
        int[][] from = new int[legs + 1][n];
        for (int k = 1; k <= legs; k++) {
            for (int j = 0; j < n; j++) {
                best[k][j] = best[k - 1][j];
                from[k][j] = j;
                for (int i = 0; i < j; i++) {
                    double d = best[k - 1][i] + dist(p.get(i), p.get(j));
                    if (d > best[k][j]) {
                        best[k][j] = d;
                        from[k][j] = i;
                    }
                }
            }
        }
        int end = 0;
        for (int j = 0; j < n; j++) if (best[legs][j] > best[legs][end]) end = j;
        int[] idx = new int[legs + 1];
        idx[legs] = end;
        for (int k = legs; k > 0; k--) idx[k - 1] = from[k][idx[k]];
        typeKm[1] = best[legs][end] / 1000;
        opt[1] = new double[2 * (legs + 1)];
        for (int k = 0; k <= legs; k++) {
            opt[1][2 * k] = p.get(idx[k]).lat;
            opt[1][2 * k + 1] = p.get(idx[k]).lon;
        }

        // triangles: three turnpoints in order; closed when some fix before the first and some
        // after the last lie within 20% of the perimeter; scored as perimeter less that gap
        p = sample(80);
        n = p.size();
        double[][] d = new double[n][n];
        for (int i = 0; i < n; i++) for (int j = 0; j < n; j++) d[i][j] = dist(p.get(i), p.get(j));
        // gap[i][k] = smallest d[a][b] with a <= i and b >= k, and where it is
        double[][] gap = new double[n][n];
        int[][] ga = new int[n][n], gb = new int[n][n];
        for (int i = 0; i < n; i++) {
            for (int k = n - 1; k >= i; k--) {
                gap[i][k] = d[i][k];
                ga[i][k] = i;
                gb[i][k] = k;
                if (i > 0 && gap[i - 1][k] < gap[i][k]) { gap[i][k] = gap[i - 1][k]; ga[i][k] = ga[i - 1][k]; gb[i][k] = gb[i - 1][k]; }
                if (k < n - 1 && gap[i][k + 1] < gap[i][k]) { gap[i][k] = gap[i][k + 1]; ga[i][k] = ga[i][k + 1]; gb[i][k] = gb[i][k + 1]; }
            }
        }
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                for (int k = j + 1; k < n; k++) {
                    double per = d[i][j] + d[j][k] + d[k][i];
                    if (per <= 0 || gap[i][k] > 0.2 * per) continue;
                    double km = (per - gap[i][k]) / 1000;
                    boolean fai = Math.min(d[i][j], Math.min(d[j][k], d[k][i])) >= 0.28 * per;
                    for (int type = 2; type <= (fai ? 3 : 2); type++) {
                        if (km > typeKm[type]) {
                            typeKm[type] = km;
                            Fix a = p.get(ga[i][k]), b = p.get(gb[i][k]);
                            opt[type] = new double[]{a.lat, a.lon, p.get(i).lat, p.get(i).lon, p.get(j).lat, p.get(j).lon, p.get(k).lat, p.get(k).lon, b.lat, b.lon};
                        }
                    }
                }
            }
        }
    }

    /** The type with the most points (km times the type's weight). */
    int bestType() {
        int best = 1;
        for (int t = 2; t <= 3; t++) if (opt[t] != null && typeKm[t] * WEIGHT[t] > typeKm[best] * WEIGHT[best]) best = t;
        return best;
    }
}
