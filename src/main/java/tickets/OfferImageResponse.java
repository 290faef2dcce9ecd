/*
 * JSON model that google-api-client fills from a response's items array; set and clone return this
 * type, so chained calls and copies need no cast.
 */
package tickets;

import com.google.api.client.util.Key;
import java.util.List;

/**
 * The pictures (tickets) of an offer.
 */
public final class OfferImageResponse extends com.google.api.client.json.GenericJson {

  @Key
  private List<TicketResponse> items;

  public List<TicketResponse> getItems() {
    return items;
  }

  @Override
  public OfferImageResponse set(String fieldName, Object value) {
    return (OfferImageResponse) super.set(fieldName, value);
  }

  @Override
  public OfferImageResponse clone() {
    return (OfferImageResponse) super.clone();
  }
}
