package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPInputStream;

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
        handle("/_ah/api/followersApi/v1/account/", this::accountByEmail);
        handle("/_ah/api/followersApi/v1/followers", this::followers);
        handle("/_ah/api/followersApi/v1/participants", this::participants);
        handle("/_ah/api/followersApi/v1/participation", this::participation);
        // UserApi
        handle("/_ah/api/userApi/v1/followers", this::followers);
        // SearchApi (offers) and OffersClient (offers by id)
        handle("/_ah/api/searchApi/v1/offers", this::searchOffers);
        handle("/_ah/api/searchApi/v1/offer", this::offer);
        handle("/_ah/api/offersApi/v1/offers", this::offersById);
        // ReviewService
        handle("/_ah/api/reviewApi/v1/reviews/", this::reviews);
        // TicketService (offer pictures)
        handle("/_ah/api/ticketApi/v1/ticket/", this::ticket);
        handle("/_ah/api/ticketApi/v1/tickets", this::tickets);
        // MailService and PaymentClient
        handle("/_ah/api/mailApi/v1/send", this::sendMail);
        handle("/_ah/api/paymentApi/v1/purchase", this::purchase);
        // Google's OAuth2 userinfo and profile pictures
        handle("/www.googleapis.com/oauth2/v1/userinfo", this::userinfo);
        handle("/lh3.googleusercontent.com/", this::picture);
        // The chat relay (MessageSender) and the messages MessageSync fetches
        handle("/send", this::relayMessage);
        handle("/messages", this::listMessages);
        // Third-party offer and place APIs (Retailers), with their picture hosts
        Retailers retailers = new Retailers("stubs/server/catalogue.json");
        handle("/svcs.ebay.com/services/search/FindingService/v1", retailers::ebaySearch);
        handle("/open.api.ebay.com/shopping", retailers::ebayItem);
        handle("/app.ticketmaster.com/discovery/v2/events.json", retailers::ticketmaster);
        handle("/api.walmartlabs.com/v1/search", retailers::walmart);
        handle("/developer.api.walmart.com/api-proxy/service/affil/product/v2/search", retailers::walmart);
        handle("/webservices.amazon.com/onca/xml", retailers::amazon);
        handle("/api.jcpenney.com/v1/search", retailers::jcpenney);
        handle("/productsearch.linksynergy.com/productsearch", retailers::rakuten);
        handle("/maps.google.com/maps/api/geocode/json", retailers::geocode);
        for (String host : new String[]{"i.ebayimg.com", "s1.ticketm.net", "i5.walmartimages.com",
                "images-na.ssl-images-amazon.com", "jcpenney.scene7.com", "images.rakuten.com"}) {
            handle("/" + host + "/", this::picture);
        }
    }

    /**
     * Seeded offers name their creator by userName (the e-mail) and carry "pictureColors" instead of pictures:
     * each colour becomes a stored picture (a ticket holding a small Base64 PNG of that colour).
     */
    private void prepareSeedOffers() throws IOException {
        for (JsonObject offer : storage.all("Offer")) {
            withCreator(offer);
            if (!offer.has("timestamp")) offer.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
            if (!offer.has("pictureColors")) continue;
            for (JsonElement colour : offer.remove("pictureColors").getAsJsonArray()) {
                JsonObject ticket = new JsonObject();
                ticket.addProperty("offerId", String.valueOf(id(offer)));
                ticket.addProperty("picture", Base64.getEncoder().encodeToString(png(Integer.decode(colour.getAsString()))));
                storage.put("Ticket", ticket, null);
            }
        }
    }

    /** Starts the server on the port (0: a free one) with the seed data file. */
    public static ReplacementServer start(int port, String seedFile) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        ReplacementServer server = new ReplacementServer(http, new Storage(Paths.get(seedFile)));
        server.prepareSeedOffers();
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
        // The id of the account's own channel, 0 for none (the screens compare it unchecked).
        if (!profile.has("channel")) profile.addProperty("channel", "0");
        return profileAnswer(storage.put("UserProfile", withDefaults(profile), profile.get("name").getAsString()));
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
        return png(exchange.getRequestURI().getPath().hashCode() & 0x7f7f7f | 0x404040);
    }

    /** A 96x96 PNG of one colour (0xRRGGBB). */
    private static byte[] png(int colour) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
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

    /** GET account/{email}: the account of that e-mail (its name). */
    private Object accountByEmail(HttpExchange exchange) {
        JsonObject profile = storage.find("UserProfile", "name", lastSegment(exchange));
        if (profile == null) throw new Failure(404, "no account with that e-mail");
        return profileAnswer(profile);
    }

    /**
     * An account as answered, with the values the backend keeps for every account: one never rated has 0 ratings
     * (numRatings, cumRatings), one that never chose SMS has sendSms false (the app reads these unchecked).
     */
    private static JsonObject withDefaults(JsonObject profile) {
        JsonObject answer = profile.deepCopy();
        if (!answer.has("sendSms")) answer.addProperty("sendSms", false);
        if (!answer.has("numRatings")) answer.addProperty("numRatings", 0);
        if (!answer.has("cumRatings")) answer.addProperty("cumRatings", 0);
        return answer;
    }

    /**
     * A stored account as answered: with its defaults, and peopleFollowingMe ",id" for each account whose
     * subscribedPeople hold its id (following it; an unfollowed id is held negated).
     */
    private JsonObject profileAnswer(JsonObject profile) {
        JsonObject answer = withDefaults(profile);
        StringBuilder followers = new StringBuilder();
        for (JsonObject other : storage.all("UserProfile")) {
            if (Arrays.asList(text(other, "subscribedPeople").split(",")).contains(String.valueOf(id(profile)))) {
                followers.append(',').append(id(other));
            }
        }
        answer.addProperty("peopleFollowingMe", followers.toString());
        return answer;
    }

    /** GET ?ids=1,2: the accounts of those key ids, as an ItemPage. */
    private Object followers(HttpExchange exchange) {
        JsonArray items = new JsonArray();
        for (String id : query(exchange).getOrDefault("ids", "").split(",")) {
            JsonObject profile = id.trim().matches("\\d+") ? storage.get("UserProfile", Long.parseLong(id.trim())) : null;
            if (profile != null) items.add(profileAnswer(profile));
        }
        return page(items, null);
    }

    /**
     * GET ?offerId=: the offer's creator, then each account with a participation in the offer, each with the
     * state its participation records give: dollarValue, paidAmount and the review fields (rating, review,
     * dateLeftReview) from the latest record carrying them; selected from the latest selection update
     * (selectionUpdate true: a bid, a join, a selection), not from a review; the participation id from the latest
     * selection update, else from the first record.
     */
    private Object participants(HttpExchange exchange) {
        long offerId = Long.parseLong(query(exchange).getOrDefault("offerId", "0"));
        JsonObject offer = storage.get("Offer", offerId);
        Map<Long, JsonObject> byAccount = new LinkedHashMap<>();
        if (offer != null && number(offer, "creatorId") != null) byAccount.put(number(offer, "creatorId").longValue(), new JsonObject());
        for (JsonObject record : storage.all("Participation")) {
            Double recordOffer = number(record, "offerId"), account = number(record, "participantId");
            if (recordOffer == null || recordOffer.longValue() != offerId || account == null) continue;
            JsonObject state = byAccount.computeIfAbsent(account.longValue(), k -> new JsonObject());
            copy(record, "amount", state, "dollarValue");
            copy(record, "paidAmount", state, "paidAmount");
            for (String field : new String[] {"rating", "review", "dateLeftReview"}) copy(record, field, state, field);
            boolean selection = record.has("selectionUpdate") && record.get("selectionUpdate").getAsBoolean();
            if (selection) copy(record, "selected", state, "selected");
            if (selection || !state.has("participation")) state.addProperty("participation", record.getAsJsonObject("key").get("id").getAsString());
        }
        JsonArray items = new JsonArray();
        for (Map.Entry<Long, JsonObject> entry : byAccount.entrySet()) {
            JsonObject profile = storage.get("UserProfile", entry.getKey());
            if (profile == null) continue;
            JsonObject participant = profile.deepCopy();
            for (Map.Entry<String, JsonElement> field : entry.getValue().entrySet()) participant.add(field.getKey(), field.getValue());
            withParticipantDefaults(participant);
            items.add(participant);
        }
        return page(items, null);
    }

    /** A participant row as the backend answers it: no bid, not selected, no ratings, no SMS unless stored. */
    private static void withParticipantDefaults(JsonObject participant) {
        for (String field : new String[] {"dollarValue", "paidAmount", "numRatings", "cumRatings"}) {
            if (!participant.has(field)) participant.addProperty(field, 0);
        }
        if (!participant.has("selected")) participant.addProperty("selected", false);
        if (!participant.has("sendSms")) participant.addProperty("sendSms", false);
    }

    /** POST: stores a participation (or review) record; DELETE participation/{id}: removes one. */
    private Object participation(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("DELETE")) {
            if (!storage.remove("Participation", Long.parseLong(lastSegment(exchange)))) throw new Failure(404, "no such participation");
            return new JsonObject();
        }
        requireMethod(exchange, "POST");
        JsonObject record = body(exchange);
        if (!record.has("timestamp") || number(record, "timestamp") == 0) record.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
        return storage.put("Participation", record, null);
    }

    /**
     * GET: the offer search. Offers within "miles" of (lat, lon), nearest first; "keywords": every word in the
     * title or description; "category": 0 all, 100 / 200 / 400 the groups 100-199 (seeking services), 200-299
     * (providing services), 300-499 (goods), other codes exactly; "condition" above 0: that condition; "photos":
     * only offers with a picture; "account": above 0 that creator, -1 none, below -1 the creator -account;
     * "parentChannelId" above 0: offers in that channel, whatever the category; "onlyMyChannel": offers in the account's channel;
     * "sharedOfferId" above 0: that offer first on page 0. Pages of 25 ("batch" from 0); nextPageToken is the
     * next batch while there are more.
     */
    private Object searchOffers(HttpExchange exchange) {
        Map<String, String> q = query(exchange);
        int batch = Integer.parseInt(q.getOrDefault("batch", "0")), category = Integer.parseInt(q.getOrDefault("category", "0"));
        int condition = Integer.parseInt(q.getOrDefault("condition", "0"));
        double miles = Double.parseDouble(q.getOrDefault("miles", "0"));
        double lat = Double.parseDouble(q.getOrDefault("lat", "0")), lon = Double.parseDouble(q.getOrDefault("lon", "0"));
        long account = Long.parseLong(q.getOrDefault("account", "0"));
        long parentChannelId = Long.parseLong(q.getOrDefault("parentChannelId", "0"));
        long sharedOfferId = Long.parseLong(q.getOrDefault("sharedOfferId", "0"));
        boolean photos = Boolean.parseBoolean(q.get("photos")), onlyMyChannel = Boolean.parseBoolean(q.get("onlyMyChannel"));
        String[] words = q.getOrDefault("keywords", "").trim().toLowerCase().split("\\s+");
        List<JsonObject> found = new ArrayList<>();
        Map<JsonObject, Double> distances = new HashMap<>();
        for (JsonObject offer : storage.all("Offer")) {
            Double offerLat = number(offer, "latitude"), offerLon = number(offer, "longitude");
            if (offerLat == null || offerLon == null) continue;
            double distance = miles(lat, lon, offerLat, offerLon);
            Double type = number(offer, "type"), creator = number(offer, "creatorId"), channel = number(offer, "channelId");
            int code = type == null ? 0 : type.intValue();
            String text = (text(offer, "title") + " " + text(offer, "description")).toLowerCase();
            boolean matches = distance <= miles
                    && Arrays.stream(words).allMatch(text::contains)
                    && (parentChannelId > 0 || category == 0 || (category == 100 ? code >= 100 && code < 200 : category == 200 ? code >= 200 && code < 300
                        : category == 400 ? code >= 300 && code < 500 : code == category))
                    && (condition <= 0 || Objects.equals(number(offer, "condition"), (double) condition))
                    && (!photos || hasPicture(offer))
                    && (account == 0 || account != -1 && creator != null && creator.longValue() == Math.abs(account))
                    && (parentChannelId <= 0 || channel != null && channel.longValue() == parentChannelId)
                    && (!onlyMyChannel || channel != null && channel.longValue() == account);
            if (matches && id(offer) != sharedOfferId) {
                found.add(offer);
                distances.put(offer, distance);
            }
        }
        found.sort(Comparator.comparing(distances::get));
        JsonObject shared = sharedOfferId > 0 ? storage.get("Offer", sharedOfferId) : null;
        if (shared != null) found.add(0, shared);
        JsonArray items = new JsonArray();
        for (int i = batch * 25; i < Math.min(found.size(), batch * 25 + 25); i++) items.add(answer(found.get(i)));
        return page(items, found.size() > batch * 25 + 25 ? String.valueOf(batch + 1) : null);
    }

    /**
     * POST: adds an offer; PUT: stores the given fields of the offer of that key (renewed true: dated now); DELETE
     * offer/{id}: removes it.
     */
    private Object offer(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("DELETE")) {
            if (!storage.remove("Offer", Long.parseLong(lastSegment(exchange)))) throw new Failure(404, "no such offer");
            return new JsonObject();
        }
        JsonObject offer = body(exchange);
        String now = String.valueOf(System.currentTimeMillis());
        offer.addProperty("dateLastUpdate", now);
        if (exchange.getRequestMethod().equals("PUT")) {
            JsonObject stored = offer.has("key") ? storage.get("Offer", offer.getAsJsonObject("key").get("id").getAsLong()) : null;
            if (stored == null) throw new Failure(404, "no such offer");
            for (Map.Entry<String, JsonElement> field : offer.entrySet()) stored.add(field.getKey(), field.getValue());
            if (offer.has("renewed") && offer.get("renewed").getAsBoolean()) stored.addProperty("timestamp", now);
            return answer(stored);
        }
        requireMethod(exchange, "POST");
        if (!offer.has("timestamp")) offer.addProperty("timestamp", now);
        return answer(storage.put("Offer", withCreator(offer), null));
    }

    /** GET ?ids=1,2: the offers of those ids that exist. */
    private Object offersById(HttpExchange exchange) {
        JsonArray items = new JsonArray();
        for (String id : query(exchange).getOrDefault("ids", "").split(",")) {
            JsonObject offer = id.trim().matches("\\d+") ? storage.get("Offer", Long.parseLong(id.trim())) : null;
            if (offer != null) items.add(answer(offer));
        }
        return page(items, null);
    }

    /** GET reviews/{accountId}: the records with a review text about that account, newest first (none: no items). */
    private Object reviews(HttpExchange exchange) {
        long account = Long.parseLong(lastSegment(exchange));
        JsonArray items = new JsonArray();
        List<JsonObject> records = storage.all("Participation");
        Collections.reverse(records);
        for (JsonObject record : records) {
            Double about = number(record, "participantId");
            if (about != null && about.longValue() == account && !text(record, "review").isEmpty()) items.add(record);
        }
        // Like the Endpoints backend, an empty list is left out of the answer.
        return items.size() == 0 ? new JsonObject() : page(items, null);
    }

    /** GET ticket/{id}: one picture. */
    private Object ticket(HttpExchange exchange) {
        JsonObject ticket = storage.get("Ticket", Long.parseLong(lastSegment(exchange)));
        if (ticket == null) throw new Failure(404, "no such picture");
        return ticket;
    }

    /**
     * GET ?offerId=&limit=: the offer's pictures; with a limit the first ones with their picture data (a preview),
     * without one all of them as keys only (each picture is then fetched by ticket/{id}). POST tickets/{offerId}: adds one.
     */
    private Object tickets(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("POST")) {
            long offerId = Long.parseLong(lastSegment(exchange));
            if (storage.get("Offer", offerId) == null) throw new Failure(404, "no such offer");
            JsonObject ticket = body(exchange);
            ticket.addProperty("offerId", String.valueOf(offerId));
            return storage.put("Ticket", ticket, null);
        }
        Map<String, String> q = query(exchange);
        List<JsonObject> pictures = picturesOf(Long.parseLong(q.getOrDefault("offerId", "0")));
        int limit = Integer.parseInt(q.getOrDefault("limit", String.valueOf(pictures.size())));
        JsonArray items = new JsonArray();
        for (JsonObject picture : pictures.subList(0, Math.min(limit, pictures.size()))) {
            JsonObject item = picture.deepCopy();
            if (!q.containsKey("limit")) item.remove("picture");
            items.add(item);
        }
        return page(items, null);
    }

    /** POST: the mail API; the message is stored (kind "EmailMessage") as the sent mail. */
    private Object sendMail(HttpExchange exchange) throws IOException {
        requireMethod(exchange, "POST");
        JsonObject message = body(exchange);
        if (!message.has("recipient")) throw new Failure(400, "recipient is required");
        return storage.put("EmailMessage", message, null);
    }

    /**
     * POST: a card payment. Stands in for the payment processor: a card token whose id starts with "tok_paid" is
     * charged (status SUCCESS), any other token is DECLINED. The request is stored (kind "Payment") with its status.
     */
    private Object purchase(HttpExchange exchange) throws IOException {
        requireMethod(exchange, "POST");
        JsonObject payment = body(exchange);
        payment.addProperty("status", text(payment, "token").startsWith("tok_paid") ? "SUCCESS" : "DECLINED");
        return storage.put("Payment", payment, null);
    }

    /** A stored offer as answered: with its account, its pictures' key and its bids filled in from the storage. */
    private JsonObject answer(JsonObject offer) {
        JsonObject answer = offer.deepCopy();
        if (number(offer, "creatorId") != null && !offer.has("account")) {
            JsonObject account = new JsonObject();
            account.addProperty("kind", "UserProfile");
            account.addProperty("id", offer.get("creatorId").getAsString());
            answer.add("account", account);
            answer.addProperty("accountNumber", offer.get("creatorId").getAsString());
        }
        List<JsonObject> pictures = picturesOf(id(offer));
        // The app lists an offer's pictures by the id in imageKey (PlaceViewBinder: positive ids are offers).
        if (!pictures.isEmpty()) answer.add("imageKey", offer.get("key"));
        answer.addProperty("hasPhoto", hasPicture(offer));
        addKeptValues(answer, id(offer));
        if (!answer.has("status")) answer.addProperty("status", 0);
        return answer;
    }

    /**
     * The values the backend keeps for every offer (the list rows and a channel's row read them unchecked): the
     * price (0 when none was given), the retailer flag (false when not given) and its bids, the participation
     * records with an amount: their count and, when there are any, the lowest and highest amount.
     */
    private void addKeptValues(JsonObject answer, long offerId) {
        if (number(answer, "price") == null) answer.addProperty("price", 0f);
        if (!answer.has("isRetailer")) answer.addProperty("isRetailer", false);
        int count = 0;
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (JsonObject record : storage.all("Participation")) {
            Double recordOffer = number(record, "offerId"), amount = number(record, "amount");
            if (recordOffer == null || recordOffer.longValue() != offerId || amount == null) continue;
            count++;
            min = Math.min(min, amount);
            max = Math.max(max, amount);
        }
        answer.addProperty("bidCount", count);
        if (count > 0) {
            answer.addProperty("minBid", min);
            answer.addProperty("maxBid", max);
        }
    }

    /** An offer without a creator id gets the account named by its userName (the e-mail). */
    private JsonObject withCreator(JsonObject offer) {
        JsonObject creator = offer.has("creatorId") ? null : storage.find("UserProfile", "name", text(offer, "userName"));
        if (creator != null) {
            offer.addProperty("creatorId", creator.getAsJsonObject("key").get("id").getAsString());
            offer.addProperty("creatorEmail", text(creator, "name"));
            if (!offer.has("creatorName")) offer.addProperty("creatorName", text(creator, "creatorName"));
        }
        return offer;
    }

    private List<JsonObject> picturesOf(long offerId) {
        List<JsonObject> pictures = new ArrayList<>();
        for (JsonObject ticket : storage.all("Ticket")) {
            Double offer = number(ticket, "offerId");
            if (offer != null && offer.longValue() == offerId) pictures.add(ticket);
        }
        return pictures;
    }

    private boolean hasPicture(JsonObject offer) {
        return !text(offer, "imageUrl").isEmpty() || !picturesOf(id(offer)).isEmpty();
    }

    /** Great-circle distance in miles. */
    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static JsonObject page(JsonArray items, String nextPageToken) {
        JsonObject page = new JsonObject();
        page.add("items", items);
        if (nextPageToken != null) page.addProperty("nextPageToken", nextPageToken);
        return page;
    }

    private static long id(JsonObject entity) {
        return entity.getAsJsonObject("key").get("id").getAsLong();
    }

    /** A number field, also when sent as a JSON string (the models send Longs as strings); null if absent. */
    private static Double number(JsonObject entity, String field) {
        JsonElement value = entity.get(field);
        if (value == null || value.isJsonNull()) return null;
        try {
            return value.getAsDouble();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(JsonObject entity, String field) {
        JsonElement value = entity.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static void copy(JsonObject from, String field, JsonObject to, String toField) {
        if (from.has(field)) to.add(toField, from.get(field));
    }

    private static String lastSegment(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void requireMethod(HttpExchange exchange, String method) {
        if (!exchange.getRequestMethod().equals(method)) throw new Failure(405, "use " + method);
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        // The service clients gzip request content unless told not to (RequestHelper does so for http).
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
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
