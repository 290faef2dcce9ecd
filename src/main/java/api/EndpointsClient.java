package api;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import cyralix.servo.MyApplication;

import java.io.IOException;

/**
 * What the backend's clients (FollowersApi, SearchApi, TicketService, …) share, on google-api-client: the root URL
 * from the server-address setting (MyApplication.getServerUrl()), and requests with parameters.
 */
public abstract class EndpointsClient extends AbstractGoogleJsonClient {
    protected EndpointsClient(Builder builder) {
        super(builder);
    }

    /** A request of this API (method, path under the service path, content, answer type), initialized. */
    protected <T> Request<T> request(String method, String path, Object content, Class<T> responseClass) throws IOException {
        return initialized(new Request<>(this, method, path, content, responseClass));
    }

    protected <R extends Request<?>> R initialized(R request) throws IOException {
        initialize(request);
        return request;
    }

    public static class Request<T> extends AbstractGoogleJsonClientRequest<T> {
        protected Request(EndpointsClient client, String method, String path, Object content, Class<T> responseClass) {
            super(client, method, path, content, responseClass);
        }

        /** Sets a path or query parameter; returns this request. */
        public Request<T> addParam(String name, Object value) {
            set(name, value);
            return this;
        }

        /** Whether the answer is indented; returns this request. */
        public Request<T> setPrettyPrint(Boolean prettyPrint) {
            return addParam("prettyPrint", prettyPrint);
        }
    }

    /** A client's builder: the service path under the server's /_ah/api/. */
    public abstract static class Builder extends AbstractGoogleJsonClient.Builder {
        protected Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer,
                          String servicePath) {
            super(transport, jsonFactory, MyApplication.getServerUrl() + "/_ah/api/", servicePath, httpRequestInitializer, false);
        }

        @Override
        public abstract EndpointsClient build();
    }
}
