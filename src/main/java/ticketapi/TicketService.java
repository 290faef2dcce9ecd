package ticketapi;

import tickets.OfferImageResponse;
import tickets.TicketResponse;

import api.EndpointsClient;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Client for the backend's picture (ticket) API, on google-api-client. Its root URL comes from the server-address setting (MyApplication.getServerUrl()).
 */
public class TicketService extends EndpointsClient {
    public static final String DEFAULT_SERVICE_PATH = "ticketApi/v1/";

    TicketService(Builder builder) {
        super(builder);
    }

    /** One picture by its id. */
    public Request<TicketResponse> getTicket(Long id) throws IOException {
        return request("GET", "ticket/{id}", null, TicketResponse.class).addParam("id", id);
    }

    /** Pictures; the caller sets the query (offerId, limit). */
    public Request<OfferImageResponse> list() throws IOException {
        return request("GET", "tickets", null, OfferImageResponse.class);
    }

    /** The pictures of an offer. */
    public Request<OfferImageResponse> listTickets(Long offerId) throws IOException {
        return list().addParam("offerId", offerId);
    }

    /** Stores a picture of an offer; the answer is the stored picture with its key. */
    public Request<TicketResponse> addTicket(Long offerId, TicketResponse content) throws IOException {
        return request("POST", "tickets/{offerId}", content, TicketResponse.class).addParam("offerId", offerId);
    }

    public static final class Builder extends EndpointsClient.Builder {
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            super(transport, jsonFactory, httpRequestInitializer, DEFAULT_SERVICE_PATH);
        }

        @Override
        public TicketService build() {
            return new TicketService(this);
        }
    }
}
