/*
 * Lets the user share a post to their Facebook timeline and/or chosen Facebook groups with an
 * editable message, then hands the choices to SharePostProcessActivity. onCreate reads the post
 * id, share bundle and newly-created flag from the intent, and starts fetching the share bundle if
 * it is invalid. For an existing post it also fetches the previous shares. Turning a switch on
 * while logged out starts a Facebook login, and the single login callback resumes group loading or
 * a pending share. The share bundle and the previous-share links arrive asynchronously, so
 * pendingShare and prevSharesShown let whichever callback finishes last complete the work.
 */
package la.swapit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import debug.log.Logger;
import la.swapit.model.Notification;
import la.swapit.model.Post;
import la.swapit.api.Group;
import la.swapit.dialogs.AlertDialogFragment;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.SwapApi;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;
import la.swapit.utils.BooleanCallback;

/**
 * Implements BooleanCallback so ShareAgainDialog can report the user's answer back through
 * onResult.
 */
public class SharePostActivity extends ToolbarActivity implements BooleanCallback {

	private ViewGroup fbWallContainer, fbGroupsContainer, fbGroupsDetails, prevSharesWrapper;
	private TextView fbGroupsLabel;
	private ImageView fbGroupsToggleIcon;
	private SwitchCompat fbWallSwitch, fbGroupsSwitch;
	private CompoundButton pendingSwitch;
	private View editMessageContainer, autofillButton;
	private EditText messageInput;
	private Button doneButton, shareButton;

	/**
	 * Defaults to 0 when the extra is missing, and any value of 0 or less makes onCreate finish
	 * immediately.
	 */
	private long postId;
	/**
	 * Bundle describing the post; shareNow overwrites its "message" entry with the text from
	 * messageInput before passing it on.
	 */
	private Bundle shareContent;
	/**
	 * Decides whether preferences are read and written, whether previous shares are loaded, and
	 * whether Done opens the post detail screen.
	 */
	private boolean newlyCreated;

	/**
	 * Formats each previous share's creation time to minute precision for its link label.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private SharedPreferences prefs;
	/**
	 * These three preference keys are only read or written when newlyCreated is true.
	 */
	private final static String KEY_SELECTED_FB_GROUP_IDS = "key_selected_fb_group_ids";
	private final static String KEY_SHARE_TO_FB_WALL = "key_share_to_fb_wall";
	private final static String KEY_SHARE_TO_FB_GROUPS = "key_share_to_fb_groups";

	/**
	 * sharing blocks repeated share taps and disables both buttons; pendingShare marks a share
	 * requested before the bundle was ready; loadingShareContent stops duplicate fetches.
	 */
	private boolean sharing = false, pendingShare = false, loadingShareContent = false;

	private CallbackManager facebookCallbackManager;

	/**
	 * Ensures previous-share links are added to the group rows only once per set of inflated rows;
	 * loadFacebookGroups resets it when it rebuilds the rows.
	 */
	private boolean prevSharesShown = false;

	/**
	 * Inflated group rows keyed by group id; their count is the total shown in the groups label.
	 */
	private Map<String, View> groupViews = new HashMap<>();
	/**
	 * Groups whose switch is on, keyed by group id; sent to the process activity as a Serializable
	 * map.
	 */
	private Map<String, SelectedGroup> selectedGroups = new HashMap<>();
	/**
	 * Type ids of every previous share, timeline shares included; used to ask before sharing to
	 * the same group again.
	 */
	private List<String> sharedGroupIds = new ArrayList<>();
	/**
	 * Stays null unless a non-empty list of previous shares was loaded.
	 */
	private List<Notification> prevShares;

	/**
	 * Only the two main switch states survive recreation through these keys.
	 */
	private static final String STATE_FB_WALL_SWITCH_CHECKED = "STATE_FB_WALL_SWITCH_CHECKED";
	private static final String STATE_FB_GROUPS_SWITCH_CHECKED = "STATE_FB_GROUPS_SWITCH_CHECKED";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_share_post);
		getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.toolbar_elevation));
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (getIntent() != null) {
			postId = getIntent().getLongExtra("EXTRA_POST_ID", 0);
			shareContent = getIntent().getBundleExtra("EXTRA_SHARE_CONTENT");
			newlyCreated = getIntent().getBooleanExtra("EXTRA_NEWLY_CREATED", false);
		}
		// Returning here skips all view lookups and listeners, because the activity is already
		// finishing.
		if (postId <= 0) {
			finish();
			return;
		} else if (!AppUtils.isValidShareBundle(shareContent)) {
			// Starts the fetch early so the bundle is likely ready by the time the user taps
			// share.
			loadShareContent();
		}

		fbWallContainer = findViewById(R.id.container_fb_wall);
		prevSharesWrapper = findViewById(R.id.container_prev_shares_wrapper);

		// For an existing post the new-share section is hidden and the previous-shares wrapper
		// stays visible until either loadPreviousShares callback hides it.
		if (!newlyCreated) {
			findViewById(R.id.container_new_shares).setVisibility(View.GONE);
			prevSharesWrapper.setVisibility(View.VISIBLE);
			loadPreviousShares();
		}

		// Fb Wall
		fbWallSwitch = findViewById(R.id.switch_fb_wall_btn);
		fbWallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking without a login starts the read-permission login; the login callback
				// then refreshes the controls, or unchecks the switch on cancel or error.
				if (isChecked) {
					if (!App.isFacebookLoggedIn()) {
						LoginManager.getInstance().logInWithReadPermissions(SharePostActivity.this, App.facebookPermissions);
					} else {
						refreshControls();
					}
				} else {
					refreshControls();
				}
			}
		});

		// Fb Groups
		fbGroupsSwitch = findViewById(R.id.switch_fb_groups_btn);
		fbGroupsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					com.facebook.AccessToken.getCurrentAccessToken();
					if (!App.isFacebookLoggedIn()) {
						LoginManager.getInstance().logInWithReadPermissions(SharePostActivity.this, App.facebookPermissions);
					} else {
						// Groups are fetched again each time the switch is turned on while logged
						// in, and the current selection is kept across the reload.
						loadFacebookGroups();
						refreshControls();
					}
				} else {
					refreshControls();
				}
			}
		});

		fbGroupsDetails = findViewById(R.id.container_fb_groups_details);
		fbGroupsLabel = fbGroupsDetails.findViewById(R.id.label_fb_groups);
		fbGroupsToggleIcon = fbGroupsDetails.findViewById(R.id.icon_fb_groups_open_close);
		fbGroupsContainer = findViewById(R.id.container_fb_groups);

		fbGroupsDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips the list between shown and hidden.
				setGroupsExpanded(fbGroupsContainer.getVisibility() == View.GONE);
			}
		});

		editMessageContainer = findViewById(R.id.container_edit_message);
		messageInput = findViewById(R.id.input_message);
		messageInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				refreshControls();
			}
		});

		autofillButton = findViewById(R.id.btn_autofill_message);
		autofillButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing while the bundle is still missing or has no message, for example
				// while loadShareContent is still running.
				if (shareContent != null && !TextUtils.isEmpty(shareContent.getString("message"))) {
					messageInput.setText(shareContent.getString("message"));
				}
			}
		});

		// Both the read and the publish login requests report to this one callback; results reach
		// it through onActivityResult.
		facebookCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onSuccess(LoginResult loginResult) {
				// Only permissions granted by this login count, so groups load only when this
				// login newly granted public_profile while the groups switch is on.
				Set<String> grantedPerms = loginResult.getRecentlyGrantedPermissions();
				if (fbGroupsSwitch.isChecked() && grantedPerms.contains("public_profile")) {
					loadFacebookGroups();
				}
				// A share in progress continues only if publish_actions was just granted;
				// otherwise the sharing state is cleared and the buttons are enabled again.
				if (sharing && grantedPerms.contains("publish_actions")) {
					shareNow();
				} else if (sharing) {
					setSharing(false);
				}
				refreshControls();
			}

			@Override
			public void onCancel() {
				Logger.log("FacebookCallback onCancel");
				resetSwitches();
				setSharing(false);
			}

			@Override
			public void onError(FacebookException error) {
				Logger.log("FacebookCallback onError");
				resetSwitches();
				setSharing(false);
			}

			private void resetSwitches() {
				// Unchecks the switches only while still logged out, so a logged-in user who
				// declines publish permission keeps their selections.
				if (!App.isFacebookLoggedIn()) {
					fbWallSwitch.setChecked(false);
					fbGroupsSwitch.setChecked(false);
				}
			}
		});

		doneButton = findViewById(R.id.btn_done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the choices first so the next newly created post starts with the same
				// targets.
				saveGroupSelection();
				// A new post goes on to its detail screen; in both cases this screen closes.
				if (newlyCreated) {
					Intent intent = new Intent(SharePostActivity.this, PostDetailActivity.class);
					intent.putExtra("EXTRA_POST_ID", postId);
					AppUtils.startActivityMaybeAnimated(SharePostActivity.this, intent, true);
				}
				finish();
			}
		});
		if (!newlyCreated) {
			doneButton.setText(R.string.btn_done);
		}

		shareButton = findViewById(R.id.btn_share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// canShare needs at least one target and a non-empty message; otherwise a hint
				// dialog is shown instead.
				if (canShare()) {
					saveGroupSelection();
					// The guard ignores further taps while a share is already under way.
					if (!sharing) {
						setSharing(true);
						AccessToken accessToken = com.facebook.AccessToken.getCurrentAccessToken();
						// With a valid token that already holds publish_actions the share proceeds
						// at once; otherwise the publish login runs and its onSuccess calls
						// shareNow.
						if (accessToken != null && !accessToken.isExpired() &&
								accessToken.getPermissions().containsAll(Collections.singletonList("publish_actions"))) {
							// User has permissions to publish on his behalf -> go ahead
							shareNow();
						} else {
							// Ask for publish permissions
							LoginManager.getInstance().logInWithPublishPermissions(SharePostActivity.this, Collections.singletonList("publish_actions"));
						}
					}
				} else {
					// Show hint dialog
					AlertDialogFragment.show(getSupportFragmentManager(), "share_info",
							getResources().getString(R.string.dialog_title_share_info),
							getResources().getString(R.string.dialog_msg_share_info),
							R.string.btn_ok, null, true);
				}
			}
		});

		// Saved state takes priority over preferences, which apply only to a new post without
		// saved state. Calling setChecked fires the listeners above, so it may start a login or a
		// group load.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_FB_WALL_SWITCH_CHECKED)) {
			if (savedInstanceState.getBoolean(STATE_FB_WALL_SWITCH_CHECKED)) {
				fbWallSwitch.setChecked(true);
			}
		} else if (newlyCreated && prefs.getBoolean(KEY_SHARE_TO_FB_WALL, false)) {
			fbWallSwitch.setChecked(true);
		}
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_FB_GROUPS_SWITCH_CHECKED)) {
			if (savedInstanceState.getBoolean(STATE_FB_GROUPS_SWITCH_CHECKED)) {
				fbGroupsSwitch.setChecked(true);
			}
		} else if (newlyCreated && prefs.getBoolean(KEY_SHARE_TO_FB_GROUPS, false)) {
			fbGroupsSwitch.setChecked(true);
		}

		// Needed because the views start in their layout state even when no switch changed.
		refreshControls();
		Tracker.getInstance().logScreen("Share Item");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Individual group selections are not saved; after recreation they come back from
		// preferences only for a newly created post.
		outState.putBoolean(STATE_FB_WALL_SWITCH_CHECKED, fbWallSwitch.isChecked());
		outState.putBoolean(STATE_FB_GROUPS_SWITCH_CHECKED, fbGroupsSwitch.isChecked());
	}

	private void loadFacebookGroups() {
		UserEndpoints.loadFacebookGroups(SharePostActivity.this, new ApiTask.ResultCallback<List<Group>>() {
			@Override
			public void onSuccess(List<Group> groups) {
				Logger.log("listFacebookGroups onSuccess with size: " + groups.size());
				Set<String> selectedGroupIds = new HashSet<>();

				// Fill selectedGroupIds from persisted preferences and the previous selectedGroups
				if (newlyCreated) {
					// The set is copied because a set returned by getStringSet must not be
					// modified. Example: stored {a}, current selection {b}, returned groups a, b,
					// c gives a and b checked.
					selectedGroupIds = new HashSet<>(prefs.getStringSet(KEY_SELECTED_FB_GROUP_IDS, selectedGroupIds));
				}
				selectedGroupIds.addAll(selectedGroups.keySet());
				// The rows are rebuilt from scratch, so prevSharesShown is reset to let the share
				// links be drawn again on the new rows.
				selectedGroups.clear();
				groupViews.clear();
				fbGroupsContainer.removeAllViews();
				prevSharesShown = false;

				NumberFormat numberFormat = NumberFormat.getInstance();
				if (!groups.isEmpty()) {
					LayoutInflater inflater = LayoutInflater.from(SharePostActivity.this);
					for (final Group group : groups) {
						View groupView = inflater.inflate(R.layout.fb_group_selection,
								fbGroupsContainer, false);
						((TextView) groupView.findViewById(R.id.title)).setText(group.getName());
						((TextView) groupView.findViewById(R.id.subtitle)).setText(
								getResources().getString(R.string.label_fb_group_subtitle,
										numberFormat.format(group.getUsers())));
						SwitchCompat switchBtn = groupView.findViewById(R.id.switch_btn);
						// The initial check is set before the listener is attached, so restored
						// selections open no share-again dialog.
						if (selectedGroupIds.contains(group.getId())) {
							selectedGroups.put(group.getId(), new SelectedGroup(group.getId(), group.getName(), group.getUsers()));
							switchBtn.setChecked(true);
						}
						switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									selectedGroups.put(group.getId(), new SelectedGroup(group.getId(), group.getName(), group.getUsers()));
									// For a group shared before, the switch is remembered and the
									// user is asked; a negative answer unchecks it in onResult,
									// which removes the group through this listener.
									if (sharedGroupIds.contains(group.getId())) {
										pendingSwitch = buttonView;
										new ShareAgainDialog().show(getSupportFragmentManager(), "share_again_dialog");
									}
								} else {
									selectedGroups.remove(group.getId());
								}
								refreshControls();
							}
						});
						fbGroupsContainer.addView(groupView);
						groupViews.put(group.getId(), groupView);
					}
				}
				// Draws the previous-share links now if they arrived before the groups.
				showGroupShares();
				setGroupsExpanded(true);
				refreshControls();
			}

			@Override
			public void onError(int errorCode, String errorMessage, Exception e) {
				// Unchecking fires the groups switch listener, which hides the group details.
				fbGroupsSwitch.setChecked(false);
			}
		});
	}

	private void refreshControls() {
		boolean groupsSelected = fbGroupsSwitch.isChecked() && !selectedGroups.isEmpty();

		boolean editMessageVisible = fbWallSwitch.isChecked() || groupsSelected;
		editMessageContainer.setVisibility(editMessageVisible ? View.VISIBLE : View.GONE);

		// The wall container is shown only when it holds previous-share rows added by
		// loadPreviousShares.
		fbWallContainer.setVisibility(fbWallSwitch.isChecked() && fbWallContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);

		if (fbGroupsSwitch.isChecked()) {
			if (groupViews.size() > 0) {
				// Shows the selected count out of the loaded count, for example 2 of 5; with no
				// rows yet it shows the loading text.
				fbGroupsLabel.setText(fbGroupsDetails.getContext().getString(R.string.label_selected_groups,
						selectedGroups.size(), groupViews.size()));
			} else {
				fbGroupsLabel.setText(R.string.label_loading_groups);
			}
			fbGroupsDetails.setVisibility(View.VISIBLE);
		} else {
			fbGroupsDetails.setVisibility(View.GONE);
			// Collapsing the list as well means it opens closed when the switch is turned on
			// again.
			setGroupsExpanded(false);
		}
	}

	private boolean canShare() {
		boolean groupsSelected = fbGroupsSwitch.isChecked() && !selectedGroups.isEmpty();
		boolean selectedTarget = fbWallSwitch.isChecked() || groupsSelected;
		// Any character counts, so a message of only spaces passes.
		boolean messageSet = messageInput.getText().toString().length() > 0;
		return selectedTarget && messageSet;
	}

	private void setGroupsExpanded(boolean expand) {
		if (expand) {
			fbGroupsToggleIcon.setImageResource(R.drawable.ic_drop_down_green);
			fbGroupsContainer.setVisibility(View.VISIBLE);
		} else {
			fbGroupsToggleIcon.setImageResource(R.drawable.ic_drop_down_green_closed);
			fbGroupsContainer.setVisibility(View.GONE);
		}
	}

	private void showGroupShares() {
		// Needs both the group rows and the previous shares. Example: shares arrive first and this
		// returns, then loadFacebookGroups calls it again and draws them.
		if (groupViews.isEmpty() || prevShares == null || prevSharesShown) {
			return;
		}
		prevSharesShown = true;
		LayoutInflater inflater = LayoutInflater.from(SharePostActivity.this);
		for (Notification notif : prevShares) {
			// Only group shares whose group is in the loaded list get a row; timeline shares are
			// drawn by loadPreviousShares.
			if (notif.getType().equals(App.ShareTarget.FB_GROUP.name()) && groupViews.containsKey(notif.getTypeId())) {
				ViewGroup container = groupViews.get(notif.getTypeId()).findViewById(R.id.shared_container);
				TextView sharedView = (TextView) inflater.inflate(R.layout.list_item_prev_shares, container, false);
				// The link text is the formatted creation time, and the link target is built from
				// the share's message id.
				sharedView.setText(Html.fromHtml("<a href='https://www.facebook.com/" + notif.getMessageId() + "'>" +
						getResources().getString(R.string.label_shared_item, dateFormat.format(new Date(notif.getCreated().getValue()))) + "</a>"));
				// Needed for the link inside the TextView to respond to taps.
				sharedView.setMovementMethod(LinkMovementMethod.getInstance());
				container.addView(sharedView);
			}
		}
	}

	private void setSharing(boolean sharing) {
		this.sharing = sharing;
		// Both buttons stay disabled until setSharing(false) or until the activity finishes.
		doneButton.setEnabled(!sharing);
		shareButton.setEnabled(!sharing);
		if (!sharing) {
			refreshControls();
		}
	}

	private void shareNow() {
		// Without a valid bundle the share is parked in pendingShare; the loadShareContent success
		// callback calls shareNow again.
		if (!AppUtils.isValidShareBundle(shareContent)) {
			// Wait for shareContent to load
			pendingShare = true;
			if (!loadingShareContent) {
				loadShareContent();
			}
		} else {
			shareContent.putString("message", messageInput.getText().toString());
			Intent intent = new Intent(SharePostActivity.this, SharePostProcessActivity.class);
			intent.putExtra("EXTRA_POST_ID", postId);
			intent.putExtra("EXTRA_SHARE_CONTENT", shareContent);
			intent.putExtra("EXTRA_SHARE_TO_FB_TIMELINE", fbWallSwitch.isChecked());
			intent.putExtra("EXTRA_SHARE_TO_FB_GROUPS", fbGroupsSwitch.isChecked());
			// Passes the map of SelectedGroup objects keyed by id, which is why SelectedGroup is
			// Serializable.
			intent.putExtra("EXTRA_SELECTED_FB_GROUP_IDS", (Serializable) selectedGroups);
			intent.putExtra("EXTRA_NEWLY_CREATED", newlyCreated);
			AppUtils.startActivityMaybeAnimated(SharePostActivity.this, intent, false);
			// Finishing means going back from the process screen skips this one.
			finish();
		}
	}

	private void loadShareContent() {
		// Repeated calls during a fetch are ignored; shareNow relies on pendingShare instead of a
		// second request.
		if (!loadingShareContent) {
			loadingShareContent = true;
			SwapApi.fetchPostById(SharePostActivity.this, new ApiTask.ResultCallback<Post>() {
				@Override
				public void onSuccess(Post result) {
					App.getInstance().putItem(result);
					shareContent = AppUtils.buildShareBundle(SharePostActivity.this, result);
					// A built bundle that is still invalid is treated as an error with code 0.
					if (AppUtils.isValidShareBundle(shareContent)) {
						loadingShareContent = false;
						if (pendingShare) {
							pendingShare = false;
							shareNow();
						}
					} else {
						onError(0, null, null);
					}
				}

				@Override
				public void onError(int errorCode, String errorMessage, Exception e) {
					// A missing post closes the screen. Other errors are only reported when a
					// share was waiting; otherwise they pass silently.
					if (errorCode == HttpURLConnection.HTTP_NOT_FOUND) {
						Toast.makeText(SharePostActivity.this, R.string.toast_post_not_found, Toast.LENGTH_LONG).show();
						finish();
					} else if (pendingShare) {
						Toast.makeText(SharePostActivity.this, R.string.toast_action_error, Toast.LENGTH_LONG).show();
						pendingShare = false;
						setSharing(false);
					}
					// Cleared so a later shareNow can start a new fetch.
					loadingShareContent = false;
				}
			}, postId);
		}
	}

	private void loadPreviousShares() {
		SwapApi.listShares(SharePostActivity.this, new ApiTask.ResultCallback<List<Notification>>() {
			@Override
			public void onSuccess(List<Notification> notifications) {
				// The wrapper is hidden whether or not there are previous shares.
				prevSharesWrapper.setVisibility(View.GONE);
				if (!notifications.isEmpty()) {
					prevShares = notifications;
					LayoutInflater inflater = LayoutInflater.from(SharePostActivity.this);
					for (Notification notif : prevShares) {
						// Every type id is added, timeline ones included, so sharedGroupIds may
						// hold ids that match no group.
						sharedGroupIds.add(notif.getTypeId());
						if (notif.getType().equals(App.ShareTarget.FB_TIMELINE.name())) {
							TextView sharedView = (TextView) inflater.inflate(
									R.layout.list_item_prev_shares, fbWallContainer, false);
							sharedView.setText(Html.fromHtml("<a href='https://www.facebook.com/" + notif.getMessageId() + "'>" +
									getResources().getString(R.string.label_shared_item,
											dateFormat.format(new Date(notif.getCreated().getValue()))) + "</a>"));
							sharedView.setMovementMethod(LinkMovementMethod.getInstance());
							fbWallContainer.addView(sharedView);
						}
					}
					// Covers the case where the group rows were built before this list arrived.
					showGroupShares();
				}
			}

			@Override
			public void onError(int errorCode, String errorMessage, Exception e) {
				prevSharesWrapper.setVisibility(View.GONE);
			}
		}, postId);
	}

	private void saveGroupSelection() {
		if (newlyCreated) {
			Set<String> selectedIds = new HashSet<>();
			// Reads each row's switch directly, so only groups in the loaded list can be stored;
			// before any load an empty set is saved.
			for (String groupId : groupViews.keySet()) {
				if (((SwitchCompat) groupViews.get(groupId).findViewById(R.id.switch_btn)).isChecked()) {
					selectedIds.add(groupId);
				}
			}

			// Writes a fresh copy of the set and saves asynchronously with apply.
			prefs.edit().putStringSet(KEY_SELECTED_FB_GROUP_IDS, new HashSet<>(selectedIds))
					.putBoolean(KEY_SHARE_TO_FB_WALL, fbWallSwitch.isChecked())
					.putBoolean(KEY_SHARE_TO_FB_GROUPS, fbGroupsSwitch.isChecked())
					.apply();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Needed for the Facebook login result to reach the callback registered in onCreate.
		facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResult(boolean result) {
		// A negative answer unchecks the remembered group switch, whose listener removes the
		// group; a positive answer keeps it selected.
		if (pendingSwitch != null && !result) {
			pendingSwitch.setChecked(false);
		}
	}

	/**
	 * Reports the user's choice to the hosting activity if it implements BooleanCallback, so it
	 * carries no reference to the activity's state.
	 */
	public static class ShareAgainDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.dialog_title_share_again)
					.setMessage(R.string.dialog_msg_share_again)
					.setPositiveButton(R.string.btn_share_again, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (getActivity() instanceof BooleanCallback) {
								((BooleanCallback) getActivity()).onResult(true);
							}
						}
					})
					.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (getActivity() instanceof BooleanCallback) {
								((BooleanCallback) getActivity()).onResult(false);
							}
						}
					});
			return builder.create();
		}
	}

	/**
	 * Serializable so the selection map can travel in the intent to the process activity.
	 */
	public static class SelectedGroup implements Serializable {
		public final String groupId, groupName;
		public final long memberCount;

		public SelectedGroup(String groupId, String groupName, long memberCount) {
			this.groupId = groupId;
			this.groupName = groupName;
			this.memberCount = memberCount;
		}
	}
}
