/*
 * Chat user for the chatkit interface, holding a uid and a name; the avatar URL is built from this
 * user's uid and the id getUserId returns for the app instance. Fields left unread by the JSON
 * constructor, or by the empty one, stay null.
 */
package app.model;

import com.rentatec.xcglobesites.app.FlySafeApp;

import static app.chat.FlySafeHelper.getUserId;
import static app.chat.FlySafeHelper.logException;

import org.json.JSONObject;

import com.stfalcon.chatkit.commons.models.IUser;

public class User implements IUser {
    private String uid, name;

    public User(String uid, String name) {
        this.uid = uid;
        this.name = name;
    }

    public User(JSONObject json) {
        try {
            this.uid = json.getString("uid");
            this.name = json.getString("name");
        } catch (Exception e) {
            logException(e);
        }

    }

    public User() {
    }

    @Override
    public String getAvatar() {
        return "https://app.example/image/circle/" + uid + "/?__autologin=" + getUserId(FlySafeApp.getInstance());
    }

    @Override
    public String getId() {
        return uid;
    }

    @Override
    public String getName() {
        return name;
    }
}
