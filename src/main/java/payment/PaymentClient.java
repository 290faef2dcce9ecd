package payment;

import purchase.PaymentRequest;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import cyralix.servo.MyApplication;

import java.io.IOException;

/**
 * Client for the backend's card payment API, on google-api-client. Its root URL comes from the server-address setting (MyApplication.getServerUrl()).
 */
public class PaymentClient extends AbstractGoogleJsonClient {
    public static final String DEFAULT_SERVICE_PATH = "paymentApi/v1/";

    PaymentClient(Builder builder) {
        super(builder);
    }

    /** Charges the card token; the answer is the request with its status (SUCCESS or DECLINED). */
    public Request<PaymentRequest> purchase(PaymentRequest content) throws IOException {
        return initialized(new Request<>(this, "POST", "purchase", content, PaymentRequest.class));
    }

    private <T> Request<T> initialized(Request<T> request) throws IOException {
        initialize(request);
        return request;
    }

    /** A request of this API: method, path (under the service path), content and answer type. */
    public static class Request<T> extends AbstractGoogleJsonClientRequest<T> {
        Request(PaymentClient client, String method, String path, Object content, Class<T> responseClass) {
            super(client, method, path, content, responseClass);
        }

        /** Whether the answer is indented; returns this request. */
        public Request<T> setPrettyPrint(Boolean prettyPrint) {
            set("prettyPrint", prettyPrint);
            return this;
        }
    }

    public static final class Builder extends AbstractGoogleJsonClient.Builder {
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            super(transport, jsonFactory, MyApplication.getServerUrl() + "/_ah/api/", DEFAULT_SERVICE_PATH,
                    httpRequestInitializer, false);
        }

        @Override
        public PaymentClient build() {
            return new PaymentClient(this);
        }
    }
}
