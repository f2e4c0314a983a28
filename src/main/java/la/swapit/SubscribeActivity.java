/*
 * Drives a sign-up screen that prefills name and email from the device owner's profile and Google
 * accounts, validates them, and posts them to a mailing-list subscribe endpoint on a background
 * task while switching between form, spinner and success views. A stored subscribed flag decides
 * at startup whether the form or a waiting message shows. Each onResume with that flag set
 * re-queries the member status on a plain thread and then moves on to MainActivity, keeps the
 * waiting view or resets to the form. SubscribeTask writes the submitted values and flags into
 * default shared preferences, and fetchSubscriptionStatus reads the saved email back from there.
 * Share buttons hand a link or message to an installed Facebook or Twitter app, or open the web
 * share page instead.
 */
package la.swapit;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import debug.log.Logger;
import la.swapit.utils.AppUtils;
import la.swapit.utils.Tracker;
import la.swapit.widgets.CircularProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeActivity extends ToolbarActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Returned by fetchSubscriptionStatus when the request throws, including the cross-host
     * redirect case; checkSubscriptionStatus compares it case-insensitively.
     */
    public static String EXCEPTION_RESULT = "exception";
    /**
     * Returned when the status request completes without a usable status, e.g. a non-200 reply or
     * a success_count of 0; the status check treats it like any unrecognised status and resets to
     * the form.
     */
    public static String UNKNOWN_RESULT = "unknown";

    /**
     * setViewState makes exactly one of the form, the progress bar and the success container
     * visible for each state.
     */
    private enum ViewState {INPUT, LOADING, SUCCESS}

    /**
     * Non-null while a subscription request runs; submitForm returns early in that case, and
     * onPostExecute and onCancelled clear it.
     */
    private SubscribeTask subscribeTask = null;

    private AutoCompleteTextView emailView;
    private TextView firstNameView;
    private TextView lastNameView;
    private View formView;
    private CircularProgressBar progressBar;
    private View successContainer;
    private TextView successTextView;

    /**
     * Set from the profile cursor's photo rows and handed to SubscribeTask, which saves it with
     * the other inputs; stays null when the profile has no photo row.
     */
    private String photoUri = null;
    /**
     * Picks between the global and local success strings in onPostExecute.
     */
    private boolean useGlobalMessage = false;

    /**
     * Default shared preferences, holding the subscribed and confirmed flags, the saved inputs and
     * the overridable host names read by the network calls.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);

        emailView = findViewById(R.id.email);
        // IME_NULL is the id reported for a hardware Enter key, so either the login action or
        // Enter submits; returning true consumes the event.
        emailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    submitForm();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing after starting MainActivity removes this screen from the back stack.
                final Intent intent = new Intent(SubscribeActivity.this, MainActivity.class);
                startActivity(intent);
                SubscribeActivity.this.finish();
            }
        });

        Button subscribeButton = findViewById(R.id.subscribe_button);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitForm();
            }
        });

        firstNameView = findViewById(R.id.first_name);
        lastNameView = findViewById(R.id.last_name);

        formView = findViewById(R.id.subscribe_form);
        progressBar = findViewById(R.id.subscribe_progress);
        successContainer = findViewById(R.id.success_container);
        successTextView = findViewById(R.id.success_text);
        TextView successEmailTextView = findViewById(R.id.success_email);

        // The string resource holds HTML; LinkMovementMethod makes any links in it tappable.
        successEmailTextView.setText(Html.fromHtml(getResources().getString(R.string.success_email)));
        successEmailTextView.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.social_fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnFacebook();
            }
        });

        findViewById(R.id.social_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnTwitter();
            }
        });

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Set once a submit succeeds or the server reports the address as already subscribed.
        boolean isSubscribed = prefs.getBoolean("PREFS_KEY_SUBSCRIBED", false);

        if (isSubscribed) {
            formView.setVisibility(View.GONE);
            successTextView.setText(Html.fromHtml(getResources().getString(R.string.success_already_submitted)));
            // Alpha and visibility are set directly so the message shows at once instead of
            // through the 200 ms fade of setViewState.
            successContainer.setAlpha(1f);
            successContainer.setVisibility(View.VISIBLE);
            findViewById(R.id.succes_input_info).setVisibility(View.VISIBLE);

            Tracker.getInstance().logScreen("Subscribed: Waiting for confirmation");
        } else {
            // Prefill only runs in the form case; the subscribed case never starts the loader.
            populateAutoCompleteFromAccountLoader();

            Tracker.getInstance().logScreen("Subscribe");
        }
    }

    private void populateAutoCompleteFromAccountLoader() {
        // Loader id 0 is retained across configuration changes, so a recreated activity gets the
        // existing cursor in onLoadFinished instead of querying again.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Validates the subscription form and, if it is valid, starts the subscription task.
     * If there are form errors (invalid email, missing fields), the
     * errors are presented and no request is made.
     */
    public void submitForm() {
        // Guards against a second concurrent request from a double tap or the Enter key while a
        // task is running.
        if (subscribeTask != null) {
            return;
        }

        // Reset errors.
        firstNameView.setError(null);
        lastNameView.setError(null);
        emailView.setError(null);

        // Store values at the time of the subscribe attempt.
        String firstName = firstNameView.getText().toString();
        String lastName = lastNameView.getText().toString();
        String email = emailView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for required fields and a valid email address.
        if (TextUtils.isEmpty(firstName)) {
            firstNameView.setError(getString(R.string.error_field_required));
            focusView = firstNameView;
            cancel = true;
        } else if (TextUtils.isEmpty(lastName)) {
            lastNameView.setError(getString(R.string.error_field_required));
            focusView = lastNameView;
            cancel = true;
        } else if (TextUtils.isEmpty(email)) {
            emailView.setError(getString(R.string.error_field_required));
            focusView = emailView;
            cancel = true;
        } else if (!onInputConfirmed(email)) {
            emailView.setError(getString(R.string.error_invalid_email));
            focusView = emailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't subscribe and focus on error field
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the subscription.
            setViewState(ViewState.LOADING);
            // The task gets the values read above, so edits made while it runs do not change the
            // request.
            subscribeTask = new SubscribeTask(firstName, lastName, email, photoUri);
            subscribeTask.execute((Void) null);
            AppUtils.hideSoftKeyboard(this);
        }
    }


    private boolean onInputConfirmed(String email) {
        return !TextUtils.isEmpty(email)
            && email.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
    }

    public void setViewState(final ViewState state) {
        // All three calls start together with 200 ms durations; views being shown wait 200 ms, so
        // the fade-out finishes before the fade-in starts and a full change takes about 400 ms.
        animateVisibility(formView, state == ViewState.INPUT, 200);
        animateVisibility(progressBar, state == ViewState.LOADING, 200);
        animateVisibility(successContainer, state == ViewState.SUCCESS, 200);
    }

    private void animateVisibility(final View view, final boolean visible, int duration) {
        // setListener replaces any listener from an earlier call on the same view's animator, so
        // only the most recent request decides the final visibility.
        view.animate()
                .setDuration(duration)
                .setStartDelay(visible ? duration : 0)
                .alpha(visible ? 1f : 0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (visible) {
                            // Made visible when the delayed animation starts, so the fade-in from
                            // its current alpha is seen.
                            view.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!visible) {
                            // Set to GONE only once fully transparent, so the hidden view stops
                            // taking layout space and touches.
                            view.setVisibility(View.GONE);
                        }
                    }
                });
    }


    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Queries the data rows of the device owner's profile contact; the null projection returns
        // all columns, and with no selection names, emails and photos all come back, told apart by
        // MIME type.
        return new CursorLoader(this,
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                null,

                // Show primary email addresses first. Note that there won't be
                // a primary email address if the user hasn't specified one.
                null, null, ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
    }


    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Each delivery refills the form fields through fillForm, overwriting whatever was typed.
        populateFromCursor(cursorLoader, cursor);
    }

    /**
     * Builds the suggestion list and picks the initial email: Google account names come first,
     * deduplicated, with the first as default; profile email rows are appended if new, and a
     * primary row replaces the default, as does the first email row when no account exists. For
     * account a@x and rows primary p@y then q@z, suggestions are a@x, p@y, q@z and the field gets
     * p@y.
     */
    public void populateFromCursor(Loader<Cursor> cursorLoader, Cursor cursor) {
        String firstName = null;
        String lastName = null;
        List<String> emails = new ArrayList<>();
        String inputEmail = null;

        AccountManager accountManager = AccountManager.get(getApplicationContext());
        Account[] accounts = accountManager.getAccountsByType("com.google");
        for (Account account : accounts) {
            if (!emails.contains(account.name)) {
                emails.add(account.name);
            }
        }
        if (!emails.isEmpty()) {
            inputEmail = emails.get(0);
        }

        if (cursor != null) {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped
            // and only account emails are used.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String mime = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.Data.MIMETYPE));
                Logger.debug("cursor row: mime: " + mime);

                switch (mime) {

                    case StructuredName.CONTENT_ITEM_TYPE:
                        // Names are taken from structured-name rows until a given name has been
                        // found; later rows are then ignored.
                        if (firstName == null) {
                            firstName = cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME));
                            lastName = cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME));
                        }
                        Logger.debug("cursor row: first: " + firstName + ", last: " + lastName);
                        break;

                    case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                        String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        if (!emails.contains(email)) {
                            emails.add(email);
                        }
                        Logger.debug("cursor row: mail: " + email
                                + ", prim: " + cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.IS_PRIMARY)));
                        // Because primary rows sort first, a primary address is picked before
                        // non-primary rows are seen, and later non-primary rows cannot replace it
                        // since inputEmail is set by then.
                        if (cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.IS_PRIMARY)) > 0 || inputEmail == null) {
                            inputEmail = email;
                        }
                        break;

                    case Photo.CONTENT_ITEM_TYPE:
                        // Each photo row overwrites the field, so the last one in cursor order
                        // wins.
                        photoUri = cursor.getString(cursor.getColumnIndex(Photo.PHOTO_URI));
                        Logger.debug("cursor row: photo uri: " + photoUri);
                        break;
                }
                cursor.moveToNext();
            }
        }

        // Null names are passed on, and setText(null) shows an empty field.
        fillForm(emails, inputEmail, firstName, lastName);
    }


    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }


    private void fillForm(List<String> emails, String inputEmail, String firstName,
                          String lastName) {
        // The adapter backs the autocomplete dropdown of the email field with the collected
        // addresses.
        ArrayAdapter<String> emailAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, emails);

        firstNameView.setText(firstName);
        lastNameView.setText(lastName);
        emailView.setAdapter(emailAdapter);
        emailView.setText(inputEmail);
    }


    public void shareOnFacebook() {
        try {
            // Looks for any activity accepting plain-text sends and targets the first whose
            // package name contains "facebook", compared in lower case.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            PackageManager pm = getPackageManager();
            List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
            boolean found = false;
            for (final ResolveInfo app : activityList) {
                Logger.debug("package: " + app.activityInfo.packageName + ", name: " + app.activityInfo.name);
                if ((app.activityInfo.packageName.toLowerCase().contains("facebook"))) {
                    shareIntent.setPackage(app.activityInfo.packageName);
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Thrown on purpose so the missing-app case shares the catch below with any other
                // failure and opens the web sharer.
                throw new ActivityNotFoundException();
            } else {
                shareIntent.putExtra(Intent.EXTRA_TEXT, "http://get.app.example");
                startActivity(shareIntent);
            }
        } catch (Exception e) {
            // No Facebook app: fall back to the web sharer
            try {
                // The link is URL-encoded because it is passed as a query parameter; if even this
                // fails, for example with no browser, the exception is swallowed and nothing
                // happens.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.facebook.com/sharer/sharer.php?u="
                                + URLEncoder.encode("http://get.app.example", "UTF-8")));
                startActivity(intent);
            } catch (Exception e2) {
            }
        }
    }

    public void shareOnTwitter() {
        try {
            // Same lookup as shareOnFacebook, matching "twitter" and sending the invite text from
            // resources instead of a link.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            PackageManager pm = getPackageManager();
            List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
            boolean found = false;
            for (final ResolveInfo app : activityList) {
                Logger.debug("package: " + app.activityInfo.packageName + ", name: " + app.activityInfo.name);
                if ((app.activityInfo.packageName.toLowerCase().contains("twitter"))) {
                    shareIntent.setPackage(app.activityInfo.packageName);
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new ActivityNotFoundException();
            } else {
                shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_msg_invite_twitter));
                startActivity(shareIntent);
            }
        } catch (Exception e) {
            // No Twitter app: fall back to the web intent
            try {
                // The fallback opens the web tweet page with the invite text URL-encoded into its
                // text parameter; a failure here is swallowed.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://twitter.com/intent/tweet?text="
                                + URLEncoder.encode(getResources().getString(R.string.share_msg_invite_twitter), "UTF-8")));
                startActivity(intent);
            } catch (Exception e2) {
            }
        }
    }


    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, so a subscribed user gets a status check on
        // every launch and every return to this screen.
        super.onResume();

        // re-check the subscription status if the user has already subscribed
        boolean isSubscribed = prefs.getBoolean("PREFS_KEY_SUBSCRIBED", false);
        if (isSubscribed) {
            checkSubscriptionStatus();
        }
    }

    private void checkSubscriptionStatus() {
        setViewState(ViewState.LOADING);
        AppUtils.hideSoftKeyboard(this);

        // The request runs on its own thread because Android refuses network access on the main
        // thread, and the result is handed back with runOnUiThread since views may only be changed
        // there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String status = fetchSubscriptionStatus(SubscribeActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Outcomes: "subscribed" sets the confirmed flag and goes to MainActivity;
                        // "pending" shows the success view; any other status, including
                        // UNKNOWN_RESULT, clears the subscribed flag and returns to the form; a
                        // failed request shows a toast and the success view.
                        if (!EXCEPTION_RESULT.equalsIgnoreCase(status)) {

                            if ("subscribed".equalsIgnoreCase(status)) {
                                prefs.edit().putBoolean("key_beta_subscription_confirmed", true).apply();
                                final Intent intent = new Intent(SubscribeActivity.this, MainActivity.class);
                                startActivity(intent);
                                SubscribeActivity.this.finish();
                            } else if ("pending".equalsIgnoreCase(status)) {
                                setViewState(ViewState.SUCCESS);
                            } else {
                                prefs.edit().putBoolean("PREFS_KEY_SUBSCRIBED", false).apply();
                                setViewState(ViewState.INPUT);
                            }
                        } else {
                            Toast.makeText(SubscribeActivity.this, R.string.toast_error_no_internet_start_again, Toast.LENGTH_LONG).show();
                            setViewState(ViewState.SUCCESS);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Posts a member-info query for the saved email and returns the first entry's status string,
     * EXCEPTION_RESULT if anything throws, or UNKNOWN_RESULT when the reply is not 200, reports no
     * success or lacks a readable status. It blocks, so callers run it off the main thread.
     */
    public static String fetchSubscriptionStatus(Context context) {
        HttpURLConnection urlConnection = null;
        try {
            // The host comes from a preference with a default, so the endpoint can be pointed
            // elsewhere; only the path is fixed.
            URL url = new URL(PreferenceManager.getDefaultSharedPreferences(context).getString("key_mailing_list_host", "https://us1.api.mailchimp.com") + "/2.0/lists/member-info.json");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Content-Type", "application/json");
            String memberInfoRequest = buildMemberInfoRequest(context).toString();

            byte[] postData = memberInfoRequest.getBytes();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // Fixed-length mode sends the body with a Content-Length equal to the byte count
            // instead of buffering or chunking it.
            urlConnection.setFixedLengthStreamingMode(postData.length);
            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(postData);
            out.flush();

            urlConnection.connect();

            // A redirect to another host is treated as no internet connection.
            if (!url.getHost().equals(urlConnection.getURL().getHost())) {
                throw new IOException("no internet");
            }

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK && urlConnection.getInputStream() != null) {
                String memberInfoResult = readStream(urlConnection.getInputStream());
                Logger.debug("HTTP result: " + memberInfoResult);
                JSONObject responseJson = new JSONObject(memberInfoResult);
                // A missing data array or status throws inside the inner try and is ignored, so
                // the method falls through to UNKNOWN_RESULT rather than EXCEPTION_RESULT.
                if (responseJson.getInt("success_count") > 0) {
                    try {
                        return responseJson.getJSONArray("data").getJSONObject(0).getString("status");
                    } catch (Exception e) {
                    }
                }
            }

        } catch (Exception e) {
            // Any failure, including a malformed JSON body or the redirect check above, ends here.
            return EXCEPTION_RESULT;
        } finally {
            // Disconnecting in finally releases the connection on every exit path, including the
            // returns inside the try.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return UNKNOWN_RESULT;
    }

    /**
     * Builds {"apikey", "id", "emails": [{"email": saved}]}, with the email read from the key that
     * saveInputToPrefs writes; before any save it is an empty string.
     */
    private static JSONObject buildMemberInfoRequest(Context context) throws JSONException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String email = prefs.getString("key_beta_subscribed_input_email", "");

        JSONObject request = new JSONObject();
        request.put("apikey", "YOUR_MAILCHIMP_API_KEY");
        request.put("id", "YOUR_MAILCHIMP_LIST_ID");
        JSONArray emailArray = new JSONArray();
        emailArray.put(new JSONObject().put("email", email));
        request.put("emails", emailArray);
        return request;
    }


    private static String readStream(InputStream in) throws IOException {
        // InputStreamReader with no charset decodes with the platform default.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // Line breaks are dropped when joining, which leaves JSON parsing unaffected.
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Runs the country lookup and subscribe request off the main thread, then updates views and
     * preferences on the main thread in onPostExecute.
     */
    public class SubscribeTask extends AsyncTask<Void, Void, Integer> {

        private final String firstName;
        private final String lastName;
        private final String email;
        private final String photoUri;
        /**
         * Written in doInBackground and later read in onPostExecute and saveInputToPrefs;
         * AsyncTask makes background writes visible to onPostExecute.
         */
        private String countryCode;

        /**
         * These results share one int range with HTTP status codes and the server error "code"
         * returned by sendSubscription, so onPostExecute tells them apart by value alone.
         */
        private final int RESULT_SUBSCRIBED = 1;
        private final int RESULT_ALREADY_SUBSCRIBED = 214;
        private final int RESULT_ERROR = 3;
        private final int RESULT_IO_ERROR = 9999;

        SubscribeTask(String firstName, String lastName, String email, String photoUri) {
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.photoUri = photoUri;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The geo lookup result is preferred; the phone's network or SIM country is used only
            // when it gives null or an empty string, and both can fail, leaving null.
            countryCode = fetchGeoCountry();
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = detectCountryFromPhone();
            }

            return sendSubscription();
        }

        private String fetchGeoCountry() {
            HttpURLConnection urlConnection = null;
            try {
                // GET to a preference-overridable host; a 200 reply must be JSON with a
                // country_code field, otherwise the exception is logged and null returned.
                URL geoUrl = new URL(prefs.getString("key_geoip_host", "http://www.telize.com") + "/geoip");
                urlConnection = (HttpURLConnection) geoUrl.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);
                urlConnection.connect();

                // A redirect to another host is treated as no internet connection.
                if (!geoUrl.getHost().equals(urlConnection.getURL().getHost())) {
                    return null;
                }

                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    JSONObject responseJson = new JSONObject(readStream(urlConnection.getInputStream()));
                    return responseJson.getString("country_code");
                }

            } catch (Exception e) {
                Logger.error(e, "Error fetching geoip");
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return null;
        }

        /**
         * Returns RESULT_SUBSCRIBED on 200, RESULT_IO_ERROR on an I/O failure, RESULT_ERROR on a
         * JSON error or cross-host redirect, otherwise the "code" field of the error body when one
         * exists, else the HTTP status itself. For a 500 reply whose body holds code 214, the
         * result is 214 and onPostExecute treats the address as already subscribed.
         */
        private int sendSubscription() {
            HttpURLConnection urlConnection = null;
            String device = Build.MANUFACTURER + " " + Build.MODEL;
            int responseCode = RESULT_ERROR;
            try {
                URL url = new URL(prefs.getString("key_mailing_list_host", "https://us1.api.mailchimp.com") + "/2.0/lists/subscribe.json");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/json");
                String subscribeJson = buildSubscribeJson(firstName, lastName, email, device, countryCode).toString();
                byte[] postData = subscribeJson.getBytes();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setFixedLengthStreamingMode(postData.length);
                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(postData);
                out.flush();

                urlConnection.connect();

                // A redirect to another host is treated as an error.
                if (!url.getHost().equals(urlConnection.getURL().getHost())) {
                    return RESULT_ERROR;
                }

                // responseCode first holds the HTTP status and is replaced by the server's error
                // code when an error body exists.
                responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    return RESULT_SUBSCRIBED;
                } else if (urlConnection.getErrorStream() != null) {
                    String errorResponse = readStream(urlConnection.getErrorStream());
                    JSONObject responseJson = new JSONObject(errorResponse);
                    // If the error body is not JSON or lacks these fields, the JSONException
                    // handler below returns RESULT_ERROR and the error is not tracked.
                    responseCode = responseJson.getInt("code");
                    String errorName = responseJson.getString("name");
                    Tracker.getInstance().logSubscribeError(String.valueOf(responseCode), errorName, subscribeJson);
                }

            } catch (IOException ioException) {
                Logger.error(ioException, "Error subscribing");
                return RESULT_IO_ERROR;

            } catch (JSONException je) {
                Logger.error(je, "Error subscribing");
                return RESULT_ERROR;

            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return responseCode;
        }

        /**
         * Produces the subscribe body with the email wrapped as {"email": ...} and merge variables
         * for names, device and country; Android's JSONObject.put removes the key when given null,
         * so a null country leaves MMERGE4 out.
         */
        private JSONObject buildSubscribeJson(String firstName, String lastName, String email,
                                              String device, String countryCode) throws JSONException {
            JSONObject mainObject = new JSONObject();
            mainObject.put("apikey", "YOUR_MAILCHIMP_API_KEY");
            mainObject.put("id", "YOUR_MAILCHIMP_LIST_ID");
            mainObject.put("email", new JSONObject().put("email", email));
            JSONObject mergeVars = new JSONObject();
            mergeVars.put("FNAME", firstName);
            mergeVars.put("LNAME", lastName);
            mergeVars.put("MMERGE3", device);
            mergeVars.put("MMERGE4", countryCode);
            mainObject.put("merge_vars", mergeVars);

            Logger.debug("json: " + mergeVars.toString(4));

            return mainObject;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Cleared first so the form can be submitted again whichever branch follows.
            subscribeTask = null;
            Map<String, String> params = new HashMap<>();

            if (result == RESULT_SUBSCRIBED) {
                // The submitted email is formatted into the chosen HTML string resource.
                successTextView.setText(Html.fromHtml(getResources().getString(useGlobalMessage
                                ? R.string.success_subscription_global
                                : R.string.success_subscription_local,
                        email)));
                setViewState(ViewState.SUCCESS);
                saveInputToPrefs();
                // Setting this flag makes onCreate show the waiting message and onResume run the
                // status check next time.
                prefs.edit().putBoolean("PREFS_KEY_SUBSCRIBED", true).apply();
                Tracker.getInstance().logSubscribeSuccess("Subscribed", email, countryCode);

            } else if (result == RESULT_ALREADY_SUBSCRIBED) {
                saveInputToPrefs();
                // An already-subscribed address counts as confirmed, so it goes straight to
                // MainActivity just like a "subscribed" status check.
                prefs.edit().putBoolean("PREFS_KEY_SUBSCRIBED", true)
                        .putBoolean("key_beta_subscription_confirmed", true)
                        .apply();
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                SubscribeActivity.this.finish();
                Tracker.getInstance().logSubscribeSuccess("Already Subscribed", email, countryCode);

            } else {
                if (SubscribeActivity.this != null) {
                    // I/O failures get their own message; any other value, including a plain HTTP
                    // status or an unrecognised server code, gets the generic one.
                    if (result == RESULT_IO_ERROR) { // show io error message
                        Toast.makeText(SubscribeActivity.this, R.string.error_subscribing_io, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(SubscribeActivity.this, R.string.error_subscribing, Toast.LENGTH_LONG).show();
                    }
                    setViewState(ViewState.INPUT);
                    Tracker.getInstance().logSubscribeError("Client Error: " + result, "Client Error", null);
                }
            }
        }

        /**
         * These keys are what buildMemberInfoRequest reads back, so the later status check queries
         * the email submitted here.
         */
        private void saveInputToPrefs() {
            prefs.edit().putString("key_beta_subscribed_input_first_name", firstName)
                    .putString("key_beta_subscribed_input_last_name", lastName)
                    .putString("key_beta_subscribed_input_email", email)
                    .putString("key_beta_subscribed_input_photo_uri", photoUri)
                    .putString("key_beta_subscribed_input_country_code", countryCode)
                    .apply();
        }

        @Override
        protected void onCancelled() {
            // Resets the guard and shows the form again so a new submit is possible.
            subscribeTask = null;
            setViewState(ViewState.INPUT);
        }


        /**
         * Returns the lower-case two-letter country from the mobile network, skipped on CDMA
         * phones, or else from the SIM; null if neither gives two letters or the lookup throws.
         */
        public String detectCountryFromPhone() {
            try {

                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                //Network
                if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    String countryIso = telephonyManager.getNetworkCountryIso();
                    if (countryIso != null && countryIso.length() == 2) {
                        // Locale.US keeps the lowercasing independent of the device language, so
                        // "DE" always becomes "de".
                        return countryIso.toLowerCase(Locale.US);
                    }
                }

                //SIM
                String countryIso = telephonyManager.getSimCountryIso();
                if (countryIso != null && countryIso.length() == 2)
                    return countryIso.toLowerCase(Locale.US);


            } catch (Exception e) {
            }

            return null;
        }

    }
}
