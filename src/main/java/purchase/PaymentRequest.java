/*
 * Carries one card charge to the backend as GenericJson. The typed setters fill the @Key fields,
 * which go out as JSON properties of the same names. The backend's answer is parsed into a new
 * PaymentRequest, and getStatus reads the status from it. Setters return the request, so a whole
 * charge can be built in one chain.
 */
package purchase;

import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * A card payment: the buyer, the seller, the amounts in cents and the card token. The backend answers it with its status (SUCCESS or DECLINED).
 */
public final class PaymentRequest extends com.google.api.client.json.GenericJson {

  @Key
  private String buyerEmail;

  @Key
  private String buyerName;

  @Key
  @JsonString
  private Long buyerId;

  @Key
  private String description;

  /** Amount in cents. */
  @Key
  private Integer amount;

  /** The seller's part in cents. */
  @Key
  private Integer sellerAmount;

  @Key
  private String sellerId;

  @Key
  private String sellerName;

  @Key
  private String sellerCreatorName;

  /** Id of the card token. */
  @Key
  private String token;

  /**
   * Has no typed setter, so it is null on an outgoing request and filled in when the backend's
   * answer is parsed.
   */
  @Key
  private String status;

  public PaymentRequest setBuyerEmail(String buyerEmail) {
    this.buyerEmail = buyerEmail;
    return this;
  }

  public PaymentRequest setBuyerName(String buyerName) {
    this.buyerName = buyerName;
    return this;
  }

  public PaymentRequest setBuyerId(Long buyerId) {
    this.buyerId = buyerId;
    return this;
  }

  public PaymentRequest setDescription(String description) {
    this.description = description;
    return this;
  }

  /**
   * Whole cents as an Integer: 12.50 in currency is passed as 1250. A fraction of a cent cannot be
   * expressed.
   */
  public PaymentRequest setAmount(Integer amount) {
    this.amount = amount;
    return this;
  }

  /**
   * Also whole cents, on the same scale as amount, for example 1125 beside an amount of 1250.
   */
  public PaymentRequest setSellerAmount(Integer sellerAmount) {
    this.sellerAmount = sellerAmount;
    return this;
  }

  public PaymentRequest setSellerId(String sellerId) {
    this.sellerId = sellerId;
    return this;
  }

  public PaymentRequest setSellerName(String sellerName) {
    this.sellerName = sellerName;
    return this;
  }

  public PaymentRequest setSellerCreatorName(String sellerCreatorName) {
    this.sellerCreatorName = sellerCreatorName;
    return this;
  }

  public PaymentRequest setToken(String token) {
    this.token = token;
    return this;
  }

  public String getStatus() {
    return status;
  }

  @Override
  public PaymentRequest set(String fieldName, Object value) {
    return (PaymentRequest) super.set(fieldName, value);
  }

  @Override
  public PaymentRequest clone() {
    return (PaymentRequest) super.clone();
  }
}
