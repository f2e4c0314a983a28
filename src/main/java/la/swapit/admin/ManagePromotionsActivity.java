/*
 * Lets a user whose stored "key_is_admin" preference is set create promotional banners or edit
 * existing ones, and lists the promotions loaded from the server. One Banner, currentPromotion,
 * holds the form's state: the id and CTA URI watchers, the date and time pickers and every
 * language page of the pager write straight into it. After each change, refreshUi decides whether
 * sending is allowed and whether the form adds or updates. Sending goes through
 * AdminEndpointTasks.addPromotion, and on success the result is prepended to or replaced in the
 * list and its row, then the form is reset; clicking a listed row loads a copy of it into the
 * form.
 */
package la.swapit.admin;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.util.DateTime;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import debug.log.Logger;
import la.swapit.R;
import la.swapit.ToolbarActivity;
import la.swapit.api.Banner;
import la.swapit.api.BannerPage;
import la.swapit.api.LocalizedText;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;
import la.swapit.utils.CachedPagerAdapter;
import la.swapit.widgets.CircularProgressBar;
import la.swapit.widgets.RoundedUrlImageView;
import la.swapit.widgets.SlidingTabLayout;

/**
 * Serves as the text watcher for the id and CTA URI inputs, the click listener for the
 * add-language, reset and send buttons, and the callback of both pickers, so all of them report
 * back to this activity.
 */
public class ManagePromotionsActivity extends ToolbarActivity implements TextWatcher, View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * These show the form's start and end values; TIME_FORMAT is 24-hour with seconds, matching
     * the 24-hour time picker and the seconds that onTimeSet stores.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, d MMM yyyy");
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    /**
     * Used only for the date range shown on each history row.
     */
    private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    private TextView addEditLabel;
    private EditText idInput;
    private EditText ctaUriInput;
    private TextView startDatePicker;
    private TextView startTimePicker;
    private TextView endDatePicker;
    private TextView endTimePicker;
    private EditText langInput;
    private ViewPager viewPager;
    private PromotionPagerAdapter pagerAdapter;

    private View buttonContainer;
    private Button sendButton;
    private CircularProgressBar loadingIndicator;

    private LinearLayout historyContainer;
    /**
     * The banner the form edits; it is replaced by initNewPromotion on reset and by a clone when a
     * history row is clicked. The watchers read this field at each call, so they follow whichever
     * banner is current.
     */
    private Banner currentPromotion;
    /**
     * Kept in the same order as the children of historyContainer, so index i of this list is the
     * row at child position i; updatePromotionView depends on that.
     */
    private List<Banner> promotions = new ArrayList<>();
    // True when the open picker edits the start date/time, false for the end date/time
    private boolean editingStart = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_promotions);
        getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.toolbar_elevation));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without the flag the activity closes before any view is set up, and the return keeps the
        // rest of onCreate from running.
        boolean isAdmin = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_is_admin", false);
        if (!isAdmin) {
            finish();
            return;
        }

        // Must run before the adapter's addLanguage, which writes empty texts into this banner's
        // LocalizedText maps.
        initNewPromotion();

        viewPager = findViewById(R.id.view_pager);
        pagerAdapter = new PromotionPagerAdapter();
        pagerAdapter.addLanguage("en");
        viewPager.setAdapter(pagerAdapter);
        ((SlidingTabLayout) findViewById(R.id.sliding_tabs)).setViewPager(viewPager);

        addEditLabel = findViewById(R.id.add_edit_label);
        idInput = findViewById(R.id.input_id);
        idInput.addTextChangedListener(this);
        ctaUriInput = findViewById(R.id.input_cta_uri);
        ctaUriInput.addTextChangedListener(this);

        View.OnClickListener dateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same listener serves both date labels, so the clicked view decides whether
                // onDateSet changes the start or the end.
                editingStart = v == startDatePicker;
                Calendar now = Calendar.getInstance();
                // The dialog opens on today's date rather than the stored one; onDateSet then
                // copies only year, month and day into the stored value.
                DatePickerDialog dpd = DatePickerDialog.newInstance(ManagePromotionsActivity.this, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
                dpd.show(getFragmentManager(), "DIALOG_TAG_DATE_TIME_PICKER");
            }
        };

        View.OnClickListener timeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editingStart = v == startTimePicker;
                Calendar now = Calendar.getInstance();
                // The last argument requests 24-hour mode.
                TimePickerDialog tpd = TimePickerDialog.newInstance(ManagePromotionsActivity.this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
                tpd.show(getFragmentManager(), "DIALOG_TAG_DATE_TIME_PICKER");
            }
        };

        startDatePicker = findViewById(R.id.start_date_picker);
        startDatePicker.setOnClickListener(dateClickListener);
        startTimePicker = findViewById(R.id.start_time_picker);
        startTimePicker.setOnClickListener(timeClickListener);

        endDatePicker = findViewById(R.id.end_date_picker);
        endDatePicker.setOnClickListener(dateClickListener);
        endTimePicker = findViewById(R.id.end_time_picker);
        endTimePicker.setOnClickListener(timeClickListener);

        langInput = findViewById(R.id.input_lang);

        findViewById(R.id.btn_add_lang).setOnClickListener(this);
        findViewById(R.id.btn_reset).setOnClickListener(this);

        sendButton = findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);
        buttonContainer = findViewById(R.id.btn_container);
        loadingIndicator = findViewById(R.id.loading_indicator);

        historyContainer = findViewById(R.id.history_container);

        // Runs only after every view above is found, because the setText calls in resetForm fire
        // afterTextChanged, which calls refreshUi and touches sendButton and addEditLabel.
        resetForm();
        loadPromotions();
        Tracker.getInstance().logScreen("Manage Promotions");

    }

    @Override
    public void onClick(View v) {
        // A blank language code is ignored. refreshUi runs because the new language starts with
        // empty texts, which disables sending.
        if (v.getId() == R.id.btn_add_lang) {
            if (AppUtils.hasText(langInput.getText().toString())) {
                pagerAdapter.addLanguage(langInput.getText().toString());
                langInput.setText("");
                refreshUi();
            }
        } else if (v.getId() == R.id.btn_reset) {
            resetForm();

        } else if (v.getId() == R.id.btn_send) {
            submitPromotion();
        }
    }

    private void resetForm() {
        initNewPromotion();
        // The inputs and the language pages start again as on opening, empty, with English.
        idInput.setText("");
        ctaUriInput.setText("");
        // reloadLanguages reads the new banner's empty title map, so the language list becomes
        // empty before English is added back.
        pagerAdapter.reloadLanguages();
        pagerAdapter.addLanguage("en");
        refreshUi();
        updateDateTimeLabels();
        langInput.setText("");
    }

    /**
     * Start and end are both set to the current moment, so a fresh form shows an empty time range;
     * the four LocalizedText maps start empty and gain keys only through addLanguage.
     */
    private void initNewPromotion() {
        currentPromotion = new Banner();
        currentPromotion.setTitle(new LocalizedText());
        currentPromotion.setContent(new LocalizedText());
        currentPromotion.setImgUrl(new LocalizedText());
        currentPromotion.setCtaLabel(new LocalizedText());
        currentPromotion.setStartDate(new DateTime(System.currentTimeMillis()));
        currentPromotion.setEndDate(new DateTime(System.currentTimeMillis()));
    }

    private void refreshUi() {
        // Every language needs all four texts before the promotion can be sent
        boolean textCompleted = true;
        // Example: with languages en and fr, a blank fr CTA label stops the loop and the button
        // stays disabled even if en is complete. The CTA URI is not checked.
        for (String languageCode : pagerAdapter.getLanguages()) {
            if (AppUtils.isBlank((String) currentPromotion.getTitle().get(languageCode)) ||
                    AppUtils.isBlank((String) currentPromotion.getContent().get(languageCode)) ||
                    AppUtils.isBlank((String) currentPromotion.getImgUrl().get(languageCode)) ||
                    AppUtils.isBlank((String) currentPromotion.getCtaLabel().get(languageCode))) {
                textCompleted = false;
                break;
            }
        }

        // The id must have text as well; the date range is not checked.
        if (textCompleted && AppUtils.hasText(currentPromotion.getId())) {
            sendButton.setEnabled(true);
        } else {
            sendButton.setEnabled(false);
        }

        // The label follows the id, so typing an id that matches a loaded promotion switches the
        // form to update mode.
        if (isNewPromotion(currentPromotion)) {
            addEditLabel.setText(R.string.btn_add);
            sendButton.setText(R.string.btn_add);
        } else {
            addEditLabel.setText(R.string.btn_update);
            sendButton.setText(R.string.btn_update);
        }
        Logger.log("currentPromotion: " + currentPromotion.toString());

    }

    private void updateDateTimeLabels() {
        startDatePicker.setText(DATE_FORMAT.format(currentPromotion.getStartDate().getValue()));
        startTimePicker.setText(TIME_FORMAT.format(currentPromotion.getStartDate().getValue()));
        endDatePicker.setText(DATE_FORMAT.format(currentPromotion.getEndDate().getValue()));
        endTimePicker.setText(TIME_FORMAT.format(currentPromotion.getEndDate().getValue()));

    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // The stored time of day is kept; only year, month and day are replaced. monthOfYear goes
        // straight into Calendar.MONTH, the same zero-based field the dialog was opened from.
        if (editingStart) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(currentPromotion.getStartDate().getValue());
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, monthOfYear);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            currentPromotion.setStartDate(new DateTime(c.getTimeInMillis()));
        } else {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(currentPromotion.getEndDate().getValue());
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, monthOfYear);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            currentPromotion.setEndDate(new DateTime(c.getTimeInMillis()));
        }
        updateDateTimeLabels();
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        // Hour, minute and second are replaced and the date is kept; milliseconds are left as
        // stored.
        if (editingStart) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(currentPromotion.getStartDate().getValue());
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, second);
            currentPromotion.setStartDate(new DateTime(c.getTimeInMillis()));
        } else {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(currentPromotion.getEndDate().getValue());
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, second);
            currentPromotion.setEndDate(new DateTime(c.getTimeInMillis()));
        }
        updateDateTimeLabels();
    }

    private void submitPromotion() {
        setLoading(true);
        // Taken before the request so the callback knows whether the server result should replace
        // a listed row or be prepended.
        final boolean isNew = isNewPromotion(currentPromotion);
        AdminEndpointTasks.addPromotion(this, new ApiTask.ResultCallback<Banner>() {
            @Override
            public void onSuccess(Banner result) {
                if (!isNew) {
                    Toast.makeText(ManagePromotionsActivity.this,
                            R.string.toast_promotion_updated_successfully, Toast.LENGTH_SHORT).show();
                    // Finds the row by id and relies on the list and historyContainer sharing
                    // their order, so position i in one is child i in the other.
                    for (int i = 0; i < promotions.size(); i++) {
                        if (promotions.get(i).getId().equals(result.getId())) {
                            promotions.set(i, result);
                            updatePromotionView(result, i);
                            break;
                        }
                    }

                } else {
                    Toast.makeText(ManagePromotionsActivity.this,
                            R.string.toast_promotion_added_successfully, Toast.LENGTH_SHORT).show();
                    // Prepending to both the list and the container at index 0 keeps their orders
                    // aligned.
                    promotions.add(0, result);
                    addPromotionView(result);
                }
                // The form is cleared only after success; on error it keeps its contents, so the
                // same promotion can be sent again.
                resetForm();
                setLoading(false);
            }

            @Override
            public void onError(int errorCode, String errorMessage, Exception exception) {
                Toast.makeText(ManagePromotionsActivity.this,
                        R.string.toast_action_error, Toast.LENGTH_SHORT).show();
                setLoading(false);
            }
        }, currentPromotion);
    }

    private void setLoading(boolean loading) {
        buttonContainer.setVisibility(loading ? View.GONE : View.VISIBLE);
        loadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void loadPromotions() {
        // The null argument is cast to Date so the call resolves to that overload. Failures are
        // ignored and the history stays as it was.
        UserEndpoints.loadPromotions(this, new ApiTask.ResultCallback<BannerPage>() {
            @Override
            public void onSuccess(BannerPage result) {
                // A null item list leaves the current list and rows untouched.
                if (result.getItems() != null) {
                    historyContainer.removeAllViews();
                    promotions = result.getItems();
                    // Walks from the last item to the first because each row is inserted at index
                    // 0. Example: items A, B, C are added as C, then B, then A, which ends in the
                    // order A, B, C.
                    for (int i = promotions.size() - 1; i >= 0; i--) {
                        addPromotionView(promotions.get(i));
                        Logger.log("promotion: " + promotions.get(i).toString());
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, Exception exception) {

            }
        }, (Date) null);
    }

    private void addPromotionView(Banner banner) {
        View view = LayoutInflater.from(this).inflate(
                R.layout.list_item_managed_promotions, historyContainer, false);
        bindPromotionView(view, banner);
        // Index 0 puts the newest row on top, matching promotions.add(0, ...) in submitPromotion.
        historyContainer.addView(view, 0);
    }

    private void updatePromotionView(Banner banner, int pos) {
        // pos is the index in promotions, used directly as the child index.
        bindPromotionView(historyContainer.getChildAt(pos), banner);
    }

    private void bindPromotionView(View view, final Banner banner) {

        RoundedUrlImageView thumbnail = view.findViewById(R.id.thumbnail);
        // Thumbnail and title use the English value where present, otherwise the first language
        // found.
        thumbnail.loadUrlWithActivity(this,
                (String) pickLocalizedValue(banner.getImgUrl()),
                RoundedUrlImageView.ImageScale.CENTER_CROP);
        ((TextView) view.findViewById(R.id.promotion_name)).setText(banner.getId());
        ((TextView) view.findViewById(R.id.promotion_title)).setText((String) pickLocalizedValue(banner.getTitle()));
        ((TextView) view.findViewById(R.id.date)).setText(
                DATE_TIME_FORMAT.format(new Date(banner.getStartDate().getValue())) + " - "
                        + DATE_TIME_FORMAT.format(new Date(banner.getEndDate().getValue())));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form edits a copy, so the listed promotion keeps its values until an update
                // succeeds. The setText calls below fire afterTextChanged, which writes into it.
                currentPromotion = banner.clone();
                idInput.setText(banner.getId());
                ctaUriInput.setText(banner.getCtaUri());
                // Rebuilds the pages from the clone's title languages and opens on English if
                // present.
                pagerAdapter.reloadLanguages();
                refreshUi();
                updateDateTimeLabels();
            }
        });
    }

    // Prefers the English value, otherwise falls back to the first available language
    private Object pickLocalizedValue(LocalizedText texts) {
        if (texts.containsKey("en")) {
            return texts.get("en");
        } else {
            // Returns the value of the first key in the map's iteration order; an empty map
            // reaches the null below.
            for (String key : texts.keySet()) {
                return texts.get(key);
            }
            return null;
        }
    }

    /**
     * A promotion counts as existing when its id equals the id of any loaded one. Only ids are
     * compared, so a new form given an existing id is sent as an update.
     */
    private boolean isNewPromotion(Banner promotion) {
        for (Banner p : promotions) {
            if (p.getId().equals(promotion.getId())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the toolbar's up arrow is handled here, and it closes the screen.
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Shared by both inputs, so each change copies both fields into the banner, not just the
        // one edited.
        currentPromotion.setId(idInput.getText().toString());
        currentPromotion.setCtaUri(ctaUriInput.getText().toString());
        refreshUi();
    }

    /**
     * Provides one page per language code. The languages list has to match the keys of
     * currentPromotion's text maps, and addLanguage, removeLanguage and reloadLanguages keep the
     * two in step.
     */
    private class PromotionPagerAdapter extends CachedPagerAdapter {

        private List<String> languages = new ArrayList<>();

        public void addLanguage(final String languageCode) {
            if (!languages.contains(languageCode)) {
                languages.add(languageCode);
            }
            // Runs even when the code is already listed, so adding an existing language clears its
            // four texts. Example: adding en again empties the English title.
            currentPromotion.getTitle().set(languageCode, "");
            currentPromotion.getContent().set(languageCode, "");
            currentPromotion.getImgUrl().set(languageCode, "");
            currentPromotion.getCtaLabel().set(languageCode, "");
            notifyDataSetChanged();
        }

        public void removeLanguage(final String languageCode) {
            // At least one language is always kept
            if (languages.size() > 1) {
                languages.remove(languageCode);
                // The texts are removed from all four maps, so refreshUi no longer requires them.
                currentPromotion.getTitle().remove(languageCode);
                currentPromotion.getContent().remove(languageCode);
                currentPromotion.getImgUrl().remove(languageCode);
                currentPromotion.getCtaLabel().remove(languageCode);
                notifyDataSetChanged();
            }
        }

        public void reloadLanguages() {
            languages.clear();
            clearCache();
            // Languages come from the title map only, so a code present in another map but not in
            // title gets no page.
            for (Map.Entry<String, Object> langs : currentPromotion.getTitle().entrySet()) {
                languages.add(langs.getKey());
            }
            notifyDataSetChanged();
            // English opens first when present, otherwise the first page.
            if (languages.contains("en")) {
                viewPager.setCurrentItem(languages.indexOf("en"));
            } else {
                viewPager.setCurrentItem(0);
            }
        }

        public List<String> getLanguages() {
            return languages;
        }

        @Override
        public int getCount() {
            return languages.size();
        }

        @Override
        public View createView(ViewGroup container, int position) {
            Logger.log("instantiateView at pos: " + position);
            View view = LayoutInflater.from(container.getContext()).inflate(
                    R.layout.pager_item_promotion_content, container, false);
            // Captured by the watchers below, so each page writes only to its own language.
            final String languageCode = languages.get(position);

            final EditText titleInput = view.findViewById(R.id.input_title);
            // Filled before its watcher is added, so loading the stored text does not write back
            // or call refreshUi; the same order holds for the other three fields.
            titleInput.setText((String) currentPromotion.getTitle().get(languageCode));
            titleInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each keystroke updates the banner and rechecks whether sending is allowed.
                    currentPromotion.getTitle().set(languageCode, s.toString());
                    refreshUi();
                }
            });

            final EditText contentInput = view.findViewById(R.id.input_content);
            contentInput.setText((String) currentPromotion.getContent().get(languageCode));
            contentInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    currentPromotion.getContent().set(languageCode, s.toString());
                    refreshUi();
                }
            });

            final EditText imgUrlInput = view.findViewById(R.id.input_img_url);
            imgUrlInput.setText((String) currentPromotion.getImgUrl().get(languageCode));
            imgUrlInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    currentPromotion.getImgUrl().set(languageCode, s.toString());
                    refreshUi();
                }
            });

            final EditText ctaLabelInput = view.findViewById(R.id.input_cta_label);
            ctaLabelInput.setText((String) currentPromotion.getCtaLabel().get(languageCode));
            ctaLabelInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    currentPromotion.getCtaLabel().set(languageCode, s.toString());
                    refreshUi();
                }
            });

            view.findViewById(R.id.btn_delete_lang).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // refreshUi follows so the send button reflects the reduced language set.
                    removeLanguage(languageCode);
                    refreshUi();
                }
            });
            return view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The language code itself is the tab label shown by the sliding tabs.
            return languages.get(position);
        }
    }
}
