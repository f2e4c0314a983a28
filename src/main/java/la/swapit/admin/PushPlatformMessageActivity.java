/*
 * Lets an admin compose a platform message, preview it as it would appear in the notification
 * list, and send it through AdminEndpointTasks.pushBulletin. The message goes either to the admin
 * or to all users, now or at a chosen time. The text inputs feed a live preview through the
 * TextWatcher callbacks. The date and time dialogs write into the shared calendar field, which
 * both the labels and the send request read. Past messages load into a history list below the
 * form, and tapping one copies its text back into the inputs.
 */
package la.swapit.admin;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.util.DateTime;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import la.swapit.R;
import la.swapit.ToolbarActivity;
import la.swapit.api.Notification;
import la.swapit.api.NotificationPage;
import la.swapit.endpoint.ApiTask;
import la.swapit.utils.AppUtils;
import la.swapit.utils.Tracker;
import la.swapit.widgets.RoundedUrlImageView;

public class PushPlatformMessageActivity extends ToolbarActivity implements
        TextWatcher, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private View template;
    private RoundedUrlImageView thumbnail;
    private TextView titleView;
    private TextView subtitleView;
    private TextView dateView;

    private RadioGroup recipientGroup;
    private RadioButton radioMyself;
    private EditText messageInput;
    private EditText subMessageInput;
    private EditText actionUrlInput;

    /**
     * Send time for scheduled messages. The date and time dialogs change single fields in it, and
     * resetForm replaces it with the current moment.
     */
    private Calendar calendar = Calendar.getInstance();
    private RadioGroup pushDateGroup;
    private RadioButton radioPushNow;
    private RadioButton radioPushDate;
    private TextView datePicker;
    private TextView timePicker;
    private View dateTimePickerContainer;

    private View buttonContainer;
    private Button resetButton;
    private Button pushButton;
    private View loadingIndicator;

    private ViewGroup historyContainer;

    /**
     * Shared formatters: weekday, day, month abbreviation and four-digit year for dates, and
     * 24-hour hours, minutes and seconds for times, both in the default locale and time zone.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_platform_message);
        getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.toolbar_elevation));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Non-admin users leave before any views are wired or history is requested.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_is_admin", false)) {
            finish();
            return;
        }

        thumbnail = findViewById(R.id.thumbnail);
        thumbnail.setCornerRadius(getResources().getDimension(R.dimen.notification_post_thumbnail_corner_radius));
        thumbnail.setImageResource(R.drawable.ic_notification_bulletin);
        ((TextView) findViewById(R.id.type)).setText(R.string.label_type_platform_message);
        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);
        dateView = findViewById(R.id.date);

        // Unlimited lines, so the preview shows the whole message instead of a truncated one.
        titleView.setMaxLines(Integer.MAX_VALUE);
        subtitleView.setMaxLines(Integer.MAX_VALUE);

        // Tapping the preview opens the entered action URL
        template = findViewById(R.id.template);
        // Lets the admin test the link from the preview; nothing happens while the URL field is
        // empty.
        template.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.hasText(actionUrlInput.getText().toString())) {
                    AppUtils.openUrl(PushPlatformMessageActivity.this, actionUrlInput.getText().toString());
                }
            }
        });

        recipientGroup = findViewById(R.id.recipient_group);
        radioMyself = findViewById(R.id.radio_recipient_myself);
        messageInput = findViewById(R.id.message);
        messageInput.addTextChangedListener(this);
        subMessageInput = findViewById(R.id.sub_message);
        subMessageInput.addTextChangedListener(this);
        actionUrlInput = findViewById(R.id.action_url);
        actionUrlInput.addTextChangedListener(this);

        radioPushNow = findViewById(R.id.radio_push_now);
        radioPushDate = findViewById(R.id.radio_push_date);
        dateTimePickerContainer = findViewById(R.id.date_time_picker_container);
        datePicker = findViewById(R.id.date_picker);
        datePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening either picker switches to scheduled mode, which also shows the picker
                // container through the group listener below.
                radioPushDate.setChecked(true);
                // The dialog starts on the date held in calendar, and its answer arrives in
                // onDateSet.
                DatePickerDialog.newInstance(
                        PushPlatformMessageActivity.this,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                ).show(getFragmentManager(), "DatePickerDialog");
            }
        });
        timePicker = findViewById(R.id.time_picker);
        timePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioPushDate.setChecked(true);
                // The last argument turns on 24-hour mode, matching the HH pattern of the time
                // label.
                TimePickerDialog.newInstance(
                        PushPlatformMessageActivity.this,
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        true
                ).show(getFragmentManager(), "TimePickerDialog");
            }
        });
        pushDateGroup = findViewById(R.id.push_date_group);
        pushDateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The picker row shows only while scheduled mode is checked; choosing "now" hides
                // it.
                dateTimePickerContainer.setVisibility(checkedId == radioPushDate.getId() ? View.VISIBLE : View.GONE);
            }
        });

        resetButton = findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetForm();
            }
        });
        pushButton = findViewById(R.id.btn_push);
        pushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });
        buttonContainer = findViewById(R.id.btn_container);

        loadingIndicator = findViewById(R.id.loading_indicator);

        historyContainer = findViewById(R.id.history_container);

        // resetForm runs after all listeners are attached, so clearing the inputs refreshes the
        // preview and the push button through afterTextChanged.
        resetForm();
        loadHistory();

        Tracker.getInstance().logScreen("Platform Messaging");
    }

    /**
     * Restores the defaults: recipient myself, send now, empty text and preview, and calendar set
     * to now. The closing calls refresh the button and the date labels even when no text changed.
     */
    private void resetForm() {
        radioMyself.setChecked(true);
        radioPushNow.setChecked(true);
        messageInput.setText("");
        subMessageInput.setText("");
        actionUrlInput.setText("");
        titleView.setText("");
        subtitleView.setText("");

        calendar = Calendar.getInstance();

        updateButtonState();
        updateDateTimeViews();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit of the message, sub-message or action URL comes here, which keeps the preview
        // and the button in step with the inputs.
        updateButtonState();
    }

    // Enables pushing only when message and action URL are set, and refreshes the preview
    private void updateButtonState() {
        if (AppUtils.hasText(messageInput.getText().toString()) && AppUtils.hasText(actionUrlInput.getText().toString())) {
            pushButton.setEnabled(true);
        } else {
            pushButton.setEnabled(false);
        }
        // Inputs are read as HTML, so markup such as <b> shows as styling in the preview. An empty
        // sub-message hides the subtitle row instead of leaving a blank line.
        titleView.setText(Html.fromHtml(messageInput.getText().toString()));
        subtitleView.setText(Html.fromHtml(subMessageInput.getText().toString()));
        subtitleView.setVisibility(!AppUtils.hasText(subMessageInput.getText().toString()) ? View.GONE : View.VISIBLE);
    }

    private void updateDateTimeViews() {
        // The labels show the absolute date and time, while the preview date is relative to now; a
        // calendar two hours ahead shows as "in 2 hours".
        datePicker.setText(dateFormat.format(calendar.getTime()));
        timePicker.setText(timeFormat.format(calendar.getTime()));
        dateView.setText(DateUtils.getRelativeTimeSpanString(calendar.getTimeInMillis()));
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // Only year, month and day change, so a time picked earlier is kept. The month is passed
        // on in the same zero-based form the dialog was seeded with from Calendar.MONTH.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        updateDateTimeViews();
    }

    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        // Only hour, minute and second change, so the picked date is kept.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        updateDateTimeViews();
    }

    private void sendMessage() {
        // Shows the spinner and locks the form before the request, so the message can't be sent
        // twice or edited while it is being sent.
        setLoading(true);
        // Arguments after the callback are the message, the action URL, the audience, the
        // sub-message and a send time. The audience is SENDER when "myself" is checked and ALL
        // otherwise. The send time is 0 for "now", or the calendar's milliseconds when scheduled.
        AdminEndpointTasks.pushBulletin(PushPlatformMessageActivity.this, new ApiTask.ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Toast.makeText(PushPlatformMessageActivity.this,
                        R.string.toast_push_platform_message_successful, Toast.LENGTH_SHORT).show();
                addCurrentMessageToHistory();
                // A message sent to oneself keeps the form filled so it can be changed and sent
                // again; a message to everyone clears the form.
                if (radioMyself.isChecked()) {
                    pushButton.setEnabled(true);
                } else {
                    resetForm();
                }
                setLoading(false);
            }

            @Override
            public void onError(int status, String reason, Exception e) {
                // On failure the form keeps its content and is unlocked for another try.
                Toast.makeText(PushPlatformMessageActivity.this,
                        R.string.toast_action_error, Toast.LENGTH_SHORT).show();
                setLoading(false);
            }
        }, messageInput.getText().toString(), actionUrlInput.getText().toString(), radioMyself.isChecked() ?
                AdminActivity.Audience.SENDER : AdminActivity.Audience.ALL, subMessageInput.getText().toString(),
                radioPushNow.isChecked() ? 0L : calendar.getTimeInMillis());
    }

    /**
     * Swaps the button row for the progress indicator and toggles every radio button, input and
     * picker label, so one call locks or unlocks the whole form.
     */
    private void setLoading(boolean isLoading) {
        buttonContainer.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        loadingIndicator.setVisibility(isLoading ? View.VISIBLE : View.GONE);

        for (int i = 0; i < recipientGroup.getChildCount(); i++) {
            recipientGroup.getChildAt(i).setEnabled(!isLoading);
        }
        for (int i = 0; i < pushDateGroup.getChildCount(); i++) {
            pushDateGroup.getChildAt(i).setEnabled(!isLoading);
        }

        messageInput.setEnabled(!isLoading);
        subMessageInput.setEnabled(!isLoading);
        actionUrlInput.setEnabled(!isLoading);
        datePicker.setEnabled(!isLoading);
        timePicker.setEnabled(!isLoading);
    }

    private void loadHistory() {
        // Arguments after the callback are 100 and null. A failed load leaves the history area as
        // it was.
        AdminEndpointTasks.loadBulletins(this, new ApiTask.ResultCallback<NotificationPage>() {
            @Override
            public void onSuccess(NotificationPage result) {
                if (result.getItems() != null) {
                    // Existing rows are removed first, so a reload replaces the list instead of
                    // doubling it. A page with no items leaves the rows as they are.
                    historyContainer.removeAllViews();
                    // Oldest first, since each item is inserted at the top
                    Collections.sort(result.getItems(), new Comparator<Notification>() {
                        // Returns 1, -1 or 0 by comparing instead of subtracting, so a long
                        // difference is never cast to int. Example: created values 20 and 10 give
                        // 1, so the earlier item sorts first. After insertion at the top, the
                        // newest row ends up first.
                        public int compare(Notification n1, Notification n2) {
                            return n1.getCreated().getValue() > n2.getCreated().getValue() ? 1 :
                                    (n1.getCreated().getValue() != n2.getCreated().getValue() ? -1 : 0);
                        }
                    });
                    for (final Notification notification : result.getItems()) {
                        addHistoryItem(notification);
                    }
                }
            }

            @Override
            public void onError(int status, String reason, Exception e) {
            }
        }, 100, null);
    }

    private void addCurrentMessageToHistory() {
        // Builds a local copy of the sent message so it appears in history without a reload. Its
        // created time is the scheduled time when one was chosen, otherwise now.
        Notification notification = new Notification();
        notification.setMessage(messageInput.getText().toString());
        notification.setSubMessage(subMessageInput.getText().toString());
        notification.setActionUrl(actionUrlInput.getText().toString());
        notification.setCreated(new DateTime(radioPushNow.isChecked() ?
                System.currentTimeMillis() : calendar.getTimeInMillis()));
        addHistoryItem(notification);
    }

    private void addHistoryItem(final Notification notification) {
        // Inflated with the container as parent for layout params, but not attached until addView
        // below.
        View view = LayoutInflater.from(this)
                .inflate(R.layout.list_item_notification_general, historyContainer, false);
        RoundedUrlImageView thumbnail = view.findViewById(R.id.thumbnail);
        thumbnail.setCornerRadius(getResources().getDimension(R.dimen.notification_post_thumbnail_corner_radius));
        thumbnail.setImageResource(R.drawable.ic_notification_bulletin);
        ((TextView) view.findViewById(R.id.type)).setText(R.string.label_type_platform_message);
        view.findViewById(R.id.image_type).setVisibility(View.GONE);
        TextView titleView = view.findViewById(R.id.title);
        titleView.setMaxLines(Integer.MAX_VALUE);
        titleView.setText(Html.fromHtml(notification.getMessage()));
        TextView subtitleView = view.findViewById(R.id.subtitle);
        subtitleView.setMaxLines(Integer.MAX_VALUE);
        // An empty sub-message collapses the subtitle row, matching the live preview.
        if (AppUtils.hasText(notification.getSubMessage())) {
            subtitleView.setText(Html.fromHtml(notification.getSubMessage()));
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setText("");
            subtitleView.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.date))
                .setText(dateFormat.format(Long.valueOf(notification.getCreated().getValue())));
        // Tapping a history item copies it back into the form
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the text fields are copied, while recipient and timing stay as they are.
                // The text watcher then refreshes the preview and the button.
                messageInput.setText(notification.getMessage());
                subMessageInput.setText(notification.getSubMessage());
                actionUrlInput.setText(notification.getActionUrl());
            }
        });
        // Inserted at index 0, so the item added last appears first. The row shows only the
        // calendar date, formatted from the millisecond value boxed as a Long because
        // DateFormat.format(Object) accepts a Number.
        historyContainer.addView(view, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
