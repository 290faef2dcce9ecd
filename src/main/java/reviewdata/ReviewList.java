/*
 * Holds the items array of a parsed review response as TransactionRecord entries. getItems is null
 * when the JSON has no items, and set and clone only narrow the return type.
 */
package reviewdata;

import com.google.api.client.util.Key;
import java.util.List;

import transactions.TransactionRecord;

/**
 * The reviews of an account.
 */
public final class ReviewList extends com.google.api.client.json.GenericJson {

  @Key
  private List<TransactionRecord> items;

  public List<TransactionRecord> getItems() {
    return items;
  }

  @Override
  public ReviewList set(String fieldName, Object value) {
    return (ReviewList) super.set(fieldName, value);
  }

  @Override
  public ReviewList clone() {
    return (ReviewList) super.clone();
  }
}
