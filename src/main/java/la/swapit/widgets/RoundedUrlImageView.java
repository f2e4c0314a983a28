/*
 * Shows a rounded image fetched from a URL with Glide and falls back to a placeholder drawable.
 * The placeholder is the drawable present when the view is constructed, or one given later through
 * setInitialDrawable. It is shown for blank URLs and is also passed to Glide as the request
 * placeholder. The other public load methods obtain a RequestManager from a context, fragment or
 * activity and hand it to loadUrlWithRequestManager, which chooses the scaling and loads into this
 * view.
 */
package la.swapit.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.makeramen.roundedimageview.RoundedImageView;

import la.swapit.utils.AppUtils;

public class RoundedUrlImageView extends RoundedImageView {

    public enum ImageScale {
        DEFAULT,
        CENTER_INSIDE,
        CENTER_CROP,
        FIT
    }

    private Drawable initialDrawable;
    private boolean resetOnLoading = false;
    private int layoutWidth = 0;
    private int layoutHeight = 0;

    public RoundedUrlImageView(Context context) {
        super(context);
        loadAttributes(null);
    }

    public RoundedUrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        loadAttributes(attrs);
    }

    public RoundedUrlImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs);
    }

    /**
     * Reads layout_width and layout_height as pixel sizes, defaulting to 0. Only the one-argument
     * constructor passes null, and it then just records the drawable. The drawable is captured
     * after the superclass constructor has run, so any image it applied becomes the placeholder.
     */
    private void loadAttributes(AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray a = getContext().obtainStyledAttributes(attrs,
                    new int[] { android.R.attr.layout_width, android.R.attr.layout_height });
            try {
                layoutWidth = a.getDimensionPixelSize(0, 0);
                layoutHeight = a.getDimensionPixelSize(1, 0);
            } catch (UnsupportedOperationException ignored) {
            }
            a.recycle();
        }
        initialDrawable = getDrawable();
    }

    /**
     * Replaces the placeholder, but shows it at once only when the view has no drawable yet, so an
     * already loaded image stays visible.
     */
    public void setInitialDrawable(int drawableResId) {
        initialDrawable = ContextCompat.getDrawable(getContext(), drawableResId);
        if (getDrawable() == null) {
            setImageDrawable(initialDrawable);
        }
    }

    public void setResetOnLoading(boolean resetOnLoading) {
        this.resetOnLoading = resetOnLoading;
    }

    public void setImageUrl(String url) {
        loadUrlWithContext(getContext(), url, ImageScale.DEFAULT);
    }

    public void loadUrlWithScale(String url, ImageScale imageScale) {
        loadUrlWithContext(getContext(), url, imageScale);
    }

    /**
     * Any IllegalArgumentException or IllegalStateException from Glide.with or from the load is
     * swallowed. The call then does nothing and the view keeps its current image.
     */
    public void loadUrlWithContext(Context context, String url, ImageScale imageScale) {
        try {
            loadUrlWithRequestManager(Glide.with(context), url, imageScale);
        } catch (IllegalArgumentException ignored) {
        } catch (IllegalStateException ignored) {
        }
    }

    public void loadUrlWithFragment(Fragment fragment, String url, ImageScale imageScale) {
        try {
            loadUrlWithRequestManager(Glide.with(fragment), url, imageScale);
        } catch (IllegalArgumentException ignored) {
        } catch (IllegalStateException ignored) {
        }
    }

    public void loadUrlWithActivity(Activity activity, String url, ImageScale imageScale) {
        try {
            loadUrlWithRequestManager(Glide.with(activity), url, imageScale);
        } catch (IllegalArgumentException ignored) {
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * A blank URL, as judged by AppUtils.isBlank, shows the placeholder and starts no request.
     * Otherwise the placeholder is set directly only when resetOnLoading is true, and the request
     * also carries it as Glide's placeholder.
     */
    public void loadUrlWithRequestManager(RequestManager requestManager, String url, ImageScale imageScale) {
        if (AppUtils.isBlank(url)) {
            showInitialDrawable();
        } else {
            if (resetOnLoading) {
                showInitialDrawable();
            }
            com.bumptech.glide.DrawableRequestBuilder builder = requestManager.load(url).placeholder(initialDrawable);
            // CENTER_CROP maps to Glide's centerCrop and CENTER_INSIDE to fitCenter. DEFAULT and
            // FIT both fall to the default branch and add no transformation.
            switch (imageScale) {
                case CENTER_CROP:
                    builder = builder.centerCrop();
                    break;
                case CENTER_INSIDE:
                    builder = builder.fitCenter();
                    break;
                default:
                    break;
            }
            // dontAnimate makes Glide swap the placeholder and the image in directly, without a
            // fade.
            builder.dontAnimate().into(this);
        }
    }

    /**
     * When no placeholder exists, the image is cleared instead.
     */
    public void showInitialDrawable() {
        if (initialDrawable == null) {
            setImageDrawable(null);
        } else {
            setImageDrawable(initialDrawable);
        }
    }

}
