package reviewapi;

import reviewdata.ReviewList;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import cyralix.servo.MyApplication;

import java.io.IOException;

/**
 * Client for the backend's review API, on google-api-client. Its root URL comes from the server-address setting (MyApplication.getServerUrl()).
 */
public class ReviewService extends AbstractGoogleJsonClient {
    public static final String DEFAULT_SERVICE_PATH = "reviewApi/v1/";

    ReviewService(Builder builder) {
        super(builder);
    }

    /** The reviews left for an account (by its key id). */
    public Request<ReviewList> listReviews(Long accountId) throws IOException {
        return initialized(new Request<>(this, "GET", "reviews/{accountId}", null, ReviewList.class)).addParam("accountId", accountId);
    }

    private <T> Request<T> initialized(Request<T> request) throws IOException {
        initialize(request);
        return request;
    }

    /** A request of this API: method, path (under the service path), content and answer type. */
    public static class Request<T> extends AbstractGoogleJsonClientRequest<T> {
        Request(ReviewService client, String method, String path, Object content, Class<T> responseClass) {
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
        public ReviewService build() {
            return new ReviewService(this);
        }
    }
}
