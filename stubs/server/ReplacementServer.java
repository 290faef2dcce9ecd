package server;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;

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
