/*
 * Admin panel screen: once the stored admin flag is confirmed, it wires five buttons that each
 * open one admin tool screen through AppUtils.startActivityMaybeAnimated, then logs the screen
 * view with Tracker. If the flag is missing or false, the activity closes itself before any button
 * is bound. The toolbar Up arrow just finishes the activity.
 */
package la.swapit.admin;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

import la.swapit.R;
import la.swapit.ToolbarActivity;
import la.swapit.utils.Tracker;
import la.swapit.utils.AppUtils;

public class AdminActivity extends ToolbarActivity {

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);
        getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.toolbar_elevation));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The flag comes from the default shared preferences with false as the fallback, so a
        // device that never stored "key_is_admin" counts as a non-admin and finish() ends the
        // screen. The else branch keeps button wiring and screen logging from running in that
        // case.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_is_admin", false)) {
            finish();
        } else {
            findViewById(R.id.btn_user_map).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each of the five buttons passes the same false argument, so every tool
                    // screen is opened the same way.
                    AppUtils.startActivityMaybeAnimated(AdminActivity.this, new Intent(AdminActivity.this, UserMapActivity.class), false);
                }
            });
            findViewById(R.id.btn_push_platform_message).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.startActivityMaybeAnimated(AdminActivity.this, new Intent(AdminActivity.this, PushPlatformMessageActivity.class), false);
                }
            });
            findViewById(R.id.btn_post_import).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.startActivityMaybeAnimated(AdminActivity.this, new Intent(AdminActivity.this, PostImportActivity.class), false);
                }
            });
            findViewById(R.id.btn_manage_promotions).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.startActivityMaybeAnimated(AdminActivity.this, new Intent(AdminActivity.this, ManagePromotionsActivity.class), false);
                }
            });
            findViewById(R.id.btn_manage_coupon_codes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.startActivityMaybeAnimated(AdminActivity.this, new Intent(AdminActivity.this, CouponCodesActivity.class), false);
                }
            });
            Tracker.getInstance().logScreen("Admin Panel");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the action bar closes this screen directly instead of navigating to a declared
        // parent; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public enum Audience {
        SENDER,
        ALL
    }

}
