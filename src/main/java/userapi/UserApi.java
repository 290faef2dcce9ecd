package userapi;

import app.model.ItemPage;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import cyralix.servo.MyApplication;

import java.io.IOException;

/**
 * Client for the backend's user API, on google-api-client. Its root URL comes from the server-address setting (MyApplication.getServerUrl()).
 */
public class UserApi extends AbstractGoogleJsonClient {
    public static final String DEFAULT_SERVICE_PATH = "userApi/v1/";

    UserApi(Builder builder) {
        super(builder);
    }

    /** The accounts of the comma-separated key ids. */
    public Request<ItemPage> getFollowers(String ids) throws IOException {
        return initialized(new Request<>(this, "GET", "followers", null, ItemPage.class)).addParam("ids", ids);
    }

    private <T> Request<T> initialized(Request<T> request) throws IOException {
        initialize(request);
        return request;
    }

    /** A request of this API: method, path (under the service path), content and answer type. */
    public static class Request<T> extends AbstractGoogleJsonClientRequest<T> {
        Request(UserApi client, String method, String path, Object content, Class<T> responseClass) {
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
        public UserApi build() {
            return new UserApi(this);
        }
    }
}
