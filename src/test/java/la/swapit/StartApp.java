/*
 * Drives the app from launch to the nearby post list under Robolectric with native graphics,
 * printing what each screen shows and saving a PNG of the last one. The flow runs in order: the
 * harness prepares a backend with seeded posts, the splash activity hands over to the main
 * activity, a tile tap starts loading, and a poll waits for posts before the screen is drawn.
 */
package la.swapit;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the launcher does, against the backend stand-in with a few posts near the
 * device, prints what the screens show and saves the post list as target/start.png. Not a test
 * (the name doesn't end in Test): mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = AppTestHarness.setUpDevice();
        // Six posts are seeded at the harness's LATITUDE and LONGITUDE, so the nearby query has
        // results to show.
        server.seedPosts("seller@example.com", 6, AppTestHarness.LATITUDE, AppTestHarness.LONGITUDE);
        System.out.println("Backend stand-in: " + server.getRootUrl());
        // A returning user: the navigation drawer doesn't open by itself over the screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("navigation_drawer_learned", true).commit();

        // setup() takes the activity through create, start and resume, so the splash runs its
        // startup logic before nextActivity looks for the activity it launched.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        print(splash);
        final MainActivity main = AppTestHarness.nextActivity(splash, MainActivity.class);
        print(main);

        ViewGroup grid = (ViewGroup) main.findViewById(R.id.quick_select_grid);
        // Tiles are matched by their localized title rather than by position, and every matching
        // tile is clicked.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (main.getString(R.string.label_quick_select_nearby).equals(((TextView) tile.findViewById(R.id.title)).getText().toString())) {
                System.out.println("Tap: " + ((TextView) tile.findViewById(R.id.title)).getText());
                tile.performClick();
            }
        }
        // Loading finishes asynchronously, so the list is polled until shownPosts is non-empty
        // before printing or capturing.
        AppTestHarness.waitFor("the posts nearby", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !AppTestHarness.shownPosts(main).isEmpty();
            }
        });
        print(main);
        System.out.println("Posts listed:");
        for (String post : AppTestHarness.shownPosts(main)) {
            System.out.println("  " + post);
        }

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; with the xhdpi factor of two, 360dp by
        // 640dp is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen saved: " + file.getAbsolutePath());
    }

    /**
     * A dialog's texts are printed only when the most recently created dialog is still showing, so
     * one that was already dismissed is not reported.
     */
    private static void print(Activity activity) {
        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("  Texts: " + AppTestHarness.visibleTexts(activity.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  Dialog: " + AppTestHarness.visibleTexts(dialog.getWindow().getDecorView()));
        }
    }
}
