/*
 * Chat message for the chatkit list, either created locally with a sender or read from a JSON
 * object. The JSON constructor reads id, text and image, then replaces the creation time with ts,
 * sets the sender from fuid and from_name, and last turns lat and lon into a static map image URL.
 * Each reader catches its own errors, so missing keys leave earlier values in place.
 */
package app.model;

import java.util.Date;

import static app.chat.FlySafeHelper.isEmptyValue;
import static app.chat.FlySafeHelper.logException;

import org.json.JSONObject;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.commons.models.MessageContentType;

public class Message implements IMessage, MessageContentType.Image {

    private IUser sender;

    private String text, id, image;

    private Date date;

    /**
     * A local message gets the current time and an empty User as sender, so getUser() is not null.
     */
    public Message() {
        super();
        date = new Date();
        sender = new User();
    }

    public Message(User user) {
        super();
        date = new Date();
        sender = user;
    }


    public Message(JSONObject json) {
        date = new Date();
        id = readString(json, "id");
        text = readString(json, "msg");
        image = readString(json, "pic");
        readDate(json);
        readSender(json);
        readLocationUrl(json);
    }

    /**
     * Unlike ChatDialog, missing or empty fields read as null here, so text, id and image may be
     * null.
     */
    private String readString(JSONObject json, String key) {
        try {
            String value = json.getString(key);
            if (!isEmptyValue(value))
                return value;
        } catch (Exception e) {
            logException(e);
        }
        return null;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Date getCreatedAt() {
        return date != null ? date : new Date();
    }

    @Override
    public IUser getUser() {
        return sender;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String getImageUrl() {
        return image;
    }

    /**
     * ts is in seconds: 60 becomes 60000 ms. Without ts the date stays at construction time.
     */
    public void readDate(JSONObject json) {
        try {
            date = new Date(json.getLong("ts") * 1000L);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * The JSON constructor sets no default sender, so without fuid and from_name getUser() returns null.
     */
    public void readSender(JSONObject json) {
        try {
            this.sender = new User(json.getString("fuid"), json.getString("from_name"));
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Runs after the pic key was read, so a message with lat and lon shows the map image instead
     * of any picture.
     */
    public void readLocationUrl(JSONObject json) {
        try {
            Double lat = json.getDouble("lat");
            Double lon = json.getDouble("lon");
            image = "http://maps.google.com/maps/api/staticmap?center=" + lat.toString() + "," + lon.toString() + "&zoom=15&size=400x200&markers=" + lat.toString() + "," + lon.toString() +
                    "&sensor=false&scale=2";
        } catch (Exception e) {
            // message carries no location
        }
    }


}
