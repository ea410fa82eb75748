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
        boolean shareAll;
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
        String md5, privacy, glider, gtype, note = "";
        long noteTs, lastLike, lastComment;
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
     * The server's own small site table: the takeoffs of the app's asset data16.dat (sid = xcg_id).
     */
    static final Site[] SITES = {
            new Site(1001, "Fiesch Kuehboden", "CH", 46.4130, 8.1170),
            new Site(1002, "Grindelwald First", "CH", 46.6590, 8.0540),
            new Site(1003, "Annecy Col de la Forclaz", "FR", 45.8125, 6.2450),
            new Site(1004, "Chamonix Planpraz", "FR", 45.9355, 6.8550),
            new Site(1005, "Bassano Monte Grappa", "IT", 45.8040, 11.8180),
            new Site(1006, "Greifenburg Emberger Alm", "AT", 46.7605, 13.1690),
            new Site(1007, "Koessen Unterberg", "AT", 47.6480, 12.4100),
            new Site(1008, "Tolmin Kobala", "SI", 46.1770, 13.7350),
            new Site(1009, "Neustift Elfer", "AT", 47.1050, 11.3070),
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
    int nextUid = 1001, nextFid = 1, nextGid = 1, nextMsg = 1;

    static Site site(int sid) {
        for (Site s : SITES) if (s.sid == sid) return s;
        return null;
    }
}
