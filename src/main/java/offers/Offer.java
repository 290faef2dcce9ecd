/*
 * Maps one backend offer record to Java fields through google-http-client's GenericJson. Each @Key
 * field is read from and written to the JSON property of the same name, and @JsonString fields
 * carry their Long as a JSON string. Setters return the offer, so a new or edited offer can be
 * built in one chained expression before it is sent. Every field is boxed, so any the JSON lacks
 * stays null, and callers must check before unboxing. The set and clone overrides only narrow the
 * return type to Offer.
 */
package offers;

import app.model.EntityKey;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model of an offer (a post: goods, services, a channel or an event), as the backend stores and answers it.
 */
public final class Offer extends com.google.api.client.json.GenericJson {

  /** The offer's key; its id is the offer id. */
  @Key
  private EntityKey key;

  @Key
  private String title;

  @Key
  private String description;

  /** Category code: 100-199 seeking services, 200-299 providing services, 300-499 goods, 420 rentals, 421 free, 450 custom category, 500 channel (store), 600 group or event. */
  @Key
  private Integer type;

  /** Category name from an imported listing. */
  @Key
  private String category;

  /** Category text for type 450. */
  @Key
  private String customCategory;

  /** Index into the condition names. */
  @Key
  private Integer condition;

  @Key
  private String conditionDescription;

  /** Key id of the creator's UserProfile. */
  @Key
  @JsonString
  private Long creatorId;

  @Key
  private String creatorName;

  @Key
  private String creatorEmail;

  @Key
  private String userName;

  @Key
  private String memberName;

  /** Key of the channel account the offer belongs to. */
  @Key
  private EntityKey account;

  @Key
  @JsonString
  private Long accountNumber;

  @Key
  private String accessToken;

  @Key
  private Boolean isRetailer;

  /**
   * Written by setAmount and read by getPrice; the setter's name differs from the field's.
   */
  @Key
  private Float price;

  @Key
  private Float minimumFee;

  @Key
  private Boolean hasMinimumFee;

  @Key
  private Boolean firmPrice;

  /** Index into the price units. */
  @Key
  private Integer unit;

  @Key
  @JsonString
  private Long quantity;

  /** Discount of an imported (eBay) offer; above 0 marks such an offer. */
  @Key
  @JsonString
  private Long saveAmount;

  @Key
  private Boolean acceptsPayment;

  /**
   * Boxed; null when the JSON carries no position. In that case the zipCode field is the one left
   * for geocoding.
   */
  @Key
  private Float latitude;

  @Key
  private Float longitude;

  /** Place name or zip code, geocoded when the offer has no position. */
  @Key
  private String zipCode;

  @Key
  private String address;

  @Key
  private String province;

  /** Web page of an imported offer. */
  @Key
  private String url;

  @Key
  private String imageUrl;

  /** Space-separated picture URLs of an imported offer. */
  @Key
  private String imageUrls;

  /** Key of the offer's first picture (a ticket). */
  @Key
  private EntityKey imageKey;

  @Key
  private Boolean hasPhoto;

  @Key
  private Boolean pendingPhotos;

  /** Id of an imported offer at its source (eBay, Walmart, Rakuten item id, Amazon ASIN, Ticketmaster event id). */
  @Key
  private String externalId;

  /** eBay item number. */
  @Key
  @JsonString
  private Long itemId;

  @Key
  private Integer status;

  /**
   * The boxed flags from here down are null, not false, when the JSON omits them. Test them with
   * Boolean.TRUE.equals or check for null first.
   */
  @Key
  private Boolean sold;

  @Key
  private Boolean unavailable;

  @Key
  private Boolean paid;

  @Key
  private Boolean completed;

  @Key
  private Boolean enabled;

  @Key
  private Boolean published;

  @Key
  private Boolean renewed;

  @Key
  private Boolean editMode;

  @Key
  private Boolean visible;

  @Key
  private Integer position;

  /** Access code of a private group. */
  @Key
  private String password;

  @Key
  private String inviteCode;

  /** Creation (posting) time in milliseconds. */
  @Key
  @JsonString
  private Long timestamp;

  @Key
  @JsonString
  private Long dateLastUpdate;

  @Key
  @JsonString
  private Long expirationDate;

  @Key
  @JsonString
  private Long startDate;

  @Key
  @JsonString
  private Long viewCount;

  /**
   * The bid count and both bid bounds have no typed setters, so only a parsed response or set(...)
   * fills them.
   */
  @Key
  private Integer bidCount;

  @Key
  private Float minBid;

  @Key
  private Float maxBid;

  @Key
  @JsonString
  private Long parentId;

  @Key
  @JsonString
  private Long channelId;

  @Key
  private EntityKey assigneeKey;

  @Key
  private String billDetails;

  /**
   * No typed setter fills the key, so it is null on an offer built locally until a stored copy
   * comes back from the backend or set("key", …) is called.
   */
  public EntityKey getKey() {
    return key;
  }

  public String getTitle() {
    return title;
  }

  public Offer setTitle(String title) {
    this.title = title;
    return this;
  }

  public String getDescription() {
    return description;
  }

  public Offer setDescription(String description) {
    this.description = description;
    return this;
  }

  public Integer getType() {
    return type;
  }

  public Offer setType(Integer type) {
    this.type = type;
    return this;
  }

  public String getCategory() {
    return category;
  }

  public Offer setCategory(String category) {
    this.category = category;
    return this;
  }

  public String getCustomCategory() {
    return customCategory;
  }

  /**
   * The raw index as stored. Mapping it to a condition name, including the null case, is left to
   * the caller.
   */
  public Integer getCondition() {
    return condition;
  }

  public Offer setCondition(Integer condition) {
    this.condition = condition;
    return this;
  }

  public Offer setConditionDescription(String conditionDescription) {
    this.conditionDescription = conditionDescription;
    return this;
  }

  public Long getCreatorId() {
    return creatorId;
  }

  public String getCreatorName() {
    return creatorName;
  }

  public String getCreatorEmail() {
    return creatorEmail;
  }

  public Offer setUserName(String userName) {
    this.userName = userName;
    return this;
  }

  public Offer setMemberName(String memberName) {
    this.memberName = memberName;
    return this;
  }

  public EntityKey getAccount() {
    return account;
  }

  public Long getAccountNumber() {
    return accountNumber;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public Boolean getIsRetailer() {
    return isRetailer;
  }

  public Float getPrice() {
    return price;
  }

  /**
   * Stores into price, the field getPrice returns.
   */
  public Offer setAmount(Float price) {
    this.price = price;
    return this;
  }

  public Float getMinimumFee() {
    return minimumFee;
  }

  /**
   * Returns the boxed flag as it is, so it can be null. Using it directly in an if would unbox it
   * and throw NullPointerException.
   */
  public Boolean hasMinimumFee() {
    return hasMinimumFee;
  }

  public Boolean getFirmPrice() {
    return firmPrice;
  }

  public Offer setFirm(Boolean firmPrice) {
    this.firmPrice = firmPrice;
    return this;
  }

  /**
   * The raw index into the price units, read from the unit field. It is null when the JSON has
   * none.
   */
  public Integer getUnitIndex() {
    return unit;
  }

  public Offer setUnit(Integer unit) {
    this.unit = unit;
    return this;
  }

  public Long getQuantity() {
    return quantity;
  }

  /**
   * Boxed Long: check for null before comparing it with 0 for the above-0 rule.
   */
  public Long getSaveAmount() {
    return saveAmount;
  }

  public Boolean getAcceptsPayment() {
    return acceptsPayment;
  }

  public Float getLatitude() {
    return latitude;
  }

  public Offer setLatitude(Float latitude) {
    this.latitude = latitude;
    return this;
  }

  public Float getLongitude() {
    return longitude;
  }

  public Offer setLongitude(Float longitude) {
    this.longitude = longitude;
    return this;
  }

  public String getZipCode() {
    return zipCode;
  }

  /**
   * Stores the given text in zipCode, the field that getZipCode reads.
   */
  public Offer setCity(String zipCode) {
    this.zipCode = zipCode;
    return this;
  }

  public Offer setAddress(String address) {
    this.address = address;
    return this;
  }

  public String getProvince() {
    return province;
  }

  public String getUrl() {
    return url;
  }

  public Offer setUrl(String url) {
    this.url = url;
    return this;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public Offer setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
    return this;
  }

  /**
   * Returns imageUrls as one unsplit string, so callers split it on spaces themselves. It is null
   * when the JSON has none.
   */
  public String getPictureUrls() {
    return imageUrls;
  }

  public Offer setImageUrls(String imageUrls) {
    this.imageUrls = imageUrls;
    return this;
  }

  public EntityKey getImageKey() {
    return imageKey;
  }

  public Boolean getHasPhoto() {
    return hasPhoto;
  }

  public Offer setHasPhotos(Boolean hasPhoto) {
    this.hasPhoto = hasPhoto;
    return this;
  }

  public Boolean getPendingPhotos() {
    return pendingPhotos;
  }

  /**
   * Returns externalId, the id at the source. The backend's own id for the offer is the one in
   * getKey().
   */
  public String getId() {
    return externalId;
  }

  public Offer setId(String externalId) {
    this.externalId = externalId;
    return this;
  }

  public Long getItemId() {
    return itemId;
  }

  public Offer setItemId(Long itemId) {
    this.itemId = itemId;
    return this;
  }

  public Integer getStatus() {
    return status;
  }

  public Offer setStatus(Integer status) {
    this.status = status;
    return this;
  }

  public Boolean getAvailable() {
    return sold;
  }

  public Offer setSold(Boolean sold) {
    this.sold = sold;
    return this;
  }

  public Boolean isUnavailable() {
    return unavailable;
  }

  public Offer setUnavailable(Boolean unavailable) {
    this.unavailable = unavailable;
    return this;
  }

  public Boolean getPaid() {
    return paid;
  }

  public Boolean getCompleted() {
    return completed;
  }

  public Offer setEnabled(Boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  public Offer setPublished(Boolean published) {
    this.published = published;
    return this;
  }

  public Offer setRenewed(Boolean renewed) {
    this.renewed = renewed;
    return this;
  }

  public Offer setEditMode(Boolean editMode) {
    this.editMode = editMode;
    return this;
  }

  public Offer setVisible(Boolean visible) {
    this.visible = visible;
    return this;
  }

  public Offer setPosition(Integer position) {
    this.position = position;
    return this;
  }

  public String getPassword() {
    return password;
  }

  public Offer setPassword(String password) {
    this.password = password;
    return this;
  }

  public String getInviteCode() {
    return inviteCode;
  }

  public Long getTimestamp() {
    return timestamp;
  }

  public Offer setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
    return this;
  }

  public Long getDateLastUpdate() {
    return dateLastUpdate;
  }

  public Long getExpirationDate() {
    return expirationDate;
  }

  public Offer setStartDate(Long startDate) {
    this.startDate = startDate;
    return this;
  }

  public Long getViewCount() {
    return viewCount;
  }

  public Offer setViews(Long viewCount) {
    this.viewCount = viewCount;
    return this;
  }

  public Integer getBidCount() {
    return bidCount;
  }

  public Float getMinBid() {
    return minBid;
  }

  public Float getMaxBid() {
    return maxBid;
  }

  public Offer setParentId(Long parentId) {
    this.parentId = parentId;
    return this;
  }

  public Offer setChannelId(Long channelId) {
    this.channelId = channelId;
    return this;
  }

  public EntityKey getAssigneeKey() {
    return assigneeKey;
  }

  public String getBillDetails() {
    return billDetails;
  }

  @Override
  public Offer set(String fieldName, Object value) {
    return (Offer) super.set(fieldName, value);
  }

  /**
   * Copies through GenericJson.clone and casts the result back, so callers get an Offer without a
   * cast of their own.
   */
  @Override
  public Offer clone() {
    return (Offer) super.clone();
  }
}
