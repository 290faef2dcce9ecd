package app.model;

import a7.h_2;

import c7.m_2;

/**
 * Model definition for UserProfile.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP.
 * </p>
 *
 */
public final class UserProfile extends a7.b_2 {

  @m_2
  private String aboutMe;

  @m_2
  private String bankAccount;

  @m_2
  private String billingAddress;

  @m_2
  private String billingName;

  @m_2
  private String blockedPeople;

  @m_2
  @h_2
  private Long channel;

  @m_2
  private Integer contactDistance;

  @m_2
  private String country;

  @m_2
  private String creatorName;

  @m_2
  private Float cumRatings;

  @m_2
  @h_2
  private Long date;

  @m_2
  @h_2
  private Long dateLastUpdate;

  @m_2
  @h_2
  private Long dateLeftReview;

  @m_2
  @h_2
  private Long datePlacedBid;

  @m_2
  private Float dollarValue;

  @m_2
  @h_2
  private Long imageTicket;

  @m_2
  private String imageUrl;

  @m_2
  private Boolean isSpammer;

  @m_2
  private EntityKey key;

  @m_2
  private Float latitude;
  @m_2
  private Float longitude;

  @m_2
  private String name;

  @m_2
  private Integer numRatings;

  @m_2
  private Float paidAmount;

  @m_2
  @h_2
  private Long participation;

  @m_2
  private String payPal;

  @m_2
  private String peopleFollowingMe;

  @m_2
  private String phone;

  @m_2
  private String pin;

  @m_2
  private String plaidAccountId;

  @m_2
  private String plaidAccountName;

  @m_2
  private String plaidBankAccountToken;

  @m_2
  private String plaidInstitutionName;

  @m_2
  private String plaidInstitutionType;

  @m_2
  private String plaidPublicToken;

  @m_2
  private String platform;

  @m_2
  private Float rating;

  @m_2
  private String regId;

  @m_2
  private Boolean removeAds;

  @m_2
  private String review;

  @m_2
  private String routingNumber;

  @m_2
  private String searchKeyword;

  @m_2
  private Boolean selected;

  @m_2
  private Boolean sendSms;

  @m_2
  private String shippingAddress;

  @m_2
  private String stripeAccountId;

  @m_2
  private String stripeCustomerId;

  @m_2
  private String subscribedChannels;

  @m_2
  private String subscribedPeople;

  @m_2
  private Boolean subscribedToKeyword;

  @m_2
  private String wishlist;

  /**
   * Getters return the stored boxed value as is, so callers get null for any field that holds no
   * value.
   */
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
   * Overridden only to narrow the return type, so a chain of e calls keeps the UserProfile type;
   * the work is done by the superclass.
   */
  @Override
  public UserProfile e(String fieldName, Object value) {
    return (UserProfile) super.e(fieldName, value);
  }

  public String getName() {
    return name;
  }

  /**
   * Narrows the return type only; what is copied, and how deeply, is decided by the superclass's
   * clone.
   */
  @Override
  public UserProfile clone() {
    return (UserProfile) super.clone();
  }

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
   * Setters return this so calls can be chained; each overwrites its field with no checks, and
   * null is stored as given.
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
}
