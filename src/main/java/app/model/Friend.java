/*
 * A Person who is also in the friend list, carrying notification and location-sharing flags; it
 * can be built from a friend-list JSON entry, from an existing Person, or from a Bundle. mergeFrom
 * combines a friend-list entry with one that carries distance data, and getPhone prefers a phone
 * number read through getPrefOr under phone_ plus the uid.
 */
package app.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import static app.chat.FlySafeHelper.isEmptyValue;
import static app.chat.FlySafeHelper.logException;
import static app.chat.LocationPrefs.getPrefOr;

import org.json.JSONArray;
import org.json.JSONObject;

public class Friend extends Person {

    public boolean notifyNewFlight = true;
    public boolean shareLocation = false;
    public boolean alerted = false;
    public boolean hasFactions = false;
    public String appVersion;

    public String phone2;
    public String location;

    public Friend(JSONObject json) {
        super();

        // json must be set before the readString calls, since super() left an empty object and
        // readString reads from this.json.
        this.json = json;

        name = readString("fname");
        uid = readString("friend");
        appVersion = readString("appver");
        // readString never returns null, so a missing flag reads as false, even for
        // notifyNewFlight whose default is true.
        notifyNewFlight = readString("new_flight_notif").equals("1");
        shareLocation = readString("loc").equals("1");
        lockey = readString("lockey");
    }

    public Friend(Person other) {
        // super(other.json) parses the Person fields again from the same JSON; the copied name,
        // uid and lockey then replace them, and the Person phone becomes phone2.
        super(other.json);

        this.name = other.name;
        this.uid = other.uid;
        this.phone2 = other.phone;
        this.lockey = other.lockey;
    }

    public Friend(Bundle b) {
        super();

        if (b != null) {
            if (b.containsKey("name"))
                name = b.getString("name");

            if (b.containsKey("lockey"))
                lockey = b.getString("lockey");

            if (b.containsKey("uid"))
                uid = b.getString("uid");

            if (b.containsKey("phone"))
                phone2 = b.getString("phone");
        }
    }


    /**
     * Entries that cannot be read as objects are logged and skipped; a null array gives an empty
     * list.
     */
    public static ArrayList parseFriends(JSONArray jfriends) {
        ArrayList result = new ArrayList();

        if (jfriends != null) {
            JSONObject jobj;
            for (int i = 0; i < jfriends.length(); i++) {
                try {
                    jobj = jfriends.getJSONObject(i);
                    result.add(new Friend(jobj));
                } catch (Exception e) {
                    logException(e);
                }
            }
        }

        return result;
    }

    public String getPhone(Context ctx) {
        String str = getPrefOr(ctx, "phone_" + uid, "");
        if (!isEmptyValue(str))
            return str;

        return phone2;
    }


    /**
     * When this object has distance data it keeps it and takes only the flags from friend, storing
     * friend's lockey in tag; otherwise it keeps its own lockey in tag and takes friend's lockey,
     * phone and distance fields.
     */
    public void mergeFrom(Friend friend) {
        if (hasDistance) {
            notifyNewFlight = friend.notifyNewFlight;
            shareLocation = friend.shareLocation;
            alerted = friend.alerted;
            this.tag = friend.lockey;
        } else {
            this.tag = this.lockey;
            this.lockey = friend.lockey;

            this.phone2 = friend.phone2;

            this.distanceValid = friend.distanceValid;
            this.distanceText = friend.distanceText;
            this.distanceKm = friend.distanceKm;
            this.bearing = friend.bearing;
            this.age = friend.age;
        }
    }

    @Override
    public String toString() {
        return name + " [uid=" + uid + ",notif=" + notifyNewFlight + ",loc=" + shareLocation + ",phone=" + phone2 + ",lockey=" + lockey + ",distance=" + distanceText + "," +
                "bearing=" + bearing + "]";
    }

}
