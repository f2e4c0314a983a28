package shadows;

// Stands in for Google Play services' token calls (com.google.android.gms.auth.GoogleAuthUtil),
// which GoogleAccountCredential (made in endpoint/ApiClientFactory.createCredential) makes for
// every backend request, and which need the Play services app of a real device. The token names
// the account: "token:<account name>", sent as "Authorization: Bearer token:<account name>", which
// the backend stand-in (stubs/backend) reads as the signed-in user.
// Registered in src/test/resources/robolectric.properties (shadows=...).

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) {
        return "token:" + accountName;
    }

    /** GoogleAccountCredential drops the token this way after a 401; there is nothing to drop. */
    @Implementation
    protected static void invalidateToken(Context context, String token) {
    }
}
