package mail;

import api.EndpointsClient;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Client for the backend's mail API (the backend sends the e-mail), on google-api-client. Its root URL comes from the server-address setting (MyApplication.getServerUrl()).
 */
public class MailService extends EndpointsClient {
    public static final String DEFAULT_SERVICE_PATH = "mailApi/v1/";

    MailService(Builder builder) {
        super(builder);
    }

    /** Sends a notification e-mail; the answer is the message as stored. */
    public Request<EmailMessage> send(EmailMessage content) throws IOException {
        return request("POST", "send", content, EmailMessage.class);
    }

    public static final class Builder extends EndpointsClient.Builder {
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            super(transport, jsonFactory, httpRequestInitializer, DEFAULT_SERVICE_PATH);
        }

        @Override
        public MailService build() {
            return new MailService(this);
        }
    }
}
