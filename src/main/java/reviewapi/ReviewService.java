package reviewapi;

import reviewdata.ReviewList;

import api.EndpointsClient;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Client for the backend's review API, on google-api-client. Its root URL comes from the server-address setting (MyApplication.getServerUrl()).
 */
public class ReviewService extends EndpointsClient {
    public static final String DEFAULT_SERVICE_PATH = "reviewApi/v1/";

    ReviewService(Builder builder) {
        super(builder);
    }

    /** The reviews left for an account (by its key id). */
    public Request<ReviewList> listReviews(Long accountId) throws IOException {
        return request("GET", "reviews/{accountId}", null, ReviewList.class).addParam("accountId", accountId);
    }

    public static final class Builder extends EndpointsClient.Builder {
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            super(transport, jsonFactory, httpRequestInitializer, DEFAULT_SERVICE_PATH);
        }

        @Override
        public ReviewService build() {
            return new ReviewService(this);
        }
    }
}
