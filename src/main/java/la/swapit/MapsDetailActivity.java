package la.swapit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import java.util.List;

import la.swapit.endpoint.payload.ItemListPayload;
import la.swapit.model.Location2;
import la.swapit.utils.AppUtils;
import la.swapit.utils.Tracker;

/**
 * Full-screen map of the locations a lite LocationMapFragment showed, with the post's title,
 * snippet and thumbnail in the marker info window.
 */
public class MapsDetailActivity extends ToolbarActivity {

    public static Intent newIntent(Context context, List<Location2> locations, String title, String snippet, String thumbnailUrl) {
        Intent intent = new Intent(context, MapsDetailActivity.class);
        // Sent the same way LocationMapFragment keeps them in its arguments.
        intent.putExtra("EXTRA_LOCATIONS", AppUtils.serialize(new ItemListPayload(locations)));
        intent.putExtra("EXTRA_TITLE", title);
        intent.putExtra("EXTRA_SNIPPET", snippet);
        intent.putExtra("EXTRA_THUMBNAIL", thumbnailUrl);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String title = getIntent().getStringExtra("EXTRA_TITLE");
        if (AppUtils.hasText(title)) {
            getSupportActionBar().setTitle(title);
        }

        // The fragment restores itself after recreation.
        if (savedInstanceState == null) {
            List<Location2> locations = AppUtils.deserialize(getIntent().getSerializableExtra("EXTRA_LOCATIONS"), ItemListPayload.class).list;
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, LocationMapFragment.newInstance(locations, title,
                            getIntent().getStringExtra("EXTRA_SNIPPET"), getIntent().getStringExtra("EXTRA_THUMBNAIL"), false, false))
                    .commit();
        }

        Tracker.getInstance().logScreen("Map Detail");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
