package json;

import org.json.JSONException;

/**
 * Parses JSON text whose top level is an object.
 */
public class JsonParser {
    public static JsonObject parse(String text) throws JSONException {
        return new JsonObject(text);
    }
}
