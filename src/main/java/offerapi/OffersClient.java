package offerapi;

import offerdata.OfferList;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import cyralix.servo.MyApplication;

import java.io.IOException;
import java.util.List;

/**
 * Client for the backend's offers API (offers by id), on google-api-client. Its root URL comes from the server-address setting (MyApplication.getServerUrl()).
 */
public class OffersClient extends AbstractGoogleJsonClient {
    public static final String DEFAULT_SERVICE_PATH = "offersApi/v1/";

    OffersClient(Builder builder) {
        super(builder);
    }

    /** The offers of the given ids that exist. */
    public Request<OfferList> getOffers(List<Long> ids) throws IOException {
        StringBuilder joined = new StringBuilder();
        for (Long id : ids) joined.append(joined.length() == 0 ? "" : ",").append(id);
        return initialized(new Request<>(this, "GET", "offers", null, OfferList.class)).addParam("ids", joined.toString());
    }

    private <T> Request<T> initialized(Request<T> request) throws IOException {
        initialize(request);
        return request;
    }

    /** A request of this API: method, path (under the service path), content and answer type. */
    public static class Request<T> extends AbstractGoogleJsonClientRequest<T> {
        Request(OffersClient client, String method, String path, Object content, Class<T> responseClass) {
            super(client, method, path, content, responseClass);
        }

        /** Sets a path or query parameter; returns this request. */
        public Request<T> addParam(String name, Object value) {
            set(name, value);
            return this;
        }
    }

    public static final class Builder extends AbstractGoogleJsonClient.Builder {
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            super(transport, jsonFactory, MyApplication.getServerUrl() + "/_ah/api/", DEFAULT_SERVICE_PATH,
                    httpRequestInitializer, false);
        }

        @Override
        public OffersClient build() {
            return new OffersClient(this);
        }
    }
}
