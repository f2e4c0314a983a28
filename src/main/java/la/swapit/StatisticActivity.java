/*
 * Shows one day's statistics on a screen with a date button. The date is picked from a dialog. On
 * creation and after each pick, selectedDate has its zone and daylight offsets zeroed, and its
 * millisecond time goes to the statistics endpoint. The callback either fills the total and daily
 * counters from the first record or shows an error view. onDatePicked replaces selectedDate and
 * writes to dateButton, so it relies on onCreate having set that button first.
 */
package la.swapit;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import debug.log.Logger;
import la.swapit.statistic.model.Statistic;
import la.swapit.dialogs.DatePickerDialogFragment;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.Endpoints;
import la.swapit.utils.Tracker;
import la.swapit.utils.CurrencyLocale;

public class StatisticActivity extends ToolbarActivity implements DatePickerDialogFragment.OnDatePickedListener {

    /**
     * Shared by every instance and built with the default locale; the pattern gives a short
     * weekday name, a two-digit day, the full month name and a four-digit year.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMMM yyyy");

    /**
     * Starts at the current moment, including time of day, so the first request is for today; once
     * its offsets are zeroed, its fields are read as if they were UTC.
     */
    private Calendar selectedDate = Calendar.getInstance();
    private Button dateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_statistic);
        getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.toolbar_elevation));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        dateButton = findViewById(R.id.btn_date);
        // The label is formatted before the zone offset is zeroed, so it shows the local day.
        dateButton.setText(dateFormat.format(selectedDate.getTime()));
        // Zeroing the zone and daylight offsets makes getTimeInMillis() read the calendar fields
        // without the device zone's offset.
        selectedDate.set(Calendar.ZONE_OFFSET, 0);
        selectedDate.set(Calendar.DST_OFFSET, 0);
        // The first load uses the same offset-shifted time as later picks.
        loadStatistics(selectedDate.getTimeInMillis());
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerDialogFragment();
                Bundle args = new Bundle();
                // Subtracting the device zone's offset undoes the zeroing, so the dialog gets the
                // original local instant. With an offset of +3,600,000 ms, local 10:00 was read as
                // 10:00 UTC; subtracting gives 09:00 UTC, which is 10:00 local, so the picker
                // opens on the same local day.
                args.putLong("EXTRA_TIME", selectedDate.getTimeInMillis() - TimeZone.getDefault().getOffset(selectedDate.getTimeInMillis()));
                newFragment.setArguments(args);
                newFragment.show(getFragmentManager(), "datePicker");
            }
        });

        // Runs once per creation of the activity, not on each date change.
        Tracker.getInstance().logScreen("Statistics");
    }

    @Override
    public void onDatePicked(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // A fresh calendar keeps the current time of day. set(year, month, day) changes only the
        // date fields and leaves the old zeroed offsets behind. DatePicker months are zero-based,
        // as Calendar expects.
        selectedDate = Calendar.getInstance();
        selectedDate.set(year, monthOfYear, dayOfMonth);
        // As in onCreate, the label is formatted while the calendar still has its local offsets.
        dateButton.setText(dateFormat.format(selectedDate.getTime()));
        selectedDate.set(Calendar.ZONE_OFFSET, 0);
        selectedDate.set(Calendar.DST_OFFSET, 0);
        loadStatistics(selectedDate.getTimeInMillis());
    }

    /**
     * Sends the offset-shifted time, with the literal 1, to the endpoint; the result arrives later
     * through one of the two callbacks.
     */
    private void loadStatistics(long time) {
        // Each request starts by showing only the loading indicator, which clears the view left by
        // a previous success or error.
        findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
        findViewById(R.id.statistic_container).setVisibility(View.GONE);
        findViewById(R.id.error_message).setVisibility(View.GONE);

        Endpoints.loadStatistics(this, new ApiTask.ResultCallback<List<Statistic>>() {
            @Override
            public void onSuccess(List<Statistic> statisticRecords) {
                // On success, the records go to showStatistics, which hides the indicator and
                // picks the view to show.
                Logger.log("StatisticRecords: " + statisticRecords.size());
                showStatistics(statisticRecords);
            }

            @Override
            public void onError(int code, String errorMessage, Exception e) {
                Logger.log("StatisticRecords error: " + code + ", msg: " + errorMessage);
                // On error, the container stays hidden because loadStatistics already hid it; only
                // the error message replaces the indicator.
                findViewById(R.id.loading_indicator).setVisibility(View.GONE);
                findViewById(R.id.error_message).setVisibility(View.VISIBLE);
            }
        }, time, 1);
    }

    private void showStatistics(List<Statistic> statisticRecords) {
        findViewById(R.id.loading_indicator).setVisibility(View.GONE);

        // An empty list is handled like an error: the container stays hidden and the error message
        // appears.
        if (!statisticRecords.isEmpty()) {
            // Only the first record is shown; any further records are ignored.
            Statistic data = statisticRecords.get(0);
            // If the first record is null, no text is set, but the container below is still made
            // visible, showing whatever its views last held.
            if (data != null) {
                // The currency symbol is put in front of the four value fields only; the count
                // fields carry no symbol.
                String cs = CurrencyLocale.getCurrencySymbol(data.getCurrencyCode());
                // Uses the default locale's grouping, so 12345 shows as "12,345" in a US locale.
                NumberFormat format = NumberFormat.getInstance();
                ((TextView) findViewById(R.id.total_users)).setText(format.format(data.getTotalUsers()));
                ((TextView) findViewById(R.id.total_posts)).setText(format.format(data.getTotalPosts()));
                ((TextView) findViewById(R.id.total_posts_sold)).setText(format.format(data.getTotalPostsSold()));
                ((TextView) findViewById(R.id.total_posts_deleted)).setText(format.format(data.getTotalPostsDeleted()));
                ((TextView) findViewById(R.id.total_comments)).setText(format.format(data.getTotalComments()));
                ((TextView) findViewById(R.id.total_interests)).setText(format.format(data.getTotalInterests()));
                ((TextView) findViewById(R.id.total_chat_invites)).setText(format.format(data.getTotalChatInvites()));
                ((TextView) findViewById(R.id.total_chat_messages)).setText(format.format(data.getTotalChatMessages()));
                ((TextView) findViewById(R.id.total_views)).setText(format.format(data.getTotalVisits()));
                ((TextView) findViewById(R.id.total_visitors)).setText(format.format(data.getTotalUniqueVisits()));
                ((TextView) findViewById(R.id.total_follows)).setText(format.format(data.getTotalFollows()));
                ((TextView) findViewById(R.id.total_likes)).setText(format.format(data.getTotalLikes()));
                ((TextView) findViewById(R.id.total_shares_fb_timeline)).setText(format.format(data.getTotalSharesFBTimeline()));
                ((TextView) findViewById(R.id.total_shares_fb_groups)).setText(format.format(data.getTotalSharesFBGroups()));
                ((TextView) findViewById(R.id.total_value)).setText(cs + format.format(data.getTotalPostsValue()));
                ((TextView) findViewById(R.id.total_value_sold)).setText(cs + format.format(data.getTotalPostsSoldValue()));
                ((TextView) findViewById(R.id.today_users)).setText(format.format(data.getDailyUsers()));
                ((TextView) findViewById(R.id.today_posts)).setText(format.format(data.getDailyPosts()));
                ((TextView) findViewById(R.id.today_posts_sold)).setText(format.format(data.getDailyPostsSold()));
                ((TextView) findViewById(R.id.today_posts_deleted)).setText(format.format(data.getDailyPostsDeleted()));
                ((TextView) findViewById(R.id.today_comments)).setText(format.format(data.getDailyComments()));
                ((TextView) findViewById(R.id.today_interests)).setText(format.format(data.getDailyInterests()));
                ((TextView) findViewById(R.id.today_chat_invites)).setText(format.format(data.getDailyChatInvites()));
                ((TextView) findViewById(R.id.today_chat_messages)).setText(format.format(data.getDailyChatMessages()));
                ((TextView) findViewById(R.id.today_views)).setText(format.format(data.getDailyVisits()));
                ((TextView) findViewById(R.id.today_visitors)).setText(format.format(data.getDailyUniqueVisits()));
                ((TextView) findViewById(R.id.today_follows)).setText(format.format(data.getDailyFollows()));
                ((TextView) findViewById(R.id.today_likes)).setText(format.format(data.getDailyLikes()));
                ((TextView) findViewById(R.id.today_shares_fb_timeline)).setText(format.format(data.getDailySharesFBTimeline()));
                ((TextView) findViewById(R.id.today_shares_fb_groups)).setText(format.format(data.getDailySharesFBGroups()));
                ((TextView) findViewById(R.id.today_value)).setText(cs + format.format(data.getDailyPostsValue()));
                ((TextView) findViewById(R.id.today_value_sold)).setText(cs + format.format(data.getDailyPostsSoldValue()));
            }
            // Shown for any non-empty list, whether or not the first record was null.
            findViewById(R.id.statistic_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.error_message).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The home (up) arrow enabled in onCreate closes this activity; every other item goes to
        // the superclass, whose result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
