/*
 * Serves canned answers for several retailer, ticket and geocoding web APIs from a catalogue file
 * read once in the constructor. Each handler filters by plain substring matching on every keyword,
 * pages with its own defaults, and builds the JSON shape the app reads. None of them needs the API
 * keys, signatures or app ids the real services require.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the third-party web APIs the app reads offers and places from: eBay's Finding and Shopping
 * (GetSingleItem) APIs, Ticketmaster's Discovery API, Walmart's Open and Affiliate search APIs (the latter wants
 * the WM_* signed headers), Amazon's Product Advertising ItemSearch, JCPenney's product search, Rakuten's
 * (LinkShare) product search and Google's geocoding API. Each answers in the JSON the app parses, computed from the
 * catalogue (stubs/server/catalogue.json: products, events, places) and the request: keywords, page, item or
 * event id, address.
 */
class Retailers {
    private final List<JsonObject> products = new ArrayList<>(), events = new ArrayList<>(), places = new ArrayList<>();

    Retailers(String catalogueFile) {
        try (Reader reader = Files.newBufferedReader(Paths.get(catalogueFile), StandardCharsets.UTF_8)) {
            JsonObject catalogue = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement e : catalogue.getAsJsonArray("products")) products.add(e.getAsJsonObject());
            for (JsonElement e : catalogue.getAsJsonArray("events")) events.add(e.getAsJsonObject());
            for (JsonElement e : catalogue.getAsJsonArray("places")) places.add(e.getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** eBay Finding API, findItemsAdvanced: keywords, paginationInput.pageNumber / .entriesPerPage. */
    Object ebaySearch(HttpExchange exchange) {
        Map<String, String> q = ReplacementServer.query(exchange);
        // The Finding API's ceiling of 100 entries a page is not enforced here. Any number that
        // parses is used as given, so a request for 500 entries gets up to 500 items.
        int size = number(q.get("paginationInput.entriesPerPage"), 100), page = number(q.get("paginationInput.pageNumber"), 1);
        List<JsonObject> found = matching(products, q.get("keywords"));
        JsonObject result = new JsonObject();
        List<JsonObject> items = slice(found, (page - 1) * size, size);
        result.addProperty("@count", String.valueOf(items.size()));
        if (!items.isEmpty()) {
            JsonArray list = new JsonArray();
            for (JsonObject p : items) {
                JsonObject item = new JsonObject(), price = new JsonObject(), selling = new JsonObject(), listing = new JsonObject();
                JsonObject place = place(text(p, "zip"));
                item.add("itemId", array(text(p, "id")));
                item.add("title", array(text(p, "title")));
                item.add("viewItemURL", array("https://www.ebay.com/itm/" + text(p, "id")));
                item.add("galleryURL", array(picture("i.ebayimg.com/thumbs/images/g/", p, 0)));
                price.addProperty("@currencyId", "USD");
                price.addProperty("__value__", text(p, "price"));
                selling.add("currentPrice", one(price));
                item.add("sellingStatus", one(selling));
                listing.add("startTime", array(text(p, "listed") + "T08:00:00.000Z"));
                item.add("listingInfo", one(listing));
                item.add("postalCode", array(text(p, "zip")));
                item.add("location", array(text(place, "city") + "," + text(place, "state") + ",USA"));
                item.add("condition", one(field("conditionDisplayName", array(text(p, "condition")))));
                list.add(item);
            }
            result.add("item", list);
        }
        JsonObject pagination = new JsonObject();
        pagination.add("pageNumber", array(String.valueOf(page)));
        pagination.add("totalEntries", array(String.valueOf(found.size())));
        JsonObject response = new JsonObject();
        response.add("ack", array("Success"));
        response.add("searchResult", one(result));
        response.add("paginationOutput", one(pagination));
        return field("findItemsAdvancedResponse", one(response));
    }

    /** eBay Shopping API, GetSingleItem: ItemID; an unknown item answers Ack Failure, as eBay does. */
    Object ebayItem(HttpExchange exchange) {
        JsonObject p = byId(products, "id", ReplacementServer.query(exchange).get("ItemID"));
        JsonObject answer = new JsonObject();
        if (p == null) {
            answer.addProperty("Ack", "Failure");
            answer.add("Errors", one(field("ShortMessage", "Invalid item ID.")));
            return answer;
        }
        JsonObject item = new JsonObject();
        item.addProperty("ItemID", text(p, "id"));
        item.addProperty("Title", text(p, "title"));
        item.addProperty("GalleryURL", picture("i.ebayimg.com/thumbs/images/g/", p, 0));
        JsonArray pictures = new JsonArray();
        for (int i = 0; i < p.get("pictures").getAsInt(); i++) pictures.add(picture("i.ebayimg.com/images/g/", p, i));
        item.add("PictureURL", pictures);
        item.addProperty("PrimaryCategoryName", text(p, "category").replace('/', ':'));
        item.addProperty("ConditionDisplayName", text(p, "condition"));
        item.addProperty("ConditionDescription", text(p, "condition") + ": " + text(p, "description"));
        answer.addProperty("Ack", "Success");
        answer.add("Item", item);
        return answer;
    }

    /** Ticketmaster Discovery API, events.json: id, or keyword with page (from 0) and size. */
    Object ticketmaster(HttpExchange exchange) {
        Map<String, String> q = ReplacementServer.query(exchange);
        int size = number(q.get("size"), 20), page = number(q.get("page"), 0);
        // Unlike the Discovery API, which refuses requests without an apikey parameter, this one
        // asks for no key.
        List<JsonObject> found = q.containsKey("id") ? listOf(byId(events, "id", q.get("id"))) : matching(events, q.get("keyword"));
        JsonArray list = new JsonArray();
        for (JsonObject e : slice(found, page * size, size)) {
            JsonObject event = new JsonObject(), location = new JsonObject(), venue = new JsonObject(), price = new JsonObject();
            JsonObject place = place(text(e, "zip"));
            event.addProperty("id", text(e, "id"));
            event.addProperty("name", text(e, "name"));
            event.addProperty("info", text(e, "info"));
            event.addProperty("url", "https://www.ticketmaster.com/event/" + text(e, "id"));
            JsonArray images = new JsonArray();
            for (JsonElement width : e.getAsJsonArray("imageWidths")) {
                JsonObject image = field("url", "https://s1.ticketm.net/dam/a/" + text(e, "id") + "/" + width + ".jpg");
                image.add("width", width);
                images.add(image);
            }
            event.add("images", images);
            price.addProperty("currency", "USD");
            price.add("min", e.get("price"));
            event.add("priceRanges", one(price));
            event.add("dates", field("start", field("localDate", text(e, "date"))));
            location.addProperty("latitude", text(place, "lat"));
            location.addProperty("longitude", text(place, "lng"));
            venue.addProperty("name", text(e, "venue"));
            venue.addProperty("postalCode", text(e, "zip"));
            venue.add("location", location);
            event.add("_embedded", field("venues", one(venue)));
            list.add(event);
        }
        JsonObject answer = new JsonObject(), pageInfo = new JsonObject();
        if (list.size() > 0) answer.add("_embedded", field("events", list));
        pageInfo.addProperty("size", size);
        pageInfo.addProperty("totalElements", found.size());
        pageInfo.addProperty("number", page);
        answer.add("page", pageInfo);
        return answer;
    }

    /** Walmart's search APIs: query, start (from 1), numItems. The Affiliate API refuses requests without its WM_* headers. */
    Object walmart(HttpExchange exchange) {
        // Only the presence of these three headers is checked. Their values, and the
        // WM_SEC.AUTH_SIGNATURE header that the real Affiliate API verifies, are not looked at, so
        // any non-null value passes.
        if (exchange.getRequestURI().getPath().startsWith("/developer.api.walmart.com/")) {
            for (String header : new String[]{"WM_CONSUMER.ID", "WM_CONSUMER.INTIMESTAMP", "WM_SEC.KEY_VERSION"}) {
                if (exchange.getRequestHeaders().getFirst(header) == null) throw new ReplacementServer.Failure(401, header + " is required");
            }
        }
        Map<String, String> q = ReplacementServer.query(exchange);
        int start = number(q.get("start"), 1), size = Math.min(number(q.get("numItems"), 10), 25);
        List<JsonObject> found = matching(products, q.get("query"));
        List<JsonObject> items = slice(found, start - 1, size);
        JsonObject answer = new JsonObject();
        answer.addProperty("query", q.getOrDefault("query", ""));
        answer.addProperty("totalResults", found.size());
        answer.addProperty("start", start);
        answer.addProperty("numItems", items.size());
        if (items.isEmpty()) return answer;
        JsonArray list = new JsonArray();
        for (JsonObject p : items) {
            JsonObject item = new JsonObject();
            item.add("itemId", p.get("id"));
            item.addProperty("name", text(p, "title"));
            item.add("salePrice", p.get("price"));
            item.addProperty("categoryPath", text(p, "category"));
            item.addProperty("shortDescription", text(p, "description"));
            item.addProperty("longDescription", " " + text(p, "description") + " ");
            item.addProperty("largeImage", picture("i5.walmartimages.com/asr/", p, 0));
            item.addProperty("productTrackingUrl", "https://www.walmart.com/ip/" + text(p, "id") + "?affp1=offeria");
            JsonArray images = new JsonArray();
            for (int i = 0; i < p.get("pictures").getAsInt(); i++) images.add(field("largeImage", picture("i5.walmartimages.com/asr/", p, i)));
            item.add("imageEntities", images);
            list.add(item);
        }
        answer.add("items", list);
        return answer;
    }

    /** Amazon Product Advertising API, ItemSearch: Keywords, ItemPage (from 1, ten items a page). */
    Object amazon(HttpExchange exchange) {
        Map<String, String> q = ReplacementServer.query(exchange);
        // The real ItemSearch operation needs a signed request carrying an AWS access key and
        // signature; this one is answered without either.
        int page = number(q.get("ItemPage"), 1);
        List<JsonObject> found = matching(products, q.get("Keywords"));
        JsonObject items = new JsonObject();
        items.addProperty("TotalResults", String.valueOf(found.size()));
        items.addProperty("TotalPages", String.valueOf((found.size() + 9) / 10));
        JsonArray list = new JsonArray();
        for (JsonObject p : slice(found, (page - 1) * 10, 10)) {
            JsonObject item = new JsonObject(), attributes = new JsonObject();
            String asin = String.format("B00%07d", p.get("id").getAsLong());
            item.addProperty("ASIN", asin);
            item.addProperty("DetailPageURL", "https://www.amazon.com/dp/" + asin);
            attributes.addProperty("Title", text(p, "title"));
            item.add("ItemAttributes", attributes);
            item.add("EditorialReviews", field("EditorialReview", field("Content", text(p, "description"))));
            item.add("LargeImage", field("URL", picture("images-na.ssl-images-amazon.com/images/I/", p, 0)));
            item.add("OfferSummary", field("LowestNewPrice", field("FormattedPrice", String.format(Locale.US, "$%.2f", p.get("price").getAsDouble()))));
            JsonArray sets = new JsonArray();
            for (int i = 0; i < p.get("pictures").getAsInt(); i++) {
                sets.add(field("LargeImage", field("URL", picture("images-na.ssl-images-amazon.com/images/I/", p, i))));
            }
            item.add("ImageSets", field("ImageSet", sets));
            list.add(item);
        }
        if (list.size() > 0) items.add("Item", list);
        return field("ItemSearchResponse", field("Items", items));
    }

    /** JCPenney's product search: q, page (from 1), pageSize. */
    Object jcpenney(HttpExchange exchange) {
        Map<String, String> q = ReplacementServer.query(exchange);
        int size = number(q.get("pageSize"), 24), page = number(q.get("page"), 1);
        JsonArray list = new JsonArray();
        for (JsonObject p : slice(matching(products, q.get("q")), (page - 1) * size, size)) {
            JsonObject product = new JsonObject();
            product.addProperty("id", "ppr500" + text(p, "id"));
            product.addProperty("name", text(p, "title"));
            product.addProperty("marketingLabel", "New".equals(text(p, "condition")) ? "new arrival" : "null");
            product.add("links", one(field("href", "https://www.jcpenney.com/p/ppr500" + text(p, "id"))));
            JsonObject original = field("type", "ORIGINAL"), sale = field("type", "SALE");
            original.addProperty("min", String.format(Locale.US, "$%.2f", p.get("price").getAsDouble() * 1.25));
            sale.add("min", p.get("price"));
            JsonArray prices = new JsonArray();
            prices.add(original);
            prices.add(sale);
            product.add("prices", prices);
            JsonArray images = new JsonArray();
            for (int i = 0; i < p.get("pictures").getAsInt(); i++) {
                JsonObject image = field("type", i == 0 ? "PRIMARY" : "ALTERNATE");
                image.addProperty("url", picture("jcpenney.scene7.com/is/image/JCPenney/", p, i).replace(".jpg", ".tif"));
                images.add(image);
            }
            product.add("images", images);
            list.add(product);
        }
        return field("products", list);
    }

    /**
     * Rakuten (LinkShare) product search, as JSON converted from its XML: keyword, pagenumber (from 1),
     * MaxResults; a single result comes as one "item" object, as the XML conversion gives it.
     */
    Object rakuten(HttpExchange exchange) {
        Map<String, String> q = ReplacementServer.query(exchange);
        int size = number(q.get("MaxResults"), 20), page = number(q.get("pagenumber"), 1);
        List<JsonObject> found = matching(products, q.get("keyword"));
        JsonObject result = new JsonObject();
        result.addProperty("TotalMatches", found.size());
        result.addProperty("TotalPages", (found.size() + size - 1) / size);
        result.addProperty("PageNumber", page);
        JsonArray list = new JsonArray();
        for (JsonObject p : slice(found, (page - 1) * size, size)) {
            JsonObject item = new JsonObject(), description = new JsonObject(), category = new JsonObject();
            String[] path = text(p, "category").split("/");
            item.add("linkid", p.get("id"));
            item.addProperty("productname", text(p, "title"));
            description.addProperty("short", text(p, "title"));
            description.addProperty("long", text(p, "description"));
            item.add("description", description);
            item.addProperty("linkurl", "https://click.linksynergy.com/link?id=offeria&offerid=" + text(p, "id"));
            item.addProperty("imageurl", picture("images.rakuten.com/product/", p, 0));
            item.add("saleprice", field("content", p.get("price")));
            category.addProperty("primary", path[0]);
            category.addProperty("secondary", path.length > 1 ? path[1] : "");
            item.add("category", category);
            list.add(item);
        }
        if (list.size() == 1) result.add("item", list.get(0));
        else if (list.size() > 1) result.add("item", list);
        return field("result", result);
    }

    /** Google's geocoding API: address (a zip code, or text naming a catalogue place's city). */
    Object geocode(HttpExchange exchange) {
        // Unlike Google's geocoder, this one needs no key and resolves only catalogue places. It
        // returns every place whose zip or lower-cased city occurs anywhere in the address. An
        // empty or missing address gives ZERO_RESULTS here, where Google answers INVALID_REQUEST.
        String address = ReplacementServer.query(exchange).getOrDefault("address", "").toLowerCase(Locale.US).trim();
        JsonArray results = new JsonArray();
        for (JsonObject place : places) {
            if (address.isEmpty() || !(address.contains(text(place, "zip")) || address.contains(text(place, "city").toLowerCase(Locale.US)))) continue;
            JsonObject location = new JsonObject();
            location.add("lat", place.get("lat"));
            location.add("lng", place.get("lng"));
            JsonObject result = field("formatted_address", text(place, "city") + ", " + text(place, "state") + " " + text(place, "zip") + ", USA");
            result.add("geometry", field("location", location));
            results.add(result);
        }
        JsonObject answer = field("results", results);
        answer.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        return answer;
    }

    /** The entries whose title, name, description, info or category hold every word of the keywords. */
    private static List<JsonObject> matching(List<JsonObject> entries, String keywords) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject entry : entries) {
            String text = (text(entry, "title") + " " + text(entry, "name") + " " + text(entry, "description") + " "
                    + text(entry, "info") + " " + text(entry, "category")).toLowerCase(Locale.US);
            boolean all = true;
            for (String word : (keywords == null ? "" : keywords).toLowerCase(Locale.US).split("[\\s+,]+")) {
                all &= text.contains(word);
            }
            if (all) found.add(entry);
        }
        return found;
    }

    private static List<JsonObject> slice(List<JsonObject> list, int from, int count) {
        return from < 0 || from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + count));
    }

    private JsonObject place(String zip) {
        JsonObject place = byId(places, "zip", zip);
        return place != null ? place : new JsonObject();
    }

    private static JsonObject byId(List<JsonObject> entries, String field, String id) {
        for (JsonObject entry : entries) if (text(entry, field).equals(id)) return entry;
        return null;
    }

    private static List<JsonObject> listOf(JsonObject entry) {
        List<JsonObject> list = new ArrayList<>();
        if (entry != null) list.add(entry);
        return list;
    }

    /** A picture URL on the retailer's image host (the server's picture handler draws it). */
    private static String picture(String hostAndPath, JsonObject product, int index) {
        return "https://" + hostAndPath + text(product, "id") + "-" + index + ".jpg";
    }

    private static String text(JsonObject entry, String field) {
        JsonElement value = entry.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static int number(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static JsonArray array(String value) {
        JsonArray array = new JsonArray();
        array.add(value);
        return array;
    }

    private static JsonArray one(JsonObject value) {
        JsonArray array = new JsonArray();
        array.add(value);
        return array;
    }

    private static JsonObject field(String name, Object value) {
        JsonObject object = new JsonObject();
        if (value instanceof JsonElement) object.add(name, (JsonElement) value);
        else object.addProperty(name, String.valueOf(value));
        return object;
    }
}
