package la.swapit.statistic;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;

import la.swapit.statistic.model.Rankings;
import la.swapit.statistic.model.StatisticsPage;

/**
 * Service definition for StatisticApi (v1).
 */
public class StatisticApi extends AbstractGoogleJsonClient {

  // Fails early when the google-api-client in use is too old for this library.
  static {
    // The check runs once, when the class loads, and throws IllegalArgumentException. The major
    // version must be exactly 1, so a 2.x client fails the same way a 1.14 client does.
    Preconditions.checkArgument(
        GoogleUtils.MAJOR_VERSION == 1 && GoogleUtils.MINOR_VERSION >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.22.0 of the statistic library.", GoogleUtils.VERSION);
  }

  /**
   * The default encoded root URL of the service.
   */
  public static final String DEFAULT_ROOT_URL = "https://statistics-api.example/_ah/api/";

  /**
   * The default encoded service path of the service.
   */
  public static final String DEFAULT_SERVICE_PATH = "statistic/v1/";

  /**
   * @param builder builder
   */
  StatisticApi(Builder builder) {
    // The builder supplies the transport, JSON factory, root URL, service path and initializers.
    // This constructor adds nothing, so every setting comes from the builder.
    super(builder);
  }

  @Override
  protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws java.io.IOException {
    // The super call applies the builder's GoogleClientRequestInitializer, if one was set. Every
    // request factory below calls this right after construction, so an override must keep the
    // super call.
    super.initialize(httpClientRequest);
  }

  /**
   * An accessor for creating requests of the statistic service.
   *
   * @return the resource collection
   */
  public StatisticsResource statistics() {
    return new StatisticsResource();
  }

  /**
   * The methods of the statistic service.
   */
  public class StatisticsResource {

    /**
     * Create a request for the method "get".
     *
     * This request holds the parameters needed by the statistic server.  After setting any optional
     * parameters, call the {@link StatisticGet#execute()} method to invoke the remote operation.
     *
     * @param days
     * @param endDate
     * @return the request
     */
    public StatisticGet get(Integer days, DateTime endDate) throws java.io.IOException {
      // The constructor throws NullPointerException on a null days or endDate before initialize
      // runs, so no half-built request is returned.
      StatisticGet result = new StatisticGet(days, endDate);
      initialize(result);
      return result;
    }

    /**
     * Create a request for the method "ranking/user".
     *
     * @return the request
     */
    public RankingUserList rankingUser() throws java.io.IOException {
      RankingUserList result = new RankingUserList();
      initialize(result);
      return result;
    }

    /**
     * Request for the "ranking/user" method.
     */
    public class RankingUserList extends StatisticRequest<Rankings> {

      /**
       * Create a request for the method "ranking/user".
       *
       * This request holds the parameters needed by the statistic server.  After setting any
       * optional parameters, call the {@link RankingUserList#execute()} method to invoke the remote
       * operation. <p> {@link StatisticApi#initialize(AbstractGoogleClientRequest)}
       * must be called to initialize this instance immediately after invoking the constructor. </p>
       */
      protected RankingUserList() {
        // The null content means the GET has no body. The path is relative to root URL plus
        // service path, giving "statistic/v1/ranking/user" under the root URL.
        super(StatisticApi.this, "GET", "ranking/user", null, Rankings.class);
      }

      @Override
      public RankingUserList set(String name, Object value) {
        // This only narrows the return type so chained set calls keep the subclass. Each name set
        // here is sent as a query parameter.
        return (RankingUserList) super.set(name, value);
      }

    }

    /**
     * Request for the "get" method.
     */
    public class StatisticGet extends StatisticRequest<StatisticsPage> {

      /**
       * Retrieves the statistics page for a specified timeframe.
       *
       * Create a request for the method "get".
       *
       * This request holds the parameters needed by the statistic server.  After setting any
       * optional parameters, call the {@link StatisticGet#execute()} method to invoke the remote operation.
       * <p> {@link StatisticApi#initialize(AbstractGoogleClientRequest)} must be called to initialize
       * this instance immediately after invoking the constructor. </p>
       *
       * @param days
       * @param endDate
       */
      protected StatisticGet(Integer days, DateTime endDate) {
        super(StatisticApi.this, "GET", "get", null, StatisticsPage.class);
        // Both parameters are required: checkNotNull throws NullPointerException with the given
        // message.
        this.days = Preconditions.checkNotNull(days, "Required parameter days must be specified.");
        this.endDate = Preconditions.checkNotNull(endDate, "Required parameter endDate must be specified.");
      }

      @Override
      public StatisticGet set(String name, Object value) {
        return (StatisticGet) super.set(name, value);
      }

      @Key
      private Integer days;

      /**
       * This is sent as "end_date", not "endDate", with the DateTime written in RFC 3339 form.
       */
      @Key("end_date")
      private DateTime endDate;

    }
  }

  /**
   * Builder for {@link StatisticApi}.
   */
  public static final class Builder extends AbstractGoogleJsonClient.Builder {

    /**
     * Returns an instance of a new builder.
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer or {@code null} for none
     */
    public Builder(HttpTransport transport, JsonFactory jsonFactory,
        HttpRequestInitializer httpRequestInitializer) {
      // The false value means responses are parsed as plain JSON objects, not unwrapped from a
      // "data" envelope.
      super(
          transport,
          jsonFactory,
          DEFAULT_ROOT_URL,
          DEFAULT_SERVICE_PATH,
          httpRequestInitializer,
          false);
    }

    /** Builds a new instance of {@link StatisticApi}. */
    @Override
    public StatisticApi build() {
      return new StatisticApi(this);
    }

    @Override
    public Builder setRootUrl(String rootUrl) {
      // These overrides only cast, so chained builder calls keep returning this Builder type.
      return (Builder) super.setRootUrl(rootUrl);
    }

    @Override
    public Builder setServicePath(String servicePath) {
      return (Builder) super.setServicePath(servicePath);
    }

    @Override
    public Builder setGoogleClientRequestInitializer(
        GoogleClientRequestInitializer googleClientRequestInitializer) {
      return (Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }
  }
}
