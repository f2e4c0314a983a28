package shadows;

// Stands in for the address of a Facebook user's profile picture, which the Facebook SDK's
// ImageRequest.getProfilePictureUri (com.facebook.internal.ImageRequest in facebook-android-sdk 4.26.0,
// also behind Profile.getProfilePictureUri) builds on Facebook's Graph server, out of reach here. The
// address names the backend stand-in's Facebook data instead (GET /facebook/picture?facebook_id= on the
// host of the app's key_backend_root_url setting), which answers the picture it keeps for that
// Facebook user, 404 when it has none. Registered in src/test/resources/robolectric.properties (shadows=...).

import android.net.Uri;
import android.preference.PreferenceManager;

import com.facebook.internal.ImageRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ImageRequest.class)
public class ShadowImageRequest {

    @Implementation
    protected static Uri getProfilePictureUri(String userId, int width, int height) {
        String root = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("key_backend_root_url", null);
        return Uri.parse(root).buildUpon().encodedPath("/facebook/picture").clearQuery()
                .appendQueryParameter("facebook_id", userId).appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height)).build();
    }
}
