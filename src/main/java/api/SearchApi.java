package api;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

import offerdata.OfferList;
import offers.Offer;

/**
 * Client for the backend's offer search API (search, add, update, delete offers), on google-api-client. Its root
 * URL comes from the server-address setting (MyApplication.getServerUrl()).
 */
public class SearchApi extends EndpointsClient {
    public static final String DEFAULT_SERVICE_PATH = "searchApi/v1/";

    private final boolean cached;

    SearchApi(Builder builder) {
        super(builder);
        cached = builder.cached;
    }

    /**
     * Offers within miles of (lat, lon), page batch (25 a page), of the account (0: anyone), with the keywords
     * in title or description (empty: any), of the category code (0: all; 100, 200, 400: the group).
     */
    public SearchOffers searchOffers(int batch, int miles, double lat, double lon, long account, String keywords,
                                     int category) throws IOException {
        SearchOffers request = initialized(new SearchOffers(this));
        request.set("batch", batch);
        request.set("miles", miles);
        request.set("lat", lat);
        request.set("lon", lon);
        request.set("account", account);
        request.set("keywords", keywords);
        request.set("category", category);
        return request;
    }

    /** Stores a new offer; the answer is the stored offer with its key. */
    public Request<Offer> addOffer(Offer content) throws IOException {
        return request("POST", "offer", content, Offer.class);
    }

    /** Stores the changed fields of an offer (by its key). */
    public Request<Offer> updateOffer(Offer content) throws IOException {
        return request("PUT", "offer", content, Offer.class);
    }

    public Request<Void> deleteOffer(Long id) throws IOException {
        Request<Void> request = request("DELETE", "offer/{id}", null, Void.class);
        request.set("id", id);
        return request;
    }

    @Override
    protected <R extends Request<?>> R initialized(R request) throws IOException {
        super.initialized(request);
        // Uncached clients ask every proxy and the server for a fresh answer.
        if (!cached) request.getRequestHeaders().setCacheControl("no-cache");
        return request;
    }

    /** The search request, with its optional filters. */
    public static class SearchOffers extends Request<OfferList> {
        SearchOffers(SearchApi client) {
            super(client, "GET", "offers", null, OfferList.class);
        }

        /** Only offers with a picture. */
        public SearchOffers withPhotos(boolean photos) {
            set("photos", photos);
            return this;
        }

        /** Also the offer of this id, wherever it is. */
        public SearchOffers withSharedOfferId(long sharedOfferId) {
            set("sharedOfferId", sharedOfferId);
            return this;
        }

        /** Only offers in the channel of this id (0: none). */
        public SearchOffers withParentChannelId(long parentChannelId) {
            set("parentChannelId", parentChannelId);
            return this;
        }

        /** Only the offers of the account's own channel. */
        public SearchOffers withOnlyMyChannel(boolean onlyMyChannel) {
            set("onlyMyChannel", onlyMyChannel);
            return this;
        }

        public SearchOffers withVersionCode(int versionCode) {
            set("unreadCount", versionCode);
            return this;
        }

        public SearchOffers withClientTag(String clientTag) {
            set("clientTag", clientTag);
            return this;
        }

        /** Only offers in this condition (-1 or below: any). */
        public SearchOffers withCondition(int condition) {
            set("condition", condition);
            return this;
        }
    }

    public static final class Builder extends EndpointsClient.Builder {
        private boolean cached;

        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            super(transport, jsonFactory, httpRequestInitializer, DEFAULT_SERVICE_PATH);
        }

        /** Whether answers may come from an HTTP cache (false: every request asks for a fresh answer). */
        public Builder setCached(boolean cached) {
            this.cached = cached;
            return this;
        }

        @Override
        public SearchApi build() {
            return new SearchApi(this);
        }
    }
}
