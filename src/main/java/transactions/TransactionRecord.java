package transactions;

import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * A participation of a user in an offer (bid, order, request); a record with a review text is also a review of the participant.
 */
public final class TransactionRecord extends com.google.api.client.json.GenericJson {

  /** The user who takes part (payer, buyer, reviewer). */
  @Key
  @JsonString
  private Long userId;

  /** The other party (requester, seller, reviewed account). */
  @Key
  @JsonString
  private Long participantId;

  @Key
  @JsonString
  private Long timestamp;

  @Key
  @JsonString
  private Long offerId;

  @Key
  private Float amount;

  @Key
  private Float paidAmount;

  /** Whether the record updates the selection (accepted, active). */
  @Key
  private Boolean selectionUpdate;

  /** Whether the participant is selected (paid, completed). */
  @Key
  private Boolean selected;

  @Key
  @JsonString
  private Long transactionId;

  @Key
  private Float rating;

  @Key
  private String review;

  @Key
  @JsonString
  private Long dateLeftReview;

  public TransactionRecord setUserId(Long userId) {
    this.userId = userId;
    return this;
  }

  public TransactionRecord setParticipantId(Long participantId) {
    this.participantId = participantId;
    return this;
  }

  public TransactionRecord setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
    return this;
  }

  public TransactionRecord setOfferId(Long offerId) {
    this.offerId = offerId;
    return this;
  }

  public TransactionRecord setAmount(Float amount) {
    this.amount = amount;
    return this;
  }

  public TransactionRecord setPaidAmount(Float paidAmount) {
    this.paidAmount = paidAmount;
    return this;
  }

  public TransactionRecord setSelectionUpdate(Boolean selectionUpdate) {
    this.selectionUpdate = selectionUpdate;
    return this;
  }

  public TransactionRecord setSelected(Boolean selected) {
    this.selected = selected;
    return this;
  }

  public TransactionRecord setTransactionId(Long transactionId) {
    this.transactionId = transactionId;
    return this;
  }

  public Float getRating() {
    return rating;
  }

  public TransactionRecord setRating(Float rating) {
    this.rating = rating;
    return this;
  }

  public String getText() {
    return review;
  }

  public TransactionRecord setReview(String review) {
    this.review = review;
    return this;
  }

  public Long getDate() {
    return dateLeftReview;
  }

  public TransactionRecord setDateLeftReview(Long dateLeftReview) {
    this.dateLeftReview = dateLeftReview;
    return this;
  }

  @Override
  public TransactionRecord set(String fieldName, Object value) {
    return (TransactionRecord) super.set(fieldName, value);
  }

  @Override
  public TransactionRecord clone() {
    return (TransactionRecord) super.clone();
  }
}
