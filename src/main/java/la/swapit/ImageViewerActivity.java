/*
 * Full-screen, swipeable viewer for a list of image URLs passed in EXTRA_IMAGE_URLS. onCreate
 * closes the screen when no list is given. Otherwise it binds ImagePagerAdapter to the ViewPager,
 * adds a page indicator when there is more than one image and jumps to EXTRA_IMAGE_START_POSITION.
 * Each page loads its URL with Glide as a bitmap, shows a copy of it in an ImageView with
 * PhotoView zoom attached, and shows the loading or error view according to the outcome.
 */
package la.swapit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.List;

import debug.log.Logger;
import la.swapit.utils.Tracker;
import la.swapit.widgets.SimpleViewPagerIndicator;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Image viewer using PhotoView
 */
public class ImageViewerActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The empty title and transparent background leave only the up arrow over the image.
        toolbar.setTitle("");
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager viewPager = findViewById(R.id.view_pager);

        List<String> images = getIntent().getStringArrayListExtra("EXTRA_IMAGE_URLS");

        // get image to display
        if (images == null) {
            // With no list there is nothing to show, so the screen closes before any adapter is
            // set. An empty list instead gives a pager with no pages.
            finish();
            return;
        }

        // set up view pager
        ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(images);
        viewPager.setAdapter(pagerAdapter);

        // A single image gets no indicator, and the indicator view is left unbound.
        if (images.size() > 1) {
            SimpleViewPagerIndicator pageIndicatorView = findViewById(R.id.page_indicator);
            pageIndicatorView.setViewPager(viewPager);
        }

        // set start view pager item
        viewPager.setCurrentItem(getIntent().getIntExtra("EXTRA_IMAGE_START_POSITION", 0));

        Tracker.getInstance().logScreen("Image Viewer");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like back and returns to whichever screen opened the viewer.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /* Adapter for ViewPager */
    public class ImagePagerAdapter extends PagerAdapter {

        /**
         * Kept as passed; the page count and each page's URL come straight from it.
         */
        private List<String> imageUrls;

        public ImagePagerAdapter (List<String> imageUrls){
            this.imageUrls = imageUrls;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the page view itself as the key, which is why isViewFromObject compares by
            // identity and destroyItem casts the key back to View.
            return createPage(container, position);
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public View createPage(ViewGroup container, int position) {

            View itemView = LayoutInflater.from(ImageViewerActivity.this).inflate(R.layout.pager_item_image_viewer, container, false);

            final ImageView imageView = itemView.findViewById(R.id.image);
            final View errorView = itemView.findViewById(R.id.image_error);
            final View loadingView = itemView.findViewById(R.id.image_loading);

            // async load image with Glide
            Logger.log("load image startet");
            // dontTransform keeps Glide from applying a transformation such as cropping, and
            // dontAnimate skips the fade-in, so PhotoView receives the bitmap as loaded.
            Glide.with(ImageViewerActivity.this)
                    .load(imageUrls.get(position))
                    .asBitmap()
                    .dontTransform()
                    .dontAnimate()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            super.onLoadFailed(e, errorDrawable);

                            // A failed load swaps the spinner for the error view and leaves the
                            // image view empty.
                            errorView.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.GONE);
                            Logger.log("load image onException");
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {

                            // use a mutable copy of the loaded bitmap
                            Bitmap bitmap = resource.copy(resource.getConfig(), true);
                            Drawable drawable = new BitmapDrawable(getResources(), bitmap);

                            // The request is cleared once the copy exists; Glide may then reuse
                            // the original bitmap, so the drawable holds the copy made above.
                            Glide.clear(this);
                            // The drawable is set before PhotoView is attached, and PhotoView then
                            // handles pinch zoom and panning on it.
                            imageView.setImageDrawable(drawable);

                            // attach PhotoView to the image view
                            new PhotoViewAttacher(imageView);

                            errorView.setVisibility(View.GONE);
                            loadingView.setVisibility(View.GONE);
                            Logger.log("load image onResourceReady");
                        }

                    });

            // -1 and -1 are MATCH_PARENT for width and height, so each page fills the pager.
            container.addView(itemView, -1, -1);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that createPage added to the container.
            container.removeView((View) object);
        }


    }
}
