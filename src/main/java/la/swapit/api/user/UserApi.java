/*
 * Builds typed HTTP calls for a user service on top of the Google API JSON client library. A
 * UserApi comes from its Builder, which fixes the transport, the JSON factory, a default root URL
 * and the user/v1/ service path. requests() hands out a Requests object whose factory methods each
 * create one request object, pass it through the client's initialize hook and return it, so
 * optional setters can be chained before it is sent. Every request type is an inner class bound to
 * its enclosing UserApi, so it always uses that client's URLs and settings. Required arguments are
 * null-checked inside the request constructor, before initialize runs; optional values are added
 * afterwards through setters that return the same request.
 */
package la.swapit.api.user;

import java.util.List;

import la.swapit.api.Banner;
import la.swapit.api.BannerPage;
import la.swapit.api.CodePage;
import la.swapit.api.FeedPage;
import la.swapit.api.Follow;
import la.swapit.api.Friends;
import la.swapit.api.GroupPage;
import la.swapit.api.Invitation;
import la.swapit.api.InviteCode;
import la.swapit.api.LocationPage;
import la.swapit.api.NotificationPage;
import la.swapit.api.Place;
import la.swapit.api.Purchase;
import la.swapit.api.ReviewPage;
import la.swapit.api.SearchAlert;
import la.swapit.api.SubscriptionPage;
import la.swapit.api.User;
import la.swapit.api.UserAccount;
import la.swapit.api.Value;

/**
 * Client shared by every request it creates: it is the owner handed to each request constructor as
 * UserApi.this, so all calls made through one instance use the transport, JSON factory and URLs
 * chosen on its Builder.
 */
public class UserApi 
	extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient {
	
	// Fails early when the bundled google-api-client is too old for this API.
	static {
		// Runs once, when the class is first loaded. With library version 1.14 the minor-version
		// test fails, and any 2.x release fails the major-version test. checkState then throws
		// IllegalStateException with the running version filled into %s, and because it is thrown
		// in a static initializer it surfaces as ExceptionInInitializerError, so the class cannot
		// be used at all.
		com.google.api.client.util.Preconditions.checkState(
				com.google.api.client.googleapis.GoogleUtils.MAJOR_VERSION == 1
				&& com.google.api.client.googleapis.GoogleUtils.MINOR_VERSION >= 15,
				"You are currently running with version %s of google-api-client. You need at least version 1.15 of google-api-client to run version 1.22.0 of the user library.",
				com.google.api.client.googleapis.GoogleUtils.VERSION);
	}
	
	/**
	 * 
	 * Builder for UserApi.
	 * 
	 */
	public static final class Builder 
		extends com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient.Builder {
      
		/**
		 * Fixes the default root URL and the service path user/v1/. The root plus this path prefix
		 * every relative path named by the request classes, so a promotions request resolves to
		 * .../user/v1/promotions. The trailing false tells the base builder not to use the legacy
		 * data wrapper around JSON payloads.
		 */
		public Builder(
				com.google.api.client.http.HttpTransport transport, 
				com.google.api.client.json.JsonFactory jsonFactory, 
				com.google.api.client.http.HttpRequestInitializer httpRequestInitializer) {
			super(transport, jsonFactory, "https://boxwood-pillar-826.appspot.com/_ah/api/", "user/v1/", httpRequestInitializer, false);
		}

		/**
		 * Each call yields a separate client built from the builder's current settings.
		 */
		@Override
		public UserApi build() {
			return new UserApi(this);
		}

		/**
		 * Overridden only to narrow the return type, so chained calls keep the UserApi.Builder
		 * type. The cast holds because the base setter returns the same builder.
		 */
		@Override
		public UserApi.Builder setRootUrl(String rootUrl) {
			return (UserApi.Builder) super.setRootUrl(rootUrl);
		}

		@Override
		public UserApi.Builder setServicePath(String servicePath) {
			return (UserApi.Builder) super.setServicePath(servicePath);
		}

		/**
		 * The initializer set here is applied to each request during the client's initialize step,
		 * which every factory method in Requests calls before returning.
		 */
		@Override
		public UserApi.Builder setGoogleClientRequestInitializer(
				com.google.api.client.googleapis.services.GoogleClientRequestInitializer httpRequestInitializer) {
			return (UserApi.Builder) super.setGoogleClientRequestInitializer(httpRequestInitializer);
		}
		
	}
	
    /**
     * Package-private, so outside this package a client can only be obtained through
     * Builder.build.
     */
    UserApi(UserApi.Builder builder) {
        super(builder);
    }
	
	/**
	 * Hook invoked by every Requests factory method on the freshly built request. It adds nothing
	 * to the base class, which applies the Builder's GoogleClientRequestInitializer if one was
	 * set. Anything that every call needs, such as shared headers or keys, would go here.
	 */
	@Override
	protected void initialize(
			com.google.api.client.googleapis.services.AbstractGoogleClientRequest<?> googleClientRequest)
					throws java.io.IOException {
		super.initialize(googleClientRequest);
	}

	/**
	 * Returns a new Requests each call. It has no fields of its own, so instances can be kept or
	 * discarded freely, and all of them reach this same client through the enclosing instance.
	 */
	public Requests requests() {
		return new Requests();
	}

	/**
	 * 
	 * Requests for user services.
	 * 
	 */
	public class Requests {
		
	    /**
	     * 
	     * List all promotions
	     * 
	     */
	    public ListPromotionsRequest listPromotions() 
	    		throws java.io.IOException {
	        // Every factory method follows the same three steps: construct, initialize, return.
	        // Skipping initialize would leave the request without the client-wide request
	        // initializer. Constructor checks come first, so a bad argument throws before
	        // initialize is reached.
	        ListPromotionsRequest request = new ListPromotionsRequest();
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * GET on promotions. The reply is parsed into BannerPage, and the only parameter is an
		 * optional after value.
		 */
		public class ListPromotionsRequest extends ApiRequest<BannerPage> {
			
			/**
			 * A Key annotation with no name maps the field under its Java name, here after. Where
			 * a name is given, as search_term below, that name is used in place of the field name.
			 */
			@com.google.api.client.util.Key
			private java.lang.Long after;
			
			protected ListPromotionsRequest() {
				super(UserApi.this, "GET", "promotions", null, BannerPage.class);
			}
			
			/**
			 * Returns this, so optional values can be chained before the request is sent.
			 */
			public ListPromotionsRequest setAfter(java.lang.Long after) {
				this.after = after;
				return this;
			}

			/**
			 * Same narrowing as in the Builder. The inherited set assigns a value by its parameter
			 * name, and the cast only keeps the returned object typed as ListPromotionsRequest so
			 * the chain can go on.
			 */
			@Override
			public ListPromotionsRequest set(String name, Object value) {
				return (ListPromotionsRequest) super.set(name, value);
			}				
			
		}

	    public ListFriendsRequest listFriends() 
	    		throws java.io.IOException {
	        ListFriendsRequest request = new ListFriendsRequest();
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * GET on friends with no parameters at all; the reply is parsed into Friends.
		 */
		public class ListFriendsRequest extends ApiRequest<Friends> {
			
			protected ListFriendsRequest() {
				super(UserApi.this, "GET", "friends", null, Friends.class);
			}
			
			@Override
			public ListFriendsRequest set(String name, Object value) {
				return (ListFriendsRequest) super.set(name, value);
			}				
			
		}
	    
	    public ListFacebookGroupsRequest listFacebookGroups() 
	    		throws java.io.IOException {
	        ListFacebookGroupsRequest request = new ListFacebookGroupsRequest();
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * GET on a groups sub-path with no parameters; the reply is parsed into GroupPage.
		 */
		public class ListFacebookGroupsRequest extends ApiRequest<GroupPage> {
			
			protected ListFacebookGroupsRequest() {
				super(UserApi.this, "GET", "groups/facebook", null, GroupPage.class);
			}
		
			@Override
			public ListFacebookGroupsRequest set(String name, Object value) {
				return (ListFacebookGroupsRequest) super.set(name, value);
			}				
			
		}
	    
	    public ListCouponsRequest listCoupons() 
	    		throws java.io.IOException {
	        ListCouponsRequest request = new ListCouponsRequest();
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * Paged listing under the admin path. cursor and limit are both optional and independent:
		 * either can be set without the other, or neither.
		 */
		public class ListCouponsRequest extends ApiRequest<CodePage> {
			
			@com.google.api.client.util.Key
			private String cursor;

			@com.google.api.client.util.Key
			private java.lang.Integer limit;
			
			protected ListCouponsRequest() {
				super(UserApi.this, "GET", "admin/coupons", null, CodePage.class);
			}
			
			public ListCouponsRequest setCursor(String cursor) {
				this.cursor = cursor;
				return this;
			}

			public ListCouponsRequest setLimit(java.lang.Integer limit) {
				this.limit = limit;
				return this;
			}

			@Override
			public ListCouponsRequest set(String name, Object value) {
				return (ListCouponsRequest) super.set(name, value);
			}				
			
		}

	    public GetByIdRequest getById() 
	    		throws java.io.IOException {
	        GetByIdRequest request = new GetByIdRequest();
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * id is not null-checked, so unlike the constructor-checked requests further down, this
		 * one can be built and returned without setId ever being called.
		 */
		public class GetByIdRequest extends ApiRequest<User> {
			
			@com.google.api.client.util.Key
			private java.lang.Long id;
			
			protected GetByIdRequest() {
				super(UserApi.this, "GET", "get", null, User.class);
			}
			
			public GetByIdRequest setId(java.lang.Long id) {
				this.id = id;
				return this;
			}

			@Override
			public GetByIdRequest set(String name, Object value) {
				return (GetByIdRequest) super.set(name, value);
			}				
			
		}

	    public ListInAppProductsRequest listInAppProducts() 
	    		throws java.io.IOException {
	        ListInAppProductsRequest request = new ListInAppProductsRequest();
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * GET with no parameters; the reply is parsed into SubscriptionPage.
		 */
		public class ListInAppProductsRequest extends ApiRequest<SubscriptionPage> {

			protected ListInAppProductsRequest() {
				super(UserApi.this, "GET", "inappproducts", null, SubscriptionPage.class);
			}
			
			@Override
			public ListInAppProductsRequest set(String name, Object value) {
				return (ListInAppProductsRequest) super.set(name, value);
			}				

		}					
		
	    public AddAlertRequest addAlert(
	    		String searchTerm) 
	    		throws java.io.IOException {
	        AddAlertRequest request = new AddAlertRequest(searchTerm);
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * POST carrying one required value, keyed as search_term rather than by its Java name
		 * searchTerm, and no optional fields.
		 */
		public class AddAlertRequest extends ApiRequest<SearchAlert> {

			@com.google.api.client.util.Key("search_term")
			private String searchTerm;

			protected AddAlertRequest(String searchTerm) {
				super(UserApi.this, "POST", "alert/add", null, SearchAlert.class);
				// checkNotNull returns its argument when it is non-null and otherwise throws
				// NullPointerException with the given message. A null term therefore makes
				// addAlert throw before initialize runs, and no request object is returned.
				this.searchTerm = com.google.api.client.util.Preconditions.checkNotNull(searchTerm, "Required parameter searchTerm must be specified.");
			}
			
			@Override
			public AddAlertRequest set(String name, Object value) {
				return (AddAlertRequest) super.set(name, value);
			}				
			
		}					
		
	    public ListLocationUsersRequest listLocationUsers(java.lang.Double lat, java.lang.Double lon, com.google.api.client.util.DateTime after) 
	    		throws java.io.IOException {
	        ListLocationUsersRequest request = new ListLocationUsersRequest(lat, lon, after);
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * Three values are fixed at construction (lat, lon, after); cursor and limit stay optional
		 * and are added through setters.
		 */
		public class ListLocationUsersRequest extends ApiRequest<LocationPage> {

			@com.google.api.client.util.Key
			private String cursor;

			@com.google.api.client.util.Key
			private Integer limit;

			@com.google.api.client.util.Key
			private java.lang.Double lat;

			@com.google.api.client.util.Key
			private java.lang.Double lon;

			/**
			 * DateTime is written by the library in RFC 3339 text form, not as a number of
			 * milliseconds.
			 */
			@com.google.api.client.util.Key
			private com.google.api.client.util.DateTime after;

			/**
			 * Parameters arrive in the order lat, then lon, which is the reverse of
			 * AddLocationRequest.
			 */
			protected ListLocationUsersRequest(java.lang.Double lat, java.lang.Double lon, com.google.api.client.util.DateTime after) {
				super(UserApi.this, "GET", "admin/location/users", null, LocationPage.class);
				// The checks run in statement order, so if lat and lon are both null the exception
				// message names lat.
				this.lat = com.google.api.client.util.Preconditions.checkNotNull(lat, "Required parameter lat must be specified.");
				this.lon = com.google.api.client.util.Preconditions.checkNotNull(lon, "Required parameter lon must be specified.");
				this.after = com.google.api.client.util.Preconditions.checkNotNull(after, "Required parameter after must be specified.");
			}
			
			public ListLocationUsersRequest setLimit(Integer limit) {
				this.limit = limit;
				return this;
			}

			public ListLocationUsersRequest setCursor(String cursor) {
				this.cursor = cursor;
				return this;
			}

			@Override
			public ListLocationUsersRequest set(String name, Object value) {
				return (ListLocationUsersRequest) super.set(name, value);
			}				
			
		}
		
	    public ListBulletinsRequest listBulletins(Integer limit) 
	    		throws java.io.IOException {
	        ListBulletinsRequest request = new ListBulletinsRequest(limit);
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * limit is required here, unlike in ListCouponsRequest where it is optional, so only
		 * cursor can be added later.
		 */
		public class ListBulletinsRequest extends ApiRequest<NotificationPage> {

			@com.google.api.client.util.Key
			private String cursor;

			@com.google.api.client.util.Key
			private Integer limit;
			
			protected ListBulletinsRequest(Integer limit) {
				super(UserApi.this, "GET", "admin/bulletins", null, NotificationPage.class);
				this.limit = com.google.api.client.util.Preconditions.checkNotNull(limit, "Required parameter limit must be specified.");
			}
			
			public ListBulletinsRequest setCursor(String cursor) {
				this.cursor = cursor;
				return this;
			}

			@Override
			public ListBulletinsRequest set(String name, Object value) {
				return (ListBulletinsRequest) super.set(name, value);
			}				
			
		}
		
	    public GetUsersByEmailRequest getUsersByEmail(List<String> emails) 
	    		throws java.io.IOException {
	        GetUsersByEmailRequest request = new GetUsersByEmailRequest(emails);
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * GET keyed as emails; the reply is parsed into ReviewPage.
		 */
		public class GetUsersByEmailRequest extends ApiRequest<ReviewPage> {
			
			@com.google.api.client.util.Key
			private List<String> emails;
			
			protected GetUsersByEmailRequest(List<String> emails) {
				super(UserApi.this, "GET", "users/email", null, ReviewPage.class);
				// Only a null list is rejected; an empty list passes the check. The caller's list
				// reference is stored as given, so changing that list afterwards changes what this
				// request holds.
				this.emails = com.google.api.client.util.Preconditions.checkNotNull(emails, "Required parameter emails must be specified.");
			}
			
			@Override
			public GetUsersByEmailRequest set(String name, Object value) {
				return (GetUsersByEmailRequest) super.set(name, value);
			}				
			
		}
		
	    public ListFollowingRequest listFollowing(Long id) 
	    		throws java.io.IOException {
	        ListFollowingRequest request = new ListFollowingRequest(id);
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * Same shape as ListFollowersRequest: required id, optional cursor and limit. Only the
		 * path, following, differs.
		 */
		public class ListFollowingRequest extends ApiRequest<FeedPage> {

			@com.google.api.client.util.Key
			private String cursor;

			@com.google.api.client.util.Key
			private java.lang.Integer limit;
			
			@com.google.api.client.util.Key
			private java.lang.Long id;

			protected ListFollowingRequest(Long id) {
				super(UserApi.this, "GET", "following", null, FeedPage.class);
				this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
			}
			
			public ListFollowingRequest setCursor(String cursor) {
				this.cursor = cursor;
				return this;
			}

			public ListFollowingRequest setLimit(java.lang.Integer limit) {
				this.limit = limit;
				return this;
			}

			@Override
			public ListFollowingRequest set(String name, Object value) {
				return (ListFollowingRequest) super.set(name, value);
			}				
			
		}
		
	    public ListFollowersRequest listFollowers(Long id) 
	    		throws java.io.IOException {
	        ListFollowersRequest request = new ListFollowersRequest(id);
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * Mirrors ListFollowingRequest except for the path followers; both parse the reply into
		 * FeedPage.
		 */
		public class ListFollowersRequest extends ApiRequest<FeedPage> {

			@com.google.api.client.util.Key
			private String cursor;

			@com.google.api.client.util.Key
			private java.lang.Integer limit;

			@com.google.api.client.util.Key
			private java.lang.Long id;

			protected ListFollowersRequest(Long id) {
				super(UserApi.this, "GET", "followers", null, FeedPage.class);
				this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
			}
			
			public ListFollowersRequest setCursor(String cursor) {
				this.cursor = cursor;
				return this;
			}

			public ListFollowersRequest setLimit(java.lang.Integer limit) {
				this.limit = limit;
				return this;
			}

			@Override
			public ListFollowersRequest set(String name, Object value) {
				return (ListFollowersRequest) super.set(name, value);
			}				
			
		}					
		
	    public CheckCouponRequest checkCoupon(
	    		String code) 
	    		throws java.io.IOException {
	        CheckCouponRequest request = 
	        		new CheckCouponRequest(code);
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * POST to coupon/check with the required code. AddCouponRequest posts the same single
		 * field to an admin path and also parses the reply into InviteCode.
		 */
		public class CheckCouponRequest extends ApiRequest<InviteCode> {
			
			@com.google.api.client.util.Key
			private String code;
			
			protected CheckCouponRequest(String code) {
				super(UserApi.this, "POST", "coupon/check", null, InviteCode.class);
				this.code = com.google.api.client.util.Preconditions.checkNotNull(code, "Required parameter code must be specified.");
			}
			
			@Override
			public CheckCouponRequest set(String name, Object value) {
				return (CheckCouponRequest) super.set(name, value);
			}				
			
		}					

	    public ConfirmInviteRequest confirmInvite(String type, String id) 
	    		throws java.io.IOException {
	        ConfirmInviteRequest request = new ConfirmInviteRequest(type, id);
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * type and id are both Strings and both required. Passing them in swapped order still
		 * passes the null checks, so the order at the call site matters.
		 */
		public class ConfirmInviteRequest extends ApiRequest<Invitation> {
			
			@com.google.api.client.util.Key
			private String type;

			@com.google.api.client.util.Key
			private String id;
			
			protected ConfirmInviteRequest(String type, String id) {
				super(UserApi.this, "POST", "invite/confirm", null, Invitation.class);
				this.type = com.google.api.client.util.Preconditions.checkNotNull(type, "Required parameter type must be specified.");
				this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
			}
			
			@Override
			public ConfirmInviteRequest set(String name, Object value) {
				return (ConfirmInviteRequest) super.set(name, value);
			}				
			
		}					
		
	    /**
	     * Three required strings, all of the same type, in the order message, recipient,
	     * actionUrl. Swapped arguments are not detected.
	     */
	    public PushBulletinRequest pushBulletin(
	    		String message, String recipient, String actionUrl) 
	    		throws java.io.IOException {
	        PushBulletinRequest request = new PushBulletinRequest(message, recipient, actionUrl);
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * Void reply, so the caller gets no parsed object back. message, recipient and actionUrl
		 * are required; subMessage and pushDate are optional and keyed as sub_message and
		 * push_date.
		 */
		public class PushBulletinRequest extends ApiRequest<Void> {
			
			@com.google.api.client.util.Key
			private String message;

			@com.google.api.client.util.Key
			private String recipient;

			@com.google.api.client.util.Key("sub_message")
			private String subMessage;

			@com.google.api.client.util.Key("action_url")
			private String actionUrl;
			
			@com.google.api.client.util.Key("push_date")
			private com.google.api.client.util.DateTime pushDate;
			
			protected PushBulletinRequest(String message, String recipient, String actionUrl) {
				super(UserApi.this, "POST", "admin/push/bulletin", null, Void.class);
				this.message = com.google.api.client.util.Preconditions.checkNotNull(message, "Required parameter message must be specified.");
				this.recipient = com.google.api.client.util.Preconditions.checkNotNull(recipient, "Required parameter recipient must be specified.");
				this.actionUrl = com.google.api.client.util.Preconditions.checkNotNull(actionUrl, "Required parameter actionUrl must be specified.");
			}
			
			public PushBulletinRequest setSubMessage(String subMessage) {
				this.subMessage = subMessage;
				return this;
			}

			public PushBulletinRequest setPushDate(com.google.api.client.util.DateTime pushDate) {
				this.pushDate = pushDate;
				return this;
			}

			@Override
			public PushBulletinRequest set(String name, Object value) {
				return (PushBulletinRequest) super.set(name, value);
			}				
			
		}			
		
	    public CreateRequest create() 
	    		throws java.io.IOException {
	        CreateRequest request = new CreateRequest();
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * Both fields are optional, so create() alone sends a bare POST to create. device_id is
		 * the key used for deviceId.
		 */
		public class CreateRequest extends ApiRequest<User> {
			
			@com.google.api.client.util.Key
			private List<String> languages;

			@com.google.api.client.util.Key("device_id")
			private String deviceId;
			
			protected CreateRequest() {
				super(UserApi.this, "POST", "create", null, User.class);
			}
			
			public CreateRequest setLanguages(List<String> languages) {
				this.languages = languages;
				return this;
			}

			public CreateRequest setDeviceId(String deviceId) {
				this.deviceId = deviceId;
				return this;
			}

			@Override
			public CreateRequest set(String name, Object value) {
				return (CreateRequest) super.set(name, value);
			}				
			
		}					
		
	    public CreateUploadRequest createUpload() 
	    		throws java.io.IOException {
	        CreateUploadRequest request = new CreateUploadRequest();
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * POST to create/upload with no parameters; the reply is parsed into Value.
		 */
		public class CreateUploadRequest extends ApiRequest<Value> {
			
	    	protected CreateUploadRequest() {
				super(UserApi.this, "POST", "create/upload", null, Value.class);
			}
			                    

			@Override
			public CreateUploadRequest set(String name, Object value) {
				return (CreateUploadRequest) super.set(name, value);
			}				
			
		}						
		
	    public CheckInAppPurchaseRequest checkInAppPurchase() 
	    		throws java.io.IOException {
	        CheckInAppPurchaseRequest request = 
	        		new CheckInAppPurchaseRequest();
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * POST with no parameters and a Void reply. Any input it carries has to come from set or
		 * from the client's request initializer.
		 */
		public class CheckInAppPurchaseRequest extends ApiRequest<Void> {
			
			protected CheckInAppPurchaseRequest() {
				super(UserApi.this, "POST", "inapppurchase/check", null, Void.class);
			}
			
			@Override
			public CheckInAppPurchaseRequest set(String name, Object value) {
				return (CheckInAppPurchaseRequest) super.set(name, value);
			}				
			
		}					
		
	    public UpdateAccountRequest updateAccount() 
	    		throws java.io.IOException {
	        UpdateAccountRequest request = new UpdateAccountRequest();
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * PUT with three optional, independent settings. Each key differs from its Java name; for
		 * example locationProximity is keyed as location_proximity.
		 */
		public class UpdateAccountRequest extends ApiRequest<UserAccount> {
			
			@com.google.api.client.util.Key("location_proximity")
			private Integer locationProximity;

			@com.google.api.client.util.Key("newsletter_enabled")
			private Boolean newsletterEnabled;

			@com.google.api.client.util.Key("new_post_notification_enabled")
			private Boolean newPostNotificationEnabled;
			
			protected UpdateAccountRequest() {
				super(UserApi.this, "PUT", "account/update", null, UserAccount.class);
			}
			
			public UpdateAccountRequest setLocationProximity(Integer locationProximity) {
				this.locationProximity = locationProximity;
				return this;
			}

			public UpdateAccountRequest setNewsletterEnabled(Boolean newsletterEnabled) {
				this.newsletterEnabled = newsletterEnabled;
				return this;
			}

			public UpdateAccountRequest setNewPostNotificationEnabled(Boolean newPostNotificationEnabled) {
				this.newPostNotificationEnabled = newPostNotificationEnabled;
				return this;
			}

			@Override
			public UpdateAccountRequest set(String name, Object value) {
				return (UpdateAccountRequest) super.set(name, value);
			}				
			
		}
		
	    public GetAccountRequest getAccount() 
	    		throws java.io.IOException {
	        GetAccountRequest request = new GetAccountRequest();
	        initialize(request);
	        return request;
	    }
	    
		public class GetAccountRequest extends ApiRequest<UserAccount> {
			
			protected GetAccountRequest() {
				super(UserApi.this, "GET", "account", null, UserAccount.class);
			}
			
			@Override
			public GetAccountRequest set(String name, Object value) {
				return (GetAccountRequest) super.set(name, value);
			}				
			
		}		    
		    
	    public UpdateStateRequest updateState(String state, Long id) 
	    		throws java.io.IOException {
	        UpdateStateRequest request = new UpdateStateRequest(state, id);
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * Admin PUT that needs both state and id. Here id is a Long, while ConfirmInviteRequest's
		 * id is a String.
		 */
		public class UpdateStateRequest extends ApiRequest<User> {
			
			@com.google.api.client.util.Key
			private String state;

			@com.google.api.client.util.Key
			private Long id;

			protected UpdateStateRequest(String state, Long id) {
				super(UserApi.this, "PUT", "admin/update/state", null, User.class);
				this.state = com.google.api.client.util.Preconditions.checkNotNull(state, "Required parameter state must be specified.");
				this.id = com.google.api.client.util.Preconditions.checkNotNull(id, "Required parameter id must be specified.");
			}
			
			@Override
			public UpdateStateRequest set(String name, Object value) {
				return (UpdateStateRequest) super.set(name, value);
			}				
			
		}							
		
	    /**
	     * 
	     * Update an existing user.
	     * 
	     */
	    public UpdateRequest update() 
	    		throws java.io.IOException {
	        UpdateRequest request = new UpdateRequest();
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * addImage has no dedicated setter, so it can only be given through set with the key
		 * add_image. name and languages have setters and are optional.
		 */
		public class UpdateRequest extends ApiRequest<User> {
			
			@com.google.api.client.util.Key("add_image")
			private Boolean addImage;

			@com.google.api.client.util.Key
			private String name;

			@com.google.api.client.util.Key
			private List<String> languages;

			public UpdateRequest setName(String name) {
				this.name = name;
				return this;
			}

			public UpdateRequest setLanguages(List<String> languages) {
				this.languages = languages;
				return this;
			}

			protected UpdateRequest() {
				super(UserApi.this, "PUT", "update", null, User.class);
			}
			
			@Override
			public UpdateRequest set(String name, Object value) {
				return (UpdateRequest) super.set(name, value);
			}				
			
		}			

	    public RegisterNotificationRequest registerNotification(
	    		String regId) 
	    		throws java.io.IOException {
	        RegisterNotificationRequest request = new RegisterNotificationRequest(regId);
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * Only regId is required. oldRegId, language and platform are optional, and because their
		 * Key annotations carry no name they use their Java names as keys, for example oldRegId
		 * and not old_reg_id.
		 */
		public class RegisterNotificationRequest extends ApiRequest<Void> {
			
			@com.google.api.client.util.Key
			private String regId;

			@com.google.api.client.util.Key
			private String oldRegId;
	    
			@com.google.api.client.util.Key
			private String language;
			
			@com.google.api.client.util.Key
			private String platform;
			
			protected RegisterNotificationRequest(String regId) {
				super(UserApi.this, "POST", "notification/register", null, Void.class);
				this.regId = com.google.api.client.util.Preconditions.checkNotNull(regId, "Required parameter regId must be specified.");
			}
			
	    	public RegisterNotificationRequest setOldRegId(String oldRegId) {
				this.oldRegId = oldRegId;
				return this;
			}

	    	public RegisterNotificationRequest setLanguage(String language) {
				this.language = language;
				return this;
			}

	    	public RegisterNotificationRequest setPlatform(String platform) {
				this.platform = platform;
				return this;
			}

			@Override
			public RegisterNotificationRequest set(String name, Object value) {
				return (RegisterNotificationRequest) super.set(name, value);
			}				
			
		}							

	    /**
	     * 
	     * Add an in-app purchase
	     * 
	     */
	    public AddInAppPurchaseRequest addInAppPurchase(
	    		String sku, Value content) 
	    		throws java.io.IOException {
	        AddInAppPurchaseRequest request = 
	        		new AddInAppPurchaseRequest(sku, content);
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * One of only two requests that pass a body: content goes to the base constructor as the
		 * payload, while sku, orderId, token and data are separate keyed values. Only sku is
		 * checked; content is not null-checked.
		 */
		public class AddInAppPurchaseRequest extends ApiRequest<Purchase> {

			@com.google.api.client.util.Key("order_id")
			private String orderId;
	    
			@com.google.api.client.util.Key
			private String sku;

			@com.google.api.client.util.Key
			private String token;
			
			@com.google.api.client.util.Key
			private String data;
			       
			/**
			 * sku is checked after super has stored content, so a null sku throws even when
			 * content is valid.
			 */
			protected AddInAppPurchaseRequest(String sku, Value content) {
				super(UserApi.this, "POST", "inapppurchase/add", content, Purchase.class);
				this.sku = com.google.api.client.util.Preconditions.checkNotNull(sku, "Required parameter sku must be specified.");
			}

			public AddInAppPurchaseRequest setOrderId(String orderId) {
				this.orderId = orderId;
				return this;
			}

			public AddInAppPurchaseRequest setToken(String token) {
				this.token = token;
				return this;
			}

			public AddInAppPurchaseRequest setData(String data) {
				this.data = data;
				return this;
			}

			@Override
			public AddInAppPurchaseRequest set(String name, Object value) {
				return (AddInAppPurchaseRequest) super.set(name, value);
			}				
			
		}										
		
	    /**
	     * 
	     * Add an facebook account
	     * 
	     */
	    public AddFacebookAccountRequest addFacebookAccount(
	    		String token, String profileId) 
	    		throws java.io.IOException {
			AddFacebookAccountRequest request = 
					new AddFacebookAccountRequest(token, profileId);
			initialize(request);
	        return request;
	    }
	    
		/**
		 * POST to account/facebook/add. token and profileId are required, keyed as token and
		 * profile_id; oldToken is optional, keyed as old_token.
		 */
		public class AddFacebookAccountRequest extends ApiRequest<User> {

			@com.google.api.client.util.Key
			private String token;

			@com.google.api.client.util.Key("profile_id")
			private String profileId;
	    
			@com.google.api.client.util.Key("old_token")
			private String oldToken;
	    

			protected AddFacebookAccountRequest(String token, String profileId) {
				super(UserApi.this, "POST", "account/facebook/add", null, User.class);
				this.token = com.google.api.client.util.Preconditions.checkNotNull(token, "Required parameter token must be specified.");
				this.profileId = com.google.api.client.util.Preconditions.checkNotNull(profileId, "Required parameter profileId must be specified.");
			}

			public AddFacebookAccountRequest setOldToken(String oldToken) {
				this.oldToken = oldToken;
				return this;
			}
			
			@Override
			public AddFacebookAccountRequest set(String name, Object value) {
				return (AddFacebookAccountRequest) super.set(name, value);
			}				
			
		}				
		
	    public AddCouponRequest addCoupon(
	    		String code) 
	    		throws java.io.IOException {
	        AddCouponRequest request = 
	        		new AddCouponRequest(code);
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * Admin variant of CheckCouponRequest: the same required code, posted to admin/coupon/add.
		 */
		public class AddCouponRequest extends ApiRequest<InviteCode> {
			
			@com.google.api.client.util.Key
			private String code;
			
			protected AddCouponRequest(String code) {
				super(UserApi.this, "POST", "admin/coupon/add", null, InviteCode.class);
				this.code = 
						com.google.api.client.util.Preconditions.checkNotNull(code, "Required parameter code must be specified.");
			}
			
			@Override
			public AddCouponRequest set(String name, Object value) {
				return (AddCouponRequest) super.set(name, value);
			}				
			
		}					
		
	    public AddInvitesRequest addInvites(
	    		List<String> invitationIds, String type) 
	    		throws java.io.IOException {
	        AddInvitesRequest request = 
	        		new AddInvitesRequest(invitationIds, type);
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * invitationIds must be non-null but may be empty, and the list reference is stored as
		 * given. type is required as well; the reply is Void.
		 */
		public class AddInvitesRequest extends ApiRequest<Void> {
			
			@com.google.api.client.util.Key("invitation_ids")
			private List<String> invitationIds;
			
			@com.google.api.client.util.Key
			private String type;
			
			protected AddInvitesRequest(List<String> invitationIds, String type) {
				super(UserApi.this, "POST", "invites/add", null, Void.class);
				this.invitationIds = com.google.api.client.util.Preconditions.checkNotNull(invitationIds, "Required parameter invitationIds must be specified.");
				this.type = com.google.api.client.util.Preconditions.checkNotNull(type, "Required parameter type must be specified.");
			}
			
			@Override
			public AddInvitesRequest set(String name, Object value) {
				return (AddInvitesRequest) super.set(name, value);
			}				
			
		}					
		
	    public AddLocationRequest addLocation(
	    		Double lon, Double lat) 
	    		throws java.io.IOException {
	        AddLocationRequest request = 
	        		new AddLocationRequest(lon, lat);
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * The constructor takes lon before lat, the opposite of listLocationUsers. Swapped
		 * arguments still pass the checks, since both are Double. Five further fields are
		 * optional; location_id and name_or_device_id are the keys used for locationId and
		 * nameOrDeviceId.
		 */
		public class AddLocationRequest extends ApiRequest<Place> {
			
			@com.google.api.client.util.Key
			private Double lon;
			
			@com.google.api.client.util.Key
			private Double lat;
			
			@com.google.api.client.util.Key("location_id")
			private Long locationId;
			
			@com.google.api.client.util.Key
			private String description;
			
			@com.google.api.client.util.Key
			private String type;
			
			@com.google.api.client.util.Key("name_or_device_id")
			private String nameOrDeviceId;
			
			@com.google.api.client.util.Key
			private String context;
			
			protected AddLocationRequest(Double lon, Double lat) {
				super(UserApi.this, "POST", "location/add", null, Place.class);
				this.lon = com.google.api.client.util.Preconditions.checkNotNull(lon, "Required parameter lon must be specified.");
				this.lat = com.google.api.client.util.Preconditions.checkNotNull(lat, "Required parameter lat must be specified.");
			}
			
			public AddLocationRequest setDescription(String description) {
				this.description = description;
				return this;
			}

			public AddLocationRequest setType(String type) {
				this.type = type;
				return this;
			}

			public AddLocationRequest setNameOrDeviceId(String nameOrDeviceId) {
				this.nameOrDeviceId = nameOrDeviceId;
				return this;
			}

			public AddLocationRequest setContext(String context) {
				this.context = context;
				return this;
			}

			public AddLocationRequest setLocationId(Long locationId) {
				this.locationId = locationId;
				return this;
			}

			@Override
			public AddLocationRequest set(String name, Object value) {
				return (AddLocationRequest) super.set(name, value);
			}				
			
		}					
		
	    public AddPromotionRequest addPromotion(Banner banner) 
	    		throws java.io.IOException {
	        AddPromotionRequest request = 
	        		new AddPromotionRequest(banner);
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * The banner is both the payload sent and the type the reply is parsed into. There are no
		 * keyed parameters, and the banner is not null-checked.
		 */
		public class AddPromotionRequest extends ApiRequest<Banner> {
			
			protected AddPromotionRequest(Banner content) {
				super(UserApi.this, "POST", "admin/promotion/add", content, Banner.class);
			}
			
			@Override
			public AddPromotionRequest set(String name, Object value) {
				return (AddPromotionRequest) super.set(name, value);
			}				
			
		}						
		
	    /**
	     * 
	     * Follow a particular user
	     * 
	     */
	    public FollowRequest follow(Long userId) 
	    		throws java.io.IOException {
	        FollowRequest request = 
	        		new FollowRequest(userId);
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * follow and unfollow share the required key user_id. They differ in path and reply: this
		 * one parses a Follow, while unfollow returns Void.
		 */
		public class FollowRequest extends ApiRequest<Follow> {
			
			@com.google.api.client.util.Key("user_id")
			private Long userId;
			
			protected FollowRequest(Long userId) {
				super(UserApi.this, "POST", "follow", null, Follow.class);
				this.userId = com.google.api.client.util.Preconditions.checkNotNull(userId, "Required parameter userId must be specified.");
			}
			
			@Override
			public FollowRequest set(String name, Object value) {
				return (FollowRequest) super.set(name, value);
			}				
			
		}					
		
	    /**
	     * 
	     * Unfollow a particular user
	     * 
	     */
	    public UnfollowRequest unfollow(Long userId) 
	    		throws java.io.IOException {
	        UnfollowRequest request = 
	        		new UnfollowRequest(userId);
	        initialize(request);
	        return request;
	    }
	    
		public class UnfollowRequest extends ApiRequest<Void> {
			
			@com.google.api.client.util.Key("user_id")
			private Long userId;
			
			protected UnfollowRequest(Long userId) {
				super(UserApi.this, "POST", "unfollow", null, Void.class);
				this.userId = com.google.api.client.util.Preconditions.checkNotNull(userId, "Required parameter userId must be specified.");
			}
			
			@Override
			public UnfollowRequest set(String name, Object value) {
				return (UnfollowRequest) super.set(name, value);
			}				
			
		}					
		
	    /**
	     * 
	     * Delete an alert
	     * 
	     */
	    public DeleteAlertRequest deleteAlert(
	    		Long alertId) 
	    		throws java.io.IOException {
	        DeleteAlertRequest request = new DeleteAlertRequest(alertId);
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * Uses the DELETE method, the only request here that does. alert_id is the required key.
		 */
		public class DeleteAlertRequest extends ApiRequest<Void> {

			@com.google.api.client.util.Key("alert_id")
			private Long alertId;

			protected DeleteAlertRequest(Long alertId) {
				super(UserApi.this, "DELETE", "alert/delete", null, Void.class);
				this.alertId = com.google.api.client.util.Preconditions.checkNotNull(alertId, "Required parameter alertId must be specified.");
			}
			
			@Override
			public DeleteAlertRequest set(String name, Object value) {
				return (DeleteAlertRequest) super.set(name, value);
			}				
			
		}					

	    public MergeAccountRequest mergeAccount(
	    		String providerId, String token, String provider) 
	    		throws java.io.IOException {
	        MergeAccountRequest request = 
	        		new MergeAccountRequest(providerId, token, provider);
	        initialize(request);
	        return request;
	    }
	    
		/**
		 * All three values are required and are checked in the order providerId, token, provider,
		 * so the first null one decides the exception message. provider_id is the key used for
		 * providerId.
		 */
		public class MergeAccountRequest extends ApiRequest<User> {
			
			@com.google.api.client.util.Key("provider_id")
			private String providerId;
			
			@com.google.api.client.util.Key
			private String token;
			
			@com.google.api.client.util.Key
			private String provider;
			
			protected MergeAccountRequest(String providerId, String token, String provider) {
				super(UserApi.this, "POST", "account/merge", null, User.class);
				this.providerId = com.google.api.client.util.Preconditions.checkNotNull(providerId, "Required parameter providerId must be specified.");;
				this.token = com.google.api.client.util.Preconditions.checkNotNull(token, "Required parameter token must be specified.");;
				this.provider = com.google.api.client.util.Preconditions.checkNotNull(provider, "Required parameter provider must be specified.");;
			}
			
			@Override
			public MergeAccountRequest set(String name, Object value) {
				return (MergeAccountRequest) super.set(name, value);
			}				
			
		}	
	    
	}
	
}
