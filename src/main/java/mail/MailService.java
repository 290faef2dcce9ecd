package mail;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import cyralix.servo.MyApplication;

import java.io.IOException;

/**
 * Client for the backend's mail API (the backend sends the e-mail), on google-api-client. Its root URL comes from the server-address setting (MyApplication.getServerUrl()).
 */
public class MailService extends AbstractGoogleJsonClient {
    public static final String DEFAULT_SERVICE_PATH = "mailApi/v1/";

    MailService(Builder builder) {
        super(builder);
    }

    /** Sends a notification e-mail; the answer is the message as stored. */
    public Request<EmailMessage> send(EmailMessage content) throws IOException {
        return initialized(new Request<>(this, "POST", "send", content, EmailMessage.class));
    }

    private <T> Request<T> initialized(Request<T> request) throws IOException {
        initialize(request);
        return request;
    }

    /** A request of this API: method, path (under the service path), content and answer type. */
    public static class Request<T> extends AbstractGoogleJsonClientRequest<T> {
        Request(MailService client, String method, String path, Object content, Class<T> responseClass) {
            super(client, method, path, content, responseClass);
        }
    }

    public static final class Builder extends AbstractGoogleJsonClient.Builder {
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            super(transport, jsonFactory, MyApplication.getServerUrl() + "/_ah/api/", DEFAULT_SERVICE_PATH,
                    httpRequestInitializer, false);
        }

        @Override
        public MailService build() {
            return new MailService(this);
        }
    }
}
