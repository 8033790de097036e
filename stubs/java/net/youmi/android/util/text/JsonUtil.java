// Stand-in for the ad SDK's JSON helpers: plain null-safe wrappers over org.json.
package net.youmi.android.util.text;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    public static JSONObject parse(String s) {
        if (s == null) {
            return null;
        }
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            return null;
        }
    }

    public static String optString(JSONObject json, String name, String def) {
        return json == null ? def : json.optString(name, def);
    }

    public static boolean optBoolean(JSONObject json, String name, boolean def) {
        return json == null ? def : json.optBoolean(name, def);
    }

    public static int optInt(JSONObject json, String name, int def) {
        return json == null ? def : json.optInt(name, def);
    }

    public static long optLong(JSONObject json, String name, long def) {
        return json == null ? def : json.optLong(name, def);
    }

    public static JSONObject optJSONObject(JSONObject json, String name, JSONObject def) {
        JSONObject value = json == null ? null : json.optJSONObject(name);
        return value == null ? def : value;
    }
}
