package app.model;

import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

public final class ItemPage extends com.google.api.client.json.GenericJson {

  /**
   * A list of UserProfile items.
   *
   */
  @Key
  private List<UserProfile> items;

  /**
   * Token for fetching the next page.
   */
  @Key
  private String nextPageToken;

  /**
   * Returns the field's own list, not a copy; it is null unless a list has been stored.
   */
  public List<UserProfile> getItems() {
    return items;
  }

  /**
   * Narrowed to ItemPage so chained set calls keep the concrete type.
   */
  @Override
  public ItemPage set(String fieldName, Object value) {
    return (ItemPage) super.set(fieldName, value);
  }

  @Override
  public ItemPage clone() {
    return (ItemPage) super.clone();
  }

  static {
    // Runs once, when ItemPage is first initialized, so Data.nullOf sees UserProfile before any ItemPage
    // is used.
    Data.nullOf(UserProfile.class);
  }

}
