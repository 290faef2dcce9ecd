package payment;

import purchase.PaymentRequest;

import api.EndpointsClient;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Client for the backend's card payment API, on google-api-client. Its root URL comes from the server-address setting (MyApplication.getServerUrl()).
 */
public class PaymentClient extends EndpointsClient {
    public static final String DEFAULT_SERVICE_PATH = "paymentApi/v1/";

    PaymentClient(Builder builder) {
        super(builder);
    }

    /** Charges the card token; the answer is the request with its status (SUCCESS or DECLINED). */
    public Request<PaymentRequest> purchase(PaymentRequest content) throws IOException {
        return request("POST", "purchase", content, PaymentRequest.class);
    }

    public static final class Builder extends EndpointsClient.Builder {
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            super(transport, jsonFactory, httpRequestInitializer, DEFAULT_SERVICE_PATH);
        }

        @Override
        public PaymentClient build() {
            return new PaymentClient(this);
        }
    }
}
