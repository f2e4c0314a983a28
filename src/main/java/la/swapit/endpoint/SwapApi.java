/*
 * Provides static entry points to the backend post API. Each method wraps one generated request in
 * an anonymous ApiTask whose fetchData builds and executes the call, and the caller's
 * ResultCallback is passed to that ApiTask. Every call gets its request client from getService,
 * which builds the client once and caches it in a static field. Null responses are handled per
 * method: some throw NoContentException, the list methods turn null into an empty list, and the
 * rest return null as received.
 */
package la.swapit.endpoint;

import android.content.Context;
import android.location.Location;

import com.google.api.client.extensions.android.http.AndroidHttp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import la.swapit.App;
import la.swapit.postapi.PostApi.Builder;
import la.swapit.postapi.PostApi.Requests;
import la.swapit.model.ChatMessage;
import la.swapit.model.Comment;
import la.swapit.model.CommentPage;
import la.swapit.model.Location2;
import la.swapit.model.LocationList;
import la.swapit.model.Notification;
import la.swapit.model.NotificationPage;
import la.swapit.model.Post;
import la.swapit.model.PostPage;
import la.swapit.model.PostSale;
import la.swapit.model.StringValue;
import la.swapit.model.Topic;
import la.swapit.model.UserPage;
import la.swapit.model.VisitStats;
import la.swapit.endpoint.ApiTask.ResultCallback;
import debug.log.Logger;

/**
 * Asynchronous calls to the backend API.
 */
public class SwapApi {

    /**
     * Built lazily by getService and reused afterwards, so the credential from the first context
     * that triggered the build serves all later calls.
     */
    private static Requests service;

    /**
     * Description, title, price and the wrapped locations are the required positional arguments of
     * the generated call; the other values are optional setters. condition and category are sent
     * by enum name, so neither may be null.
     */
    public static void createPost(Context context, ResultCallback<Post> callback, String title, double price, String currencyCode, String description, App.ItemCondition condition, App.ItemCategory category, List<String> premiumFeatures, String language, List<Location2> locations) {

        new ApiTask<Post>(context, callback) {
            @Override
            protected Post fetchData(Context context) throws IOException {
                Logger.debug("createPost with title: " + title + " and locations: ");
                return getService(context)
                        .createPost(description, title, price, new LocationList().setLocations(locations))
                                .setCurrencyCode(currencyCode)
                                .setCondition(condition.name())
                                .setLanguage(language)
                                .setCategory(category.name())
                                .setPremiumFeatures(premiumFeatures)
                        .execute();
            }
        }.execute();
    }

    /**
     * A null StringValue from the server becomes NoContentException rather than a null result.
     */
    public static void getUploadUrl(Context context, ResultCallback<String> callback, long postId) {
        new ApiTask<String>(context, callback) {
            @Override
            protected String fetchData(Context context) throws IOException {
                StringValue value = getService(context).createUpload(postId).execute();
                if (value == null) {
                    throw new NoContentException();
                } else {
                    return value.getValue();
                }
            }
        }.execute();
    }

    /**
     * The post is returned as received, and a null response is not converted.
     */
    public static void fetchPostById(Context context, ResultCallback<Post> callback, long id) {
        new ApiTask<Post>(context, callback) {
            @Override
            protected Post fetchData(Context context) throws IOException {
                return getService(context).getPost(id).execute();
            }
        }.execute();
    }

    /**
     * The generated call takes description, language, title, price, state, id and condition in
     * that order. Swapping the same-typed String arguments would still compile but would send
     * wrong fields.
     */
    public static void updatePost(Context context,
                                  ResultCallback<Post> callback,
                                  long id,
                                  String title,
                                  double price,
                                  String currencyCode,
                                  String description,
                                  String state,
                                  App.ItemCondition condition,
                                  App.ItemCategory category,
                                  List<String> premiumFeatures,
                                  String language) {
        new ApiTask<Post>(context, callback) {
            @Override
            protected Post fetchData(Context context) throws IOException {
                return getService(context).updatePost(description, language, title, price, state, id, condition.name())
                        .setCategory(category.name())
                        .setCurrencyCode(currencyCode)
                        .setPremiumFeatures(premiumFeatures)
                        .execute();
            }
        }.execute();
    }

    /**
     * The generated updateState takes the state before the post id.
     */
    public static void updatePostState(Context context, ResultCallback<Post> callback, long postId, String state) {
        new ApiTask<Post>(context, callback) {
            @Override
            protected Post fetchData(Context context) throws IOException {
                return getService(context).updateState(state, postId).execute();
            }
        }.execute();
    }


    /**
     * profileId, messageId and type are required request arguments next to postId. typeId and
     * typeName go through optional setters.
     */
    public static void addShare(Context context, ResultCallback<Notification> callback, long postId, String profileId, String messageId, String type, String typeId, String typeName) {
        new ApiTask<Notification>(context, callback) {
            @Override
            protected Notification fetchData(Context context) throws IOException {
                return getService(context).addShare(profileId, messageId, type, postId)
                        .setTypeId(typeId)
                        .setTypeName(typeName)
                        .execute();
            }
        }.execute();
    }

    public static void markPost(Context context, ResultCallback<Void> callback, long postId, Long authorId, String state) {
        new ApiTask<Void>(context, callback) {
            @Override
            protected Void fetchData(Context context) throws IOException {
                return getService(context).featurePost(postId)
                        .setUntil(authorId)
                        .setCoupon(state)
                        .execute();
            }
        }.execute();
    }

    public static void deletePost(Context context, ResultCallback<Void> callback, long id) {
        new ApiTask<Void>(context, callback) {
            @Override
            protected Void fetchData(Context context) throws IOException {
                return getService(context).deletePost(id).execute();
            }
        }.execute();
    }

    public static void translatePost(Context context, ResultCallback<Topic> callback, long postId, String language) {
        new ApiTask<Topic>(context, callback) {
            @Override
            protected Topic fetchData(Context context) throws IOException {
                return getService(context).translatePost(postId, language).execute();
            }
        }.execute();
    }


    /**
     * Pages through posts around location using cursor. location and categories must be non-null
     * because their members are read directly, and longitude is passed before latitude.
     */
    public static void listPostsNearby(Context context, ResultCallback<PostPage> callback, Location location, int limit, List<String> includedStates, List<String> categories, String sorting, String sellerFilter, boolean featuredOnly, String cursor) {
        new ApiTask<PostPage>(context, callback) {

            @Override
            protected PostPage fetchData(Context context) throws IOException {
                Logger.debug("listPosts featuredOnly: " + featuredOnly);
                // The elapsed time is logged only after a non-null page arrives.
                long before = System.currentTimeMillis();
                // When categories has as many entries as App.ItemCategory has constants, null is
                // sent instead of a list, so no category filter goes out. For example, five
                // selected out of five constants sends no categories.
                PostPage postPage = getService(context).listPostsByLocation(location.getLongitude(), location.getLatitude())
                        .setLimit(limit)
                        .setIncludedStates(includedStates)
                        .setSorting(sorting)
                        .setSellerFilter(sellerFilter)
                        .setCursor(cursor)
                        .setFeaturedOnly(featuredOnly)
                        .setCategories(App.ItemCategory.values().length == categories.size() ? null : categories)
                        .execute();

                // An empty response becomes NoContentException, so fetchData never returns a null
                // page.
                if (postPage == null) {
                    throw new NoContentException();
                }
                Logger.debug("###### time listPosts: " + (System.currentTimeMillis() - before));
                return postPage;
            }


        }.execute();
    }


    /**
     * Uses the same filter, paging and category-count rule as listPostsNearby, with searchTerm as
     * a required argument after the coordinates.
     */
    public static void searchPosts(Context context, ResultCallback<PostPage> callback, Location location, String searchTerm, int limit, List<String> includedStates, List<String> categories, String sorting, String sellerFilter, boolean featuredOnly, String cursor) {
        new ApiTask<PostPage>(context, callback) {

            @Override
            protected PostPage fetchData(Context context) throws IOException {
                PostPage postPage = getService(context).searchPosts(location.getLongitude(), location.getLatitude(), searchTerm)
                        .setLimit(limit)
                        .setIncludedStates(includedStates)
                        .setSorting(sorting)
                        .setSellerFilter(sellerFilter)
                        .setCursor(cursor)
                        .setFeaturedOnly(featuredOnly)
                        .setCategories(App.ItemCategory.values().length == categories.size() ? null : categories)
                        .execute();

                if (postPage == null) {
                    throw new NoContentException();
                }
                return postPage;
            }


        }.execute();
    }


    /**
     * pageToken is sent as the cursor, and a null page becomes NoContentException.
     */
    public static void fetchUserPosts(Context context, ResultCallback<PostPage> callback, long userId, int limit, String pageToken) {
        new ApiTask<PostPage>(context, callback) {
            @Override
            protected PostPage fetchData(Context context) throws IOException {
                PostPage postPage = getService(context).listUserPosts(userId)
                        .setLimit(limit)
                        .setCursor(pageToken)
                        .execute();
                if (postPage == null) {
                    throw new NoContentException();
                }
                return postPage;
            }

        }.execute();
    }


    /**
     * No user id is sent, so which likes are returned depends on the credential the cached service
     * carries.
     */
    public static void fetchLikedPosts(Context context, ResultCallback<PostPage> callback, int limit, String pageToken) {
        new ApiTask<PostPage>(context, callback) {


            @Override
            protected PostPage fetchData(Context context) throws IOException {

                long before = System.currentTimeMillis();

                final PostPage postPage = getService(context).listLikes()
                        .setLimit(limit)
                        .setCursor(pageToken)
                        .execute();


                if (postPage == null) {
                    throw new NoContentException();
                }
                return postPage;
            }
        }.execute();
    }


    /**
     * The generated call takes the interest flag before the post id.
     */
    public static void changeInterest(Context context, ResultCallback<PostSale> callback, long postId, boolean interested) {
        new ApiTask<PostSale>(context, callback) {

            @Override
            protected PostSale fetchData(Context context) throws IOException {
                return getService(context).changeInterest(interested, postId).execute();
            }
        }.execute();
    }

    public static void fetchPostSale(Context context, ResultCallback<PostSale> callback, long postId, long userId) {
        new ApiTask<PostSale>(context, callback) {

            @Override
            protected PostSale fetchData(Context context) throws IOException {
                return getService(context).requestPost(postId, userId).execute();
            }
        }.execute();
    }

    /**
     * The state is sent as its enum name, with userId placed before postId.
     */
    public static void markRequest(Context context, ResultCallback<PostSale> callback, long postId, long userId, App.MatchState markedState) {
        new ApiTask<PostSale>(context, callback) {

            @Override
            protected PostSale fetchData(Context context) throws IOException {
                return getService(context).markRequest(userId, postId, markedState.name()).execute();
            }
        }.execute();
    }

    /**
     * Unwraps the page to its items. A null page and a null item list both yield an empty list, so
     * fetchData never returns null here.
     */
    public static void listPostRequests(Context context, ResultCallback<List<PostSale>> callback, long postId) {
        new ApiTask<List<PostSale>>(context, callback) {
            @Override
            protected List<PostSale> fetchData(Context context) throws IOException {
                UserPage requests = getService(context).getRequestsPost(postId).execute();
                return nonNullList(requests == null ? null : requests.getItems());
            }
        }.execute();
    }

    /**
     * Applies the same null-to-empty handling as listPostRequests to the share notifications.
     */
    public static void listShares(Context context, ResultCallback<List<Notification>> callback, long postId) {
        new ApiTask<List<Notification>>(context, callback) {
            @Override
            protected List<Notification> fetchData(Context context) throws IOException {
                NotificationPage shares = getService(context).getSharesPost(postId).execute();
                return nonNullList(shares == null ? null : shares.getItems());
            }
        }.execute();
    }


    public static void addComment(Context context, ResultCallback<Comment> callback, long postId, String text) {
        new ApiTask<Comment>(context, callback) {

            @Override
            protected Comment fetchData(Context context) throws IOException {
                return getService(context).addComment(text, postId).execute();
            }
        }.execute();
    }

    /**
     * The code string is passed ahead of commentId and postId in the generated call.
     */
    public static void deleteComment(Context context, ResultCallback<Void> callback, long commentId, long postId, String code) {
        new ApiTask<Void>(context, callback) {

            @Override
            protected Void fetchData(Context context) throws IOException {
                return getService(context)
                        .deleteCommentByCode(code, commentId, postId)
                        .execute();
            }
        }.execute();
    }

    /**
     * Uses the same null-to-empty rule as the other list methods, so callers always get a list
     * back from fetchData.
     */
    public static void listComments(Context context, ResultCallback<List<Comment>> callback, final long postId) {
        new ApiTask<List<Comment>>(context, callback) {
            @Override
            protected List<Comment> fetchData(Context context) throws IOException {
                CommentPage comments = getService(context).listComments(postId).execute();
                return nonNullList(comments == null ? null : comments.getItems());
            }
        }.execute();
    }


    /**
     * Unlike the list methods, a null comment is passed through unchanged.
     */
    public static void getComment(Context context, ResultCallback<Comment> callback, long postId, long commentId) {
        new ApiTask<Comment>(context, callback) {

            @Override
            protected Comment fetchData(Context context) throws IOException {
                return getService(context).getComment(postId, commentId).execute();
            }
        }.execute();
    }


    @Deprecated
    public static void inviteToChat(Context context, ResultCallback<Void> callback, long postId, long userId, boolean invite) {
        new ApiTask<Void>(context, callback) {

            @Override
            protected Void fetchData(Context context) throws IOException {
                return getService(context).inviteToChat(postId, userId, invite).execute();
            }
        }.execute();
    }

    /**
     * The generated call takes userId, postId, language and messageId in that order, which differs
     * from this method's own parameter order.
     */
    public static void translateMessage(Context context, ResultCallback<ChatMessage> callback, long postId, final long userId, long messageId, String language) {
        new ApiTask<ChatMessage>(context, callback) {
            @Override
            protected ChatMessage fetchData(Context context) throws IOException {
                return getService(context).translateMessage(userId, postId, language, messageId).execute();
            }
        }.execute();
    }

    /**
     * The subscribe flag is passed before postId, and nothing but completion is reported.
     */
    public static void updateSubscription(Context context, ResultCallback<Void> callback, long postId, boolean subscribe) {
        new ApiTask<Void>(context, callback) {

            @Override
            protected Void fetchData(Context context) throws IOException {
                return getService(context).updateSubscription(subscribe, postId).execute();
            }
        }.execute();
    }

    /**
     * The VisitStats from the response is returned as is, with no null check.
     */
    public static void likePost(Context context, ResultCallback<VisitStats> callback, long postId, boolean like) {
        new ApiTask<VisitStats>(context, callback) {

            @Override
            protected VisitStats fetchData(Context context) throws IOException {
                return getService(context).likePost(postId, like).execute();
            }
        }.execute();
    }


    /**
     * Uses the same VisitStats handling as likePost, with no extra arguments beyond the post id.
     */
    public static void visitPost(Context context, ResultCallback<VisitStats> callback, long postId) {
        new ApiTask<VisitStats>(context, callback) {

            @Override
            protected VisitStats fetchData(Context context) throws IOException {
                return getService(context).visitPost(postId).execute();
            }
        }.execute();
    }

    /**
     * On first use, builds the client from Android's compatible HTTP transport, the app's JSON
     * factory and a credential from ApiClientFactory, then lets ApiClientFactory.configureRequest
     * adjust the builder before it is built. Later calls ignore context and return the cached
     * instance. NoUserAvailableException from building the credential propagates out of whichever
     * fetchData called this.
     */
    public static Requests getService(Context context) throws NoUserAvailableException {
        if (service == null) {
            Builder postApiBuilder = new Builder(AndroidHttp.newCompatibleTransport(), App.getJsonFactory(), ApiClientFactory.createCredential(context, true));
            ApiClientFactory.configureRequest(postApiBuilder);
            service = postApiBuilder.build().requests();
        }
        return service;
    }

    /**
     * Returns the list itself when present, otherwise a new empty list, so callers can iterate
     * without a null check.
     */
    private static <T> List<T> nonNullList(List<T> list) {
        return list != null ? list : new ArrayList<T>(0);
    }

}
