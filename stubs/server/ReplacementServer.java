package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's own backend (the Endpoints service behind FollowersApi and the other service classes)
 * and for the third-party web APIs the app reads: a JDK HTTP server keeping its data in memory (Storage), seeded
 * from stubs/server/seed.json. Third-party URLs arrive as /<original host>/<path> (AppHelper.mapUrl).
 * One handler per endpoint path; add new ones in the constructor. Start by hand: see README; tests: start(0).
 */
public class ReplacementServer {
    /** What an endpoint answers: a JSON object, or a byte[] PNG picture. */
    interface Endpoint {
        Object answer(HttpExchange exchange) throws IOException;
    }

    /** Thrown by an endpoint to answer with an error status. */
    static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public final Storage storage;
    private final HttpServer http;

    private ReplacementServer(HttpServer http, Storage storage) {
        this.http = http;
        this.storage = storage;
        // FollowersApi (the app's accounts)
        handle("/_ah/api/followersApi/v1/userprofile", this::insertUserProfile);
        // Google's OAuth2 userinfo and profile pictures
        handle("/www.googleapis.com/oauth2/v1/userinfo", this::userinfo);
        handle("/lh3.googleusercontent.com/", this::picture);
        // The chat relay (MessageSender) and the messages MessageSync fetches
        handle("/send", this::relayMessage);
        handle("/messages", this::listMessages);
    }

    /** Starts the server on the port (0: a free one) with the seed data file. */
    public static ReplacementServer start(int port, String seedFile) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        ReplacementServer server = new ReplacementServer(http, new Storage(Paths.get(seedFile)));
        http.start();
        return server;
    }

    public static ReplacementServer start(int port) throws IOException {
        return start(port, "stubs/server/seed.json");
    }

    public static void main(String[] args) throws IOException {
        ReplacementServer server = args.length > 1 ? start(Integer.parseInt(args[0]), args[1])
                : start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Replacement server listening at " + server.getUrl());
    }

    /** The address to give the app's server-address and third-party-host settings. */
    public String getUrl() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** POST: stores a UserProfile (keyed by its name, the e-mail) and answers it with its key. */
    private Object insertUserProfile(HttpExchange exchange) throws IOException {
        requireMethod(exchange, "POST");
        JsonObject profile = body(exchange);
        if (!profile.has("name")) throw new Failure(400, "name (the e-mail) is required");
        return storage.put("UserProfile", profile, profile.get("name").getAsString());
    }

    /** GET ?access_token=: the Google profile of the account the token was issued for. */
    private Object userinfo(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        String token = query != null && query.startsWith("access_token=") ? query.substring(13) : "";
        String email;
        try {
            email = new String(Base64.getUrlDecoder().decode(token.substring(token.indexOf('.') + 1)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            email = null;
        }
        JsonObject user = token.startsWith("ya29.") ? storage.find("GoogleUser", "email", email) : null;
        if (user == null) throw new Failure(401, "Invalid Credentials");
        JsonObject info = user.deepCopy();
        info.remove("key");
        return info;
    }

    /** GET: a placeholder picture, one solid colour per picture path. */
    private Object picture(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int colour = exchange.getRequestURI().getPath().hashCode() & 0x7f7f7f | 0x404040;
        for (int x = 0; x < 96; x++) for (int y = 0; y < 96; y++) image.setRGB(x, y, colour);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** The /send relay's messages, oldest first (each with its "id": its place + 1). */
    private final List<JsonObject> messages = new ArrayList<>();
    /** Per sender and recipient, the image chunks received before the last one. */
    private final Map<String, StringBuilder> imageChunks = new HashMap<>();

    /**
     * POST form (MessageSender): stores a message for its recipient (to_email). An image comes in chunks
     * "index/last:data"; the message is stored with the joined image, and the text of the last chunk, once that
     * chunk is in. Read receipts (read_receipt other than "false") are taken and not stored.
     */
    private synchronized Object relayMessage(HttpExchange exchange) throws IOException {
        requireMethod(exchange, "POST");
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        for (String field : new String[] {"msg", "img", "read_receipt", "from_email", "to_email"}) {
            if (!form.containsKey(field)) throw new Failure(400, field + " is required");
        }
        if (!form.get("read_receipt").equals("false")) return new JsonObject();
        String image = form.get("img");
        String thread = form.get("from_email") + " " + form.get("to_email");
        if (!image.isEmpty()) {
            String[] place = image.substring(0, Math.max(image.indexOf(':'), 0)).split("/");
            if (place.length != 2) throw new Failure(400, "img must be index/last:data");
            if (place[0].equals("0")) imageChunks.remove(thread);
            imageChunks.computeIfAbsent(thread, k -> new StringBuilder()).append(image.substring(image.indexOf(':') + 1));
            if (!place[0].equals(place[1])) return new JsonObject();
            image = imageChunks.remove(thread).toString();
        }
        JsonObject message = new JsonObject();
        message.addProperty("id", messages.size() + 1);
        for (String field : new String[] {"msg", "from_reg_id", "from_name", "from_email", "to_email"}) {
            message.addProperty(field, form.get(field));
        }
        message.addProperty("img", image);
        message.addProperty("message_offer_id", Long.parseLong(form.getOrDefault("message_offer_id", "0")));
        message.addProperty("timestamp", System.currentTimeMillis());
        messages.add(message);
        return message;
    }

    /** GET ?email=&after=: the messages for that recipient with an id above after, oldest first, as items. */
    private synchronized Object listMessages(HttpExchange exchange) {
        requireMethod(exchange, "GET");
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        long after = Long.parseLong(query.getOrDefault("after", "0"));
        JsonArray items = new JsonArray();
        for (JsonObject message : messages) {
            if (message.get("id").getAsLong() > after && message.get("to_email").getAsString().equals(query.get("email"))) {
                items.add(message);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("items", items);
        return answer;
    }

    /** The fields of a form-encoded body or query. */
    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void requireMethod(HttpExchange exchange, String method) {
        if (!exchange.getRequestMethod().equals(method)) throw new Failure(405, "use " + method);
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Failure(400, "a JSON object is required");
        }
    }

    private void handle(String path, Endpoint endpoint) {
        http.createContext(path, exchange -> {
            int status = 200;
            String type = "application/json; charset=UTF-8";
            byte[] answer;
            try {
                Object result = endpoint.answer(exchange);
                if (result instanceof byte[]) {
                    type = "image/png";
                    answer = (byte[]) result;
                } else {
                    answer = result.toString().getBytes(StandardCharsets.UTF_8);
                }
            } catch (Failure e) {
                status = e.status;
                JsonObject error = new JsonObject();
                error.addProperty("code", status);
                error.addProperty("message", e.getMessage());
                JsonObject wrapper = new JsonObject();
                wrapper.add("error", error);
                answer = wrapper.toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
    }
}
