/*
 * Serializes through google-http-client's GenericJson: each @Key field becomes a JSON property of
 * the same name. Each setter returns the message, so the fields can be filled in one chained
 * expression before it is sent.
 */
package mail;

import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * A notification e-mail that the backend's mail API sends.
 */
public final class EmailMessage extends com.google.api.client.json.GenericJson {

  @Key
  private String subject;

  @Key
  private String body;

  @Key
  private String sender;

  @Key
  private String recipient;

  @Key
  @JsonString
  private Long userId;

  @Key
  private String userName;

  @Key
  private String replyTo;

  @Key
  @JsonString
  private Long timestamp;

  public EmailMessage setSubject(String subject) {
    this.subject = subject;
    return this;
  }

  public EmailMessage setBody(String body) {
    this.body = body;
    return this;
  }

  public EmailMessage setSender(String sender) {
    this.sender = sender;
    return this;
  }

  public EmailMessage setRecipient(String recipient) {
    this.recipient = recipient;
    return this;
  }

  public EmailMessage setUserId(Long userId) {
    this.userId = userId;
    return this;
  }

  public EmailMessage setUserName(String userName) {
    this.userName = userName;
    return this;
  }

  public EmailMessage setReplyTo(String replyTo) {
    this.replyTo = replyTo;
    return this;
  }

  public EmailMessage setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
    return this;
  }

  /**
   * Narrows the inherited return type, so set(...) can be chained with the typed setters.
   */
  @Override
  public EmailMessage set(String fieldName, Object value) {
    return (EmailMessage) super.set(fieldName, value);
  }

  @Override
  public EmailMessage clone() {
    return (EmailMessage) super.clone();
  }
}
