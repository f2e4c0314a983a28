/*
 * Lets the signed-in user edit their display name, spoken languages and profile photo, starting
 * from values in the default SharedPreferences. Languages are held as codes in languageCodes, in
 * step with the name tags in languageTags, and updateSaveButton re-checks after every edit whether
 * anything differs from the stored values. Saving sends the name and codes through
 * UserEndpoints.updateUser, and only if a new photo was picked does it then fetch an upload URL
 * and upload the image, re-enabling the form at the end of every path. A switch links or unlinks
 * Facebook, with login results reaching callbackManager through onActivityResult.
 */
package la.swapit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import debug.log.Logger;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import la.swapit.api.User;
import la.swapit.billing.BillingManager;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.ImageUploadTask;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;
import la.swapit.utils.CurrencyLocale;
import la.swapit.utils.ImagePath;
import la.swapit.utils.ImageUtils;
import la.swapit.widgets.RoundedUrlImageView;

public class EditProfileActivity extends ToolbarActivity
        implements TextWatcher, ImageUtils.ImageResultListener {

    private EditText nameInput;
    private RoundedUrlImageView photoView;
    private TextView emailInput;
    private ArrayAdapter<String> languageAdapter;
    private Spinner languageSpinner;
    private TagContainerLayout languageTags;
    private View addLanguageButton;
    private Button updateButton;
    private Switch facebookSwitch;

    /**
     * Codes kept in the same order as the tags in languageTags, so a tag position also indexes
     * this list when removing by position.
     */
    private List<String> languageCodes;
    /**
     * Set from the updateUser response; uploadProfile reads its id, which is why the upload runs
     * only after a successful update.
     */
    private User currentUser;
    private ImagePath photoPath;
    private CallbackManager callbackManager;
    private SharedPreferences preferences;
    private String userName;
    /**
     * Read from preferences with 0 when the key is missing; it is used only in the close-account
     * email.
     */
    private long userId;

    /**
     * True from the moment a new image is picked until its upload succeeds; it also survives
     * recreation through the saved state.
     */
    private boolean photoChanged = false;
    /**
     * Set just before a failed, cancelled or incomplete login unchecks the switch in code, so that
     * uncheck does not revoke permissions; the switch listener clears it after every change.
     */
    private boolean facebookToggleSuppressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Preferences are read once here, so stored values changed elsewhere are not seen until
        // the activity is recreated.
        userId = preferences.getLong("key_user_id", 0L);
        userName = preferences.getString("key_user_name", "");

        nameInput = findViewById(R.id.input_name);
        nameInput.setText(userName);
        // The watcher is added after setText so the initial text does not call updateSaveButton
        // before languageCodes and updateButton are set.
        nameInput.addTextChangedListener(this);

        emailInput = findViewById(R.id.input_email);
        emailInput.setText(preferences.getString("key_user_email", ""));

        // The adapter's items are language codes; getItem returns the raw code through
        // getLanguageCode, drop-down rows show code and name, and the closed spinner shows only
        // the name.
        languageAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                CurrencyLocale.getLanguageCodes()) {
            @Override
            public String getItem(int position) {
                return getLanguageCode(position);
            }
            public String getLanguageCode(int position) {
                return super.getItem(position);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // A recycled row is reused and only a null one is inflated; both texts are
                // rewritten on each call so a recycled row never keeps another language's values.
                if (v == null) {
                    LayoutInflater vi = LayoutInflater.from(getContext());
                    v = vi.inflate(R.layout.spinner_item_language_code, parent, false);
                }
                String languageCode = getLanguageCode(position);
                ((TextView) v.findViewById(R.id.language_code)).setText(languageCode);
                ((TextView) v.findViewById(R.id.language_name)).setText(CurrencyLocale.getLanguageName(languageCode));
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The default view binds the code into text1, which is then overwritten with the
                // language name.
                View v = super.getView(position, convertView, parent);
                ((TextView)v.findViewById(android.R.id.text1)).setText(CurrencyLocale.getLanguageName(getLanguageCode(position)));
                return v;
            }
        };
        languageSpinner = findViewById(R.id.spinner_language_code);
        languageSpinner.setAdapter(languageAdapter);
        // Preselects the adapter position of the normalized "en" code.
        languageSpinner.setSelection(languageAdapter.getPosition(CurrencyLocale.parseLanguageCode("en")));

        languageTags = findViewById(R.id.language_tag_container);
        languageTags.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagCrossClick(int position) {
                // A cross click removes the code and the tag at the same index, then re-checks
                // whether saving is allowed.
                removeLanguage(position);
                updateSaveButton();
            }

            @Override
            public void onTagClick(int position, String text) {

            }

            @Override
            public void onTagLongClick(int position, String text) {

            }
        });

        // Must run before updateSaveButton or any language button, since those read languageCodes.
        loadLanguages();

        addLanguageButton = findViewById(R.id.btn_add_lang);
        addLanguageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the code under the spinner's current selection; onInputConfirmed ignores
                // it if it is already in the list.
                onInputConfirmed(languageAdapter.getItem(languageSpinner.getSelectedItemPosition()));
                updateSaveButton();
            }
        });

        updateButton = findViewById(R.id.btn_update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name field is disabled and the orientation locked before the request; the
                // button is disabled separately because setFormEnabled does not touch it.
                setFormEnabled(false);
                updateButton.setEnabled(false);
                // Captured at click time, so the callback acts on the photo state as it was when
                // the request was sent.
                final boolean hasNewPhoto = photoChanged && photoPath != null;
                UserEndpoints.updateUser(EditProfileActivity.this, new ApiTask.ResultCallback<User>() {
                    @Override
                    public void onSuccess(User user) {
                        Logger.log("User updated");
                        currentUser = user;
                        if (hasNewPhoto) {
                            // With a new photo the form stays disabled here; uploadProfile
                            // re-enables it on success or on either error.
                            uploadProfile();
                        } else {

                            // User update successful, show a toast.
                            Toast.makeText(getApplicationContext(), R.string.toast_user_update_successful, Toast.LENGTH_LONG).show();
                            // if no photo, just enabled edit form
                            setFormEnabled(true);
                            updateButton.setEnabled(true);
                        }
                    }

                    @Override
                    public void onError(int status, String reason, Exception e) {
                        Logger.log("Update user error!");
                        // Show a toast notification
                        Toast.makeText(getApplicationContext(), R.string.toast_user_update_error, Toast.LENGTH_LONG).show();
                        setFormEnabled(true);
                        updateButton.setEnabled(true);
                    }
                }, nameInput.getText().toString(), languageCodes);
            }
        });

        photoView = findViewById(R.id.photo_container);
        // Shows the stored original image URL, which is null when that key was never saved.
        photoView.loadUrlWithContext(this, preferences.getString("key_user_img_original", null), RoundedUrlImageView.ImageScale.DEFAULT);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image comes back through onActivityResult, where
                // ImageUtils.handleActivityResult is given this activity as its listener.
                ImageUtils.showImageSourceDialog(EditProfileActivity.this, false);
            }
        });

        findViewById(R.id.premium_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.startActivityMaybeAnimated(EditProfileActivity.this, new Intent(EditProfileActivity.this, PremiumSubscriptionActivity.class), false);
                Tracker.getInstance().logShowPremiumClicked("Edit Profile Screen");
            }
        });

        facebookSwitch = findViewById(R.id.switch_facebook);
        // The initial state is set before the listener is attached, so it neither starts a login
        // nor revokes anything.
        facebookSwitch.setChecked(App.isFacebookLoggedIn());
        facebookSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Checking the switch starts a Facebook login. Unchecking sends a DELETE to
                    // /me/permissions and, when it completes, calls LoginManager logOut().
                    LoginManager.getInstance().logInWithReadPermissions(EditProfileActivity.this, App.facebookPermissions);
                } else {
                    // Skipped when the uncheck came from suppressFacebookToggle after a failed
                    // login, since there is nothing to revoke.
                    if (!facebookToggleSuppressed) {
                        List<String> permissions = new ArrayList<>();
                        GraphRequest revokePermissions = new GraphRequest(
                                AccessToken.getCurrentAccessToken(),
                                "/me/permissions",
                                null,
                                HttpMethod.DELETE,
                                new GraphRequest.Callback() {
                                    @Override
                                    public void onCompleted(GraphResponse response) {
                                        Logger.log("Graph onCompleted: " + response.toString());
                                        // Logout happens only once the DELETE request completes,
                                        // whatever response it returns.
                                        LoginManager.getInstance().logOut();
                                    }
                                });
                        revokePermissions.executeAsync();
                    }
                }
                // Cleared after every change, so only the single uncheck made by
                // suppressFacebookToggle skips the revoke.
                facebookToggleSuppressed = false;
            }
        });
        // These callbacks fire only because onActivityResult passes every result on to
        // callbackManager.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A success without public_profile among the newly granted permissions is handled
                // like a cancel.
                if (!loginResult.getRecentlyGrantedPermissions().contains("public_profile")) {
                    suppressFacebookToggle();
                }
            }

            @Override
            public void onCancel() {
                suppressFacebookToggle();
            }

            @Override
            public void onError(FacebookException e) {
                suppressFacebookToggle();
            }

            private void suppressFacebookToggle() {
                // The flag must be set before setChecked(false), because that call runs the switch
                // listener, which reads and then clears it.
                facebookToggleSuppressed = true;
                facebookSwitch.setChecked(false);
            }
        });


        findViewById(R.id.btn_close_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Composes a support email whose subject carries the user name and whose body
                // carries the user id and a link built from it.
                AppUtils.sendEmail(EditProfileActivity.this,
                        getResources().getString(R.string.support_email),
                        getResources().getString(R.string.close_account_email_subject, userName),
                        getResources().getString(R.string.close_account_email_body, userId, "http://app.barterhub.example/user/" + userId)
                );
            }
        });


        // The photo is restored only when a path was saved; then the changed flag is restored and
        // the preview reloaded, otherwise the URL image stays.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getParcelable("currentPhotoPath");
            if (photoPath != null) {
                photoChanged = savedInstanceState.getBoolean("newImageSet");
                // Set the preview image from the filePath
                loadPhotoPreview(photoView);
            }
        }
        // Runs after the languages and any saved photo are restored, so the first button state
        // already reflects them.
        updateSaveButton();

        // Report analytics.
        Tracker.getInstance().logScreen("Edit Profile");
    }

    /**
     * Stored strings are normalized with parseLanguageCode and duplicates dropped, filling codes
     * and names in the same order. For example, two stored strings that parse to the same code
     * give one tag. The order comes from the stored Set and can differ between launches.
     */
    private void loadLanguages() {
        Set<String> languages = preferences.getStringSet("key_user_languages", new HashSet<String>());
        languageCodes = new ArrayList<>(languages.size());
        List<String> languageNames = new ArrayList<>(languages.size());
        String languageCode;
        for (String lang:languages) {
            languageCode = CurrencyLocale.parseLanguageCode(lang);
            // avoiding duplicates
            if (!languageCodes.contains(languageCode)) {
                languageCodes.add(languageCode);
                languageNames.add(CurrencyLocale.getLanguageName(languageCode));
            }
        }
        languageTags.setTags(languageNames);
    }

    /**
     * The code is normalized before the contains check, so two spellings of one language are not
     * added twice.
     */
    private void onInputConfirmed(String langCode) {
        langCode = CurrencyLocale.parseLanguageCode(langCode);
        if (!languageCodes.contains(langCode)) {
            languageCodes.add(langCode);
            languageTags.addTag(CurrencyLocale.getLanguageName(langCode));
        }
    }

    /**
     * The tag position indexes both lists, which stay in the same order.
     */
    private void removeLanguage(int position) {
        languageCodes.remove(position);
        languageTags.removeTag(position);
    }

    /**
     * Uploads the selected profile photo.
     */
    public void uploadProfile() {
        // The upload target bucket is fetched first. If that request fails, nothing is uploaded
        // and an error message is shown.
        UserEndpoints.getUploadUrl(EditProfileActivity.this, new ApiTask.ResultCallback<String>() {
            @Override
            public void onSuccess(String uploadUrl) {
                // On success the photo is marked saved, the form re-enabled, the current user
                // reloaded with no callback, and the upload logged.
                final ImageUploadTask.UploadListener uploadListener = new ImageUploadTask.UploadListener() {
                    @Override
                    public void onSuccess() {
                        // User update successful, show a toast.
                        Toast.makeText(getApplicationContext(), R.string.toast_user_update_successful, Toast.LENGTH_LONG).show();
                        photoChanged = false;
                        setFormEnabled(true);
                        updateButton.setEnabled(true);

                        UserEndpoints.loadCurrentUser(EditProfileActivity.this, null);

                        Tracker.getInstance().logProfilePictureUpload("Selected Picture", null);
                    }

                    @Override
                    public void onError(int error) {
                        // Image upload failed, show a toast.
                        Toast.makeText(getApplicationContext(), R.string.toast_upload_img_error, Toast.LENGTH_LONG).show();
                        setFormEnabled(true);
                        updateButton.setEnabled(true);

                        Tracker.getInstance().logProfilePictureUpload("Selected Picture", error);
                    }

                    @Override
                    public void onProgress(long bytesCurrent, long bytesTotal) {

                    }
                };
                // ImageUploadTask takes a list, so the single photo is wrapped in a one-element
                // list.
                final List<ImagePath> paths = new ArrayList<ImagePath>(1);
                paths.add(photoPath);
                new ImageUploadTask(uploadUrl, paths, getContentResolver(),
                        ImageUploadTask.UploadType.PROFILE,
                        currentUser.getId(), uploadListener).execute();
            }

            @Override
            public void onError(int status, String reason, Exception e) {
                // Failing to get the upload URL ends the flow, so the form is re-enabled here as
                // well.
                Toast.makeText(getApplicationContext(), R.string.toast_upload_img_error, Toast.LENGTH_LONG).show();
                setFormEnabled(true);
                updateButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The path and flag are restored in onCreate, so a picked but unsaved photo survives
        // recreation such as rotation.
        savedInstanceState.putParcelable("currentPhotoPath", photoPath);
        savedInstanceState.putBoolean("newImageSet", photoChanged);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit to the name re-checks whether saving is allowed.
        updateSaveButton();
    }

    private void updateSaveButton() {
        // Disabled when the name has no text, when no language is left, or when nothing changed:
        // trimmed name equal to the stored name, no new photo, and the same language set. Example:
        // stored "Ann" and typed "Ann " trims to "Ann", so the button stays disabled unless the
        // photo or languages changed.
        if (!AppUtils.hasText(nameInput.getText().toString()) || languageCodes.size() <= 0
                || ((nameInput.getText().toString().trim().equals(userName) && !photoChanged && !hasLanguageChanges()))) {
            updateButton.setEnabled(false);
        } else {
            updateButton.setEnabled(true);
        }
    }

    private boolean hasLanguageChanges() {
        // The local languageCodes set shadows the field; this.languageCodes is the edited list.
        Set<String> languages = preferences.getStringSet("key_user_languages", new HashSet<String>());
        Set<String> languageCodes = new HashSet<>(languages.size());
        for(String lang:languages) {
            languageCodes.add(CurrencyLocale.parseLanguageCode(lang));
        }
        boolean hasChanges = true;
        // Different sizes always count as a change; equal sizes compare by intersection. Example:
        // stored {en, fr} and edited [en, de] both have size 2, retainAll leaves {en}, and 1 ≠ 2
        // gives true.
        if (this.languageCodes.size() == languageCodes.size()) {
            // retainAll only alters the local set built from preferences; the field list is
            // copied, not changed.
            languageCodes.retainAll(new HashSet<>(this.languageCodes));
            hasChanges = languageCodes.size() != this.languageCodes.size();
        }
        return hasChanges;
    }

    private void setFormEnabled(boolean isEnabled) {
        // Only the name field and orientation change here; the other controls stay as they are.
        nameInput.setEnabled(isEnabled);
        // SENSOR is requested when the form is enabled; the orientation is locked when it is disabled.
        setRequestedOrientation(isEnabled ?
                ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    @Override
    public void onImagesSelected(List<ImagePath> uri) {
        // An empty result changes nothing, and only the first image of a list is used.
        if (!uri.isEmpty()) {
            photoPath = uri.get(0);
            loadPhotoPreview(photoView);
            photoChanged = true;
        }
        updateSaveButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to both ImageUtils and callbackManager, for image picking and for
        // login.
        ImageUtils.handleActivityResult(App.getInstance(), this, requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void loadPhotoPreview(final ImageView imageView) {
        // Decoding runs off the main thread at a 140 dp square; the bitmap stays null, clearing
        // the view, when there is no path, when neither uri nor name is set, or when the uri
        // cannot be opened.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int size = AppUtils.dpToPx(140, getResources());
                Bitmap bitmap = null;
                {
                    if (photoPath != null) {
                        // A content uri is preferred; a file name is used only when the uri is
                        // null.
                        if (photoPath.uri != null) {
                            try {
                                bitmap = ImageUtils.decodeScaledFromUri(
                                        photoPath.uri,
                                        getContentResolver(),
                                        size, size, false
                                );
                            } catch (FileNotFoundException e) {
                             // do nothing, we are going to return null bitmap
                            }
                        } else if (photoPath.name != null) {
                            bitmap = ImageUtils.decodeScaledBitmap(
                                    photoPath.name,
                                    size, size, false
                            );
                        }
                    }
                }
                final Bitmap scaledBitmap = bitmap;
                // The decoded bitmap is posted to the UI thread because Android views may only be
                // changed from the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(scaledBitmap);
                    }
                });
            }
        });
        thread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TextView premiumBtn = findViewById(R.id.premium_btn);
        // Refreshed on every resume, so returning from the premium screen shows the current
        // premium state.
        premiumBtn.setText(BillingManager.isPremium() ? R.string.label_premium_account : R.string.btn_premium);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is routed through onBackPressed, so it behaves exactly like the Back key.
                onBackPressed();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

}
