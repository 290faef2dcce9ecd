package offerdata;

import com.google.api.client.util.Key;
import java.util.List;

import offers.Offer;

/**
 * One page of offers, as the backend answers a search: the items and the token of the next page.
 */
public final class OfferList extends com.google.api.client.json.GenericJson {

  @Key
  private List<Offer> items;

  /** Batch number of the next page; none on the last page. */
  @Key
  private String nextPageToken;

  public List<Offer> getItems() {
    return items;
  }

  public String getNextPageToken() {
    return nextPageToken;
  }

  @Override
  public OfferList set(String fieldName, Object value) {
    return (OfferList) super.set(fieldName, value);
  }

  @Override
  public OfferList clone() {
    return (OfferList) super.clone();
  }
}
