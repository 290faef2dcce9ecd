package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The replacement server's in-memory storage: entities (JSON objects) by kind, each with an Endpoints-style
 * key {kind, id (as a JSON string), name}. Seeded from a JSON file: {"Kind": [entity, ...], ...}.
 */
public class Storage {
    private final Map<String, List<JsonObject>> kinds = new LinkedHashMap<>();
    private long nextId = 1;

    Storage(Path seedFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> kind : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                for (JsonElement entity : kind.getValue().getAsJsonArray()) {
                    JsonObject object = entity.getAsJsonObject();
                    put(kind.getKey(), object, object.has("name") ? object.get("name").getAsString() : null);
                }
            }
        }
    }

    /**
     * Stores the entity under kind and returns it with its key. With a key name, an entity of that name is
     * replaced and keeps its id.
     */
    public synchronized JsonObject put(String kind, JsonObject entity, String keyName) {
        List<JsonObject> entities = kinds.computeIfAbsent(kind, k -> new ArrayList<>());
        JsonObject old = keyName == null ? null : find(kind, "name", keyName);
        JsonObject key = new JsonObject();
        key.addProperty("kind", kind);
        key.addProperty("id", old != null ? old.getAsJsonObject("key").get("id").getAsString() : String.valueOf(nextId++));
        if (keyName != null) key.addProperty("name", keyName);
        entity.add("key", key);
        if (old != null) entities.remove(old);
        entities.add(entity);
        return entity;
    }

    /** The first entity of kind whose field has the value, or null. */
    public synchronized JsonObject find(String kind, String field, String value) {
        for (JsonObject entity : kinds.getOrDefault(kind, new ArrayList<>())) {
            if (entity.has(field) && entity.get(field).getAsString().equals(value)) return entity;
        }
        return null;
    }

    /** The entities of kind, in storing order (a copy of the list). */
    public synchronized List<JsonObject> all(String kind) {
        return new ArrayList<>(kinds.getOrDefault(kind, new ArrayList<>()));
    }

    /** The entity of kind with the key id, or null. */
    public synchronized JsonObject get(String kind, long id) {
        for (JsonObject entity : kinds.getOrDefault(kind, new ArrayList<>())) {
            if (entity.getAsJsonObject("key").get("id").getAsLong() == id) return entity;
        }
        return null;
    }

    /** Removes the entity of kind with the key id; whether there was one. */
    public synchronized boolean remove(String kind, long id) {
        JsonObject entity = get(kind, id);
        return entity != null && kinds.get(kind).remove(entity);
    }
}
