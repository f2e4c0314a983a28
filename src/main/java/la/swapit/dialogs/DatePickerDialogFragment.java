/*
 * Wraps the framework date picker in a dialog fragment that starts at a time passed as EXTRA_TIME,
 * or at the current time when there are no arguments. The picked date goes to the host activity
 * only if it implements OnDatePickedListener and only if it differs from the starting date.
 */
package la.swapit.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment
    implements DatePickerDialog.OnDateSetListener {

  private OnDatePickedListener listener;

  /**
   * Keep the starting date, with the month 0-based as Calendar returns it, so onDateSet can tell
   * whether the user changed it.
   */
  private int year;
  private int month;
  private int day;

  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    Calendar calendar = Calendar.getInstance();
    if (getArguments() != null) {
      // A Bundle lacking EXTRA_TIME yields 0 here, which starts the picker at the Unix epoch.
      calendar.setTimeInMillis(getArguments().getLong("EXTRA_TIME"));
    }
    year = calendar.get(Calendar.YEAR);
    month = calendar.get(Calendar.MONTH);
    day = calendar.get(Calendar.DAY_OF_MONTH);

    return new DatePickerDialog(getActivity(), this, year, month, day);
  }

  @Override public void onAttach(Activity activity) {
    // If the activity does not implement the listener, it stays null and picks are silently
    // ignored.
    if (activity instanceof OnDatePickedListener) {
      listener = (OnDatePickedListener) activity;
    }
    super.onAttach(activity);
  }

  @Override public void onDateSet(DatePicker view, int year, int month, int day) {
    // Notify the listener only when the picked date differs from the initial one
    if (listener != null
        && (this.year != year || this.month != month || this.day != day)) {
      listener.onDatePicked(view, year, month, day);
    }
  }

  public interface OnDatePickedListener {

    void onDatePicked(DatePicker view, int year, int month, int day);

  }
}
