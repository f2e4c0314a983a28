/*
 * Wraps admin server calls so each runs through ApiTask with a caller-supplied result callback.
 * Each public static method builds an anonymous ApiTask around the callback and calls execute().
 * That task's fetchData just delegates to request, which builds and executes one endpoint request
 * from the captured final arguments. loadPosts goes through SwapApi.getService, and every other
 * method uses UserEndpoints.getClient. loadPosts and loadCoupons turn a null response body into
 * NoContentException, thrown out of fetchData. The methods share no state, so they can be called
 * in any order.
 */
package la.swapit.admin;

import android.content.Context;
import android.location.Location;

import com.google.api.client.util.DateTime;

import java.io.IOException;
import java.util.List;

import la.swapit.model.PostPage;
import la.swapit.api.Banner;
import la.swapit.api.CodePage;
import la.swapit.api.InviteCode;
import la.swapit.api.LocationPage;
import la.swapit.api.NotificationPage;
import la.swapit.api.User;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.NoContentException;
import la.swapit.endpoint.SwapApi;
import la.swapit.endpoint.UserEndpoints;

public class AdminEndpointTasks {


  /**
   * message, the audience text and actionUrl are the positional arguments of the pushBulletin
   * request. subMessage and pushDate are then set through the request builder before it is
   * executed.
   */
  public static void pushBulletin(Context context, ApiTask.ResultCallback<Void> callback, final String message, final
  String actionUrl, final AdminActivity.Audience audience, final String subMessage, final long pushDate) {
    new ApiTask<Void>(context, callback) {
      @Override
      protected Void fetchData(Context context) throws IOException {
        return request(context);
      }

      protected Void request(Context context) throws IOException {
        // The audience travels as its toString() text, and the epoch-millisecond pushDate is wrapped in
        // a DateTime.
        return UserEndpoints.getClient(context).pushBulletin(message, audience.toString(), actionUrl).setSubMessage
            (subMessage).setPushDate(new DateTime(pushDate)).execute();
      }
    }.execute();
  }

  /**
   * includedStates filters the imported posts, and pageToken travels as the request cursor. A null
   * pageToken is handed to setCursor unchanged, as for the first page.
   */
  public static void loadPosts(Context context, ApiTask.ResultCallback<PostPage> callback,
                               final int limit, final List<String> includedStates, final String pageToken) {
    new ApiTask<PostPage>(context, callback) {
      @Override
      protected PostPage fetchData(Context context) throws IOException {
        return request(context);
      }

      protected PostPage request(Context context) throws IOException {
        PostPage postPage = SwapApi.getService(context).importPosts().setLimit(limit)
            .setIncludedStates(includedStates).setCursor(pageToken).execute();

        // A missing page body becomes NoContentException thrown from fetchData, so this task never
        // returns a null PostPage as its result.
        if (postPage == null) {
          throw new NoContentException();
        }

        return postPage;
      }
    }.execute();
  }


  /**
   * The code string is the only argument, and the InviteCode returned by the server is the task's
   * result.
   */
  public static void addCoupon(Context context,
                                 ApiTask.ResultCallback<InviteCode> callback,
                                 final String code) {
    new ApiTask<InviteCode>(context, callback) {
      @Override
      protected InviteCode fetchData(Context context) throws IOException {
        return request(context);
      }

      protected InviteCode request(Context context) throws IOException {
        return UserEndpoints.getClient(context).addCoupon(code).execute();
      }
    }.execute();
  }


  /**
   * The search centre is sent as separate latitude and longitude values, and since is epoch
   * milliseconds wrapped in a DateTime. The map fragment passes 1000 for limit and either 0 or a
   * time two days back for since.
   */
  public static void loadNearbyLocations(Context context,
                                         ApiTask.ResultCallback<LocationPage>
                                             callback, final int limit, final Location
                                             location, final long since, final String
                                             pageToken) {
    new ApiTask<LocationPage>(context, callback) {
      @Override
      protected LocationPage fetchData(Context context) throws IOException {
        return request(context);
      }

      protected LocationPage request(Context context) throws IOException {
        return UserEndpoints.getClient(context).listLocationUsers
            (location.getLatitude(),
                location.getLongitude(), new DateTime(since))
            .setLimit(limit).setCursor(pageToken).execute();

      }
    }.execute();
  }

  /**
   * updateState takes the state first and the userId second, the reverse of this method's
   * parameter order.
   */
  public static void updateUserState(Context context,
                                   ApiTask.ResultCallback<User>
                                       callback, final long userId, final String state ) {
    new ApiTask<User>(context, callback) {
      @Override
      protected User fetchData(Context context) throws IOException {
        return request(context);
      }

      protected User request(Context context) throws IOException {
        return UserEndpoints.getClient(context).updateState(state, userId).execute();

      }
    }.execute();
  }

  /**
   * limit and pageToken are both optional builder setters here, unlike loadBulletins.
   */
  public static void loadCoupons(Context context, ApiTask.ResultCallback<CodePage> callback, final int limit, final String pageToken) {
    new ApiTask<CodePage>(context, callback) {
      @Override
      protected CodePage fetchData(Context context) throws IOException {
        return request(context);
      }

      protected CodePage request(Context context) throws IOException {
        // Same null-to-NoContentException rule as loadPosts. listBulletins and the other calls
        // here pass a null body straight to the callback.
        CodePage coupons = UserEndpoints.getClient(context).listCoupons().setLimit(limit).setCursor(pageToken).execute();
        if (coupons == null) {
          throw new NoContentException();
        }
        return coupons;
      }
    }.execute();
  }

  public static void loadBulletins(Context context,
                                ApiTask.ResultCallback<NotificationPage>
                                    callback, final int limit, final String pageToken) {
    new ApiTask<NotificationPage>(context, callback) {
      @Override
      protected NotificationPage fetchData(Context context) throws IOException {
        return request(context);
      }

      protected NotificationPage request(Context context) throws IOException {
        // listBulletins takes limit as a positional argument, and only the cursor is set through
        // the builder.
        return UserEndpoints.getClient(context).listBulletins(limit).setCursor(pageToken).execute();

      }
    }.execute();
  }

  public static void addPromotion(Context context,
                                   ApiTask.ResultCallback<Banner>
                                       callback, final Banner banner) {
    new ApiTask<Banner>(context, callback) {
      @Override
      protected Banner fetchData(Context context) throws IOException {
        return request(context);
      }

      protected Banner request(Context context) throws IOException {
        // The whole Banner is sent as the request body, and the Banner returned by the server is
        // the task's result.
        return UserEndpoints.getClient(context).addPromotion(banner).execute();

      }
    }.execute();
  }


}
