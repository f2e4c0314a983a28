/*
 * Loads an image from a URL with Glide into a plain image view and shows a placeholder drawable
 * for blank URLs and failed loads. startLoad records the requested URL, then builds the request
 * with an optional disk cache strategy and scaling, and preloads it. The request listener, not a
 * Glide target, puts the result into the view. Each listener compares its own URL with the latest
 * one requested, so only the most recent request can change the image.
 */
package la.swapit.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import la.swapit.utils.AppUtils;

public class UrlImageView extends AppCompatImageView {

    public enum UrlImageScale {
        DEFAULT,
        CENTER_INSIDE,
        CENTER_CROP,
        FIT
    }

    /**
     * Captured from the view at construction or set through setInitialDrawable; may be null.
     */
    private Drawable initialDrawable;
    private com.bumptech.glide.load.engine.DiskCacheStrategy cacheStrategy;
    private boolean resetOnLoading = false;
    /**
     * Compared case-insensitively with each listener's URL to tell whether its result is still
     * wanted.
     */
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

    private void captureInitialDrawable() {
        initialDrawable = getDrawable();
    }

    /**
     * The new placeholder is shown immediately only if the view is empty.
     */
    public void setInitialDrawable(int drawableResId) {
        initialDrawable = ContextCompat.getDrawable(getContext(), drawableResId);
        if (getDrawable() == null) {
            setImageDrawable(initialDrawable);
        }
    }

    /**
     * Applies to later loads only. Null leaves Glide's default disk caching in place.
     */
    public void setCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy cacheStrategy) {
        this.cacheStrategy = cacheStrategy;
    }

    public void setResetOnLoading(boolean resetOnLoading) {
        this.resetOnLoading = resetOnLoading;
    }

    public void setImageUrl(String url) {
        loadUrl(getContext(), url, UrlImageScale.DEFAULT);
    }

    public void loadUrl(Context context, String url, UrlImageScale imageScale) {
        startLoad(Glide.with(context), url, imageScale);
    }

    public void startLoad(RequestManager requestManager, final String url, UrlImageScale imageScale) {
        // Set before the blank check, so a blank URL also makes results of earlier pending
        // requests be ignored.
        currentUrl = url;
        if (AppUtils.isBlank(url)) {
            showInitialDrawable();
        } else {
            // With resetOnLoading, the old image is replaced by the placeholder while the new one
            // loads; otherwise it stays until the result arrives.
            if (resetOnLoading) {
                showInitialDrawable();
            }
            // The request is preloaded rather than loaded into the view, so the listener below
            // alone decides what is displayed.
            com.bumptech.glide.DrawableRequestBuilder requestBuilder = requestManager.load(url);

            if (cacheStrategy != null) {
                requestBuilder = requestBuilder.diskCacheStrategy(cacheStrategy);
            }

            // CENTER_CROP maps to centerCrop and CENTER_INSIDE to fitCenter. DEFAULT and FIT apply
            // no transformation.
            switch (imageScale) {
                case CENTER_CROP:
                    requestBuilder = requestBuilder.centerCrop();
                    break;
                case CENTER_INSIDE:
                    requestBuilder = requestBuilder.fitCenter();
                    break;
                default:
                    break;
            }

            // Results for a URL that has since been replaced are ignored
            requestBuilder.listener(new RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                    // On failure, the placeholder is shown only if this URL is still the current
                    // one. Returning true tells Glide the failure is handled.
                    if (url.equalsIgnoreCase(currentUrl)) {
                        showInitialDrawable();
                    }
                    return true;
                }

                @Override
                public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource, boolean isFromMemoryCache) {
                    // Returning true keeps Glide from delivering the resource to its own preload
                    // target, so this call is the only way the image reaches the view.
                    if (url.equalsIgnoreCase(currentUrl)) {
                        setImageDrawable(resource);
                    }
                    return true;
                }
            }).dontAnimate().crossFade().preload();
        }
    }

    /**
     * When no placeholder is set, this clears the image.
     */
    public void showInitialDrawable() {
        setImageDrawable(initialDrawable);
    }

}
