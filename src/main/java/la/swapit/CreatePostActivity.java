/*
 * Runs the screen that creates a new listing, edits an existing one, or uses an existing one as
 * the template for a new listing. The form collects photos, title, description, price, currency,
 * language, condition, category and locations. Premium status or accepted invites lift the photo
 * cap from 3 to 10, and premium status also unlocks premium categories and the highlight
 * promotion. The submit button validates the form, then creates the post and uploads its photos,
 * deleting the post if the upload fails, or updates the post in place. In create and duplicate
 * modes a Play services location client passes the device position to the location list. The
 * imagePaths list is kept in step with the thumbnail row and is read by validation, upload and the
 * unsaved-changes check.
 */
package la.swapit;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.greenrobot.event.EventBus;
import debug.log.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import la.swapit.App.InviteType;
import la.swapit.App.ItemCategory;
import la.swapit.App.LocationType;
import la.swapit.App.NotificationType;
import la.swapit.App.OwnerType;
import la.swapit.App.PromotionType;
import la.swapit.billing.BillingManager;
import la.swapit.chat.DataChangeListener;
import la.swapit.events.PostEvent;
import la.swapit.dialogs.AlertDialogFragment;
import la.swapit.dialogs.AppInviteDialogFragment;
import la.swapit.dialogs.PremiumFeatureDialog;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.ImageUploadTask;
import la.swapit.endpoint.SwapApi;
import la.swapit.model.Location2;
import la.swapit.model.Post;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;
import la.swapit.utils.CurrencyLocale;
import la.swapit.utils.ExcludedCharFilter;
import la.swapit.utils.FilterOptions;
import la.swapit.utils.ImagePath;
import la.swapit.utils.ImageUtils;
import la.swapit.utils.LocationUtils;
import la.swapit.utils.NotificationHelper;
import la.swapit.utils.NumberRangeFilter;
import la.swapit.widgets.LimitedEditText;
import la.swapit.widgets.LocationListController;
import la.swapit.widgets.SegmentedButtonGroup;

/**
 * Implements the Play services connection and location callbacks, the invite and dialog-button
 * listeners, the image-picker result listener and the location-list host role; each callback is
 * one of the methods below.
 */
public class CreatePostActivity extends ToolbarActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener, AppInviteDialogFragment.AppInviteListener,
		AlertDialogFragment.OnDialogButtonListener, ImageUtils.ImageResultListener, LocationListController.LocationListHost {

	/**
	 * The server-side post. It is set by loadPost in edit mode and by a successful create.
	 * updatePost, the photo upload and hasUnsavedChanges read it. In create and duplicate modes it
	 * stays null until creation succeeds.
	 */
	private Post post;

	/**
	 * Read from EXTRA_POST_ID and 0 when that extra is absent; only edit and duplicate mode use
	 * it, for loading and updating.
	 */
	private long postId;
	/**
	 * Photos in display order, kept in step with the children of photoContainer by addImagePath
	 * and the per-photo delete button. It can be seeded from saved state, the launching intent or
	 * the loaded post.
	 */
	private ArrayList<ImagePath> imagePaths = new ArrayList<>();

	private LinearLayout locationContainer;
	private Toolbar toolbar;

	/**
	 * Filled from the default display in onCreate, falling back to 720x1280 if that throws
	 * ArithmeticException.
	 */
	private Point screenSize;

	private View progressView;
	private View photoContainerButton;
	private HorizontalScrollView photoScrollContainer;
	private ViewGroup photoContainer;
	private TextView photoCounter;
	private View addPhotoTooltip;

	private FloatingActionButton addPhotoButton;

	private TextView titleInput;
	private TextView descriptionInput;
	private TextView priceInput;
	private Spinner currencySpinner;
	private TextView currencySymbol;
	private Spinner languageSpinner;
	private Spinner categorySpinner;

	private SegmentedButtonGroup conditionGroup;

	private SwitchCompat highlightSwitch;


	private ArrayAdapter<CharSequence> currencyAdapter;
	private ArrayAdapter<String> categoryAdapter;
	private ArrayAdapter<String> languageAdapter;

	private SharedPreferences preferences;

	private LocationListController locationWidget;

	/**
	 * Target height in pixels for decoding thumbnails; the width argument passed alongside it is
	 * -1.
	 */
	private int photoViewHeight;
	/**
	 * Last category position the listener accepted. It lets a refused premium pick fall back to
	 * the previous choice and is saved across recreation.
	 */
	private int selectedCategoryIndex = 0;

	/**
	 * Action view of whichever submit item (sell or update) is visible. It is null until
	 * onCreateOptionsMenu runs, hence the null check in setActionEnabled.
	 */
	private View actionView;

	/**
	 * True only when EXTRA_POST_ID is present and EXTRA_DUPLICATE is false.
	 */
	private boolean isEditMode = false;

	/**
	 * isPremiumUser counts more than 2 as premium; in edit mode it is set to the number of premium
	 * features on the loaded post.
	 */
	private int successfulInvites;
	private boolean isPremiumPhotosActivated;
	private boolean isInviteForPhotos;
	/**
	 * Promotion names sent with create and update. The contains checks before each add keep
	 * HIGHLIGHT in the list at most once.
	 */
	private List<String> selectedPremiumFeatures = new ArrayList<>();

	/**
	 * Registered in onStart and removed in onStop, so location reloads only happen while the
	 * screen is visible.
	 */
	private DataChangeListener appEventListener;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_post);
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.toolbar_elevation));

		// Some displays can throw while sizing; the fixed 720x1280 point keeps screenSize
		// non-null.
		try {
			Display display = getWindowManager().getDefaultDisplay();
			screenSize = new Point();
			display.getSize(screenSize);
		} catch (ArithmeticException e) {
			screenSize = new Point(720, 1280);
		}

		// Mode selection: EXTRA_POST_ID with EXTRA_DUPLICATE true gives duplicate mode (the
		// existing post prefills a new listing); EXTRA_POST_ID alone gives edit mode; no id gives
		// a blank create.
		boolean isDuplicateMode = false;
		if (getIntent().hasExtra("EXTRA_POST_ID")) {
			boolean isDupe = getIntent().getBooleanExtra("EXTRA_DUPLICATE",
					false);
			isDuplicateMode = isDupe;
			isEditMode = !(isDuplicateMode);

			postId = getIntent().getLongExtra("EXTRA_POST_ID", 0);
		}

		LayoutInflater inflater = LayoutInflater.from(this);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		photoViewHeight = getResources().getDimensionPixelSize(R.dimen.add_photo_view_height);

		progressView = toolbar.findViewById(R.id.toolbar_progress);

		// Photo views
		photoScrollContainer = findViewById(R.id.photo_scroll_container);
		photoContainer = findViewById(R.id.photo_container);

		photoCounter = findViewById(R.id.photo_counter);

		titleInput = findViewById(R.id.input_title);
		// The "@" filter is appended to the filters already on the view, so any limits defined in
		// the layout stay in effect.
		titleInput.setFilters(AppUtils.concatArrays(titleInput.getFilters(), new InputFilter[]{new ExcludedCharFilter("@")}));
		descriptionInput = findViewById(R.id.input_description);
		((LimitedEditText) descriptionInput).setMaxTextLength(BillingManager.isPremium() ? 560 : 280);
		descriptionInput.setFilters(AppUtils.concatArrays(descriptionInput.getFilters(), new InputFilter[]{new ExcludedCharFilter("@")}));
		priceInput = findViewById(R.id.input_price);

		// Replaces every existing filter on the price field with a range filter bounded at 0 and
		// 99999999.
		priceInput.setFilters(new InputFilter[]{new NumberRangeFilter(0, 99999999, 0)});
		priceInput.setHint(R.string.hint_price);

		currencySymbol = findViewById(R.id.currency_symbol);

		currencyAdapter = ArrayAdapter.createFromResource(this, R.array.currency_codes, android.R.layout
				.simple_spinner_item);
		currencyAdapter.setDropDownViewResource(R.layout.spinner_item_currency);
		currencySpinner = findViewById(R.id.spinner_currency_code);
		currencySpinner.setAdapter(currencyAdapter);
		// Keeps the symbol label next to the price in step with the chosen currency code.
		currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				currencySymbol.setText(CurrencyLocale.getCurrencySymbol((String) currencyAdapter.getItem(position)));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Preselects the currency used for the last submitted post, or the locale's currency code
		// when none was saved.
		currencySpinner.setSelection(currencyAdapter.getPosition(
				preferences.getString("key_create_item_currency",
						CurrencyLocale.getCurrencyCode())));

		// getItem returns the raw language code, which createPost sends. The drop-down row shows
		// the code plus its readable name. The closed spinner shows the code upper-cased.
		languageAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, CurrencyLocale.getLanguageCodes()) {
			@Override
			public String getItem(int position) {
				return getItemName(position);
			}

			public String getItemName(int position) {
				return super.getItem(position);
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				String item = getItemName(position);
				if (view == null) {
					view = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item_language_code, parent, false);
				}
				((TextView) view.findViewById(R.id.language_code)).setText(item);
				((TextView) view.findViewById(R.id.language_name)).setText(CurrencyLocale.getLanguageName(item));
				return view;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = v.findViewById(android.R.id.text1);
				tv.setAllCaps(true);
				return v;
			}
		};
		languageSpinner = findViewById(R.id.spinner_language_code);
		languageSpinner.setAdapter(languageAdapter);
		// Preference order: the language last submitted, then the locale language, then "en" as
		// the final fallback.
		String prevLang = CurrencyLocale.getLanguageOrDefault("en");
		prevLang = preferences.getString("key_create_item_language", prevLang);
		languageSpinner.setSelection(languageAdapter.getPosition(prevLang));

		conditionGroup = findViewById(R.id.groupCondition);
		conditionGroup.populateButtons(R.array.conditions_array_names,
				preferences.getInt("key_create_item_condition", 0));

		// The values, display names and icon arrays are parallel: index i of each describes the
		// same category. Icon ids are copied out so the TypedArray can be recycled right away.
		final String[] categories = getResources().getStringArray(R.array.categories_array_values);
		final String[] categoryNames = getResources().getStringArray(R.array.categories_array_names);
		TypedArray categoryIcons = getResources().obtainTypedArray(R.array.categories_array_icons_green);
		final List<Integer> categoryIconList = new ArrayList<>(categoryIcons.length());
		for (int i = 0; i < categoryIcons.length(); i++) {
			categoryIconList.add(categoryIcons.getResourceId(i, 0));
		}
		categoryIcons.recycle();

		// The closed spinner and the drop-down share bindItemView, so both show icon and display
		// name. getItem still returns the category value string.
		categoryAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_category, categories) {
			@Override
			public String getItem(int position) {
				return getItemName(position);
			}

			public String getItemName(int position) {
				return super.getItem(position);
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				return bindItemView(position, convertView, parent);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return bindItemView(position, convertView, parent);
			}

			private View bindItemView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				if (view == null) {
					view = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item_category,
							parent, false);
				}
				((ImageView) view.findViewById(R.id.icon)).setImageResource(categoryIconList.get(position));
				((TextView) view.findViewById(R.id.name)).setText(categoryNames[position]);
				return view;
			}
		};
		categorySpinner = findViewById(R.id.spinner_categories);
		categorySpinner.setAdapter(categoryAdapter);
		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Example: a non-premium user on index 2 picks premium index 5; the spinner is set
				// back to 2 and the premium dialog opens. If the remembered index is itself
				// premium, for instance after a state restore, it falls back to 0. Any listener
				// call from the reverted selection lands on a non-premium position and takes the
				// plain branch.
				if (FilterOptions.isPremiumCategory(categories[position])) {
					if (BillingManager.isPremium()) {
						selectedCategoryIndex = position;
					} else {
						if (FilterOptions.isPremiumCategory(categories[selectedCategoryIndex])) {
							selectedCategoryIndex = 0;
						}
						categorySpinner.setSelection(selectedCategoryIndex);
						PremiumFeatureDialog.show(getSupportFragmentManager(), "premium_dialog", null,
								getResources().getString(R.string.dialog_msg_premium_feature_category),
								"PREMIUM CATEGORY");
					}
				} else {
					selectedCategoryIndex = position;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// A saved instance index takes priority; otherwise the category last submitted is used,
		// defaulting to OTHER.
		if (savedInstanceState != null && savedInstanceState.containsKey("selectedCategoryIndex")) {
			categorySpinner.setSelection(savedInstanceState.getInt("selectedCategoryIndex"));
		} else {
			categorySpinner.setSelection(FilterOptions.indexOfCategory(preferences.getString("key_prev_selected_category", ItemCategory.OTHER.name())));
		}

		// Locations
		List<Location2> savedLocations = new ArrayList<>(4);
		savedLocations.add(new Location2().setType(OwnerType.USER.name()).setContext(LocationType.HOME.name()));
		savedLocations.add(new Location2().setType(OwnerType.USER.name()).setContext(LocationType.WORK.name()));
		savedLocations.add(new Location2().setType(OwnerType.POST.name()).setContext(LocationType.MEETUP.name()));
		savedLocations.add(new Location2().setType(OwnerType.POST.name()).setContext(LocationType.CURRENT.name()));
		locationContainer = findViewById(R.id.location_container);
		locationWidget = new LocationListController(this,
				locationContainer, savedLocations, 200, !isEditMode, savedInstanceState);

		// Non-premium users at 3 or more photos get the premium dialog. Clearing the first-click
		// preference keeps updatePhotoState from showing the tooltip again. Otherwise the image
		// source chooser opens, and its result returns through onActivityResult to
		// onImagesSelected.
		View.OnClickListener onAddPhotoClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imagePaths.size() >= 3 && !isPremiumUser()) {
					PremiumFeatureDialog.show(getSupportFragmentManager(), "premium_dialog", null,
							getResources().getString(R.string.dialog_msg_premium_feature_photos,
									3, 10),
							"PHOTO AMOUNT");
					addPhotoTooltip.setVisibility(View.GONE);
					preferences.edit().putBoolean("key_first_click_add_photo_btn_premium", false).apply();
				} else {
					AppUtils.hideSoftKeyboard(CreatePostActivity.this);
					ImageUtils.showImageSourceDialog(CreatePostActivity.this, true);
				}
			}
		};
		photoContainerButton = findViewById(R.id.photo_container_btn);
		photoContainerButton.setOnClickListener(onAddPhotoClick);
		addPhotoButton = findViewById(R.id.add_photo_btn);

		// The empty-state placeholder and the floating button share one handler, so both follow
		// the same photo cap.
		addPhotoButton.setOnClickListener(onAddPhotoClick);
		addPhotoTooltip = findViewById(R.id.add_photo_tooltip);

		highlightSwitch = findViewById(R.id.highlight_switch_btn);
		highlightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning the switch on without premium flips it straight back off. That re-enters
				// this listener with false, and removing HIGHLIGHT is then a no-op.
				if (isChecked) {
					if (!BillingManager.isPremium()) {
						highlightSwitch.setChecked(false);
						PremiumFeatureDialog.show(getSupportFragmentManager(), "premium_dialog", null,
								getResources().getString(R.string.dialog_msg_premium_feature_highlight),
								"HIGHLIGHT");
					} else {
						if (!selectedPremiumFeatures.contains(PromotionType.HIGHLIGHT.name())) {
							selectedPremiumFeatures.add(PromotionType.HIGHLIGHT.name());
						}
					}
				} else {
					selectedPremiumFeatures.remove(PromotionType.HIGHLIGHT.name());
				}
			}
		});

		appEventListener = new DataChangeListener() {
			@Override
			public void onDataChanged(NotificationType e, App.DataChangeType d) {
				if (e == NotificationType.USER_ACCOUNT_LOCATION) {
					locationWidget.reloadLocations();
				}
			}
		};

		// Restores invite and photo state. In edit mode saved photos are ignored because
		// updateUiForEdit reloads them from the post.
		if (savedInstanceState != null) {
			isInviteForPhotos = savedInstanceState.getBoolean("isInviteForPhotos", isInviteForPhotos);
			isPremiumPhotosActivated = savedInstanceState.getBoolean("isPremiumPhotosActivated", isPremiumPhotosActivated);
			successfulInvites = savedInstanceState.getInt("successfulInvites", successfulInvites);
			if (savedInstanceState.containsKey("selectedConditionIndex")) {
				conditionGroup.setSelectedButton(savedInstanceState.getInt("selectedConditionIndex"));
			}
			ArrayList<ImagePath> savedPhotoPaths = savedInstanceState.getParcelableArrayList("currentPhotoPaths");
			if (savedPhotoPaths != null && !isEditMode) {
				imagePaths = savedPhotoPaths;
			}
		}

		// Intent photos are used only when nothing was restored, and are cut to the current limit;
		// for example, 5 shared images for a non-premium user keep the first 3.
		if (imagePaths.isEmpty() && getIntent().hasExtra("EXTRA_IMAGE_PATHS")) {
			imagePaths = getIntent().getParcelableArrayListExtra("EXTRA_IMAGE_PATHS");
			// limit image count
			int limit = isPremiumUser() ? 10 : 3;
			imagePaths = new ArrayList<>(imagePaths.subList(0, Math.min(imagePaths.size(), limit)));
		}

		// These paths are already in imagePaths, so only the thumbnails are built here;
		// addImagePath would also touch the list.
		if (!imagePaths.isEmpty()) {
			for (ImagePath path : imagePaths) {
				addImageToContainer(inflater, path);
			}
		}
		updatePhotoState();

		// Edit mode keeps inputs disabled until the post is loaded and starts no location client.
		// Duplicate mode loads the template and also starts the client. Plain create only starts
		// the client.
		if (isEditMode) {
			setInputsEnabled(false);
			loadPost();
		} else {
			if (isDuplicateMode) {
				setInputsEnabled(false);
				loadPost();
			}
			buildApiClient();
		}

		Tracker.getInstance().logScreen("Create Item");
	}

	/**
	 * Sends the form to the server; the price is parsed with the device locale. On success the
	 * created post is stored, a NEW event is broadcast, and photo upload starts, so the post is
	 * only complete once uploadPhotos finishes.
	 */
	public void createPost() {
		SwapApi.createPost(this,
						   new ApiTask.ResultCallback<Post>() {
							   @Override
							   public void onSuccess(Post result) {
								   Logger.log("Post created");
								   post = result;
								   EventBus.getDefault().post(new PostEvent(this, PostEvent.PostEventStatus.NEW, result.getId(), result.getUser().getId()));
								   uploadPhotos();
							   }

							   @Override
							   public void onError(int i, String s, Exception e) {
								   Logger.log("Create post error!");
								   onCreatePostError();
							   }
						   }, titleInput.getText().toString(), AppUtils.parseLocalizedNumber(priceInput.getText().toString(), Locale.getDefault()), (String) currencySpinner.getSelectedItem(), descriptionInput.getText().toString(),
						   FilterOptions.getConditionOption(conditionGroup.getSelectedIndex()),
						   FilterOptions.getCategoryOption(categorySpinner.getSelectedItemPosition()),
						   selectedPremiumFeatures,
						   (String) languageSpinner.getSelectedItem(),
						   locationWidget.getSelectedLocations());

		// Written right after the request is started rather than in the callback, so the chosen
		// language, currency and condition are remembered even when creation fails.
		preferences.edit()
				.putString("key_create_item_language", (String) languageSpinner.getSelectedItem())
				.putString("key_create_item_currency", (String) currencySpinner.getSelectedItem())
				.putInt("key_create_item_condition", conditionGroup.getSelectedIndex())
				.apply();
	}

	/**
	 * Hands the form back to the user for a retry: inputs, submit button and progress indicator
	 * return to their idle state.
	 */
	private void onCreatePostError() {
		Toast.makeText(getApplicationContext(),
				R.string.toast_create_post_error, Toast.LENGTH_LONG).show();

		setInputsEnabled(true);
		setActionEnabled(true);
		progressView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Updates text fields, price, currency, condition, category, promotions and language in place.
	 * Photos and locations are not part of this request. It reads post.getState(), so it relies on
	 * loadPost having set post. On success the cache is refreshed, an UPDATED event is broadcast
	 * and the screen closes.
	 */
	public void updatePost() {
		SwapApi.updatePost(this,
						   new ApiTask.ResultCallback<Post>() {
							   @Override
							   public void onSuccess(Post result) {
								   Logger.log("Post created");

								   Toast.makeText(getApplicationContext(),
												  R.string.toast_update_post_successful, Toast.LENGTH_LONG).show();

								   App.getInstance().putItem(result);
								   EventBus.getDefault().post(new PostEvent(this, PostEvent.PostEventStatus.UPDATED, result.getId(), result.getUser().getId()));
								   finish();
							   }

							   @Override
							   public void onError(int i, String s, Exception e) {
								   Logger.log("Create post error!");
								   onUpdatePostError();
							   }
						   }, postId, titleInput.getText().toString(), Double.valueOf(priceInput.getText().toString()), (String) currencySpinner.getSelectedItem(), descriptionInput.getText().toString(),
						   post.getState(),
						   FilterOptions.getConditionOption(conditionGroup.getSelectedIndex()),
						   FilterOptions.getCategoryOption(categorySpinner.getSelectedItemPosition()),
						   selectedPremiumFeatures,
						   (String) languageSpinner.getSelectedItem());

	}

	private void onUpdatePostError() {
		Toast.makeText(getApplicationContext(),
				R.string.toast_update_post_error, Toast.LENGTH_LONG).show();

		setInputsEnabled(true);
		setActionEnabled(true);
		progressView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Two steps: fetch an upload URL for the new post id, then run ImageUploadTask with all paths.
	 * An empty list requests nothing, but isInputValid already blocks submission without photos.
	 * Each stage reports through a progress notification keyed by the upload URL.
	 */
	public void uploadPhotos() {
		if (!imagePaths.isEmpty()) {
			SwapApi.getUploadUrl(this, new ApiTask.ResultCallback<String>() {
				@Override
				public void onSuccess(final String uploadUrl) {
					ImageUploadTask.UploadListener uploadListener = new ImageUploadTask.UploadListener() {
						@Override
						public void onSuccess() {
							Tracker.getInstance().logItemCreated(post, imagePaths.size());

							Toast.makeText(getApplicationContext(),
									R.string.toast_create_post_successful, Toast.LENGTH_LONG).show();

							preferences.edit().putBoolean("key_has_item_posted", true).apply();

							// The success notification opens PostDetailActivity for the new post.
							// Failure and progress notifications point to ProfileActivity instead.
							Bundle data = new Bundle();
							data.putLong("EXTRA_POST_ID", post.getId());
							NotificationHelper.showProgressNotification(App.getInstance(),
									post.getTitle(), getString(R.string.label_notification_upload_success), null, 1, false,
									PostDetailActivity.class, data, uploadUrl);

							sharePost();

							finish();
						}

						@Override
						public void onError(int status) {
							NotificationHelper.showProgressNotification(App.getInstance(),
									post.getTitle(), getString(R.string.label_notification_upload_failed), null, 0, false,
									ProfileActivity.class, null, uploadUrl);

							onPhotoUploadError();

						}

						@Override
						public void onProgress(long bytesWritten, long contentLength) {
							// Progress is bytesWritten/(contentLength+1), and the +1 keeps a zero
							// length from dividing by zero; for example, 500 of 999 bytes gives
							// 0.5.
							NotificationHelper.showProgressNotification(App.getInstance(),
									post.getTitle(), getString(R.string.label_notification_upload_ongoing), null, (float) ((double) bytesWritten / (contentLength + 1)), true,
									ProfileActivity.class, null, uploadUrl);
						}
					};

					NotificationHelper.showProgressNotification(App.getInstance(), post.getTitle(), getString(R.string.label_notification_upload_ongoing), null, 0, true, ProfileActivity.class, null, uploadUrl);

					new ImageUploadTask(uploadUrl, imagePaths,
										getContentResolver(), ImageUploadTask.UploadType.POST, post.getId(), uploadListener)
							.execute();
				}

				@Override
				public void onError(int status, String error, Exception e) {
					onPhotoUploadError();
				}
			}, post.getId());
		}
	}

	/**
	 * Deletes the just-created post so no listing stays without photos. If the delete succeeds the
	 * form is re-enabled for another try; if it fails the screen closes.
	 */
	private void onPhotoUploadError() {
		SwapApi.deletePost(this, new ApiTask.ResultCallback<Void>() {
			@Override
			public void onSuccess(Void result) {
				Toast.makeText(getApplicationContext(),
						R.string.toast_upload_img_error, Toast.LENGTH_LONG).show();

				setInputsEnabled(true);
				setActionEnabled(true);
				progressView.setVisibility(View.GONE);
			}

			@Override
			public void onError(int status, String error, Exception exception) {
				Toast.makeText(getApplicationContext(),
						R.string.toast_upload_img_error, Toast.LENGTH_LONG).show();
				finish();
			}
		}, post.getId());
	}

	/**
	 * Checks the app cache first and fetches over the network only on a miss, caching the result.
	 * In edit mode the result becomes post; in duplicate mode it only prefills the form, leaving
	 * post null so submit creates a new listing.
	 */
	private void loadPost() {
		Post cachedPost = App.getInstance().getItem(postId);
		if (cachedPost != null) {
			if (isEditMode) {
				post = cachedPost;
				updateUiForEdit();
			} else {
				fillForm(cachedPost);
			}
			setInputsEnabled(true);
		} else {
			SwapApi.fetchPostById(this, new ApiTask.ResultCallback<Post>() {
				@Override
				public void onSuccess(Post result) {
					App.getInstance().putItem(result);
					if (isEditMode) {
						post = result;
						updateUiForEdit();
					} else {
						fillForm(result);
					}
					setInputsEnabled(true);
				}

				@Override
				public void onError(int status, String error, Exception exception) {
					// An error closes the screen through the back path, with its own message for not-found.
					if (status == HttpURLConnection.HTTP_NOT_FOUND) {
						Toast.makeText(CreatePostActivity.this, R.string.toast_post_not_found, Toast.LENGTH_LONG).show();
						onBackPressed();
					} else {
						Toast.makeText(CreatePostActivity.this, R.string.toast_action_error, Toast.LENGTH_LONG).show();
						onBackPressed();
					}
				}
			}, postId);
		}
	}

	/**
	 * The price is rounded to a whole number for display, so 12.6 shows as "13". successfulInvites
	 * becomes the count of existing promotions, so a post with three or more makes isPremiumUser
	 * true while editing. Photos are added as remote URLs; in edit mode they are shown read-only.
	 */
	private void updateUiForEdit() {
		titleInput.setText(post.getTitle());
		descriptionInput.setText(post.getDescription());
		priceInput.setText(String.valueOf(Math.round(post.getPrice())));
		languageSpinner.setSelection(languageAdapter.getPosition(post.getInputLang()));
		currencySpinner.setSelection(currencyAdapter.getPosition(post.getCurrencyCode()));
		conditionGroup.setSelectedButton(FilterOptions.indexOfCondition(post.getCondition()));
		categorySpinner.setSelection(FilterOptions.indexOfCategory(post.getCategory()));

		if (post.getPremiumFeatures() != null) {
			selectedPremiumFeatures = post.getPremiumFeatures();
			successfulInvites = selectedPremiumFeatures.size();
			Logger.log("updateUIForEdit selectedPremiumFeatures: " + selectedPremiumFeatures.toString()
					+ ", successfulInvites: " + successfulInvites);

			if (selectedPremiumFeatures.contains(PromotionType.HIGHLIGHT.name())) {
				highlightSwitch.setChecked(true);
			}
		}

		if (post.getOriginalImageUrls() != null) {
			for (String url : post.getOriginalImageUrls()) {
				addImagePath(new ImagePath(url, null));
			}
		}

		locationWidget.updateLocations(post.getLocations());
	}

	/**
	 * Copies the template post's fields into a blank form. Photos are capped while looping: with 5
	 * URLs and a non-premium user only indexes 0 to 2 are added.
	 */
	private void fillForm(Post dataPost) {
		titleInput.setText(dataPost.getTitle());
		descriptionInput.setText(dataPost.getDescription());
		priceInput.setText(String.valueOf(Math.round(dataPost.getPrice())));
		languageSpinner.setSelection(languageAdapter.getPosition(dataPost.getInputLang()));
		currencySpinner.setSelection(currencyAdapter.getPosition(dataPost.getCurrencyCode()));
		conditionGroup.setSelectedButton(FilterOptions.indexOfCondition(dataPost.getCondition()));
		categorySpinner.setSelection(FilterOptions.indexOfCategory(dataPost.getCategory()));

		if (dataPost.getPremiumFeatures() != null) {
			if (selectedPremiumFeatures.contains(PromotionType.HIGHLIGHT.name())) {
				highlightSwitch.setChecked(true);
			}
		}

		if (dataPost.getOriginalImageUrls() != null) {
			for (int i = 0; i < dataPost.getOriginalImageUrls().size()
					&& (i < 3 || isPremiumUser()); i++) {
				addImagePath(new ImagePath(dataPost.getOriginalImageUrls()
						.get(i),
						null, false));
			}
		}
	}

	/**
	 * Opens the share screen for the newly created post; EXTRA_NEWLY_CREATED marks it as coming
	 * from creation.
	 */
	private void sharePost() {
		Intent intent = new Intent(this, SharePostActivity.class);
		intent.putExtra("EXTRA_POST_ID", post.getId());
		intent.putExtra("EXTRA_SHARE_CONTENT", AppUtils.buildShareBundle(this, post));
		intent.putExtra("EXTRA_NEWLY_CREATED", true);
		AppUtils.startActivityMaybeAnimated(this, intent, false);
	}

	/**
	 * Saves everything onCreate reads back on recreation; the location widget writes its own keys
	 * into the same bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("currentPhotoPaths", imagePaths);
		outState.putInt("selectedCategoryIndex", selectedCategoryIndex);
		outState.putInt("selectedConditionIndex", conditionGroup.getSelectedIndex());
		outState.putInt("successfulInvites", successfulInvites);
		outState.putBoolean("isPremiumPhotosActivated", isPremiumPhotosActivated);
		outState.putBoolean("isInviteForPhotos", isInviteForPhotos);
		locationWidget.saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The location widget gets the bundle here as well as in its constructor in onCreate.
		locationWidget.restoreState(savedInstanceState);
	}

	/**
	 * Any one of three sources is enough: billing premium, more than 2 accepted invites (3
	 * qualifies, 2 does not), or photo invites activated.
	 */
	private boolean isPremiumUser() {
		return BillingManager.isPremium() || successfulInvites > 2 || isPremiumPhotosActivated;
	}

	/**
	 * Refreshes the photo UI after every change to imagePaths. The placeholder shows only with no
	 * thumbnails. The counter shows count against limit. The button is disabled at 10 photos and
	 * in edit mode, and turns gold from 3 photos on. The tooltip needs the free cap reached, no
	 * premium, and the first-click preference still true.
	 */
	private void updatePhotoState() {
		if (photoContainer.getChildCount() == 0) {
			photoContainerButton.setVisibility(View.VISIBLE);
		} else {
			photoContainerButton.setVisibility(View.GONE);
		}

		photoCounter.setText(getResources().getString(R.string.label_photo_counter,
				imagePaths.size(), isPremiumUser() ? 10 : 3));

		addPhotoButton.setEnabled(imagePaths.size() < 10 && !isEditMode);
		// gold button once the free photo limit is reached
		int colorNormal = imagePaths.size() < 3
				? R.color.theme_primary : R.color.btn_icon_color_gold_top;
		addPhotoButton.setColorNormalResId(colorNormal);
		addPhotoButton.setColorPressedResId(imagePaths.size() < 3
				? R.color.theme_primary_dark : R.color.btn_icon_color_gold_bottom);

		addPhotoTooltip.setVisibility(
				(imagePaths.size() >= 3 && !isPremiumUser()
						&& preferences.getBoolean("key_first_click_add_photo_btn_premium", true))
						? View.VISIBLE : View.GONE);
	}

	/**
	 * Must stay in step with getMissingInputs: the same five checks, here combined into one
	 * answer. Category, condition and language always have a selection, so they are not checked.
	 */
	private boolean isInputValid() {
		return !imagePaths.isEmpty() && titleInput.getText().toString().trim().length() > 0
				&& descriptionInput.getText().toString().trim().length() > 0
				&& priceInput.getText().toString().trim().length() > 0
				&& locationWidget.hasSelectedLocations();
	}

	/**
	 * Returns string resource ids for each failed check, in form order, for MissingInputsDialog to
	 * list.
	 */
	private ArrayList<Integer> getMissingInputs() {
		ArrayList<Integer> messages = new ArrayList<>();
		if (imagePaths.isEmpty()) {
			messages.add(R.string.label_input_photo);
		}
		if (titleInput.getText().toString().trim().length() == 0) {
			messages.add(R.string.label_input_title);
		}
		if (descriptionInput.getText().toString().trim().length() == 0) {
			messages.add(R.string.label_input_description);
		}
		if (priceInput.getText().toString().trim().length() == 0) {
			messages.add(R.string.label_input_price);
		}
		if (!locationWidget.hasSelectedLocations()) {
			messages.add(R.string.label_input_location);
		}
		return messages;
	}

	/**
	 * Only the title, description, price and condition are toggled. The orientation follows the
	 * sensor while the inputs are enabled and is locked while they are disabled.
	 */
	private void setInputsEnabled(boolean enabled) {
		titleInput.setEnabled(enabled);
		descriptionInput.setEnabled(enabled);
		priceInput.setEnabled(enabled);
		conditionGroup.setEnabled(enabled);
		setRequestedOrientation(enabled ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
				: ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes this activity along to ImageUtils, which owns the chooser's request codes and
		// decoding of the result.
		ImageUtils.handleActivityResult(App.getInstance(), this, requestCode, resultCode, data);
	}

	@Override
	public void onImagesSelected(List<ImagePath> paths) {
		// Free slots left under the cap; for example, a non-premium user with 1 photo who picks 4
		// gets 2 added. A zero or negative count adds nothing.
		int remainingSlots = (isPremiumUser() ? 10 : 3) - imagePaths.size();
		for (int i = 0; i < paths.size() && i < remainingSlots; i++) {
			addImagePath(paths.get(i));
		}
	}

	/**
	 * Each accepted path also gets a thumbnail and a refreshed counter and button state.
	 */
	private void addImagePath(final ImagePath path) {
		Logger.log("addImagePath");
		if (!imagePaths.contains(path)) {
			imagePaths.add(path);
			Logger.log("currentPhotoPaths path added");
		}
		addImageToContainer(LayoutInflater.from(this), path);
		updatePhotoState();
	}

	private void addImageToContainer(LayoutInflater inflater, final ImagePath path) {
		Logger.log("addImageToContainer");
		final View itemView = inflater
				.inflate(R.layout.list_item_image, photoContainer, false);

		// Edit mode loads photos from their URLs and hides the delete button, because updatePost
		// cannot change photos.
		if (isEditMode) {
			loadRemoteImage(path, (ImageView) itemView.findViewById(R.id.image));
			itemView.findViewById(R.id.btn_delete).setVisibility(View.INVISIBLE);
		} else {
			loadLocalImage(path, (ImageView) itemView.findViewById(R.id.image));

			itemView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Removes both the thumbnail and its path, keeping the list and the container
					// the same size.
					photoContainer.removeView(itemView);
					imagePaths.remove(path);
					updatePhotoState();
				}
			});
		}

		photoContainer.addView(itemView);

		// Posted so the scroll runs after layout has measured the new child, bringing the newest
		// photo into view.
		photoScrollContainer.post(new Runnable() {
			@Override
			public void run() {
				photoScrollContainer.fullScroll(View.FOCUS_RIGHT);
			}
		});
	}

	/**
	 * Decodes off the main thread. A path without a name is read from its content URI through the
	 * resolver; otherwise name is used as a file path. A missing URI leaves the thumbnail empty.
	 */
	private void loadLocalImage(final ImagePath path, final ImageView view) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (path.name == null) {
					try {
						Bitmap bitmap = ImageUtils.decodeScaledFromUri(path.uri, getContentResolver(), -1,
								photoViewHeight, false);
						setBitmapToView(bitmap, view);
					} catch (FileNotFoundException ignored) {
					}
				} else {
					Bitmap bitmap = ImageUtils.decodeScaledBitmap(path.name, -1, photoViewHeight, false);
					setBitmapToView(bitmap, view);
				}
			}
		}).start();
	}

	/**
	 * The URL is taken from name when present, else from the URI string. Network or decode
	 * failures leave the thumbnail empty.
	 */
	private void loadRemoteImage(final ImagePath path, final ImageView view) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap bitmap = ImageUtils.decodeScaledFromUrl(
							new URL(path.name == null ? path.uri.toString() : path.name), -1,
							photoViewHeight, false);
					setBitmapToView(bitmap, view);
				} catch (IOException ignored) {
				}
			}
		}).start();
	}

	/**
	 * Views may only be touched on the main thread, so the decoded bitmap is handed back there; a
	 * null bitmap leaves the view unchanged.
	 */
	private void setBitmapToView(final Bitmap bitmap, final ImageView view) {
		if (bitmap != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.setImageBitmap(bitmap);
				}
			});
		}
	}

	@Override
	public void onInviteSucceeded(InviteType type, String[] successIds) {
		String featureName;
		if (isInviteForPhotos) {
			isPremiumPhotosActivated = true;
			featureName = "Premium Photo";
		} else {
			highlightSwitch.setEnabled(true);
			featureName = PromotionType.HIGHLIGHT.name();
			successfulInvites += 1;
			String feature = PromotionType.HIGHLIGHT.name();
			if (!selectedPremiumFeatures.contains(feature)) {
				selectedPremiumFeatures.add(feature);
			}
			Logger.log("onAppInviteSuccess feature added: " + feature);
		}
		updatePhotoState();
		Tracker.getInstance().logPremiumFeatureAcquired(featureName,
				preferences.getString("key_user_name", ""),
				preferences.getString("key_user_email", ""),
				type == InviteType.GOOGLE_INVITE ? String.valueOf(successIds.length) : "? (FB)",
				FilterOptions.getCategoryOption(categorySpinner.getSelectedItemPosition()),
				Double.valueOf(AppUtils.isBlank(priceInput.getText().toString()) ? "0" : priceInput.getText().toString()),
				(String) languageSpinner.getSelectedItem(),
				titleInput.getText().toString()
		);

	}

	@Override
	public void onInviteFailed(InviteType type) {
		highlightSwitch.setEnabled(true);
		highlightSwitch.setChecked(false);
	}

	/**
	 * Auto-management ties connect and disconnect to this activity's lifecycle and sends
	 * connection failures to onConnectionFailed.
	 */
	protected synchronized void buildApiClient() {
		apiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, this)
				.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
				.addApi(LocationServices.API)
				.build();
	}

	private LocationRequest locationRequest;

	private GoogleApiClient apiClient;

	private Location lastLocation;

	/**
	 * Asks for high-accuracy fixes about every 10 seconds, accepting them as often as every 5
	 * seconds.
	 */
	protected void createLocationRequest() {
		locationRequest = new LocationRequest();
		locationRequest.setInterval(10000);
		locationRequest.setFastestInterval(5000);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Logger.log("GoogleApiClient connected");

		// The last known location is only queried with location permission; without it, null is
		// passed and the widget is left unchanged.
		Location location = LocationUtils.hasLocationPermission()
				? LocationServices.FusedLocationApi.getLastLocation(apiClient) : null;
		updateLocation(location);

		// The null check starts updates once per activity instance; later resumes go through
		// onResume.
		if (locationRequest == null) {
			createLocationRequest();
			startLocationUpdates();
		}
	}

	// ignores fixes at exactly 0,0
	private void updateLocation(Location location) {
		// Fixes at exactly 0,0 are dropped. A null location clears lastLocation but leaves the
		// widget's current location alone.
		if (location == null || location.getLatitude() != 0 || location.getLongitude() != 0) {
			lastLocation = location;
			if (location != null) {
				locationWidget.setCurrentLocation(location.getLatitude(), location.getLongitude());
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Logger.log("GoogleApiClient connection suspended: " + cause);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Logger.log("GoogleApiClient connection failed: " + result.toString());
	}

	@Override
	public void onLocationChanged(Location location) {
		updateLocation(location);
		Logger.log("Location changed");
	}

	@Override
	protected void onStart() {
		super.onStart();
		App.addListener(appEventListener);
	}

	@Override
	protected void onStop() {
		App.removeListener(appEventListener);
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Updates run only while the screen is in the foreground and the client is connected;
		// before the first connection onConnected starts them instead.
		if (apiClient != null) {
			if (apiClient.isConnected()) {
				startLocationUpdates();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (apiClient != null) {
			if (apiClient.isConnected()) {
				stopLocationUpdates();
			}
		}
	}

	/**
	 * Both requesting and removing updates are skipped without location permission.
	 */
	protected void startLocationUpdates() {
		if (LocationUtils.hasLocationPermission()) {
			LocationServices.FusedLocationApi.requestLocationUpdates(
					apiClient, locationRequest, this);
		}
	}

	protected void stopLocationUpdates() {
		if (LocationUtils.hasLocationPermission()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(
					apiClient, this);
		}
	}

	/**
	 * Edit mode compares title, description and price with the loaded post; for example "12"
	 * against 12.0 counts as unchanged, and an unparsable price counts as a change. With no post
	 * loaded yet it reports nothing. In create and duplicate modes any photo or text counts.
	 */
	private boolean hasUnsavedChanges() {
		boolean hasInputChanges = false;
		if (isEditMode) {
			if (post != null) {
				try {
					if ((!post.getTitle().equals(titleInput.getText().toString()) ||
							!post.getDescription().equals(descriptionInput.getText().toString()) ||
							post.getPrice() != Double.parseDouble(priceInput.getText().toString()))) {
						hasInputChanges = true;
					}
				} catch (NumberFormatException nfe) {
					hasInputChanges = true;
				}
			}
		} else {
			if (imagePaths.size() > 0 ||
					AppUtils.hasText(titleInput.getText().toString()) ||
					AppUtils.hasText(descriptionInput.getText().toString()) ||
					AppUtils.hasText(priceInput.getText().toString())
					) {
				hasInputChanges = true;
			}
		}
		return hasInputChanges;
	}

	@Override
	public void onDialogButton(String tag, int button) {
		// Only the discard button of the exit dialog leaves; cancel keeps the form.
		if ("exit_dialog".equalsIgnoreCase(tag) && button == DialogInterface.BUTTON_POSITIVE) {
			NavUtils.navigateUpFromSameTask(CreatePostActivity.this);
		}
	}

	public void showExitDialog() {
		// The "exit_dialog" tag here must match the tag onDialogButton checks.
		AlertDialogFragment.show(getSupportFragmentManager(),
				"exit_dialog",
				null,
				getResources().getString(R.string.dialog_msg_exit_discard),
				R.string.btn_discard, R.string.btn_cancel,
				false);
	}

	private void setActionEnabled(boolean enabled) {
		if (actionView != null) {
			actionView.setEnabled(enabled);
			// The disabled state is dimmed to 70% opacity.
			actionView.setAlpha(enabled ? 1f : .7f);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Back with unsaved changes opens the discard dialog and consumes the key; otherwise
		// normal back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (hasUnsavedChanges()) {
				consumed = true;
				showExitDialog();
			}
		}
		if (!consumed) {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_create_post, menu);
		MenuItem item;
		// Exactly one submit item is shown: update in edit mode, sell otherwise.
		if (isEditMode) {
			item = menu.findItem(R.id.action_update);
		} else {
			item = menu.findItem(R.id.action_sell);
		}
		item.setVisible(true);

		actionView = item.getActionView();

		actionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A valid form is locked, the button is disabled and progress is shown before the
				// request, which prevents a second submit. The category is remembered for the next
				// new post. An invalid form lists the missing fields instead.
				if (isInputValid()) {
					setInputsEnabled(false);
					setActionEnabled(false);
					progressView.setVisibility(View.VISIBLE);
					if (isEditMode) {
						updatePost();
					} else {
						createPost();
					}
					preferences.edit().putString("key_prev_selected_category", FilterOptions.getCategoryOption(categorySpinner.getSelectedItemPosition()).name()).apply();
				} else {
					MissingInputsDialog.newInstance(getSupportFragmentManager(), "missing_input", getMissingInputs());
				}
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		// The toolbar up arrow is guarded the same way as the back key.
		if (item.getItemId() == android.R.id.home) {
			if (hasUnsavedChanges()) {
				showExitDialog();
				consumed = true;
			}
		}
		if (!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	public LocationListController getListController() {
		return locationWidget;
	}

	/**
	 * Lists the fields the user still has to fill. The string ids travel in the arguments bundle,
	 * so the dialog can rebuild itself after recreation.
	 */
	public static class MissingInputsDialog extends DialogFragment {
		public static void newInstance(FragmentManager manager, String tag, ArrayList<Integer> messages) {
			DialogFragment dialog = new MissingInputsDialog();

			Bundle args = new Bundle();
			args.putIntegerArrayList("EXTRA_MISSING_INPUTS_STRING_RES", messages);
			dialog.setArguments(args);

			dialog.show(manager, tag);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			List<Integer> messageResIds = getArguments().getIntegerArrayList("EXTRA_MISSING_INPUTS_STRING_RES");

			LayoutInflater inflater = LayoutInflater.from(getContext());
			LinearLayout container = new LinearLayout(getContext());
			container.setOrientation(LinearLayout.VERTICAL);
			// One line per missing field, each prefixed with "- ", stacked under the general
			// incomplete-input message.
			for (int resId : messageResIds) {
				TextView listItem = (TextView) inflater.inflate(R.layout.list_item_incomplete_input, container, false);
				listItem.setText("- " + getResources().getString(resId));
				container.addView(listItem);
			}

			return new AlertDialog.Builder(getActivity())
					.setMessage(R.string.dialog_msg_incomplete_input)
					.setView(container)
					.setPositiveButton(R.string.btn_ok, null)
					.create();
		}
	}
}
