package app.model;

import c7.g_2;
import c7.m_2;

import java.util.List;

public final class ItemPage extends a7.b_2 {

  /**
   * A list of UserProfile items.
   *
   */
  @m_2
  private List<UserProfile> items;

  /**
   * Token for fetching the next page.
   */
  @m_2
  private String nextPageToken;

  /**
   * Returns the field's own list, not a copy; it is null unless a list has been stored.
   */
  public List<UserProfile> getItems() {
    return items;
  }

  /**
   * Narrowed to ItemPage so chained e calls keep the concrete type.
   */
  @Override
  public ItemPage e(String fieldName, Object value) {
    return (ItemPage) super.e(fieldName, value);
  }

  @Override
  public ItemPage clone() {
    return (ItemPage) super.clone();
  }

  static {
    // Runs once, when ItemPage is first initialized, so g_2.j sees UserProfile before any ItemPage
    // is used.
    g_2.j(UserProfile.class);
  }

}
