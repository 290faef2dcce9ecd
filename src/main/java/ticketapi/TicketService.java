package ticketapi;

import tickets.OfferImageResponse;
import tickets.TicketResponse;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import cyralix.servo.MyApplication;

import java.io.IOException;

/**
 * Client for the backend's picture (ticket) API, on google-api-client. Its root URL comes from the server-address setting (MyApplication.getServerUrl()).
 */
public class TicketService extends AbstractGoogleJsonClient {
    public static final String DEFAULT_SERVICE_PATH = "ticketApi/v1/";

    TicketService(Builder builder) {
        super(builder);
    }

    /** One picture by its id. */
    public Request<TicketResponse> getTicket(Long id) throws IOException {
        return initialized(new Request<>(this, "GET", "ticket/{id}", null, TicketResponse.class)).addParam("id", id);
    }

    /** Pictures; the caller sets the query (offerId, limit). */
    public Request<OfferImageResponse> list() throws IOException {
        return initialized(new Request<>(this, "GET", "tickets", null, OfferImageResponse.class));
    }

    /** The pictures of an offer. */
    public Request<OfferImageResponse> listTickets(Long offerId) throws IOException {
        return list().addParam("offerId", offerId);
    }

    /** Stores a picture of an offer; the answer is the stored picture with its key. */
    public Request<TicketResponse> addTicket(Long offerId, TicketResponse content) throws IOException {
        return initialized(new Request<>(this, "POST", "tickets/{offerId}", content, TicketResponse.class)).addParam("offerId", offerId);
    }

    private <T> Request<T> initialized(Request<T> request) throws IOException {
        initialize(request);
        return request;
    }

    /** A request of this API: method, path (under the service path), content and answer type. */
    public static class Request<T> extends AbstractGoogleJsonClientRequest<T> {
        Request(TicketService client, String method, String path, Object content, Class<T> responseClass) {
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
        public TicketService build() {
            return new TicketService(this);
        }
    }
}
