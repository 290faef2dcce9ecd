package app.model;

import com.google.api.client.json.JsonString;

import com.google.api.client.util.Key;

/**
 * An entity key.
 */
public final class EntityKey extends com.google.api.client.json.GenericJson {

  /**
   * The application ID.
   */
  @Key
  private String appId;

  /**
   * Whether the key is complete.
   */
  @Key
  private Boolean complete;

  /**
   * The entity's ID, if any.
   */
  @Key
  @JsonString
  private Long id;

  /**
   * The entity's kind.
   */
  @Key
  private String kind;

  /**
   * The entity's name, if any.
   */
  @Key
  private String name;

  /**
   * The namespace.
   */
  @Key
  private String namespace;

  /**
   * The parent key, if this key is not top-level.
   */
  @Key
  private EntityKey parent;

  /**
   * Narrowed to EntityKey so a chain of set calls keeps the concrete type; the value handling is the
   * superclass's.
   */
  @Override
  public EntityKey set(String fieldName, Object value) {
    return (EntityKey) super.set(fieldName, value);
  }

  @Override
  public EntityKey clone() {
    return (EntityKey) super.clone();
  }

  /**
   * Returns this so it can be chained; null is stored as given.
   */
  public EntityKey setId(Long id) {
    this.id = id;
    return this;
  }

  public Long getId() {
    return id;
  }

  public String getName() {
    return name;
  }
}
