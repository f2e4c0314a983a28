package shadows;

// Stands in for Facebook's Graph API server, which the Facebook SDK's GraphRequest
// (com.facebook.GraphRequest in facebook-android-sdk 4.26.0) connects to at https://graph.facebook.com,
// out of reach here. A POST to <node>/feed (a post on the timeline or a group) is sent instead to the
// backend stand-in's Facebook data (POST /facebook/feed on the host of the app's key_backend_root_url
// setting), which records the post (node, message, link) and answers its id, as Facebook does; the
// SDK's own code then reads that answer and calls the request's callback. Other requests go to
// Facebook as the SDK makes them. Registered in src/test/resources/robolectric.properties (shadows=...).

import android.net.Uri;
import android.preference.PreferenceManager;

import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.HttpMethod;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(GraphRequest.class)
public class ShadowGraphRequest {

    /** The connection the SDK reads the answer of a batch from. */
    @Implementation
    protected static HttpURLConnection toHttpConnection(GraphRequestBatch requests) {
        GraphRequest request = requests.size() == 1 ? requests.get(0) : null;
        if (request == null || request.getHttpMethod() != HttpMethod.POST || !request.getGraphPath().endsWith("/feed")) {
            return Shadow.directlyOn(GraphRequest.class, "toHttpConnection", ClassParameter.from(GraphRequestBatch.class, requests));
        }
        String path = request.getGraphPath();
        String form = new Uri.Builder().appendQueryParameter("node", path.substring(0, path.length() - "/feed".length()))
                .appendQueryParameter("message", request.getParameters().getString("message"))
                .appendQueryParameter("link", request.getParameters().getString("link")).build().getEncodedQuery();
        String root = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("key_backend_root_url", null);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(root), "/facebook/feed").openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            return connection;
        } catch (IOException e) {
            throw new FacebookException(e);
        }
    }
}
