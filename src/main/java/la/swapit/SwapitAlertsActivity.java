/*
 * Manages the user's saved search alerts. The list is read from a local store through a cursor
 * loader with id 0, and an inner cursor adapter shows it with an empty view. Adding an alert posts
 * the typed search term to the server, then writes the returned alert into the loader's store.
 * Deleting asks the server first, then removes the row from the store. The loader is created once,
 * kept in a field, and closed in onDestroy. Both callbacks skip the local write once the field has
 * been cleared.
 */
package la.swapit;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import la.swapit.api.SearchAlert;
import la.swapit.chat.CursorRecyclerAdapter;
import la.swapit.chat.UserAccountDBAdapter.AlertCursorLoader;
import la.swapit.endpoint.ApiTask;
import la.swapit.endpoint.UserEndpoints;
import la.swapit.utils.Tracker;
import la.swapit.widgets.DividerItemDecoration;

public class SwapitAlertsActivity extends ToolbarActivity implements LoaderManager.LoaderCallbacks, TextWatcher {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private SwapitAlertsAdapter alertsAdapter;
    private View emptyView;
    private OnAlertDeleteListener deleteListener;
    private EditText alertInput;
    private View addButton;
    private View loadingIndicator;

    private AlertCursorLoader alertsLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swapit_alerts);

        getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.toolbar_elevation));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration() {
            @Override
            public Drawable createDivider() {
                return ContextCompat.getDrawable(SwapitAlertsActivity.this, R.drawable.divider_list_item_default);
            }

            @Override
            public Insets createInsets() {
                return new Insets(0, 0, 16, 16, SwapitAlertsActivity.this);
            }
        });

        emptyView = findViewById(R.id.empty_view);
        ((TextView)emptyView).setText(R.string.label_empty_swapit_alerts);

        // Loader id 0 is the only id swapCursor handles, so it must match the case there.
        getSupportLoaderManager().initLoader(0, null, this);

        alertInput = findViewById(R.id.input_alert);
        alertInput.addTextChangedListener(this);
        addButton = findViewById(R.id.btn_add);
        loadingIndicator = findViewById(R.id.loading_indicator);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAlert();
            }
        });
        // Starts disabled; afterTextChanged enables it once the input holds any text.
        addButton.setEnabled(false);

        deleteListener = new OnAlertDeleteListener() {
            @Override
            public void onAlertDelete(AlertViewHolder holder) {
                deleteAlert(holder);
            }
        };

        Tracker.getInstance().logScreen("Swapit Alerts");
    }

    /**
     * Disables the input and hides the add button while the request runs, so the same term cannot
     * be sent twice.
     */
    private void submitAlert() {
        setLoading(true);
        UserEndpoints.addSearchAlert(this, new ApiTask.ResultCallback<SearchAlert>() {
            @Override
            public void onSuccess(SearchAlert result) {
                // Skipped once onDestroy has closed and cleared the loader.
                if (alertsLoader != null) alertsLoader.saveAlert(result).subscribe();
                // Clearing the input fires afterTextChanged, which disables the add button again.
                alertInput.setText("");
                setLoading(false);
                Toast.makeText(SwapitAlertsActivity.this, R.string.toast_add_alert_successful, Toast.LENGTH_LONG).show();
                Tracker.getInstance().logSwapitAlert(result.getSearchTerm(), true);
            }

            @Override
            public void onError(int statusCode, String message, Exception cause) {
                setLoading(false);
                // The typed term is left in the input so the user can try again.
                Toast.makeText(SwapitAlertsActivity.this, R.string.toast_add_alert_error, Toast.LENGTH_LONG).show();
            }
        }, alertInput.getText().toString());
    }

    /**
     * Takes the alert id and term from the holder before the call, because the holder may be
     * rebound to another alert before the response arrives.
     */
    private void deleteAlert(final AlertViewHolder holder) {
        holder.setDeleting(true);
        final long alertId = holder.alertId;
        final String searchTerm = holder.searchTermView.getText().toString();
        UserEndpoints.deleteSearchAlert(this, new ApiTask.ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Resets the row's spinner only if the holder still shows this alert; a holder
                // rebound in the meantime is left to its own state.
                if (alertId == holder.alertId) {
                    holder.setDeleting(false);
                }
                if (alertsLoader != null) alertsLoader.deleteAlert(alertId).subscribe();
                Tracker.getInstance().logSwapitAlert(searchTerm, false);
            }

            @Override
            public void onError(int statusCode, String message, Exception cause) {
                if (alertId == holder.alertId) {
                    holder.setDeleting(false);
                }
                Toast.makeText(SwapitAlertsActivity.this, R.string.toast_action_error, Toast.LENGTH_LONG).show();
            }
        }, alertId);
    }

    /**
     * loading=true disables the input and swaps the add button for the spinner; false does the
     * reverse.
     */
    private void setLoading(boolean loading) {
        alertInput.setEnabled(!loading);
        addButton.setVisibility(loading ? View.GONE : View.VISIBLE);
        loadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
        if (alertsLoader == null) {
            alertsLoader = new AlertCursorLoader(this);
        }
        return alertsLoader;
    }

    /**
     * The first cursor creates the adapter, which needs it to look up column indexes. Later
     * cursors only replace the adapter's cursor. Ids other than 0 are ignored.
     */
    public void swapCursor(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 0:
                if (alertsAdapter == null) {
                    alertsAdapter = new SwapitAlertsAdapter(loader.getContext(), cursor, deleteListener);
                    alertsAdapter.setEmptyView(emptyView);
                    recyclerView.setAdapter(alertsAdapter);
                } else {
                    alertsAdapter.changeCursor(cursor);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor; a null cursor also leaves the empty view's visibility as it
        // is.
        alertsAdapter.changeCursor(null);
    }

    @Override
    public void onDestroy() {
        if (alertsLoader != null) {
            // Closed and set to null before the loader is destroyed, so pending server callbacks
            // skip their local writes.
            alertsLoader.close();
            alertsLoader = null;
        }
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The callbacks use raw types, so the data is cast to the Cursor that AlertCursorLoader
        // delivers.
        swapCursor(loader, (Cursor) data);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any text, whitespace included, enables the button; only an empty input disables it.
        addButton.setEnabled(!alertInput.getText().toString().equals(""));
    }

    public static interface OnAlertDeleteListener {
        public void onAlertDelete(AlertViewHolder holder);
    }

    /**
     * Inner class so it can use the activity; the cursor supplies rows and column values, the
     * holder the views.
     */
    public class SwapitAlertsAdapter extends CursorRecyclerAdapter {

        private View emptyView;
        private int alertIdColumn;
        private int searchTermColumn;
        private int radiusColumn;
        private int createdAtColumn;
        private OnAlertDeleteListener clickListener;

        public void bindAlert(final AlertViewHolder holder, final Cursor cursor){
            // The id is stored on the holder so deleteAlert can tell whether the holder was
            // rebound during a delete.
            holder.alertId = cursor.getLong(alertIdColumn);
            // Clears any spinner left from a delete on the row this holder showed before.
            holder.setDeleting(false);
            holder.searchTermView.setText(cursor.getString(searchTermColumn));
            // created_at is passed to DateUtils as milliseconds and shown as relative time.
            holder.subtitleView.setText(DateUtils.getRelativeTimeSpanString(cursor.getLong(createdAtColumn)));
        }

        public AlertViewHolder createAlertViewHolder(ViewGroup parent, int viewType){
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_swapit_alert, parent, false);
            final AlertViewHolder holder = new AlertViewHolder(v);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands over the holder itself, so the listener reads the alert that is bound
                    // when the button is pressed.
                    if (clickListener != null) clickListener.onAlertDelete(holder);
                }
            });
            return holder;
        }

        public SwapitAlertsAdapter(Context context, Cursor cursor, OnAlertDeleteListener clickListener) {
            super(cursor);

            // Column indexes are looked up once from the first cursor; later cursors from
            // changeCursor must keep the same columns. A missing column gives -1.
            alertIdColumn = cursor.getColumnIndex("alert_id");
            searchTermColumn = cursor.getColumnIndex("search_term");
            radiusColumn = cursor.getColumnIndex("radius");
            createdAtColumn = cursor.getColumnIndex("created_at");
            this.clickListener = clickListener;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
            bindAlert((AlertViewHolder)holder, cursor);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            return createAlertViewHolder(parent, viewType);
        }

        public void setEmptyView(View v){
            this.emptyView = v;
            // getItemCount() also updates the empty view's visibility
            getItemCount();
        }
        private void updateEmptyVisibility(boolean empty){
            // Leaves the empty view unchanged while there is no cursor, before the first load and
            // after a reset.
            if (emptyView != null && getCursor() != null) {
                emptyView.setVisibility(empty ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            // Each count request from the RecyclerView also refreshes the empty view's visibility.
            int count = super.getItemCount();
            updateEmptyVisibility(count <= 0);
            return count;
        }
    }

    public static class AlertViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public TextView searchTermView;
        public TextView subtitleView;
        public ImageView deleteButton;
        public View loadingIndicator;
        /**
         * Alert shown by this holder, set in bindAlert.
         */
        public long alertId;

        public AlertViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            searchTermView = itemView.findViewById(R.id.search_term);
            subtitleView = itemView.findViewById(R.id.subtitle);
            deleteButton = itemView.findViewById(R.id.btn_delete);
            loadingIndicator = itemView.findViewById(R.id.loading_indicator);
        }

        /**
         * true swaps the delete button for the spinner; false restores the button.
         */
        private void setDeleting(boolean state) {
            deleteButton.setVisibility(state ? View.GONE : View.VISIBLE);
            loadingIndicator.setVisibility(state ? View.VISIBLE : View.GONE);
        }
    }
}
