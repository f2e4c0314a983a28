package la.swapit.statistic.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Model definition for Statistic.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP. </p>
 */
@SuppressWarnings("javadoc")
public final class Statistic extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private String currencyCode;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long dailyChatInvites;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long dailyChatMessages;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long dailyComments;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long dailyFollows;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long dailyInterests;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long dailyLikes;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long dailyPosts;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long dailyPostsDeleted;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long dailyPostsSold;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long dailyPostsSoldValue;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long dailyPostsValue;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long dailySharesFBGroups;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long dailySharesFBTimeline;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long dailySubscriptions;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long dailyUniqueVisits;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long dailyUsers;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long dailyVisits;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String date;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long totalChatInvites;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long totalChatMessages;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long totalComments;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long totalFollows;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long totalInterests;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long totalLikes;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long totalPosts;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long totalPostsDeleted;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long totalPostsSold;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long totalPostsSoldValue;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long totalPostsValue;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long totalSharesFBGroups;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long totalSharesFBTimeline;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long totalSubscriptions;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long totalUniqueVisits;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long totalUsers;

  /**
   * The value may be {@code null}.
   */
  @JsonString
  @Key
  private Long totalVisits;

  @Override
  public Statistic set(String name, Object value) {
    return (Statistic) super.set(name, value);
  }

  /**
   * This only narrows the return type of GenericJson.clone.
   */
  @Override
  public Statistic clone() {
    return (Statistic) super.clone();
  }

  /**
   * currencyCode is a plain string and is the only text field besides date.
   */
  public String getCurrencyCode() {
    return currencyCode;
  }

  /**
   * Each Long getter returns null when the key is absent. Assigning the result to a primitive long
   * then throws NullPointerException, so check for null first.
   */
  public Long getDailyChatInvites() {
    return dailyChatInvites;
  }

  public Long getDailyChatMessages() {
    return dailyChatMessages;
  }

  public Long getDailyComments() {
    return dailyComments;
  }

  public Long getDailyFollows() {
    return dailyFollows;
  }

  public Long getDailyInterests() {
    return dailyInterests;
  }

  public Long getDailyLikes() {
    return dailyLikes;
  }

  public Long getDailyPosts() {
    return dailyPosts;
  }

  public Long getDailyPostsDeleted() {
    return dailyPostsDeleted;
  }

  public Long getDailyPostsSold() {
    return dailyPostsSold;
  }

  /**
   * This field is a Long, so it holds whole numbers only. A string value that is not an integer
   * cannot be parsed into this field.
   */
  public Long getDailyPostsSoldValue() {
    return dailyPostsSoldValue;
  }

  public Long getDailyPostsValue() {
    return dailyPostsValue;
  }

  public Long getDailySharesFBGroups() {
    return dailySharesFBGroups;
  }

  public Long getDailySharesFBTimeline() {
    return dailySharesFBTimeline;
  }

  public Long getDailyUniqueVisits() {
    return dailyUniqueVisits;
  }

  public Long getDailyUsers() {
    return dailyUsers;
  }

  public Long getDailyVisits() {
    return dailyVisits;
  }

  /**
   * The date is kept as the raw string from the response and never parsed. Comparisons on it are
   * text comparisons.
   */
  public String getDate() {
    return date;
  }

  public Long getTotalChatInvites() {
    return totalChatInvites;
  }

  public Long getTotalChatMessages() {
    return totalChatMessages;
  }

  public Long getTotalComments() {
    return totalComments;
  }

  public Long getTotalFollows() {
    return totalFollows;
  }

  public Long getTotalInterests() {
    return totalInterests;
  }

  public Long getTotalLikes() {
    return totalLikes;
  }

  public Long getTotalPosts() {
    return totalPosts;
  }

  public Long getTotalPostsDeleted() {
    return totalPostsDeleted;
  }

  public Long getTotalPostsSold() {
    return totalPostsSold;
  }

  public Long getTotalPostsSoldValue() {
    return totalPostsSoldValue;
  }

  public Long getTotalPostsValue() {
    return totalPostsValue;
  }

  public Long getTotalSharesFBGroups() {
    return totalSharesFBGroups;
  }

  public Long getTotalSharesFBTimeline() {
    return totalSharesFBTimeline;
  }

  public Long getTotalUniqueVisits() {
    return totalUniqueVisits;
  }

  public Long getTotalUsers() {
    return totalUsers;
  }

  public Long getTotalVisits() {
    return totalVisits;
  }
}
