package json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object (org.json underneath); nested objects and arrays come back as JsonObject / JsonArray.
 */
public class JsonObject {
    final JSONObject json;

    public JsonObject(String text) throws JSONException {
        this(new JSONObject(text));
    }

    JsonObject(JSONObject json) {
        this.json = json;
    }

    /** The value under name: a JsonObject, a JsonArray, or the plain value. */
    public Object get(String name) throws JSONException {
        return wrap(json.get(name));
    }

    public JsonObject getJsonObject(String name) throws JSONException {
        return new JsonObject(json.getJSONObject(name));
    }

    public JsonArray getJsonArray(String name) throws JSONException {
        return new JsonArray(json.getJSONArray(name));
    }

    public String getString(String name) throws JSONException {
        return json.getString(name);
    }

    public double getDouble(String name) throws JSONException {
        return json.getDouble(name);
    }

    static Object wrap(Object value) {
        if (value instanceof JSONObject) return new JsonObject((JSONObject) value);
        if (value instanceof JSONArray) return new JsonArray((JSONArray) value);
        return value;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
