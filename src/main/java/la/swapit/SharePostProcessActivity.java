package la.swapit;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.Map;

import debug.log.Logger;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.SwapApi;
import la.swapit.model.Notification;
import la.swapit.utils.AppUtils;
import la.swapit.utils.Tracker;

/**
 * Posts the share SharePostActivity set up: the share content goes to the Facebook timeline and
 * to each selected group, and every Facebook post made is recorded with the backend, where
 * SharePostActivity lists it as an earlier share.
 */
public class SharePostProcessActivity extends ToolbarActivity {

    private long postId;
    private boolean newlyCreated;
    /**
     * Shares still running, and the ones Facebook refused.
     */
    private int pendingShares = 0, failedShares = 0;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_post_process);

        postId = getIntent().getLongExtra("EXTRA_POST_ID", 0);
        newlyCreated = getIntent().getBooleanExtra("EXTRA_NEWLY_CREATED", false);
        Bundle shareContent = getIntent().getBundleExtra("EXTRA_SHARE_CONTENT");
        // SharePostActivity comes here only with publish permission on the current token.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (postId <= 0 || !AppUtils.isValidShareBundle(shareContent) || accessToken == null) {
            finish();
            return;
        }

        if (getIntent().getBooleanExtra("EXTRA_SHARE_TO_FB_TIMELINE", false)) {
            share(accessToken, "me", shareContent, App.ShareTarget.FB_TIMELINE, null, null);
        }
        if (getIntent().getBooleanExtra("EXTRA_SHARE_TO_FB_GROUPS", false)) {
            Map<String, SharePostActivity.SelectedGroup> groups =
                    (Map<String, SharePostActivity.SelectedGroup>) getIntent().getSerializableExtra("EXTRA_SELECTED_FB_GROUP_IDS");
            for (SharePostActivity.SelectedGroup group : groups.values()) {
                share(accessToken, group.groupId, shareContent, App.ShareTarget.FB_GROUP, group.groupId, group.groupName);
            }
        }
        // Nothing to share ends at once.
        finishIfDone();

        Tracker.getInstance().logScreen("Share Item Process");
    }

    /**
     * Posts the content to the feed of the given Facebook node (the user or a group), then
     * records the new Facebook post with the backend.
     */
    private void share(final AccessToken accessToken, String node, Bundle shareContent, final App.ShareTarget target,
                       final String targetId, final String targetName) {
        pendingShares++;
        new GraphRequest(accessToken, node + "/feed", new Bundle(shareContent), HttpMethod.POST, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null || response.getJSONObject() == null) {
                    Logger.log("Share to " + target.name() + " failed: " + response.getError());
                    Tracker.getInstance().logItemShared("Share Item", target.name(), true);
                    failedShares++;
                    pendingShares--;
                    finishIfDone();
                    return;
                }
                Tracker.getInstance().logItemShared("Share Item", target.name(), false);
                SwapApi.addShare(SharePostProcessActivity.this, new ApiTask.ResultCallback<Notification>() {
                    @Override
                    public void onSuccess(Notification result) {
                        pendingShares--;
                        finishIfDone();
                    }

                    @Override
                    public void onError(int statusCode, String errorMessage, Exception exception) {
                        // The post is on Facebook already; only its record is missing.
                        Logger.log("Recording the share failed: " + statusCode);
                        pendingShares--;
                        finishIfDone();
                    }
                }, postId, accessToken.getUserId(), response.getJSONObject().optString("id"), target.name(), targetId, targetName);
            }
        }).executeAsync();
    }

    private void finishIfDone() {
        if (pendingShares > 0 || isFinishing()) {
            return;
        }
        Toast.makeText(App.getInstance(), failedShares == 0 ? R.string.toast_share_successful : R.string.toast_share_error,
                Toast.LENGTH_LONG).show();
        setResult(failedShares == 0 ? RESULT_OK : RESULT_CANCELED);
        // As with Done on the share screen, a new post continues to its details.
        if (newlyCreated) {
            Intent intent = new Intent(this, PostDetailActivity.class);
            intent.putExtra("EXTRA_POST_ID", postId);
            AppUtils.startActivityMaybeAnimated(this, intent, true);
        }
        finish();
    }
}
