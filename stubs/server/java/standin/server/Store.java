// Stand-in server: the in-memory records of the stand-in for the app's backend (users, friends,
// locations, flights, sites, chats, weather stations).
package standin.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

    static final class User {
        int uid;
        String mtoken, email, name, phone = "", ccp = "", country = "", gender = "", fcmToken = "";
        boolean admin, moderator, shareAll;
        byte[] pic;
        String picType;
        final List<Loc> locs = new ArrayList<>();
        final Map<String, Integer> notifPrefs = new LinkedHashMap<>();
        final Set<String> favSites = new HashSet<>();
        final List<Map<String, Object>> uploads = new ArrayList<>();
        final List<String> smsSiteCodes = new ArrayList<>();
    }

    /** A friendship as seen by its owner: owner "from" lists "to" as a friend. */
    static final class Edge {
        int from, to;
        boolean notif = true, loc;
    }

    static final class Loc {
        double lat, lon, accuracy, alt, speed, heading;
        long time;
        String track;
        boolean livetrack, pub;
    }

    static final class Site {
        final int sid;
        final String name, country;
        final double lat, lon;

        Site(int sid, String name, String country, double lat, double lon) {
            this.sid = sid;
            this.name = name;
            this.country = country;
            this.lat = lat;
            this.lon = lon;
        }
    }

    static final class Comment {
        int uid;
        String text;
        long ts;
    }

    static final class Flight {
        int id, uid, sid, type;
        String filename, md5, privacy, glider, gtype, note = "";
        long uploaded, noteTs, lastLike, lastComment;
        boolean auto;
        byte[] file;
        TrackFile track;
        final Set<Integer> notify = new HashSet<>();
        final Map<Integer, Long> likes = new LinkedHashMap<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static final class Msg {
        int id, fuid;
        String msg = "", pic = "";
        long ts;
        Double lat, lon;
    }

    static final class Group {
        int id, owner;
        String name, kind;
        boolean isGroup;
        long created;
        /** member uid -> shares its location with the group */
        final Map<Integer, Boolean> members = new LinkedHashMap<>();
        final List<Msg> msgs = new ArrayList<>();
        /** member uid -> number of messages seen */
        final Map<Integer, Integer> read = new LinkedHashMap<>();
    }

    static final class Reading {
        long ts;
        double dir, avg, gust;
    }

    static final class Station {
        String id, name;
        double lat, lon;
        final List<Reading> readings = new ArrayList<>();
    }

    /**
     * The server's own small site table; sid = the xcg_id of the app's site database.
     */
    static final Site[] SITES = {
            new Site(101, "Kobala", "SI", 46.2420, 13.6140),
            new Site(102, "Lijak", "SI", 45.9640, 13.7240),
            new Site(103, "Stol", "SI", 46.2750, 13.4780),
            new Site(104, "Monte Grappa - Semonzo", "IT", 45.8170, 11.8160),
            new Site(105, "Annecy - Planfait", "FR", 45.8590, 6.1940),
            new Site(106, "Interlaken - Amisbuehl", "CH", 46.7100, 7.8700),
            new Site(107, "Oludeniz - Babadag", "TR", 36.5480, 29.1700),
            new Site(108, "Bir Billing", "IN", 32.0470, 76.7170),
            new Site(109, "Valle de Bravo - El Penon", "MX", 19.1920, -100.1220),
            new Site(110, "Greifenburg - Emberger Alm", "AT", 46.7700, 13.1500),
    };

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, User> usersByEmail = new LinkedHashMap<>();
    /** "from>to" */
    final Map<String, Edge> edges = new LinkedHashMap<>();
    /** "small-large" uid pair -> location key shared by both sides */
    final Map<String, String> pairKeys = new LinkedHashMap<>();
    final Map<Integer, Flight> flights = new LinkedHashMap<>();
    final Map<Integer, Group> groups = new LinkedHashMap<>();
    /** "gid/msgid" -> picture bytes */
    final Map<String, byte[]> chatPics = new LinkedHashMap<>();
    final Map<String, Station> stations = new LinkedHashMap<>();
    /** "xcgolc:id", "leonardo:id", "xcontest:id" -> fid */
    final Map<String, Integer> external = new LinkedHashMap<>();
    int nextUid = 1001, nextFid = 1, nextGid = 1, nextMsg = 1;

    static Site site(int sid) {
        for (Site s : SITES) if (s.sid == sid) return s;
        return null;
    }
}
