/*
 * Holds one user's profile as a JSON object for the Google HTTP client's JSON support. Each @Key
 * field is read from and written to the JSON member of the same name, except publicAccount, which
 * maps to the member "public". Fields marked @JsonString are Longs carried as quoted JSON strings.
 * Getters return the boxed field, so a member absent from the JSON reads as null, while isVerified
 * and isPublic turn null into false. Each typed setter assigns one field and returns this, so
 * calls can be chained before the object is serialized.
 */
package app.model;

import com.google.api.client.json.JsonString;

import com.google.api.client.util.Key;

/**
 * Model definition for UserProfile.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP.
 * </p>
 *
 */
public final class UserProfile extends com.google.api.client.json.GenericJson {

  @Key
  private String aboutMe;

  @Key
  private String bankAccount;

  @Key
  private String billingAddress;

  @Key
  private String billingName;

  @Key
  private String blockedPeople;

  @Key
  @JsonString
  private Long channel;

  @Key
  private Integer contactDistance;

  @Key
  private String country;

  @Key
  private String creatorName;

  /**
   * Like rating and dollarValue this is a 32-bit Float, so a JSON number with more digits than a
   * float holds is rounded when it is read.
   */
  @Key
  private Float cumRatings;

  /**
   * Uses the same quoted-string form as channel; the Long is kept exactly as received, with no
   * unit conversion in this class.
   */
  @Key
  @JsonString
  private Long date;

  @Key
  @JsonString
  private Long dateLastUpdate;

  @Key
  @JsonString
  private Long dateLeftReview;

  @Key
  @JsonString
  private Long datePlacedBid;

  @Key
  private Float dollarValue;

  /**
   * Also a quoted-string Long, unlike imageUrl below, which is a plain string.
   */
  @Key
  @JsonString
  private Long imageTicket;

  @Key
  private String imageUrl;

  /**
   * Boxed, so getIsSpammer can return null when the member was absent; there is no null-to-false
   * step here as there is for verified.
   */
  @Key
  private Boolean isSpammer;

  /** Whether the account's owner is verified (ChatActivity keeps it for the signed-in user). */
  @Key
  private Boolean verified;

  /** Whether anyone may rate the account, not only the people whose offers it joined (the chat's rate option). */
  @Key("public")
  private Boolean publicAccount;

  /**
   * A nested JSON object parsed into an EntityKey, which can in turn hold a parent key.
   */
  @Key
  private EntityKey key;

  /**
   * Latitude and longitude are separate boxed Floats, so either one can be null on its own.
   */
  @Key
  private Float latitude;
  @Key
  private Float longitude;

  @Key
  private String name;

  @Key
  private Integer numRatings;

  @Key
  private Float paidAmount;

  /**
   * A quoted-string Long, like channel.
   */
  @Key
  @JsonString
  private Long participation;

  @Key
  private String payPal;

  @Key
  private String peopleFollowingMe;

  @Key
  private String phone;

  @Key
  private String pin;

  @Key
  private String plaidAccountId;

  @Key
  private String plaidAccountName;

  @Key
  private String plaidBankAccountToken;

  @Key
  private String plaidInstitutionName;

  @Key
  private String plaidInstitutionType;

  @Key
  private String plaidPublicToken;

  @Key
  private String platform;

  @Key
  private Float rating;

  @Key
  private String regId;

  @Key
  private Boolean removeAds;

  @Key
  private String review;

  @Key
  private String routingNumber;

  @Key
  private String searchKeyword;

  @Key
  private Boolean selected;

  @Key
  private Boolean sendSms;

  @Key
  private String shippingAddress;

  @Key
  private String stripeAccountId;

  @Key
  private String stripeCustomerId;

  @Key
  private String subscribedChannels;

  @Key
  private String subscribedPeople;

  @Key
  private Boolean subscribedToKeyword;

  @Key
  private String wishlist;

  public Long getImageTicket() {
    return imageTicket;
  }

  public Float getLatitude() {
    return latitude;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public Float getLongitude() {
    return longitude;
  }

  public Boolean getIsSpammer() {
    return isSpammer;
  }

  /**
   * Boolean.TRUE.equals gives false for both null and FALSE, so a profile whose JSON lacks
   * "verified" counts as unverified instead of throwing a NullPointerException on unboxing.
   */
  public boolean isVerified() {
    return Boolean.TRUE.equals(verified);
  }

  /**
   * Reads publicAccount, the field bound to the JSON name "public"; a missing member gives false.
   */
  public boolean isPublic() {
    return Boolean.TRUE.equals(publicAccount);
  }

  /**
   * Overridden only to narrow the return type, so a chain of set calls keeps the UserProfile type;
   * the work is done by the superclass.
   */
  @Override
  public UserProfile set(String fieldName, Object value) {
    // The field name is the JSON name, so "public" sets publicAccount; a name that matches no @Key
    // field is kept as an extra entry in the superclass's map.
    return (UserProfile) super.set(fieldName, value);
  }

  public String getName() {
    return name;
  }

  @Override
  public UserProfile clone() {
    // The cast holds because the superclass clone keeps the runtime class, UserProfile.
    return (UserProfile) super.clone();
  }

  /**
   * Returns the stored EntityKey itself, so changes made through it show up in this profile.
   */
  public EntityKey getKey() {
    return key;
  }

  public Integer getNumRatings() {
    return numRatings;
  }

  public String getPayPal() {
    return payPal;
  }

  public Float getPaidAmount() {
    return paidAmount;
  }

  public Long getParticipation() {
    return participation;
  }

  public String getPeopleFollowingMe() {
    return peopleFollowingMe;
  }

  public String getPhone() {
    return phone;
  }

  public String getPin() {
    return pin;
  }

  public String getPlaidBankAccountToken() {
    return plaidBankAccountToken;
  }

  public String getPlaidInstitutionName() {
    return plaidInstitutionName;
  }

  public String getPlatform() {
    return platform;
  }

  public Float getRating() {
    return rating;
  }

  public String getRegId() {
    return regId;
  }

  /**
   * Boxed, so null when the JSON had no removeAds member.
   */
  public Boolean getRemoveAds() {
    return removeAds;
  }

  public String getReview() {
    return review;
  }

  public String getRoutingNumber() {
    return routingNumber;
  }

  public Boolean getSelected() {
    return selected;
  }

  public Boolean getSendSms() {
    return sendSms;
  }

  public String getShippingAddress() {
    return shippingAddress;
  }

  public String getSubscribedChannels() {
    return subscribedChannels;
  }

  public String getSubscribedPeople() {
    return subscribedPeople;
  }

  public String getWishlist() {
    return wishlist;
  }

  /**
   * Stores the value as given; passing null clears the field, and the JSON serializer then leaves
   * that member out.
   */
  public UserProfile setAboutMe(String value) {
    aboutMe = value;
    return this;
  }

  public UserProfile setBankAccount(String value) {
    bankAccount = value;
    return this;
  }

  public UserProfile setBillingAddress(String value) {
    billingAddress = value;
    return this;
  }

  public UserProfile setBillingName(String value) {
    billingName = value;
    return this;
  }

  public String getAboutMe() {
    return aboutMe;
  }

  public String getBankAccount() {
    return bankAccount;
  }

  public UserProfile setBlockedPeople(String blockedPeople) {
    this.blockedPeople = blockedPeople;
    return this;
  }

  public String getBillingAddress() {
    return billingAddress;
  }

  public Long getChannel() {
    return channel;
  }

  public String getBillingName() {
    return billingName;
  }

  public UserProfile setContactDistance(Integer contactDistance) {
    this.contactDistance = contactDistance;
    return this;
  }

  public String getBlockedPeople() {
    return blockedPeople;
  }

  public UserProfile setCountry(String country) {
    this.country = country;
    return this;
  }

  public UserProfile setChannel(Long channel) {
    this.channel = channel;
    return this;
  }

  public UserProfile setCreatorName(String creatorName) {
    this.creatorName = creatorName;
    return this;
  }

  public Integer getContactDistance() {
    return contactDistance;
  }

  public UserProfile setCumRatings(Float cumRatings) {
    this.cumRatings = cumRatings;
    return this;
  }

  public String getCreatorName() {
    return creatorName;
  }

  public Float getCumRatings() {
    return cumRatings;
  }

  public Long getDate() {
    return date;
  }

  public UserProfile setDate(Long value) {
    date = value;
    return this;
  }

  public Long getDateLastUpdate() {
    return dateLastUpdate;
  }

  public UserProfile setImageTicket(Long imageTicket) {
    this.imageTicket = imageTicket;
    return this;
  }

  public Long getDateLeftReview() {
    return dateLeftReview;
  }

  public UserProfile setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
    return this;
  }

  public Long getDatePlacedBid() {
    return datePlacedBid;
  }

  public Float getDollarValue() {
    return dollarValue;
  }

  /**
   * Stores the reference, so later changes to that EntityKey show up in this profile's JSON.
   */
  public UserProfile setKey(EntityKey key) {
    this.key = key;
    return this;
  }

  public UserProfile setLatitude(Float latitude) {
    this.latitude = latitude;
    return this;
  }

  public UserProfile setLongitude(Float longitude) {
    this.longitude = longitude;
    return this;
  }

  public UserProfile setName(String value) {
    name = value;
    return this;
  }

  public UserProfile setNumRatings(Integer numRatings) {
    this.numRatings = numRatings;
    return this;
  }

  public UserProfile setPeopleFollowingMe(String value) {
    peopleFollowingMe = value;
    return this;
  }

  public UserProfile setPhone(String value) {
    phone = value;
    return this;
  }

  public UserProfile setPin(String pin) {
    this.pin = pin;
    return this;
  }

  public UserProfile setPlaidAccountId(String plaidAccountId) {
    this.plaidAccountId = plaidAccountId;
    return this;
  }

  public UserProfile setPlaidAccountName(String plaidAccountName) {
    this.plaidAccountName = plaidAccountName;
    return this;
  }

  public UserProfile setPlaidBankAccountToken(String plaidBankAccountToken) {
    this.plaidBankAccountToken = plaidBankAccountToken;
    return this;
  }

  public UserProfile setPlaidInstitutionName(String plaidInstitutionName) {
    this.plaidInstitutionName = plaidInstitutionName;
    return this;
  }

  public UserProfile setPlaidInstitutionType(String plaidInstitutionType) {
    this.plaidInstitutionType = plaidInstitutionType;
    return this;
  }

  public UserProfile setPlaidPublicToken(String plaidPublicToken) {
    this.plaidPublicToken = plaidPublicToken;
    return this;
  }

  public UserProfile setPlatform(String platform) {
    this.platform = platform;
    return this;
  }

  /**
   * No range check is made; any Float, including null, is stored.
   */
  public UserProfile setRating(Float value) {
    rating = value;
    return this;
  }

  public UserProfile setRegId(String regId) {
    this.regId = regId;
    return this;
  }

  public UserProfile setRemoveAds(Boolean value) {
    removeAds = value;
    return this;
  }

  public UserProfile setRoutingNumber(String value) {
    routingNumber = value;
    return this;
  }

  public UserProfile setSearchKeyword(String value) {
    searchKeyword = value;
    return this;
  }

  public UserProfile setSendSms(Boolean value) {
    sendSms = value;
    return this;
  }

  public UserProfile setShippingAddress(String value) {
    shippingAddress = value;
    return this;
  }

  public UserProfile setSubscribedChannels(String subscribedChannels) {
    this.subscribedChannels = subscribedChannels;
    return this;
  }

  public UserProfile setSubscribedPeople(String subscribedPeople) {
    this.subscribedPeople = subscribedPeople;
    return this;
  }

  public UserProfile setSubscribedToKeyword(Boolean subscribedToKeyword) {
    this.subscribedToKeyword = subscribedToKeyword;
    return this;
  }

  public UserProfile setWishlist(String wishlist) {
    this.wishlist = wishlist;
    return this;
  }

  /**
   * Returns the field directly, which is null when the JSON had no stripeAccountId member.
   */
  public String getStripeAccountId() {
    return stripeAccountId;
  }
}
