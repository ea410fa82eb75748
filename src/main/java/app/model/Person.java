/*
 * A user record read from JSON with name, uid, lockey and phone, plus optional distance, bearing
 * and age; parseList builds a list of them, and getFriend wraps one as a Friend that is built once
 * and then reused.
 */
package app.model;

import java.util.ArrayList;

import static app.chat.FlySafeHelper.isEmptyValue;
import static app.chat.FlySafeHelper.logException;

import org.json.JSONArray;
import org.json.JSONObject;

public class Person extends JsonModel {

    public String name;
    public String uid, lockey, phone;

    private Friend friend;

    public String tag;        //tmp store some info

    public Person() {
        super();
        this.enabled = false;
        name = "";
        uid = "";
        lockey = "";
        phone = "";
    }

    public Person(JSONObject json) {
        super(json);

        this.name = readString("name");
        this.uid = readString("uid");
        this.lockey = readString("lockey");
        phone = readString("phone");

        // hasDistance records only that the key exists; distanceValid is raised before the numbers
        // are parsed, so a later parse failure leaves it true with the remaining fields at their
        // defaults. Example: distance "3.2" gives distanceText "3.2 km".
        if (json.has("distance")) {
            hasDistance = true;
            try {
                String s = readString("distance");
                if (!isEmptyValue(s)) {
                    distanceValid = true;
                    this.distanceKm = new Double(s);
                    this.distanceText = distanceKm + " km";
                    this.bearing = new Integer(readString("bearing"));
                    this.age = new Double(readString("age"));
                }
            } catch (Exception e) {
                logException(e);
            }
        }
    }

    public boolean enabled = false;
    /**
     * Read by Friend.mergeFrom to decide which side's data to keep.
     */
    protected boolean hasDistance = false;
    public boolean distanceValid = false;

    public String distanceText;
    public double distanceKm;
    public double age;
    public int bearing;

    /**
     * Entries that are not objects are logged and skipped; a null array gives an empty list.
     */
    public static ArrayList parseList(JSONArray jfriends) {
        ArrayList result = new ArrayList();
        if (jfriends != null) {
            JSONObject jobj;
            for (int i = 0; i < jfriends.length(); i++) {
                try {
                    jobj = jfriends.getJSONObject(i);
                    result.add(new Person(jobj));
                } catch (Exception e) {
                    logException(e);
                }
            }
        }

        return result;
    }

    public Friend getFriend() {
        if (friend == null)
            friend = new Friend(this);

        return friend;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
