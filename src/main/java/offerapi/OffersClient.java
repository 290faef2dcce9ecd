package offerapi;

import offerdata.OfferList;

import api.EndpointsClient;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;
import java.util.List;

/**
 * Client for the backend's offers API (offers by id), on google-api-client. Its root URL comes from the server-address setting (MyApplication.getServerUrl()).
 */
public class OffersClient extends EndpointsClient {
    public static final String DEFAULT_SERVICE_PATH = "offersApi/v1/";

    OffersClient(Builder builder) {
        super(builder);
    }

    /** The offers of the given ids that exist. */
    public Request<OfferList> getOffers(List<Long> ids) throws IOException {
        StringBuilder joined = new StringBuilder();
        for (Long id : ids) joined.append(joined.length() == 0 ? "" : ",").append(id);
        return request("GET", "offers", null, OfferList.class).addParam("ids", joined.toString());
    }

    public static final class Builder extends EndpointsClient.Builder {
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            super(transport, jsonFactory, httpRequestInitializer, DEFAULT_SERVICE_PATH);
        }

        @Override
        public OffersClient build() {
            return new OffersClient(this);
        }
    }
}
