/*
 * Wraps a remote post service as typed HTTP requests built on the Google API client library. A
 * Builder fixes the transport, JSON factory, root URL and service path and then builds the
 * PostApi. requests() hands out a Requests factory whose methods each construct one request object
 * bound to this client, null-check its required arguments, run initialize on it and return it
 * unsent. Callers may chain optional setters or set(name, value) on the returned object before
 * executing it. Each request class pairs an HTTP verb and a relative path with a response model
 * type, and its Key-annotated fields carry the parameters under their wire names.
 */
package la.swapit.postapi;

import la.swapit.model.ChatMessage;
import la.swapit.model.ChatThread;
import la.swapit.model.Comment;
import la.swapit.model.CommentPage;
import la.swapit.model.ItemPage;
import la.swapit.model.LocationList;
import la.swapit.model.Notification;
import la.swapit.model.NotificationPage;
import la.swapit.model.Post;
import la.swapit.model.PostPage;
import la.swapit.model.PostSale;
import la.swapit.model.Sale;
import la.swapit.model.SalePage;
import la.swapit.model.StringValue;
import la.swapit.model.Topic;
import la.swapit.model.UserPage;
import la.swapit.model.VisitStats;
import la.swapit.model.Wallet;

/**
 * Client root that every request class reaches through PostApi.this. It declares no instance
 * fields, so transport, JSON handling, URLs and any request initializer all live in the base
 * client that the Builder configures.
 */
public class PostApi extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {

  static {
    // Runs once when the class loads and fails fast on an incompatible library. checkState throws
    // IllegalStateException with the formatted message unless the major version is exactly 1 and
    // the minor version is at least 15. For example, 1.22 passes, 1.14 fails, and 2.0 fails
    // because the major version must equal 1.
    com.google.api.client.util.Preconditions.checkState(com.google.api.client.googleapis.GoogleUtils.MAJOR_VERSION.intValue() == 1 && com.google.api.client.googleapis.GoogleUtils.MINOR_VERSION.intValue() >= 15,
        "You are currently running with version %s of google-api-client. " +
        "You need at least version 1.15 of google-api-client to run version " +
        "1.22.0 of the post library.", com.google.api.client.googleapis.GoogleUtils.VERSION);
  }

  /**
   * Package-private, so outside code obtains an instance only through Builder.build, which passes
   * itself here. The base constructor copies the builder's settings into the client.
   */
  PostApi(PostApi.Builder builder) {
    super(builder);
  }

  /**
   * Hook through which every factory method in Requests passes its new request. It adds nothing
   * and defers to the base client, which applies the GoogleClientRequestInitializer if one was set
   * on the Builder. Per-request defaults added here would reach every request type at once.
   */
  @Override
  protected void initialize(com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> httpClientRequest) throws java.io.IOException {
    super.initialize(httpClientRequest);
  }

  /**
   * Returns a new, stateless factory on each call. Because Requests is an inner class, each
   * instance is tied to this PostApi, so separate instances are interchangeable.
   */
  public PostApi.Requests requests() {
    return new PostApi.Requests();
  }

  /**
   * Factory for all request types. Every method follows the same three steps: construct the
   * request, let the enclosing client initialize it, and return it without sending. Nothing here
   * performs network I/O, even though the methods declare IOException.
   */
  public class Requests {

    /**
     * Required arguments go straight to the constructor, which throws NullPointerException with a
     * "Required parameter ... must be specified" message if either argument is null. In that case
     * initialize is never reached.
     */
    public CommentAdd addComment(String text, Long id) throws java.io.IOException {
      PostApi.Requests.CommentAdd result = new PostApi.Requests.CommentAdd(text, id);
      // Initialization must happen after construction so that a client-wide initializer sees the
      // request's verb, path and required fields. Without this call, requests built here would
      // skip any initializer configured on the Builder.
      PostApi.this.initialize(result);
      return result;
    }

    /**
     * All four arguments are mandatory. The optional typeId and typeName can be chained onto the
     * returned ShareAdd before it is sent.
     */
    public ShareAdd addShare(String profileId, String messageId, String type, Long id) throws java.io.IOException {
      PostApi.Requests.ShareAdd result = new PostApi.Requests.ShareAdd(profileId, messageId, type, id);
      PostApi.this.initialize(result);
      return result;
    }

    public InterestChange changeInterest(Boolean interested, Long id) throws java.io.IOException {
      PostApi.Requests.InterestChange result = new PostApi.Requests.InterestChange(interested, id);
      PostApi.this.initialize(result);
      return result;
    }

    /**
     * createPost is the only factory that forwards a body object. The LocationList becomes the
     * request content, while description, title and price travel as parameters. Unlike the other
     * three arguments, content is not null-checked here.
     */
    public CreatePost createPost(String description, String title, Double price, LocationList content) throws java.io.IOException {
      PostApi.Requests.CreatePost result = new PostApi.Requests.CreatePost(description, title, price, content);
      PostApi.this.initialize(result);
      return result;
    }

    /**
     * Builds a POST to the payment-create path. tokenType, token and id must all be non-null, and
     * the response is parsed as a Sale.
     */
    public PaymentCreate createPayment(String tokenType, String token, Long id) throws java.io.IOException {
      PostApi.Requests.PaymentCreate result = new PostApi.Requests.PaymentCreate(tokenType, token, id);
      PostApi.this.initialize(result);
      return result;
    }

    public CreateUpload createUpload(Long id) throws java.io.IOException {
      PostApi.Requests.CreateUpload result = new PostApi.Requests.CreateUpload(id);
      PostApi.this.initialize(result);
      return result;
    }

    /**
     * The like flag is required alongside the post id. The flag itself carries the choice, so the
     * same request type serves both the true and the false case.
     */
    public PostLike likePost(Long id, Boolean like) throws java.io.IOException {
      PostApi.Requests.PostLike result = new PostApi.Requests.PostLike(id, like);
      PostApi.this.initialize(result);
      return result;
    }

    public GetComment getComment(Long postId, Long commentId) throws java.io.IOException {
      PostApi.Requests.GetComment result = new PostApi.Requests.GetComment(postId, commentId);
      PostApi.this.initialize(result);
      return result;
    }

    public ChatInvite inviteToChat(Long postId, Long userId, Boolean invite) throws java.io.IOException {
      PostApi.Requests.ChatInvite result = new PostApi.Requests.ChatInvite(postId, userId, invite);
      PostApi.this.initialize(result);
      return result;
    }

    /**
     * markedState is a free string passed through unchanged. No set of allowed values is checked
     * on the client side.
     */
    public MarkRequest markRequest(Long userId, Long id, String markedState) throws java.io.IOException {
      PostApi.Requests.MarkRequest result = new PostApi.Requests.MarkRequest(userId, id, markedState);
      PostApi.this.initialize(result);
      return result;
    }

    /**
     * Needs four values: the chat's post user id, the post id, the target language and the message
     * id. A null in any of them fails before initialize runs.
     */
    public MessageTranslate translateMessage(Long postUserId, Long id, String language, Long messageId) throws java.io.IOException {
      PostApi.Requests.MessageTranslate result = new PostApi.Requests.MessageTranslate(postUserId, id, language, messageId);
      PostApi.this.initialize(result);
      return result;
    }

    public PostTranslate translatePost(Long id, String language) throws java.io.IOException {
      PostApi.Requests.PostTranslate result = new PostApi.Requests.PostTranslate(id, language);
      PostApi.this.initialize(result);
      return result;
    }

    public MessageSend sendMessage(Long postUserId, String message, Long id) throws java.io.IOException {
      PostApi.Requests.MessageSend result = new PostApi.Requests.MessageSend(postUserId, message, id);
      PostApi.this.initialize(result);
      return result;
    }

    /**
     * Sends an HTTP DELETE carrying a code string plus the comment and post ids. All three are
     * required.
     */
    public DeleteCommentByCode deleteCommentByCode(String code, Long commentId, Long id) throws java.io.IOException {
      PostApi.Requests.DeleteCommentByCode result = new PostApi.Requests.DeleteCommentByCode(code, commentId, id);
      PostApi.this.initialize(result);
      return result;
    }

    /**
     * All seven arguments are mandatory for an update, including language and condition, which are
     * optional when creating a post. category, premiumFeatures and currencyCode can be chained
     * afterwards.
     */
    public PostUpdate updatePost(String description, String language, String title, Double price, String state, Long id, String condition) throws java.io.IOException {
      PostApi.Requests.PostUpdate result = new PostApi.Requests.PostUpdate(description, language, title, price, state, id, condition);
      PostApi.this.initialize(result);
      return result;
    }

    /**
     * Builds a GET to the location listing. Only lon and lat are required, and paging, filtering
     * and sorting values are optional setters on the returned PostCursor.
     */
    public PostCursor listPostsByLocation(Double lon, Double lat) throws java.io.IOException {
      PostApi.Requests.PostCursor result = new PostApi.Requests.PostCursor(lon, lat);
      PostApi.this.initialize(result);
      return result;
    }

    /**
     * Unlike listPostsByLocation, this builds a POST to a separate search path and also requires a
     * search term.
     */
    public PostSearch searchPosts(Double lon, Double lat, String searchTerm) throws java.io.IOException {
      PostApi.Requests.PostSearch result = new PostApi.Requests.PostSearch(lon, lat, searchTerm);
      PostApi.this.initialize(result);
      return result;
    }

    /**
     * Returns the request class named Payout, which shadows the model class of the same name. That
     * is why the request declares its response type fully qualified.
     */
    public Payout createPayout(Double amount, String name, String currencyCode, String address) throws java.io.IOException {
      PostApi.Requests.Payout result = new PostApi.Requests.Payout(amount, name, currencyCode, address);
      PostApi.this.initialize(result);
      return result;
    }

    /**
     * Takes no arguments. The resulting GET carries no parameters unless the caller adds some
     * through set.
     */
    public PaymentBalance getPaymentBalance() throws java.io.IOException {
      PostApi.Requests.PaymentBalance result = new PostApi.Requests.PaymentBalance();
      PostApi.this.initialize(result);
      return result;
    }

    /**
     * Builds a GET with no required parameters. cursor, includedStates and limit are optional.
     */
    public ImportPosts importPosts() throws java.io.IOException {
      PostApi.Requests.ImportPosts result = new PostApi.Requests.ImportPosts();
      PostApi.this.initialize(result);
      return result;
    }

    public SubscriptionUpdate updateSubscription(Boolean subscribe, Long id) throws java.io.IOException {
      PostApi.Requests.SubscriptionUpdate result = new PostApi.Requests.SubscriptionUpdate(subscribe, id);
      PostApi.this.initialize(result);
      return result;
    }

    /**
     * Uses the HTTP DELETE verb and expects no response body, since the response type is Void.
     */
    public Delete deletePost(Long id) throws java.io.IOException {
      PostApi.Requests.Delete result = new PostApi.Requests.Delete(id);
      PostApi.this.initialize(result);
      return result;
    }

    public PostRequest requestPost(Long postId, Long userId) throws java.io.IOException {
      PostApi.Requests.PostRequest result = new PostApi.Requests.PostRequest(postId, userId);
      PostApi.this.initialize(result);
      return result;
    }

    /**
     * paymentId is sent under the wire name payment_id. The action string is passed as given.
     */
    public PaymentAction performPaymentAction(Long paymentId, String action) throws java.io.IOException {
      PostApi.Requests.PaymentAction result = new PostApi.Requests.PaymentAction(paymentId, action);
      PostApi.this.initialize(result);
      return result;
    }

    public StateUpdate updateState(String state, Long id) throws java.io.IOException {
      PostApi.Requests.StateUpdate result = new PostApi.Requests.StateUpdate(state, id);
      PostApi.this.initialize(result);
      return result;
    }

    /**
     * Builds a GET with no required parameters. Its latestMessageIds field has no setter, so it
     * can only be filled through set("latest_message_ids", ...).
     */
    public MessageHistories listMessageHistories() throws java.io.IOException {
      PostApi.Requests.MessageHistories result = new PostApi.Requests.MessageHistories();
      PostApi.this.initialize(result);
      return result;
    }

    /**
     * Only the post id is required. coupon and until are optional setters on the returned Feature.
     */
    public Feature featurePost(Long id) throws java.io.IOException {
      PostApi.Requests.Feature result = new PostApi.Requests.Feature(id);
      PostApi.this.initialize(result);
      return result;
    }

    public MessageHistory getMessageHistory(Long postUserId, Long id) throws java.io.IOException {
      PostApi.Requests.MessageHistory result = new PostApi.Requests.MessageHistory(postUserId, id);
      PostApi.this.initialize(result);
      return result;
    }

    /**
     * Builds a GET with paging values only; no id is taken, so which posts are listed is decided
     * by the service.
     */
    public PostLikes listLikes() throws java.io.IOException {
      PostApi.Requests.PostLikes result = new PostApi.Requests.PostLikes();
      PostApi.this.initialize(result);
      return result;
    }

    public GetPost getPost(Long id) throws java.io.IOException {
      PostApi.Requests.GetPost result = new PostApi.Requests.GetPost(id);
      PostApi.this.initialize(result);
      return result;
    }

    /**
     * Builds a GET to the payment list, pageable through the optional cursor and limit.
     */
    public PaymentList listPayments() throws java.io.IOException {
      PostApi.Requests.PaymentList result = new PostApi.Requests.PaymentList();
      PostApi.this.initialize(result);
      return result;
    }

    public PaymentPre getPaymentPre(Long id) throws java.io.IOException {
      PostApi.Requests.PaymentPre result = new PostApi.Requests.PaymentPre(id);
      PostApi.this.initialize(result);
      return result;
    }

    /**
     * The comment list request takes only a post id and has no paging fields of its own.
     */
    public Comments listComments(Long id) throws java.io.IOException {
      PostApi.Requests.Comments result = new PostApi.Requests.Comments(id);
      PostApi.this.initialize(result);
      return result;
    }

    /**
     * Requires the user id, and paging values can be chained on the returned UserPosts.
     */
    public UserPosts listUserPosts(Long id) throws java.io.IOException {
      PostApi.Requests.UserPosts result = new PostApi.Requests.UserPosts(id);
      PostApi.this.initialize(result);
      return result;
    }

    public RequestsPost getRequestsPost(Long id) throws java.io.IOException {
      PostApi.Requests.RequestsPost result = new PostApi.Requests.RequestsPost(id);
      PostApi.this.initialize(result);
      return result;
    }

    public SharesPost getSharesPost(Long id) throws java.io.IOException {
      PostApi.Requests.SharesPost result = new PostApi.Requests.SharesPost(id);
      PostApi.this.initialize(result);
      return result;
    }

    /**
     * Builds a POST to the visit path whose response is parsed as VisitStats, the same model type
     * that likePost returns.
     */
    public Visit visitPost(Long id) throws java.io.IOException {
      PostApi.Requests.Visit result = new PostApi.Requests.Visit(id);
      PostApi.this.initialize(result);
      return result;
    }

    /**
     * Request types are inner classes, so their constructors pass PostApi.this as the owning
     * client. Each one fixes its verb, relative path and response class in the super call.
     */
    public class PaymentAction extends PostApiRequest<Sale> {

      /**
       * The path is relative and is resolved against the root URL and service path held by the
       * client.
       */
      private static final String REST_PATH = "swapitpayment/action";

      protected PaymentAction(Long paymentId, String action) {
        // The null content argument means this POST carries no body object, so its data travels
        // only through the Key-annotated fields.
        super(PostApi.this, "POST", REST_PATH, null, Sale.class);
        this.paymentId = com.google.api.client.util.Preconditions.checkNotNull(paymentId, "Required parameter paymentId must be specified.");
        this.action = com.google.api.client.util.Preconditions.checkNotNull(action, "Required parameter action must be specified.");
      }

      /**
       * Narrows the base set so that chained calls keep this concrete type. set(name, value) can
       * also add parameters that have no field here; a name matching a Key field's wire name fills
       * that field.
       */
      @Override
      public PostApi.Requests.PaymentAction set(String name, Object value) {
        return (PostApi.Requests.PaymentAction) super.set(name, value);
      }

      /**
       * The Key name renames the Java field to payment_id on the wire. Fields with a bare Key
       * annotation keep their Java field name.
       */
      @com.google.api.client.util.Key("payment_id")
      private Long paymentId;

      @com.google.api.client.util.Key
      private String action;

    }

    /**
     * Both values are required and the response type is Void, so a successful call yields no
     * parsed body.
     */
    public class SubscriptionUpdate extends PostApiRequest<Void> {

      private static final String REST_PATH = "subscription/update";

      protected SubscriptionUpdate(Boolean subscribe, Long id) {
        // Uses PUT. Together with StateUpdate and PostUpdate, these are the only request types
        // here that do.
        super(PostApi.this, "PUT", REST_PATH, null, Void.class);
        this.subscribe = com.google.api.client.util.Preconditions.checkNotNull(subscribe, "Required parameter subscribe must be specified.");
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      }

      @Override
      public PostApi.Requests.SubscriptionUpdate set(String name, Object value) {
        return (PostApi.Requests.SubscriptionUpdate) super.set(name, value);
      }

      @com.google.api.client.util.Key
      private Boolean subscribe;

      @com.google.api.client.util.Key
      private Long id;

    }

    /**
     * Changes only the state of a post and returns the resulting Post. PostUpdate instead sends
     * the full set of editable values.
     */
    public class StateUpdate extends PostApiRequest<Post> {

      private static final String REST_PATH = "update/state";

      /**
       * state is an unchecked string and id names the post. Both are null-checked, and neither is
       * validated further.
       */
      protected StateUpdate(String state, Long id) {
        super(PostApi.this, "PUT", REST_PATH, null, Post.class);
        this.state = com.google.api.client.util.Preconditions.checkNotNull(state, "Required parameter state must be specified.");
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      }

      @Override
      public PostApi.Requests.StateUpdate set(String name, Object value) {
        return (PostApi.Requests.StateUpdate) super.set(name, value);
      }

      @com.google.api.client.util.Key
      private String state;

      @com.google.api.client.util.Key
      private Long id;

    }

    /**
     * Full edit of a post. Seven values are fixed at construction, three have fluent setters, and
     * addImage has neither a constructor argument nor a setter.
     */
    public class PostUpdate extends PostApiRequest<Post> {

      private static final String REST_PATH = "update";

      protected PostUpdate(String description, String language, String title, Double price, String state, Long id, String condition) {
        super(PostApi.this, "PUT", REST_PATH, null, Post.class);
        // The checks run in declaration order, so when several arguments are null the exception
        // names the first one, description.
        this.description = com.google.api.client.util.Preconditions.checkNotNull(description, "Required parameter description must be specified.");
        this.language = com.google.api.client.util.Preconditions.checkNotNull(language, "Required parameter language must be specified.");
        this.title = com.google.api.client.util.Preconditions.checkNotNull(title, "Required parameter title must be specified.");
        this.price = com.google.api.client.util.Preconditions.checkNotNull(price, "Required parameter price must be specified.");
        this.state = com.google.api.client.util.Preconditions.checkNotNull(state, "Required parameter state must be specified.");
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
        this.condition = com.google.api.client.util.Preconditions.checkNotNull(condition, "Required parameter condition must be specified.");
      }

      @Override
      public PostApi.Requests.PostUpdate set(String name, Object value) {
        return (PostApi.Requests.PostUpdate) super.set(name, value);
      }

      /**
       * No setter exists for this field. It can be filled only through set("add_image", value),
       * which matches the field by its wire name.
       */
      @com.google.api.client.util.Key("add_image")
      private Boolean addImage;

      @com.google.api.client.util.Key
      private String category;

      @com.google.api.client.util.Key
      private String description;

      /**
       * A list of strings sent under premium_features. A null list simply leaves the parameter
       * unset.
       */
      @com.google.api.client.util.Key("premium_features")
      private java.util.List<String> premiumFeatures;

      @com.google.api.client.util.Key
      private String language;

      @com.google.api.client.util.Key("currency_code")
      private String currencyCode;

      @com.google.api.client.util.Key
      private String title;

      @com.google.api.client.util.Key
      private Double price;

      /**
       * Optional. Leaving category null keeps it out of the request, since the constructor never
       * sets it.
       */
      public PostUpdate setCategory(String category) {
        this.category = category;
        return this;
      }

      @com.google.api.client.util.Key
      private String state;

      @com.google.api.client.util.Key
      private Long id;

      @com.google.api.client.util.Key
      private String condition;

      /**
       * Stores the caller's list reference directly rather than copying it, so later changes to
       * that list before sending are seen by this request.
       */
      public PostUpdate setPremiumFeatures(java.util.List<String> premiumFeatures) {
        this.premiumFeatures = premiumFeatures;
        return this;
      }

      public PostUpdate setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
      }

    }

    /**
     * Asks for a post translated into the given language and parses the response as a Topic rather
     * than a Post.
     */
    public class PostTranslate extends PostApiRequest<Topic> {

      private static final String REST_PATH = "translate";

      protected PostTranslate(Long id, String language) {
        super(PostApi.this, "POST", REST_PATH, null, Topic.class);
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
        this.language = com.google.api.client.util.Preconditions.checkNotNull(language, "Required parameter language must be specified.");
      }

      @Override
      public PostApi.Requests.PostTranslate set(String name, Object value) {
        return (PostApi.Requests.PostTranslate) super.set(name, value);
      }

      @com.google.api.client.util.Key
      private Long id;

      @com.google.api.client.util.Key
      private String language;

    }

    /**
     * Translates a single chat message. The post user id and post id together locate the chat, and
     * messageId selects the message within it.
     */
    public class MessageTranslate extends PostApiRequest<ChatMessage> {

      private static final String REST_PATH = "message/translate";

      protected MessageTranslate(Long postUserId, Long id, String language, Long messageId) {
        super(PostApi.this, "POST", REST_PATH, null, ChatMessage.class);
        this.postUserId = com.google.api.client.util.Preconditions.checkNotNull(postUserId, "Required parameter postUserId must be specified.");
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
        this.language = com.google.api.client.util.Preconditions.checkNotNull(language, "Required parameter language must be specified.");
        this.messageId = com.google.api.client.util.Preconditions.checkNotNull(messageId, "Required parameter messageId must be specified.");
      }

      @Override
      public PostApi.Requests.MessageTranslate set(String name, Object value) {
        return (PostApi.Requests.MessageTranslate) super.set(name, value);
      }

      @com.google.api.client.util.Key("post_user_id")
      private Long postUserId;

      @com.google.api.client.util.Key
      private Long id;

      @com.google.api.client.util.Key
      private String language;

      @com.google.api.client.util.Key("message_id")
      private Long messageId;

    }

    /**
     * Sends a chat message. postUserId selects the chat participant on the given post, and the
     * reply is parsed as the created ChatMessage.
     */
    public class MessageSend extends PostApiRequest<ChatMessage> {

      private static final String REST_PATH = "message/send";

      protected MessageSend(Long postUserId, String message, Long id) {
        super(PostApi.this, "POST", REST_PATH, null, ChatMessage.class);
        this.postUserId = com.google.api.client.util.Preconditions.checkNotNull(postUserId, "Required parameter postUserId must be specified.");
        this.message = com.google.api.client.util.Preconditions.checkNotNull(message, "Required parameter message must be specified.");
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      }

      @Override
      public PostApi.Requests.MessageSend set(String name, Object value) {
        return (PostApi.Requests.MessageSend) super.set(name, value);
      }

      @com.google.api.client.util.Key("post_user_id")
      private Long postUserId;

      @com.google.api.client.util.Key
      private String message;

      @com.google.api.client.util.Key
      private Long id;

    }

    /**
     * POST variant of the location listing that adds a required searchTerm. Its optional fields
     * match PostCursor's, except that this class has no includeImports.
     */
    public class PostSearch extends PostApiRequest<PostPage> {

      private static final String REST_PATH = "posts/search/cursor";

      protected PostSearch(Double lon, Double lat, String searchTerm) {
        super(PostApi.this, "POST", REST_PATH, null, PostPage.class);
        this.lon = com.google.api.client.util.Preconditions.checkNotNull(lon, "Required parameter lon must be specified.");
        this.lat = com.google.api.client.util.Preconditions.checkNotNull(lat, "Required parameter lat must be specified.");
        this.searchTerm = com.google.api.client.util.Preconditions.checkNotNull(searchTerm, "Required parameter searchTerm must be specified.");
      }

      @Override
      public PostApi.Requests.PostSearch set(String name, Object value) {
        return (PostApi.Requests.PostSearch) super.set(name, value);
      }

      /**
       * Category filter list. When it is null the parameter is left out.
       */
      @com.google.api.client.util.Key
      private java.util.List<String> categories;

      /**
       * Paging position. The string is sent as given, and a null value sends none.
       */
      @com.google.api.client.util.Key
      private String cursor;

      @com.google.api.client.util.Key("search_term")
      private String searchTerm;

      @com.google.api.client.util.Key("included_states")
      private java.util.List<String> includedStates;

      @com.google.api.client.util.Key
      private Double lat;

      /**
       * Page size. It stays null unless set, leaving the page size to the service.
       */
      @com.google.api.client.util.Key
      private Integer limit;

      @com.google.api.client.util.Key
      private Double lon;

      @com.google.api.client.util.Key("seller_filter")
      private String sellerFilter;

      @com.google.api.client.util.Key
      private String sorting;

      @com.google.api.client.util.Key("featured_only")
      private Boolean featuredOnly;

      public PostSearch setCategories(java.util.List<String> categories) {
        this.categories = categories;
        return this;
      }

      public PostSearch setCursor(String cursor) {
        this.cursor = cursor;
        return this;
      }

      public PostSearch setIncludedStates(java.util.List<String> includedStates) {
        this.includedStates = includedStates;
        return this;
      }

      public PostSearch setLimit(Integer limit) {
        this.limit = limit;
        return this;
      }

      public PostSearch setSellerFilter(String sellerFilter) {
        this.sellerFilter = sellerFilter;
        return this;
      }

      public PostSearch setSorting(String sorting) {
        this.sorting = sorting;
        return this;
      }

      public PostSearch setFeaturedOnly(Boolean featuredOnly) {
        this.featuredOnly = featuredOnly;
        return this;
      }

    }

    /**
     * Records a visit to the post with the given id and returns the parsed VisitStats.
     */
    public class Visit extends PostApiRequest<VisitStats> {

      private static final String REST_PATH = "visit";

      protected Visit(Long id) {
        super(PostApi.this, "POST", REST_PATH, null, VisitStats.class);
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      }

      @Override
      public PostApi.Requests.Visit set(String name, Object value) {
        return (PostApi.Requests.Visit) super.set(name, value);
      }

      @com.google.api.client.util.Key
      private Long id;

    }

    /**
     * Requests a payout of amount in currencyCode to name and address. All four values are
     * required and amount is a Double, so values such as 10.5 keep their fraction.
     */
    public class Payout extends PostApiRequest<la.swapit.model.Payout> {

      private static final String REST_PATH = "swapitpayment/payout";

      /**
       * Parameter names mirror the Key fields, so each argument lands in the field of the same
       * name and is sent under the matching wire name, such as currency_code.
       */
      protected Payout(Double amount, String name, String currencyCode, String address) {
        super(PostApi.this, "POST", REST_PATH, null, la.swapit.model.Payout.class);
        this.amount = com.google.api.client.util.Preconditions.checkNotNull(amount, "Required parameter amount must be specified.");
        this.name = com.google.api.client.util.Preconditions.checkNotNull(name, "Required parameter name must be specified.");
        this.currencyCode = com.google.api.client.util.Preconditions.checkNotNull(currencyCode, "Required parameter currencyCode must be specified.");
        this.address = com.google.api.client.util.Preconditions.checkNotNull(address, "Required parameter address must be specified.");
      }

      @Override
      public PostApi.Requests.Payout set(String name, Object value) {
        return (PostApi.Requests.Payout) super.set(name, value);
      }

      @com.google.api.client.util.Key
      private Double amount;

      @com.google.api.client.util.Key
      private String name;

      @com.google.api.client.util.Key("currency_code")
      private String currencyCode;

      @com.google.api.client.util.Key
      private String address;

    }

    /**
     * Sets markedState on the request of one user for one post. userId and id identify that pair,
     * and a PostSale comes back.
     */
    public class MarkRequest extends PostApiRequest<PostSale> {

      private static final String REST_PATH = "request/mark";

      protected MarkRequest(Long userId, Long id, String markedState) {
        super(PostApi.this, "POST", REST_PATH, null, PostSale.class);
        this.userId = com.google.api.client.util.Preconditions.checkNotNull(userId, "Required parameter userId must be specified.");
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
        this.markedState = com.google.api.client.util.Preconditions.checkNotNull(markedState, "Required parameter markedState must be specified.");
      }

      @Override
      public PostApi.Requests.MarkRequest set(String name, Object value) {
        return (PostApi.Requests.MarkRequest) super.set(name, value);
      }

      @com.google.api.client.util.Key("user_id")
      private Long userId;

      @com.google.api.client.util.Key
      private Long id;

      @com.google.api.client.util.Key("marked_state")
      private String markedState;

    }

    /**
     * GET to the payment list with no required parameters. cursor and limit are the only optional
     * values with setters.
     */
    public class PaymentList extends PostApiRequest<SalePage> {

      private static final String REST_PATH = "swapitpayments";

      protected PaymentList() {
        super(PostApi.this, "GET", REST_PATH, null, SalePage.class);
      }

      @Override
      public PostApi.Requests.PaymentList set(String name, Object value) {
        return (PostApi.Requests.PaymentList) super.set(name, value);
      }

      @com.google.api.client.util.Key
      private String cursor;

      public PaymentList setCursor(String cursor) {
        this.cursor = cursor;
        return this;
      }

      @com.google.api.client.util.Key
      private Integer limit;

      public PaymentList setLimit(Integer limit) {
        this.limit = limit;
        return this;
      }

    }

    /**
     * GET of the shares of one post, parsed as a NotificationPage.
     */
    public class SharesPost extends PostApiRequest<NotificationPage> {

      private static final String REST_PATH = "shares/post";

      protected SharesPost(Long id) {
        super(PostApi.this, "GET", REST_PATH, null, NotificationPage.class);
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      }

      @Override
      public PostApi.Requests.SharesPost set(String name, Object value) {
        return (PostApi.Requests.SharesPost) super.set(name, value);
      }

      @com.google.api.client.util.Key
      private Long id;

    }

    /**
     * GET of the users who requested one post, parsed as a UserPage.
     */
    public class RequestsPost extends PostApiRequest<UserPage> {

      private static final String REST_PATH = "requests/post";

      protected RequestsPost(Long id) {
        super(PostApi.this, "GET", REST_PATH, null, UserPage.class);
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      }

      @Override
      public PostApi.Requests.RequestsPost set(String name, Object value) {
        return (PostApi.Requests.RequestsPost) super.set(name, value);
      }

      @com.google.api.client.util.Key
      private Long id;

    }

    /**
     * GET of one user's posts. The required id sits after the paging fields, but field order does
     * not affect the request.
     */
    public class UserPosts extends PostApiRequest<PostPage> {

      private static final String REST_PATH = "posts/user";

      protected UserPosts(Long id) {
        super(PostApi.this, "GET", REST_PATH, null, PostPage.class);
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      }

      @Override
      public PostApi.Requests.UserPosts set(String name, Object value) {
        return (PostApi.Requests.UserPosts) super.set(name, value);
      }

      @com.google.api.client.util.Key
      private String cursor;

      public UserPosts setCursor(String cursor) {
        this.cursor = cursor;
        return this;
      }

      @com.google.api.client.util.Key
      private Integer limit;

      public UserPosts setLimit(Integer limit) {
        this.limit = limit;
        return this;
      }

      @com.google.api.client.util.Key
      private Long id;

    }

    /**
     * GET of liked posts with paging only. Since no user id is sent, which user's likes are
     * returned is decided by the service.
     */
    public class PostLikes extends PostApiRequest<PostPage> {

      private static final String REST_PATH = "posts/likes";

      protected PostLikes() {
        super(PostApi.this, "GET", REST_PATH, null, PostPage.class);
      }

      @Override
      public PostApi.Requests.PostLikes set(String name, Object value) {
        return (PostApi.Requests.PostLikes) super.set(name, value);
      }

      @com.google.api.client.util.Key
      private String cursor;

      public PostLikes setCursor(String cursor) {
        this.cursor = cursor;
        return this;
      }

      @com.google.api.client.util.Key
      private Integer limit;

      public PostLikes setLimit(Integer limit) {
        this.limit = limit;
        return this;
      }

    }

    /**
     * Location listing built around lon and lat. Several filters have setters; includeImports has
     * none.
     */
    public class PostCursor extends PostApiRequest<PostPage> {

      private static final String REST_PATH = "posts/cursor";

      protected PostCursor(Double lon, Double lat) {
        super(PostApi.this, "GET", REST_PATH, null, PostPage.class);
        this.lon = com.google.api.client.util.Preconditions.checkNotNull(lon, "Required parameter lon must be specified.");
        this.lat = com.google.api.client.util.Preconditions.checkNotNull(lat, "Required parameter lat must be specified.");
      }

      @Override
      public PostApi.Requests.PostCursor set(String name, Object value) {
        return (PostApi.Requests.PostCursor) super.set(name, value);
      }

      @com.google.api.client.util.Key
      private java.util.List<String> categories;

      @com.google.api.client.util.Key
      private String cursor;

      @com.google.api.client.util.Key
      private Double lat;

      @com.google.api.client.util.Key
      private Integer limit;

      @com.google.api.client.util.Key
      private Double lon;

      @com.google.api.client.util.Key("seller_filter")
      private String sellerFilter;

      @com.google.api.client.util.Key
      private String sorting;

      @com.google.api.client.util.Key("featured_only")
      private Boolean featuredOnly;

      /**
       * Has no setter. It can be sent only through set("include_imports", value).
       */
      @com.google.api.client.util.Key("include_imports")
      private Boolean includeImports;

      @com.google.api.client.util.Key("included_states")
      private java.util.List<String> includedStates;

      public PostCursor setCategories(java.util.List<String> categories) {
        this.categories = categories;
        return this;
      }

      public PostCursor setCursor(String cursor) {
        this.cursor = cursor;
        return this;
      }

      public PostCursor setIncludedStates(java.util.List<String> includedStates) {
        this.includedStates = includedStates;
        return this;
      }

      public PostCursor setLimit(Integer limit) {
        this.limit = limit;
        return this;
      }

      public PostCursor setSellerFilter(String sellerFilter) {
        this.sellerFilter = sellerFilter;
        return this;
      }

      public PostCursor setSorting(String sorting) {
        this.sorting = sorting;
        return this;
      }

      public PostCursor setFeaturedOnly(Boolean featuredOnly) {
        this.featuredOnly = featuredOnly;
        return this;
      }

    }

    /**
     * Fetches one chat thread. postUserId and id together select it, and the response is parsed as
     * a ChatThread.
     */
    public class MessageHistory extends PostApiRequest<ChatThread> {

      private static final String REST_PATH = "message/history";

      protected MessageHistory(Long postUserId, Long id) {
        super(PostApi.this, "GET", REST_PATH, null, ChatThread.class);
        this.postUserId = com.google.api.client.util.Preconditions.checkNotNull(postUserId, "Required parameter postUserId must be specified.");
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      }

      @Override
      public PostApi.Requests.MessageHistory set(String name, Object value) {
        return (PostApi.Requests.MessageHistory) super.set(name, value);
      }

      @com.google.api.client.util.Key("post_user_id")
      private Long postUserId;

      @com.google.api.client.util.Key
      private Long id;

    }

    /**
     * Lists chat histories as an ItemPage. latestMessageIds can be supplied only through set,
     * because no constructor argument or setter fills it.
     */
    public class MessageHistories extends PostApiRequest<ItemPage> {

      private static final String REST_PATH = "message/histories";

      protected MessageHistories() {
        super(PostApi.this, "GET", REST_PATH, null, ItemPage.class);
      }

      @Override
      public PostApi.Requests.MessageHistories set(String name, Object value) {
        return (PostApi.Requests.MessageHistories) super.set(name, value);
      }

      @com.google.api.client.util.Key("latest_message_ids")
      private java.util.List<Long> latestMessageIds;

    }

    /**
     * GET with paging and an included-states filter. All three values are optional, so a bare
     * request is valid.
     */
    public class ImportPosts extends PostApiRequest<PostPage> {

      private static final String REST_PATH = "posts/import";

      protected ImportPosts() {
        super(PostApi.this, "GET", REST_PATH, null, PostPage.class);
      }

      @Override
      public PostApi.Requests.ImportPosts set(String name, Object value) {
        return (PostApi.Requests.ImportPosts) super.set(name, value);
      }

      @com.google.api.client.util.Key
      private String cursor;

      public ImportPosts setCursor(String cursor) {
        this.cursor = cursor;
        return this;
      }

      @com.google.api.client.util.Key("included_states")
      private java.util.List<String> includedStates;

      public ImportPosts setIncludedStates(java.util.List<String> includedStates) {
        this.includedStates = includedStates;
        return this;
      }

      @com.google.api.client.util.Key
      private Integer limit;

      public ImportPosts setLimit(Integer limit) {
        this.limit = limit;
        return this;
      }

    }

    /**
     * Lists the comments of one post. The class has no cursor or limit fields; extra parameters
     * would need set.
     */
    public class Comments extends PostApiRequest<CommentPage> {

      private static final String REST_PATH = "comments";

      protected Comments(Long id) {
        super(PostApi.this, "GET", REST_PATH, null, CommentPage.class);
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      }

      @Override
      public PostApi.Requests.Comments set(String name, Object value) {
        return (PostApi.Requests.Comments) super.set(name, value);
      }

      @com.google.api.client.util.Key
      private Long id;

    }

    /**
     * Like or unlike one post and return its updated VisitStats. Both values are required, so the
     * choice must always be explicit.
     */
    public class PostLike extends PostApiRequest<VisitStats> {

      private static final String REST_PATH = "like";

      protected PostLike(Long id, Boolean like) {
        super(PostApi.this, "POST", REST_PATH, null, VisitStats.class);
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
        this.like = com.google.api.client.util.Preconditions.checkNotNull(like, "Required parameter like must be specified.");
      }

      @Override
      public PostApi.Requests.PostLike set(String name, Object value) {
        return (PostApi.Requests.PostLike) super.set(name, value);
      }

      @com.google.api.client.util.Key
      private Long id;

      @com.google.api.client.util.Key
      private Boolean like;

    }

    /**
     * Invites a user to, or removes them from, the chat of a post, depending on invite. Nothing is
     * parsed from the response.
     */
    public class ChatInvite extends PostApiRequest<Void> {

      private static final String REST_PATH = "chat/invite";

      protected ChatInvite(Long postId, Long userId, Boolean invite) {
        super(PostApi.this, "POST", REST_PATH, null, Void.class);
        this.postId = com.google.api.client.util.Preconditions.checkNotNull(postId, "Required parameter postId must be specified.");
        this.userId = com.google.api.client.util.Preconditions.checkNotNull(userId, "Required parameter userId must be specified.");
        this.invite = com.google.api.client.util.Preconditions.checkNotNull(invite, "Required parameter invite must be specified.");
      }

      @Override
      public PostApi.Requests.ChatInvite set(String name, Object value) {
        return (PostApi.Requests.ChatInvite) super.set(name, value);
      }

      @com.google.api.client.util.Key("post_id")
      private Long postId;

      @com.google.api.client.util.Key("user_id")
      private Long userId;

      @com.google.api.client.util.Key
      private Boolean invite;

    }

    /**
     * Takes no parameters and reads the wallet balance, parsed as a Wallet.
     */
    public class PaymentBalance extends PostApiRequest<Wallet> {

      private static final String REST_PATH = "swapitpayment/balance";

      protected PaymentBalance() {
        super(PostApi.this, "GET", REST_PATH, null, Wallet.class);
      }

      @Override
      public PostApi.Requests.PaymentBalance set(String name, Object value) {
        return (PostApi.Requests.PaymentBalance) super.set(name, value);
      }

    }

    /**
     * Despite the verb-like name, this request is a GET that reads the PostSale for one post and
     * user pair.
     */
    public class PostRequest extends PostApiRequest<PostSale> {

      private static final String REST_PATH = "request";

      protected PostRequest(Long postId, Long userId) {
        super(PostApi.this, "GET", REST_PATH, null, PostSale.class);
        this.postId = com.google.api.client.util.Preconditions.checkNotNull(postId, "Required parameter postId must be specified.");
        this.userId = com.google.api.client.util.Preconditions.checkNotNull(userId, "Required parameter userId must be specified.");
      }

      @Override
      public PostApi.Requests.PostRequest set(String name, Object value) {
        return (PostApi.Requests.PostRequest) super.set(name, value);
      }

      @com.google.api.client.util.Key("post_id")
      private Long postId;

      @com.google.api.client.util.Key("user_id")
      private Long userId;

    }

    /**
     * GET of a PostSale for one post id, on the payment path.
     */
    public class PaymentPre extends PostApiRequest<PostSale> {

      private static final String REST_PATH = "swapitpayment/pre";

      protected PaymentPre(Long id) {
        super(PostApi.this, "GET", REST_PATH, null, PostSale.class);
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      }

      @Override
      public PostApi.Requests.PaymentPre set(String name, Object value) {
        return (PostApi.Requests.PaymentPre) super.set(name, value);
      }

      @com.google.api.client.util.Key
      private Long id;

    }

    /**
     * Fetches a single post by id.
     */
    public class GetPost extends PostApiRequest<Post> {

      private static final String REST_PATH = "get";

      protected GetPost(Long id) {
        super(PostApi.this, "GET", REST_PATH, null, Post.class);
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      }

      @Override
      public PostApi.Requests.GetPost set(String name, Object value) {
        return (PostApi.Requests.GetPost) super.set(name, value);
      }

      @com.google.api.client.util.Key
      private Long id;

    }

    /**
     * Fetches one comment. Both the post id and the comment id are required, sent as post_id and
     * comment_id.
     */
    public class GetComment extends PostApiRequest<Comment> {

      private static final String REST_PATH = "comment";

      protected GetComment(Long postId, Long commentId) {
        super(PostApi.this, "GET", REST_PATH, null, Comment.class);
        this.postId = com.google.api.client.util.Preconditions.checkNotNull(postId, "Required parameter postId must be specified.");
        this.commentId = com.google.api.client.util.Preconditions.checkNotNull(commentId, "Required parameter commentId must be specified.");
      }

      @Override
      public PostApi.Requests.GetComment set(String name, Object value) {
        return (PostApi.Requests.GetComment) super.set(name, value);
      }

      @com.google.api.client.util.Key("post_id")
      private Long postId;

      @com.google.api.client.util.Key("comment_id")
      private Long commentId;

    }

    /**
     * Features a post. coupon and until are optional, and until is a Long whose unit is not set by
     * this code. The response is Void.
     */
    public class Feature extends PostApiRequest<Void> {

      private static final String REST_PATH = "feature";

      protected Feature(Long id) {
        super(PostApi.this, "POST", REST_PATH, null, Void.class);
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      }

      @Override
      public PostApi.Requests.Feature set(String name, Object value) {
        return (PostApi.Requests.Feature) super.set(name, value);
      }

      @com.google.api.client.util.Key
      private String coupon;

      @com.google.api.client.util.Key
      private Long until;

      @com.google.api.client.util.Key
      private Long id;

      public Feature setCoupon(String coupon) {
        this.coupon = coupon;
        return this;
      }

      public Feature setUntil(Long until) {
        this.until = until;
        return this;
      }

    }

    /**
     * Deletes a post by id with the DELETE verb. No response body is parsed.
     */
    public class Delete extends PostApiRequest<Void> {

      private static final String REST_PATH = "delete";

      protected Delete(Long id) {
        super(PostApi.this, "DELETE", REST_PATH, null, Void.class);
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      }

      @Override
      public PostApi.Requests.Delete set(String name, Object value) {
        return (PostApi.Requests.Delete) super.set(name, value);
      }

      @com.google.api.client.util.Key
      private Long id;

    }

    /**
     * The path keeps its mixed case exactly as written. The request needs the code, the comment id
     * and the post id.
     */
    public class DeleteCommentByCode extends PostApiRequest<Void> {

      private static final String REST_PATH = "deleteCommentByCode";

      protected DeleteCommentByCode(String code, Long commentId, Long id) {
        super(PostApi.this, "DELETE", REST_PATH, null, Void.class);
        this.code = com.google.api.client.util.Preconditions.checkNotNull(code, "Required parameter code must be specified.");
        this.commentId = com.google.api.client.util.Preconditions.checkNotNull(commentId, "Required parameter commentId must be specified.");
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      }

      @Override
      public PostApi.Requests.DeleteCommentByCode set(String name, Object value) {
        return (PostApi.Requests.DeleteCommentByCode) super.set(name, value);
      }

      @com.google.api.client.util.Key
      private String code;

      @com.google.api.client.util.Key("comment_id")
      private Long commentId;

      @com.google.api.client.util.Key
      private Long id;

    }

    /**
     * POST that returns a StringValue for the given post id.
     */
    public class CreateUpload extends PostApiRequest<StringValue> {

      private static final String REST_PATH = "create/upload";

      protected CreateUpload(Long id) {
        super(PostApi.this, "POST", REST_PATH, null, StringValue.class);
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      }

      @Override
      public PostApi.Requests.CreateUpload set(String name, Object value) {
        return (PostApi.Requests.CreateUpload) super.set(name, value);
      }

      @com.google.api.client.util.Key
      private Long id;

    }

    /**
     * Creates a payment for post id from a token and its type, sent as token_type and token, and
     * returns the resulting Sale.
     */
    public class PaymentCreate extends PostApiRequest<Sale> {

      private static final String REST_PATH = "swapitpayment/create";

      protected PaymentCreate(String tokenType, String token, Long id) {
        super(PostApi.this, "POST", REST_PATH, null, Sale.class);
        this.tokenType = com.google.api.client.util.Preconditions.checkNotNull(tokenType, "Required parameter tokenType must be specified.");
        this.token = com.google.api.client.util.Preconditions.checkNotNull(token, "Required parameter token must be specified.");
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      }

      @Override
      public PostApi.Requests.PaymentCreate set(String name, Object value) {
        return (PostApi.Requests.PaymentCreate) super.set(name, value);
      }

      @com.google.api.client.util.Key("token_type")
      private String tokenType;

      @com.google.api.client.util.Key
      private String token;

      @com.google.api.client.util.Key
      private Long id;

    }

    /**
     * The only request here with a body. The LocationList passed in goes out as content, and the
     * remaining values are parameters. language and condition are optional here, unlike in
     * PostUpdate.
     */
    public class CreatePost extends PostApiRequest<Post> {

      private static final String REST_PATH = "create";

      protected CreatePost(String description, String title, Double price, LocationList content) {
        // Unlike every other request, content is passed to the base instead of null. A null
        // LocationList is accepted here and simply yields a request without that object.
        super(PostApi.this, "POST", REST_PATH, content, Post.class);
        this.description = com.google.api.client.util.Preconditions.checkNotNull(description, "Required parameter description must be specified.");
        this.title = com.google.api.client.util.Preconditions.checkNotNull(title, "Required parameter title must be specified.");
        this.price = com.google.api.client.util.Preconditions.checkNotNull(price, "Required parameter price must be specified.");
      }

      @Override
      public PostApi.Requests.CreatePost set(String name, Object value) {
        return (PostApi.Requests.CreatePost) super.set(name, value);
      }

      @com.google.api.client.util.Key
      private String category;

      @com.google.api.client.util.Key
      private String description;

      /**
       * Has no setter. It can be filled only through set("neighborhood", value).
       */
      @com.google.api.client.util.Key
      private String neighborhood;

      @com.google.api.client.util.Key("premium_features")
      private java.util.List<String> premiumFeatures;

      @com.google.api.client.util.Key
      private String language;

      @com.google.api.client.util.Key("currency_code")
      private String currencyCode;

      @com.google.api.client.util.Key
      private String title;

      @com.google.api.client.util.Key
      private Double price;

      @com.google.api.client.util.Key
      private String condition;

      public CreatePost setCategory(String category) {
        this.category = category;
        return this;
      }

      public CreatePost setLanguage(String language) {
        this.language = language;
        return this;
      }

      public CreatePost setPremiumFeatures(java.util.List<String> premiumFeatures) {
        this.premiumFeatures = premiumFeatures;
        return this;
      }

      public CreatePost setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
      }

      public CreatePost setCondition(String condition) {
        this.condition = condition;
        return this;
      }

    }

    /**
     * Marks interest in a post on or off and returns the resulting PostSale.
     */
    public class InterestChange extends PostApiRequest<PostSale> {

      private static final String REST_PATH = "interest/change";

      protected InterestChange(Boolean interested, Long id) {
        super(PostApi.this, "POST", REST_PATH, null, PostSale.class);
        this.interested = com.google.api.client.util.Preconditions.checkNotNull(interested, "Required parameter interested must be specified.");
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      }

      @Override
      public PostApi.Requests.InterestChange set(String name, Object value) {
        return (PostApi.Requests.InterestChange) super.set(name, value);
      }

      @com.google.api.client.util.Key
      private Boolean interested;

      @com.google.api.client.util.Key
      private Long id;

    }

    /**
     * Shares a post. profileId, messageId and type are required strings, typeId and typeName are
     * optional, and the created Notification is returned.
     */
    public class ShareAdd extends PostApiRequest<Notification> {

      private static final String REST_PATH = "shares/add";

      protected ShareAdd(String profileId, String messageId, String type, Long id) {
        super(PostApi.this, "POST", REST_PATH, null, Notification.class);
        this.profileId = com.google.api.client.util.Preconditions.checkNotNull(profileId, "Required parameter profileId must be specified.");
        this.messageId = com.google.api.client.util.Preconditions.checkNotNull(messageId, "Required parameter messageId must be specified.");
        this.type = com.google.api.client.util.Preconditions.checkNotNull(type, "Required parameter type must be specified.");
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      }

      @Override
      public PostApi.Requests.ShareAdd set(String name, Object value) {
        return (PostApi.Requests.ShareAdd) super.set(name, value);
      }

      @com.google.api.client.util.Key("type_id")
      private String typeId;

      @com.google.api.client.util.Key("type_name")
      private String typeName;

      @com.google.api.client.util.Key("profile_id")
      private String profileId;

      @com.google.api.client.util.Key("message_id")
      private String messageId;

      @com.google.api.client.util.Key
      private String type;

      @com.google.api.client.util.Key
      private Long id;

      public ShareAdd setTypeId(String typeId) {
        this.typeId = typeId;
        return this;
      }

      public ShareAdd setTypeName(String typeName) {
        this.typeName = typeName;
        return this;
      }

    }

    /**
     * Adds a comment with the given text to post id. The text is only null-checked, so an empty
     * string passes.
     */
    public class CommentAdd extends PostApiRequest<Comment> {

      private static final String REST_PATH = "comment/add";

      protected CommentAdd(String text, Long id) {
        super(PostApi.this, "POST", REST_PATH, null, Comment.class);
        this.text = com.google.api.client.util.Preconditions.checkNotNull(text, "Required parameter text must be specified.");
        this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
      }

      @Override
      public PostApi.Requests.CommentAdd set(String name, Object value) {
        return (PostApi.Requests.CommentAdd) super.set(name, value);
      }

      @com.google.api.client.util.Key
      private String text;

      @com.google.api.client.util.Key
      private Long id;

    }

  }

  /**
   * Holds everything needed to create a PostApi. The fluent overrides below return this subtype so
   * that configuration calls can be chained before build().
   */
  public static final class Builder extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {

    /**
     * Creates a builder for the post API.
     *
     * @param transport HTTP transport
     * @param jsonFactory JSON factory
     * @param httpRequestInitializer HTTP request initializer
     */
    public Builder(com.google.api.client.http.HttpTransport transport, com.google.api.client.json.JsonFactory jsonFactory, com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
      // Supplies the default root URL and the post/v1/ service path, which request paths such as
      // get or comment/add are appended to. The final false turns off the library's legacy
      // data-wrapper JSON format.
      super(
          transport,
          jsonFactory,
          "https://post-backend.example/_ah/api/",
          "post/v1/",
          httpRequestInitializer,
          false);
    }

    /** Builds a new instance of {@link PostApi}. */
    public PostApi build() {
      // Each call creates a separate client from the builder's current settings. Changing the
      // builder afterwards does not alter clients already built.
      return new PostApi(this);
    }

    @Override
    public PostApi.Builder setRootUrl(String rootUrl) {
      // Narrows the return type only. A different root URL, for example a local test server,
      // replaces the default passed in the constructor.
      return (PostApi.Builder) super.setRootUrl(rootUrl);
    }

    @Override
    public PostApi.Builder setServicePath(String servicePath) {
      // Narrows the return type. A new service path changes the prefix placed before every
      // request's relative path.
      return (PostApi.Builder) super.setServicePath(servicePath);
    }

    @Override
    public PostApi.Builder setGoogleClientRequestInitializer(com.google.api.client.googleapis.services.GoogleClientRequestInitializer googleClientRequestInitializer) {
      // The initializer set here is the one the client's initialize applies to every request
      // produced by the Requests factory.
      return (PostApi.Builder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
    }

  }
}
