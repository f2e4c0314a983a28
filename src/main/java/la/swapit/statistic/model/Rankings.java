package la.swapit.statistic.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for Rankings.
 *
 * <p> This is the Java data model class that specifies how to parse/serialize into the JSON that is
 * transmitted over HTTP. </p>
 */
@SuppressWarnings("javadoc")
public final class Rankings extends GenericJson {

  /**
   * The value may be {@code null}.
   */
  @Key
  private Ranking activePostRanking;

  /**
   * The value may be {@code null}.
   */
  @Key
  private String date;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Ranking followedRanking;

  /**
   * The value may be {@code null}.
   */
  @Key
  private Ranking likedRanking;

  /**
   * The value may be {@code null}.
   */
  @Key
  private List<User> users;

  static {
    // references User so that it is kept when the code is shrunk
    Data.nullOf(User.class);
  }

  /**
   * The three Ranking fields carry no declared fields of their own, so their contents are read by
   * key from the generic map.
   */
  @Override
  public Rankings set(String name, Object value) {
    return (Rankings) super.set(name, value);
  }

  @Override
  public Rankings clone() {
    return (Rankings) super.clone();
  }

  /**
   * This returns null when the response has no activePostRanking.
   */
  public Ranking getActivePostRanking() {
    return activePostRanking;
  }

  public Ranking getFollowedRanking() {
    return followedRanking;
  }

  public Ranking getLikedRanking() {
    return likedRanking;
  }

  /**
   * This returns null when the key is absent. Elements keep the order they had in the response.
   */
  public List<User> getUsers() {
    return users;
  }

}
