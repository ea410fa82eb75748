/*
 * Builds a chat dialog for the chatkit IDialog interface from one JSON object: the constructor
 * reads the plain fields, then the unread count, the last message and the user list, each step
 * catching its own errors so one bad field never stops the others. Absent or empty string fields
 * read as empty strings, not null.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import static app.chat.FlySafeHelper.isEmptyValue;
import static app.chat.FlySafeHelper.logException;

import org.json.JSONArray;
import org.json.JSONObject;

import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;

public class ChatDialog implements IDialog {

    private String id, pic, name;
    public String owner;
    private int unread = 0;
    public boolean isGroup;

    /**
     * Holds User objects built from the users array; it starts empty, so it is not null even when
     * the array is missing.
     */
    private List users = new ArrayList();
    private IMessage lastMessage;

    public ChatDialog(JSONObject json) {
        id = readString(json, "id");
        pic = readString(json, "pic");
        name = readString(json, "name");
        // readString here never returns null, so a missing is_group reads as "" and gives false.
        isGroup = readString(json, "is_group").equals("1");
        owner = readString(json, "owner");

        readUnread(json);
        readLastMessage(json);
        readUsers(json);
    }

    private String readString(JSONObject json, String key) {
        try {
            String value = json.getString(key);
            if (!isEmptyValue(value))
                return value;
        } catch (Exception e) {
            logException(e);
        }
        return "";
    }

    /**
     * A missing or malformed lastMessage becomes an empty Message, so getLastMessage() is never null after
     * construction.
     */
    private void readLastMessage(final JSONObject json) {
        try {
            setLastMessage(new Message(json.getJSONObject("lastMessage")));
        } catch (Exception e) {
            setLastMessage(new Message());
            logException(e);
        }
    }

    @Override
    public String getDialogName() {
        return name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getDialogPhoto() {
        return pic;
    }

    @Override
    public List getUsers() {
        return users;
    }

    @Override
    public IMessage getLastMessage() {
        return lastMessage;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setLastMessage(IMessage message) {
        lastMessage = message;
    }

    /**
     * A missing or non-integer unread key leaves the count at its previous value, which is 0 right
     * after construction.
     */
    public void readUnread(JSONObject json) {
        try {
            unread = json.getInt("unread");
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Appends to users rather than replacing it, so a second call adds the same users again; if
     * entry 3 of 5 fails, entries 0 to 2 are kept and the rest are skipped.
     */
    public void readUsers(JSONObject json) {
        JSONArray jarr;

        try {
            jarr = json.getJSONArray("users");

            for (int i = 0; i < jarr.length(); i++) {
                JSONObject json2 = jarr.getJSONObject(i);
                users.add(new User(json2));
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    @Override
    public int getUnreadCount() {
        return unread;
    }
}
