package la.swapit.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.bumptech.glide.g.b.k;
import com.bumptech.glide.g.f;
import com.bumptech.glide.g_2;
import com.bumptech.glide.j;

import la.swapit.utils.AppUtils;

/**
 * Image view that loads a URL, with an optional cache strategy. It shows initialDrawable for a
 * blank URL or a failed load.
 */
public class UrlImageView extends AppCompatImageView {

    public enum UrlImageScale {
        DEFAULT,
        CENTER_INSIDE,
        CENTER_CROP,
        FIT
    }

    private Drawable initialDrawable;
    private com.bumptech.glide.load.engine.b_2 cacheStrategy;
    private boolean resetOnLoading = false;
    private String currentUrl = "";

    public UrlImageView(Context context) {
        super(context);
        captureInitialDrawable();
    }

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        captureInitialDrawable();
    }

    public UrlImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        captureInitialDrawable();
    }

    /**
     * Holds whatever the superclass constructor set from XML, possibly null.
     */
    private void captureInitialDrawable() {
        initialDrawable = getDrawable();
    }

    public void setInitialDrawable(int drawableResId) {
        initialDrawable = ContextCompat.getDrawable(getContext(), drawableResId);
        if (getDrawable() == null) {
            setImageDrawable(initialDrawable);
        }
    }

    public void setCacheStrategy(com.bumptech.glide.load.engine.b_2 cacheStrategy) {
        this.cacheStrategy = cacheStrategy;
    }

    public void setResetOnLoading(boolean resetOnLoading) {
        this.resetOnLoading = resetOnLoading;
    }

    public void setImageUrl(String url) {
        loadUrl(getContext(), url, UrlImageScale.DEFAULT);
    }

    public void loadUrl(Context context, String url, UrlImageScale imageScale) {
        startLoad(g_2.b(context), url, imageScale);
    }

    public void startLoad(j requestManager, final String url, UrlImageScale imageScale) {
        // Set before the blank check, so a blank URL also makes callbacks from any earlier load be
        // ignored.
        currentUrl = url;
        if (AppUtils.isBlank(url)) {
            showInitialDrawable();
        } else {
            if (resetOnLoading) {
                showInitialDrawable();
            }
            com.bumptech.glide.c_2 requestBuilder = requestManager.a(url);

            // The cache strategy is applied only when one has been set.
            if (cacheStrategy != null) {
                requestBuilder = requestBuilder.a(cacheStrategy);
            }

            // Only CENTER_CROP and CENTER_INSIDE alter the request. DEFAULT and FIT leave it
            // unchanged.
            switch (imageScale) {
                case CENTER_CROP:
                    requestBuilder = requestBuilder.a();
                    break;
                case CENTER_INSIDE:
                    requestBuilder = requestBuilder.b();
                    break;
                default:
                    break;
            }

            // Results for a URL that has since been replaced are ignored
            requestBuilder.a(new f<String, com.bumptech.glide.load.resource.a.b_2>() {
                @Override
                public boolean a(Exception e, String model, k<com.bumptech.glide.load.resource.a.b_2> target, boolean isFirstResource) {
                    // The comparison ignores case, so a URL that differs only in letter case still
                    // counts as current.
                    if (url.equalsIgnoreCase(currentUrl)) {
                        showInitialDrawable();
                    }
                    return true;
                }

                @Override
                public boolean a(com.bumptech.glide.load.resource.a.b_2 resource, String model, k<com.bumptech.glide.load.resource.a.b_2> target, boolean isFirstResource, boolean isFromMemoryCache) {
                    // The image is set here by this view, and only while this URL is still the
                    // latest requested.
                    if (url.equalsIgnoreCase(currentUrl)) {
                        setImageDrawable(resource);
                    }
                    return true;
                }
            }).d().e().m();
        }
    }

    /**
     * A null initialDrawable clears the image.
     */
    public void showInitialDrawable() {
        setImageDrawable(initialDrawable);
    }

}
