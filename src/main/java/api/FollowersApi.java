package api;

import app.model.ItemPage;
import app.model.UserProfile;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import cyralix.servo.MyApplication;

import java.io.IOException;

import transactions.TransactionRecord;

/**
 * Client for the backend's followers API (user accounts), on google-api-client. Its root URL comes from the
 * server-address setting (MyApplication.getServerUrl()).
 */
public class FollowersApi extends AbstractGoogleJsonClient {
    public static final String DEFAULT_SERVICE_PATH = "followersApi/v1/";

    FollowersApi(Builder builder) {
        super(builder);
    }

    /** Stores an account; the answer is the stored account with its key. */
    public Request<UserProfile> insert(UserProfile content) throws IOException {
        return initialized(new Request<>(this, "POST", "userprofile", content, UserProfile.class));
    }

    /** The account of the e-mail (its name). */
    public Request<UserProfile> getAccountByEmail(String email) throws IOException {
        return initialized(new Request<>(this, "GET", "account/{email}", null, UserProfile.class)).addParam("email", email);
    }

    /** The accounts of the comma-separated key ids. */
    public Request<ItemPage> listFollowers(String ids) throws IOException {
        return initialized(new Request<>(this, "GET", "followers", null, ItemPage.class)).addParam("ids", ids);
    }

    /** The participants of an offer (query parameter offerId), each account with its participation. */
    public Request<ItemPage> offersRequest() throws IOException {
        return initialized(new Request<>(this, "GET", "participants", null, ItemPage.class));
    }

    /** Stores a participation (or review) record; the answer is the stored record with its key. */
    public Request<TransactionRecord> addParticipation(TransactionRecord content) throws IOException {
        return initialized(new Request<>(this, "POST", "participation", content, TransactionRecord.class));
    }

    /** Removes a participation by its id. */
    public Request<Void> removeParticipation(Long id) throws IOException {
        return initialized(new Request<>(this, "DELETE", "participation/{id}", null, Void.class)).addParam("id", id);
    }

    private <T> Request<T> initialized(Request<T> request) throws IOException {
        initialize(request);
        return request;
    }

    /** A request of this API: method, path (under the service path), content and answer type. */
    public static class Request<T> extends AbstractGoogleJsonClientRequest<T> {
        Request(FollowersApi client, String method, String path, Object content, Class<T> responseClass) {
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
        public FollowersApi build() {
            return new FollowersApi(this);
        }
    }
}
