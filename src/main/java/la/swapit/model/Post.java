/*
 * Holds a listing record as JSON: title, price, images, locations, counters and the owning user,
 * with the id kept as a quoted string. Getters cover a subset of the fields. Chaining setters
 * exist for the liked flag, the three counters, the subscription flag, the feature end time and
 * the state, so a caller can change those locally. Fields with no getter, such as the coordinates,
 * the plural size and thumbnail lists and the upload URL, are read with get by key name.
 */
package la.swapit.model;

import java.util.List;

public final class Post extends com.google.api.client.json.GenericJson {
  @com.google.api.client.util.Key private Boolean alreadyLiked;
  @com.google.api.client.util.Key private String category;
  @com.google.api.client.util.Key private String condition;
  /**
   * These counters are boxed: a missing key leaves null, and unboxing that null to int throws a
   * NullPointerException.
   */
  @com.google.api.client.util.Key private Integer countLikes;
  @com.google.api.client.util.Key private Integer countUniqueVisits;
  @com.google.api.client.util.Key private Integer countVisits;
  @com.google.api.client.util.Key private com.google.api.client.util.DateTime created;
  @com.google.api.client.util.Key private String currencyCode;
  @com.google.api.client.util.Key private String description;
  /**
   * RFC 3339 date-time, null when the key is absent.
   */
  @com.google.api.client.util.Key private com.google.api.client.util.DateTime featuredUntil;
  @com.google.api.client.json.JsonString
  @com.google.api.client.util.Key private Long id;
  @com.google.api.client.util.Key private String inputLang;
  @com.google.api.client.util.Key private Double latitude;
  @com.google.api.client.util.Key private List<Location2> locations;
  @com.google.api.client.util.Key private Double longitude;
  @com.google.api.client.util.Key private String neighborhood;
  /**
   * A single list of integers; originalImageSizes below is a list of such lists. Only this
   * singular form has a getter.
   */
  @com.google.api.client.util.Key private List<Integer> originalImageSize;
  @com.google.api.client.util.Key private List<List<Integer>> originalImageSizes;
  @com.google.api.client.util.Key private String originalImageUrl;
  @com.google.api.client.util.Key private List<String> originalImageUrls;
  /**
   * An absent key leaves this list null, not empty.
   */
  @com.google.api.client.util.Key private List<String> premiumFeatures;
  @com.google.api.client.util.Key private Double price;
  /**
   * Nested object with its own id and source strings.
   */
  @com.google.api.client.util.Key private ImageSource source;
  @com.google.api.client.util.Key private String state;
  @com.google.api.client.util.Key private Boolean subscribed;
  @com.google.api.client.util.Key private String thumbImageUrl;
  @com.google.api.client.util.Key private List<String> thumbImageUrls;
  @com.google.api.client.util.Key private String title;
  @com.google.api.client.util.Key private String uploadUrl;
  @com.google.api.client.util.Key private UserProfile user;
  @com.google.api.client.util.Key private String webUrl;

  // Hands the list element type to the client library on class load
  static {
    com.google.api.client.util.Data.nullOf(Location2.class);
  }
  
  public Boolean getAlreadyLiked() {
    return this.alreadyLiked;
  }
  
  /**
   * Changes only this in-memory object and returns it, so calls chain, for example
   * post.setAlreadyLiked(true).setCountLikes(5).
   */
  public Post setAlreadyLiked(Boolean alreadyLiked) {
    this.alreadyLiked = alreadyLiked;
    return this;
  }

  public String getCategory() {
    return this.category;
  }
  
  public String getCondition() {
    return this.condition;
  }

  public Integer getCountLikes() {
    return this.countLikes;
  }
  
  public Post setCountLikes(Integer countLikes) {
    this.countLikes = countLikes;
    return this;
  }
  
  public Integer getCountUniqueVisits() {
    return this.countUniqueVisits;
  }
  
  public Post setCountUniqueVisits(Integer countUniqueVisits) {
    this.countUniqueVisits = countUniqueVisits;
    return this;
  }

  public Integer getCountVisits() {
    return this.countVisits;
  }
  
  public Post setCountVisits(Integer countVisits) {
    this.countVisits = countVisits;
    return this;
  }

  public com.google.api.client.util.DateTime getCreated() {
    return this.created;
  }

  public String getCurrencyCode() {
    return this.currencyCode;
  }

  public String getDescription() {
    return this.description;
  }

  public com.google.api.client.util.DateTime getFeaturedUntil() {
    return this.featuredUntil;
  }
  
  public Post setFeaturedUntil(com.google.api.client.util.DateTime featuredUntil) {
    this.featuredUntil = featuredUntil;
    return this;
  }

  public Long getId() {
    return this.id;
  }

  public String getInputLang() {
    return this.inputLang;
  }

  /**
   * Elements are Location2 objects; the list is null when the JSON has no locations key.
   */
  public List<Location2> getLocations() {
    return this.locations;
  }

  /**
   * Returns the list held in the object, so edits made through it change this Post.
   */
  public List<Integer> getOriginalImageSize() {
    return this.originalImageSize;
  }

  public List<String> getOriginalImageUrls() {
    return this.originalImageUrls;
  }

  public List<String> getPremiumFeatures() {
    return this.premiumFeatures;
  }

  public Double getPrice() {
    return this.price;
  }
  
  public String getState() {
    return this.state;
  }
  
  public Post setState(String state) {
    this.state = state;
    return this;
  }
  
  public Boolean getSubscribed() {
    return this.subscribed;
  }
  
  public Post setSubscribed(Boolean subscribed) {
    this.subscribed = subscribed;
    return this;
  }

  public String getThumbImageUrl() {
    return this.thumbImageUrl;
  }

  public String getTitle() {
    return this.title;
  }

  public UserProfile getUser() {
    return this.user;
  }

  public String getWebUrl() {
    return this.webUrl;
  }

  @Override
  public Post set(String name, Object value) {
    return (Post) super.set(name, value);
  }

  @Override
  public Post clone() {
    return (Post) super.clone();
  }
}
