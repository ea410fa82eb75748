/*
 * Base for models that read their fields from one held JSONObject; the no-arg constructor gives an
 * empty object, and readString returns "" for a missing key, a value isEmptyValue accepts or any
 * read error.
 */
package app.model;

import static app.chat.FlySafeHelper.isEmptyValue;
import static app.chat.FlySafeHelper.logException;

import org.json.JSONObject;

public abstract class JsonModel {

    public JSONObject json;

    public JsonModel() {
        super();
        this.json = new JSONObject();
    }

    public JsonModel(JSONObject json) {
        super();
        this.json = json;
    }


    protected String readString(String name) {
        String str;
        try {
            if (json.has(name)) {
                str = json.getString(name);
                if (!isEmptyValue(str)) {
                    return str;
                }
            }
        } catch (Exception e) {
            logException(e);
        }

        return "";
    }

}
