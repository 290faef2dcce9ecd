/*
 * Wraps an org.json JSONArray. getJsonObject wraps the stored element at an index in a new
 * JsonObject, and toString gives the JSON text.
 */
package json;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

/**
 * A JSON array (org.json underneath).
 */
public class JsonArray {
    final JSONArray json;

    /** An array of the given objects. */
    public JsonArray(List<JsonObject> items) {
        json = new JSONArray();
        // Each item's inner JSONObject is put into the array as is, not as a copy.
        for (JsonObject item : items) json.put(item.json);
    }

    JsonArray(JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    public JsonObject getJsonObject(int index) throws JSONException {
        return new JsonObject(json.getJSONObject(index));
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
