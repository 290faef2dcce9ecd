package app.model;

import a7.h_2;

import c7.m_2;

/**
 * An entity key.
 */
public final class EntityKey extends a7.b_2 {

  /**
   * The application ID.
   */
  @m_2
  private String appId;

  /**
   * Whether the key is complete.
   */
  @m_2
  private Boolean complete;

  /**
   * The entity's ID, if any.
   */
  @m_2
  @h_2
  private Long id;

  /**
   * The entity's kind.
   */
  @m_2
  private String kind;

  /**
   * The entity's name, if any.
   */
  @m_2
  private String name;

  /**
   * The namespace.
   */
  @m_2
  private String namespace;

  /**
   * The parent key, if this key is not top-level.
   */
  @m_2
  private EntityKey parent;

  /**
   * Narrowed to EntityKey so a chain of e calls keeps the concrete type; the value handling is the
   * superclass's.
   */
  @Override
  public EntityKey e(String fieldName, Object value) {
    return (EntityKey) super.e(fieldName, value);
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
}
