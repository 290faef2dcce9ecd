package api;

import app.model.ItemPage;
import app.model.UserProfile;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

import transactions.TransactionRecord;

/**
 * Client for the backend's followers API (user accounts), on google-api-client. Its root URL comes from the
 * server-address setting (MyApplication.getServerUrl()).
 */
public class FollowersApi extends EndpointsClient {
    public static final String DEFAULT_SERVICE_PATH = "followersApi/v1/";

    FollowersApi(Builder builder) {
        super(builder);
    }

    /** Stores an account; the answer is the stored account with its key. */
    public Request<UserProfile> insert(UserProfile content) throws IOException {
        return request("POST", "userprofile", content, UserProfile.class);
    }

    /** The account of the e-mail (its name). */
    public Request<UserProfile> getAccountByEmail(String email) throws IOException {
        return request("GET", "account/{email}", null, UserProfile.class).addParam("email", email);
    }

    /** The accounts of the comma-separated key ids. */
    public Request<ItemPage> listFollowers(String ids) throws IOException {
        return request("GET", "followers", null, ItemPage.class).addParam("ids", ids);
    }

    /** The participants of an offer (query parameter offerId), each account with its participation. */
    public Request<ItemPage> listParticipants() throws IOException {
        return request("GET", "participants", null, ItemPage.class);
    }

    /** Stores a participation (or review) record; the answer is the stored record with its key. */
    public Request<TransactionRecord> addParticipation(TransactionRecord content) throws IOException {
        return request("POST", "participation", content, TransactionRecord.class);
    }

    /** Removes a participation by its id. */
    public Request<Void> removeParticipation(Long id) throws IOException {
        return request("DELETE", "participation/{id}", null, Void.class).addParam("id", id);
    }

    public static final class Builder extends EndpointsClient.Builder {
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            super(transport, jsonFactory, httpRequestInitializer, DEFAULT_SERVICE_PATH);
        }

        @Override
        public FollowersApi build() {
            return new FollowersApi(this);
        }
    }
}
