/*
 * Exposes the user API as static methods, each wrapping one request in an anonymous ApiTask whose
 * fetchData override delegates to a helper that builds, sends and checks the request, then calling
 * execute on that task. Authenticated requests share one UserApi.Requests cached in a static
 * field, while the email lookup builds a fresh client with createCredential's false flag. The
 * calls that return a profile (sign in, load, update) pass it to saveUser, which copies it into
 * the default SharedPreferences and posts EventBus events. saveUser uses the stored user id to
 * decide whether a profile belongs to the signed-in user, so signIn writes that id before saveUser
 * runs.
 */
package la.swapit.endpoint;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import de.greenrobot.event.EventBus;
import la.swapit.App;
import la.swapit.model.Location2;
import la.swapit.api.user.UserApi;
import la.swapit.api.BannerPage;
import la.swapit.api.FeedPage;
import la.swapit.api.Follow;
import la.swapit.api.Friends;
import la.swapit.api.Group;
import la.swapit.api.GroupPage;
import la.swapit.api.Invitation;
import la.swapit.api.InviteCode;
import la.swapit.api.Purchase;
import la.swapit.api.SearchAlert;
import la.swapit.api.Subscription;
import la.swapit.api.User;
import la.swapit.api.UserAccount;
import la.swapit.api.UserStats;
import la.swapit.api.Value;
import la.swapit.billing.BillingManager;
import la.swapit.endpoint.ApiTask.ResultCallback;
import la.swapit.events.UserLoggedInEvent;
import la.swapit.events.UserStateChangedEvent;

public class UserEndpoints {

    /**
     * Used by every request except loadUsersByEmail; stays null until getClient first builds it,
     * and the credential captured on that first build serves all later requests.
     */
    @Nullable
    private static UserApi.Requests client;

    /**
     * Creates the user on the server from deviceId and the optional language, then caches the
     * returned profile locally.
     */
    public static void signIn(@NonNull Context context, @NonNull ResultCallback<User> callback, @NonNull String deviceId, @Nullable String language) {
        new ApiTask<User>(context, callback) {
            @Nullable
            @Override
            protected User fetchData(@NonNull Context context) throws IOException {
                return fetchUser(context);
            }
            protected User fetchUser(@NonNull Context taskContext) throws IOException {
                // A null language is sent as an empty list rather than as a list holding null.
                final List<String> languages = new ArrayList<>(1);
                if (language != null) {
                    languages.add(language);
                }
                final User user = getClient(taskContext).create().setDeviceId(deviceId).setLanguages(languages).execute();
                // The id is written before saveUser so that saveUser reads it back and finds it
                // equal to the returned user's id; with resetId false, that equality is the only
                // way into the branch that stores the full profile. Without this write a first
                // sign-in would compare against the default 0 and nothing would be saved.
                if (user != null) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    prefs.edit().putLong("key_user_id", user.getId()).apply();
                }
                // A null user skips both the id write above and everything in saveUser, yet is
                // still returned as the result.
                saveUser(context, user, false);
                return user;
            }
        }.execute();
    }

    public static void loadCurrentUser(@NonNull Context context, @NonNull ResultCallback<User> callback) {
        // Passes a null id, which also makes loadUser call saveUser with resetId true.
        loadUser(context, callback, null);
    }
    public static void loadUser(@NonNull Context context, @NonNull ResultCallback<User> callback, @Nullable Long userId) {
        new ApiTask<User>(context, callback) {
            @Nullable
            @Override
            protected User fetchData(@NonNull Context context) throws IOException {
                return fetchUser(context);
            }
            protected User fetchUser(@NonNull Context taskContext) throws IOException {
                final User user = getClient(taskContext).getById().setId(userId).execute();
                // A null id is passed to setId as given and is the only case that sets resetId.
                // With an explicit id, the response is stored only if its id equals the stored
                // one, so a profile with a different id leaves preferences untouched.
                saveUser(context, user, userId == null);
                return user;
            }
        }.execute();
    }
    public static void updateUser(@NonNull Context context, @NonNull ResultCallback<User> callback,
                                           @NonNull String name,
                                           @NonNull List<String> languages) {
        new ApiTask<User>(context, callback) {
            @Nullable @Override
            protected User fetchData(@NonNull Context context) throws IOException {
                return fetchUser(context);
            }
            protected User fetchUser(@NonNull Context taskContext) throws IOException {
                final User user = getClient(taskContext).update().setName(name).setLanguages(languages).execute();
                // resetId is true here, so if the server answers with an id other than the stored
                // one the state is marked MERGED instead of the profile being overwritten.
                saveUser(context, user, true);
                return user;
            }
        }.execute();
    }

    /**
     * Replaces a null list with a new empty one and returns a non-null list unchanged, so list
     * results never reach the caller as null when the items field is absent.
     */
    private static <T> List<T> orEmpty(List<T> items) {
        return items == null ? new ArrayList<T>(0) : items;
    }

    public static void getUploadUrl(@NonNull Context context, @NonNull ResultCallback<String> callback) {
        new ApiTask<String>(context, callback) {
            @Nullable
            @Override
            protected String fetchData(@NonNull Context context) throws IOException {
                return fetchUploadUrl(context);
            }

            protected String fetchUploadUrl(@NonNull Context context) throws IOException {
                // A null response becomes NoContentException, so the callback sees a failure
                // instead of a null upload URL.
                final Value v = getClient(context).createUpload().execute();
                if (v == null) {
                    throw new NoContentException();
                }
                return v.getValue();
            }
        }.execute();
    }

    public static void loadUsersByEmail(@NonNull Context context, @NonNull ResultCallback<List<UserStats>> callback, @Nullable final List<String> emails) {
        new ApiTask<List<UserStats>>(context, callback) {
            @Nullable @Override
            protected List<UserStats> fetchData(@NonNull Context context) throws IOException {
                return fetchUsers(context);
            }
            protected List<UserStats> fetchUsers(@NonNull Context context) throws IOException {
                List<UserStats> page = null;
                // A null or empty email list returns an empty list without creating a client or
                // making any network call.
                if (emails != null && !emails.isEmpty()) {
                    // Uses a newly built client from getAnonymousClient rather than the cached
                    // one; the page's items may be null and are normalised by orEmpty below.
                    page = getAnonymousClient(context).getUsersByEmail(emails).execute().getItems();
                }
                return orEmpty(page);
            }
        }.execute();
    }

    public static void registerDevice(@NonNull Context context, @NonNull ResultCallback<Void> callback,
                                      @NonNull String regId,
                                      @NonNull String oldRegId,
                                      @Nullable String language) {
        new ApiTask<Void>(context, callback) {
            @Nullable @Override
            protected Void fetchData(@NonNull Context context) throws IOException {
                return fetchResult(context);
            }
            protected Void fetchResult(@NonNull Context context) throws IOException {
                // The platform is always "ANDROID". language may be null and is passed on as is.
                return getClient(context).registerNotification(regId)
                        .setOldRegId(oldRegId).setPlatform("ANDROID").setLanguage(language).execute();
            }
        }.execute();
    }

    public static void addSearchAlert(@NonNull Context context, @NonNull ResultCallback<SearchAlert> callback, @NonNull String searchTerm) {
        new ApiTask<SearchAlert>(context, callback) {
            @Nullable
            @Override
            protected SearchAlert fetchData(@NonNull Context context) throws IOException {
                return fetchAlert(context);
            }
            protected SearchAlert fetchAlert(@NonNull Context context) throws IOException {
                // Sends the addAlert request for searchTerm and returns the resulting alert.
                return getClient(context).addAlert(searchTerm).execute();
            }
        }.execute();
    }

    public static void deleteSearchAlert(@NonNull Context context, @NonNull ResultCallback<Void> callback, final long alertId) {
        new ApiTask<Void>(context, callback) {
            @Nullable
            @Override
            protected Void fetchData(@NonNull Context context) throws IOException {
                return fetchResult(context);
            }

            protected Void fetchResult(@NonNull Context context) throws IOException {
                // Sends the deleteAlert request for alertId.
                return getClient(context).deleteAlert(alertId).execute();
            }
        }.execute();
    }

    public static void followUser(@NonNull Context context, @NonNull ResultCallback<Follow> callback, final long userId) {
        new ApiTask<Follow>(context, callback) {
            @Nullable
            @Override
            protected Follow fetchData(@NonNull Context context) throws IOException {
                return fetchFollow(context);
            }

            protected Follow fetchFollow(@NonNull Context context) throws IOException {
                // Returns the server's Follow result unchanged; a null response is not turned into
                // a failure here.
                return getClient(context).follow(userId).execute();
            }
        }.execute();
    }

    public static void unfollowUser(@NonNull Context context, @NonNull ResultCallback<Void> callback, final long userId) {
        new ApiTask<Void>(context, callback) {
            @Nullable
            @Override
            protected Void fetchData(@NonNull Context context) throws IOException {
                return fetchResult(context);
            }

            protected Void fetchResult(@NonNull Context context) throws IOException {
                // For this Void request the value returned carries no data, so only whether
                // execute throws tells success from failure.
                return getClient(context).unfollow(userId).execute();
            }
        }.execute();
    }

    public static void loadFollowing(@NonNull Context context, @NonNull ResultCallback<FeedPage> callback, final long userId,
                                  int maxResults,
                                  @Nullable String pageToken) {
        new ApiTask<FeedPage>(context, callback) {
            @Nullable
            @Override
            protected FeedPage fetchData(@NonNull Context context) throws IOException {
                return fetchFeed(context);
            }

            protected FeedPage fetchFeed(@NonNull Context context) throws IOException {
                // maxResults is sent as the limit and pageToken as the cursor; a null pageToken is
                // passed to setCursor unchanged, as it is for the first page.
                final FeedPage page = getClient(context).listFollowing(userId)
                        .setLimit(maxResults)
                        .setCursor(pageToken)
                        .execute();
                // A null page becomes NoContentException, so unlike the list loaders in this class
                // an empty response arrives as a failure rather than an empty result.
                if (page == null) {
                    throw new NoContentException();
                }
                return page;
            }
        }.execute();
    }

    public static void loadFriends(@NonNull Context context, @NonNull ResultCallback<Friends> callback) {
        new ApiTask<Friends>(context, callback) {
            @Nullable
            @Override
            protected Friends fetchData(@NonNull Context context) throws IOException {
                return fetchFriends(context);
            }

            protected Friends fetchFriends(@NonNull Context context) throws IOException {
                // Returned without a null check, so a null body is passed on as the result.
                return getClient(context).listFriends().execute();
            }
        }.execute();
    }

    public static void loadFollowers(@NonNull Context context, @NonNull ResultCallback<FeedPage> callback,
                                   final long userId,
                                   int maxResults,
                                   @Nullable String pageToken) {
        new ApiTask<FeedPage>(context, callback) {
            @Nullable
            @Override
            protected FeedPage fetchData(@NonNull Context context) throws IOException {
                return fetchFeed(context);
            }

            protected FeedPage fetchFeed(@NonNull Context context) throws IOException {
                // Same paging and null handling as loadFollowing, but over listFollowers.
                final FeedPage page = getClient(context).listFollowers(userId)
                        .setLimit(maxResults)
                        .setCursor(pageToken)
                        .execute();
                if (page == null) {
                    throw new NoContentException();
                }
                return page;
            }
        }.execute();
    }

    public static void loadFacebookGroups(@NonNull Context context, @NonNull ResultCallback<List<Group>> callback) {
        new ApiTask<List<Group>>(context, callback) {
            @Nullable
            @Override
            protected List<Group> fetchData(@NonNull Context context) throws IOException {
                return fetchGroups(context);
            }

            protected List<Group> fetchGroups(@NonNull Context context) throws IOException {
                final GroupPage page = getClient(context).listFacebookGroups().execute();
                // A null page and a page with null items both become an empty list through
                // orEmpty.
                final List<Group> items = page == null ? null : page.getItems();
                return orEmpty(items);
            }
        }.execute();
    }

    public static void sendInvites(@NonNull Context context, @NonNull ResultCallback<Void> callback,
                                   @NonNull final List<String> invitationIds,
                                   @NonNull final String inviteType) {
        new ApiTask<Void>(context, callback) {
            @Nullable
            @Override
            protected Void fetchData(@NonNull Context context) throws IOException {
                return fetchResult(context);
            }

            protected Void fetchResult(@NonNull Context context) throws IOException {
                // Every id in invitationIds is sent with the single inviteType in one request.
                return getClient(context).addInvites(invitationIds, inviteType).execute();
            }
        }.execute();
    }

    public static void confirmInvite(@NonNull Context context, @NonNull ResultCallback<Invitation> callback,
                                   @NonNull final String inviterTinyId,
                                   @NonNull final App.InviteType inviteType) {
        new ApiTask<Invitation>(context, callback) {
            @Nullable
            @Override
            protected Invitation fetchData(@NonNull Context context) throws IOException {
                return fetchInvitation(context);
            }

            protected Invitation fetchInvitation(@NonNull Context context) throws IOException {
                // The invite type is sent as its enum constant name, and the server call takes it
                // before the inviter's tiny id, the reverse of this method's parameter order.
                return getClient(context).confirmInvite(inviteType.name(), inviterTinyId).execute();
            }
        }.execute();
    }

    public static void addLocation(@NonNull Context context, @NonNull ResultCallback<Location2> callback,
                                    @NonNull final Long locationId,
                                    @NonNull final App.OwnerType ownerType,
                                    @NonNull final App.LocationType locationType,
                                    final double latitude, final double longitude,
                                    @NonNull final String name, @Nullable String description) {
        new ApiTask<Location2>(context, callback) {
            @Nullable
            @Override
            protected Location2 fetchData(@NonNull Context context) throws IOException {
                return fetchLocation(context);
            }

            protected Location2 fetchLocation(@NonNull Context context) throws IOException {
                // addLocation takes longitude first, the reverse of this method's parameter order.
                // Owner and location types are sent as enum names, and the response is converted
                // by ItemMapper.
                return ItemMapper.toItem(getClient(context).addLocation(longitude, latitude)
                        .setLocationId(locationId).setType(ownerType.name()).setContext(locationType.name())
                        .setNameOrDeviceId(name).setDescription(description).execute());
            }
        }.execute();
    }

    public static void updateAccount(@NonNull Context context, @NonNull ResultCallback<UserAccount> callback,
                                         int locationProximity,
                                         boolean newsletterEnabled, boolean newPostNotificationEnabled) {
        new ApiTask<UserAccount>(context, callback) {
            @Nullable
            @Override
            protected UserAccount fetchData(@NonNull Context context) throws IOException {
                return fetchAccount(context);
            }

            protected UserAccount fetchAccount(@NonNull Context context) throws IOException {
                // Proximity, newsletter and notification settings are all sent together on every call.
                return getClient(context).updateAccount()
                        .setLocationProximity(locationProximity).setNewsletterEnabled(newsletterEnabled).setNewPostNotificationEnabled(newPostNotificationEnabled)
                        .execute();
            }
        }.execute();
    }

    public static void loadNotifications(@NonNull Context context, @NonNull ResultCallback<List<Subscription>> callback) {
        new ApiTask<List<Subscription>>(context, callback) {
            @Nullable
            @Override
            protected List<Subscription> fetchData(@NonNull Context context) throws IOException {
                return fetchSubscriptions(context);
            }

            protected List<Subscription> fetchSubscriptions(@NonNull Context context) throws IOException {
                // getItems is called directly on the response, then orEmpty turns null items into
                // an empty list.
                final List<Subscription> values = getClient(context).listInAppProducts().execute().getItems();
                return orEmpty(values);
            }
        }.execute();
    }

    public static void signUp(@NonNull Context context, @NonNull ResultCallback<Purchase> callback,
                              @NonNull final String skuId,
                              @NonNull final String orderId,
                              @NonNull final String signature,
                              @Nullable final String token) {
        new ApiTask<Purchase>(context, callback) {
            @Nullable
            @Override
            protected Purchase fetchData(@NonNull Context context) throws IOException {
                return fetchPurchase(context);
            }

            protected Purchase fetchPurchase(@NonNull Context context) throws IOException {
                // The request is created with skuId and a null second argument, then orderId goes
                // into setToken, signature into setOrderId and token, possibly null, into setData.
                return getClient(context).addInAppPurchase(skuId, null).setToken(orderId).setOrderId(signature).setData(token).execute();
            }
        }.execute();
    }

    public static void logout(@NonNull Context context, @NonNull ResultCallback<Void> callback) {
        new ApiTask<Void>(context, callback) {
            @Nullable
            @Override
            protected Void fetchData(@NonNull Context context) throws IOException {
                return fetchResult(context);
            }

            protected Void fetchResult(@NonNull Context context) throws IOException {
                // Sends checkInAppPurchase and returns its Void result; the stored preferences and
                // the cached client are left as they are.
                return getClient(context).checkInAppPurchase().execute();
            }
        }.execute();
    }

    public static void loadTopic(@NonNull Context context, @NonNull ResultCallback<InviteCode> callback,
                                 @Nullable String code) {
        new ApiTask<InviteCode>(context, callback) {
            @Nullable
            @Override
            protected InviteCode fetchData(@NonNull Context context) throws IOException {
                return fetchInviteCode(context);
            }
            protected InviteCode fetchInviteCode(@NonNull Context context) throws IOException {
                // code, possibly null, is passed to checkCoupon unchanged; a null response becomes
                // NoContentException.
                final InviteCode value = getClient(context).checkCoupon(code).execute();
                if (value == null) {
                    throw new NoContentException();
                }
                return value;
            }
        }.execute();
    }

    public static void loadPromotions(@NonNull Context context, @NonNull ResultCallback<BannerPage> callback, @Nullable Date after) {
        new ApiTask<BannerPage>(context, callback) {
            @Nullable @Override
            protected BannerPage fetchData(@NonNull Context context) throws IOException {
                return fetchBanners(context);
            }

            protected BannerPage fetchBanners(@NonNull Context context) throws IOException {
                final UserApi.Requests.ListPromotionsRequest request = getClient(context).listPromotions();
                // after is optional: when null no filter is set, otherwise it is sent as epoch
                // milliseconds from Date.getTime.
                if (after != null) {
                    request.setAfter(after.getTime());
                }
                BannerPage page = request.execute();
                // As with the feed loaders, a null page is turned into a failure rather than
                // returned.
                if (page == null) {
                    throw new NoContentException();
                }
                return page;
            }
        }.execute();
    }

    @NonNull
    public static UserApi.Requests getClient(@NonNull Context context) throws NoUserAvailableException {
        // Built lazily on first use with createCredential(context, true) and the shared request
        // settings; only the requests resource is kept, and the same instance serves every later
        // call regardless of the context passed then.
        if (client == null) {
            final UserApi.Builder builder = new UserApi.Builder(
                    com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                    App.getJsonFactory(),
                    ApiClientFactory.createCredential(context, true));
            ApiClientFactory.configureRequest(builder);
            client = builder.build().requests();
        }
        return client;
    }

    @NonNull
    public static UserApi.Requests getAnonymousClient(@NonNull Context context) throws NoUserAvailableException {
        // Never cached: each call builds a new transport, credential and client, so that cost is
        // paid on every loadUsersByEmail request that has emails.
        final UserApi.Builder builder = new UserApi.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), App.getJsonFactory(), ApiClientFactory.createCredential(context, false));
        ApiClientFactory.configureRequest(builder);
        return builder.build().requests();
    }

    /**
     * Copies a server profile into the default SharedPreferences. resetId marks callers that asked
     * for the current user, where an id other than the stored one sets the state to MERGED instead
     * of storing the profile.
     */
    private static void saveUser(@NonNull Context context, @Nullable User user, boolean resetId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // 0 is the default when no id has been stored yet, so before one is stored a response
        // matches only if its id is 0.
        final long userId = prefs.getLong("key_user_id", 0L);
        if (user != null) {
            // Read before any write so the state checks below compare against the value held
            // before this call; the empty default makes the first stored state count as a change
            // unless the user's state is empty too.
            final String previousState = prefs.getString("key_user_state", "");
            // Example: stored id 42, resetId true, response id 57: the state key becomes MERGED
            // and the other keys, including the stored id, still describe user 42. With resetId
            // false the same response matches neither branch and nothing is written.
            if (resetId && !user.getId().equals(userId)) {
                prefs.edit().putString("key_user_state", App.AccountStatus.MERGED.name()).apply();
                // Compares the server's state, not the MERGED value just written, against the
                // previous state, ignoring case.
                if (!previousState.equalsIgnoreCase(user.getState())) {
                    EventBus.getDefault().post(new UserStateChangedEvent(context, user));
                }
            } else if (user.getUserAccount() != null && user.getId().equals(userId)) {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("key_user_id", user.getId());
                editor.putString("key_user_tiny_id", user.getUserAccount().getTinyId());
                editor.putString("key_user_name", user.getName());
                editor.putString("key_user_email", user.getUserAccount().getEmail());
                editor.putString("key_user_img_original", user.getOriginalImageUrl());
                editor.putString("key_user_img_thumb", user.getThumbImageUrl());
                editor.putString("key_user_state", user.getState());
                // Null language and feature lists are stored as empty sets; non-null ones are
                // copied into new HashSets, so order and duplicates are not kept.
                editor.putStringSet("key_user_languages", user.getLanguages() != null ? new HashSet<>(user.getLanguages()) : Collections.<String>emptySet());
                // The creation time is stored as the DateTime's epoch millisecond value.
                editor.putLong("key_user_created", user.getCreated().getValue());
                editor.putBoolean("key_user_verified", user.getVerified());
                editor.putBoolean("key_user_referred", user.getUserAccount().getReferred());
                editor.putStringSet("key_user_features", user.getFeatures() != null ? new HashSet<>(user.getFeatures()) : Collections.<String>emptySet());
                editor.putStringSet("key_user_account_features", user.getUserAccount().getFeatures() != null ? new HashSet<>(user.getUserAccount().getFeatures()) : Collections.<String>emptySet());
                editor.putBoolean("key_is_admin", user.getUserAccount().getAdmin());
                // apply updates the in-memory preferences at once, before the settings, product
                // storage and events below, so subscribers that read preferences on these events
                // see the new values.
                editor.apply();
                App.applyUserSettings(user.getUserAccount());
                BillingManager.storeInAppProducts(prefs, user.getUserAccount().getInAppProducts());
                // Posted on every matching save, not only on a first sign-in; the state change
                // event follows only when the stored state differed, ignoring case.
                EventBus.getDefault().post(new UserLoggedInEvent(context, user));
                if (!previousState.equalsIgnoreCase(user.getState())) {
                    EventBus.getDefault().post(new UserStateChangedEvent(context, user));
                }
            }
        }
    }
}
