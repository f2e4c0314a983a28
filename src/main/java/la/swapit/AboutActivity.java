/*
 * Fills an about screen and wires its buttons, with no state kept between calls. The license text
 * is stamped with the current year and the version name and code are shown. Each contact button
 * plays a sound and then opens a web or social page, while the legal buttons open their pages
 * silently. The Up arrow closes the screen, and each creation logs a screen view.
 */
package la.swapit;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;

public class AboutActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // set license message
        TextView licenseTextView = findViewById(R.id.appLicenseValue);
        String copyright = getResources().getString(R.string.text_license,
                Calendar.getInstance().get(Calendar.YEAR));
        licenseTextView.setText(copyright);

        // set appVersion
        try {
            // Each version field is set inside its own try, so if reading the version name throws,
            // the version code is still shown and the button listeners below are still attached.
            TextView versionTextView = findViewById(R.id.appVersionNameValue);
            versionTextView.setText(AppUtils.getVersionName());
        } catch (Exception e) {
        }
        try {
            TextView appVersionCodeTextView = findViewById(R.id.appVersionCodeValue);
            // String.valueOf turns the numeric code into text; an int passed directly to setText
            // would be taken as a string resource id instead.
            appVersionCodeTextView.setText(String.valueOf((AppUtils.getVersionCode())));
        } catch (Exception e) {
        }

        // Contact buttons play the sound first, then open their target using the clicked view's
        // context.
        findViewById(R.id.contactWeb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.playSound(R.raw.swap_it_lah);
                AppUtils.openUrl(v.getContext(), "http://www.barterhub.example/");
            }
        });
        findViewById(R.id.contactBlog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.playSound(R.raw.swap_it_lah);
                AppUtils.openUrl(v.getContext(), "http://blog.barterhub.example");
            }
        });
        findViewById(R.id.contactFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.playSound(R.raw.swap_it_lah);
                AppUtils.openFacebookPage(v.getContext());
            }
        });
        findViewById(R.id.contactTwitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.playSound(R.raw.swap_it_lah);
                AppUtils.openTwitterPage(v.getContext());
            }
        });
        findViewById(R.id.contactInstagram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.playSound(R.raw.swap_it_lah);
                AppUtils.openInstagramPage(v.getContext());
            }
        });

        // The legal buttons skip the sound and pass the activity itself as the context.
        findViewById(R.id.btnTerms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(AboutActivity.this, "http://terms.barterhub.example/toc.html");
            }
        });

        findViewById(R.id.btnPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(AboutActivity.this, "http://terms.barterhub.example/privacy.html");
            }
        });

        findViewById(R.id.btnEula).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openUrl(AboutActivity.this, "http://terms.barterhub.example/eula.html");
            }
        });

        // Logged on every onCreate, so a recreated activity, such as after a rotation, logs the
        // screen again.
        Tracker.getInstance().logScreen("About");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, and only unknown items fall through to the superclass, whose result is
        // returned instead.
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes this activity rather than starting a parent, so the user returns to
                // whatever activity lies below it on the back stack.
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

}
