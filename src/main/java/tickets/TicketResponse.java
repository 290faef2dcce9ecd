package tickets;

import app.model.EntityKey;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * One picture of an offer (a ticket): a URL or inline Base64 PNG/JPEG data.
 */
public final class TicketResponse extends com.google.api.client.json.GenericJson {

  /** The ticket's key; its id is the picture id. */
  @Key
  private EntityKey key;

  @Key
  private String url;

  /** Base64 picture data. */
  @Key
  private String picture;

  @Key
  @JsonString
  private Long userId;

  @Key
  @JsonString
  private Long timestamp;

  public EntityKey getKey() {
    return key;
  }

  public TicketResponse setKey(EntityKey key) {
    this.key = key;
    return this;
  }

  public String getUrl() {
    return url;
  }

  public TicketResponse setUrl(String url) {
    this.url = url;
    return this;
  }

  public String getPicture() {
    return picture;
  }

  public TicketResponse setImage(String picture) {
    this.picture = picture;
    return this;
  }

  public TicketResponse setUserId(Long userId) {
    this.userId = userId;
    return this;
  }

  public TicketResponse setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
    return this;
  }

  @Override
  public TicketResponse set(String fieldName, Object value) {
    return (TicketResponse) super.set(fieldName, value);
  }

  @Override
  public TicketResponse clone() {
    return (TicketResponse) super.clone();
  }
}
