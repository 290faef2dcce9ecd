package userapi;

import app.model.ItemPage;

import api.EndpointsClient;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Client for the backend's user API, on google-api-client. Its root URL comes from the server-address setting (MyApplication.getServerUrl()).
 */
public class UserApi extends EndpointsClient {
    public static final String DEFAULT_SERVICE_PATH = "userApi/v1/";

    UserApi(Builder builder) {
        super(builder);
    }

    /** The accounts of the comma-separated key ids. */
    public Request<ItemPage> getFollowers(String ids) throws IOException {
        return request("GET", "followers", null, ItemPage.class).addParam("ids", ids);
    }

    public static final class Builder extends EndpointsClient.Builder {
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            super(transport, jsonFactory, httpRequestInitializer, DEFAULT_SERVICE_PATH);
        }

        @Override
        public UserApi build() {
            return new UserApi(this);
        }
    }
}
