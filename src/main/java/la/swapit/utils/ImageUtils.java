/*
 * Lets a screen get images from the camera or the gallery, turns the returned results into
 * ImagePath lists, and loads bitmaps scaled down to a requested size. A flow starts with
 * showImageSourceDialog, openCamera or pickImage, which start an activity for result with one of
 * two request codes; the caller must pass its onActivityResult arguments to handleActivityResult,
 * which collects images on a worker thread and reports them on the calling thread. For the camera
 * flow, the target file path is held in a static field between the launch and the result. The
 * decode methods share a two-pass scheme: read the bounds, compute a power-of-two sample size with
 * calculateSampleSize, then decode, doubling the sample size after out-of-memory errors.
 * ImageCacheTask saves a URL into the app's external files directory and shares one download among
 * tasks created for the same URL.
 */
package la.swapit.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import debug.log.Logger;
import la.swapit.App;
import la.swapit.R;

import okhttp3.Request;
import okhttp3.Response;

public class ImageUtils {

    /**
     * handleActivityResult matches these codes to tell a camera result from a gallery result, so
     * callers must pass them through unchanged.
     */
    public static final int REQUEST_CODE_CAMERA = 120;
    public static final int REQUEST_CODE_SELECT_FILE = 121;

    /**
     * Set by launchCameraIntent just before the camera starts, then read and cleared by
     * handleActivityResult; it is the only link between the two steps, so only one pending capture
     * is tracked at a time.
     */
    private static String cameraPhotoPath;

    // Methods to pick from the image library

    public static List<ImagePath> getImagesFromIntent(Intent data, ContentResolver contentResolver) {
        List<ImagePath> images = new ArrayList<>();
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && data.getClipData() != null ) {
            ClipData clipData = data.getClipData();
            for (int i = 0; i < clipData.getItemCount(); i++) {
                Uri contentUri = clipData.getItemAt(i).getUri();
                ImagePath image = getImagePathFromUri(contentUri, contentResolver);
                if( image != null ) {
                    images.add(image);
                } else if( contentUri != null ) {
                    // Items whose Uri is null are dropped.
                    images.add(new ImagePath(null, contentUri));
                }
            }
        } else if( data.getData() != null ) {
            ImagePath image = getImagePathFromUri(data.getData(), contentResolver);
            if( image != null ) {
                images.add(image);
            }
        }
        return images;
    }

    /**
     * Try to get a image-picker intent's image file path. Returns null if unsuccessful.
     */
    public static ImagePath getImagePathFromUri(Uri data, ContentResolver contentResolver) {

        ImagePath imagePath = null;
        if( data != null ) {
            // A provider that does not expose the DATA column yields no path.
            Cursor cursor = contentResolver.query(data, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int photoColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    // getColumnIndex gives -1 when the provider lacks the column; that case is
                    // mapped to no path instead of a lookup error.
                    String photoPath = photoColumn >= 0 ? cursor.getString(photoColumn) : null;

                    // A null or empty path leaves the result null, so callers fall back to the
                    // Uri.
                    if (AppUtils.hasText(photoPath)) {
                        imagePath = new ImagePath(photoPath, null);
                    }
                }
                // Closed whether or not a row was found.
                cursor.close();
            }
        }
        Logger.log("getPhotoPath: "+imagePath);
        return imagePath;
    }

    // Methods to pick from the Camera

    public static void showImageSourceDialog(Activity activity, boolean allowMultiple) {
        // Don't lauch the image picker dialog if the activity is already finishing
        if( !activity.isFinishing() ) {
            // The multiple-selection flag travels as a fragment argument, under the key that
            // SelectImageDialog reads back.
            DialogFragment dialog = new SelectImageDialog();
            Bundle bundle = new Bundle();
            bundle.putBoolean("EXTRA_MULTIPLE", allowMultiple);
            dialog.setArguments(bundle);
            dialog.show(activity.getFragmentManager(), "SelectImageDialog");
        }
    }

    public static void openCamera(Activity activity) {
        launchCameraIntent(activity,null);
    }

    public static void openCamera(Fragment fragment) {
        launchCameraIntent(null,fragment);
    }

    private static void launchCameraIntent(Activity activity, Fragment fragment) {

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if( cameraIntent.resolveActivity(App.getInstance().getPackageManager()) != null) {

            // Create the File where the photo should go
            File photoFile = null;
            try {
                // An IOException leaves photoFile null, and the camera is then not launched, with
                // no report to the caller.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }

            // Continue only if the File was successfully created
            if( photoFile != null ) {
                Logger.log("onPhotoFileCreated");
                // Stored before launching so the result handler knows which file the camera was
                // told to write.
                cameraPhotoPath = photoFile.getAbsolutePath();
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                // The activity takes precedence over the fragment; with both null nothing starts,
                // although the file was already created and its path stored.
                if( activity != null) {
                    activity.startActivityForResult(cameraIntent, ImageUtils.REQUEST_CODE_CAMERA);
                } else if( fragment != null ) {
                    fragment.startActivityForResult(cameraIntent, ImageUtils.REQUEST_CODE_CAMERA);
                }
            }
        }
    }

    // Methods to pick from the gallery

    public static void pickImage(Activity activity, boolean allowMultiple) {
        launchPickerIntent(activity, null, allowMultiple);
    }

    public static void pickImage(Fragment fragment, boolean allowMultiple) {
        launchPickerIntent(null, fragment, allowMultiple);
    }

    private static void launchPickerIntent(Activity activity, Fragment fragment, boolean allowMultiple) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if( allowMultiple ) {
            // Only added when requested, so single selection is the default.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.setType("image/*");
        if( activity != null) {
            // Wrapped in a chooser; the result still arrives under REQUEST_CODE_SELECT_FILE.
            activity.startActivityForResult(Intent.createChooser(intent,activity.getString(R.string.dialog_title_select_photo)), ImageUtils.REQUEST_CODE_SELECT_FILE);
        } else if( fragment != null ) {
            fragment.startActivityForResult(Intent.createChooser(intent,fragment.getString(R.string.dialog_title_select_photo)), ImageUtils.REQUEST_CODE_SELECT_FILE);
        }
    }

    // Common methods to get results from an intent

    public static void handleActivityResult(final Context context, final ImageResultListener listener, final int requestCode, final int resultCode, final Intent data) {
        // Cancelled results and unrelated request codes are ignored, and the listener is not
        // called at all in those cases.
        if (resultCode == Activity.RESULT_OK &&
                (requestCode == ImageUtils.REQUEST_CODE_CAMERA || requestCode == ImageUtils.REQUEST_CODE_SELECT_FILE)) {

            // Collect the images on a thread and post the result back to the calling thread
            final Handler handler = new Handler();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<ImagePath> imagePaths = new ArrayList<>();
                    if( requestCode == ImageUtils.REQUEST_CODE_CAMERA ) {
                        Logger.log("onActivityResult camera");
                        if( cameraPhotoPath != null ) {
                            // Broadcasts a media scan so the new photo shows up in media queries.
                            ImageUtils.scanMediaFile(context, cameraPhotoPath);
                            imagePaths.add(new ImagePath(cameraPhotoPath, null));
                            // Cleared so a later camera result without a new launch cannot report
                            // the same photo again.
                            cameraPhotoPath = null;
                        }
                    } else if( requestCode == ImageUtils.REQUEST_CODE_SELECT_FILE ) {
                        Logger.log("onActivityResult file");
                        // May block on content provider queries, which is why this runs off the
                        // calling thread.
                        imagePaths.addAll(ImageUtils.getImagesFromIntent(data, context.getContentResolver()));

                        // Fall back to the returned Uri when no image path was found
                        if( imagePaths.isEmpty() ) {
                            // Ensures a gallery result always yields at least one entry, holding a
                            // null path and the intent's Uri.
                            imagePaths.add(new ImagePath(null, data.getData()));
                        }
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the Handler's thread; the worker no longer touches the list
                            // after posting.
                            listener.onImagesSelected(imagePaths);
                        }
                    });
                }
            }).start();
        }
    }

    private static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // The public Pictures directory, so the gallery and other apps can see the photo.
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    public static void scanMediaFile(Context context, String path) {
        // Asks the media scanner to index the file at path.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(path);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    // Resizing methods

    public static Bitmap decodeScaledBitmap(String pathName, int reqWidth, int reqHeight, boolean roundUpFraction) {

        Bitmap bitmap = null;

        if( !AppUtils.isBlank(pathName) ) {

            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Bounds-only pass that fills outWidth and outHeight without allocating pixels.
            BitmapFactory.decodeFile(pathName, options);

            // Calculate inSampleSize
            BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
            scaleOptions.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight, roundUpFraction);

            // Retry with a larger sample size on out of memory errors
            boolean outOfMemory = false;
            // Repeats only after an OutOfMemoryError and stops once the sample size passes 256;
            // starting at 4, it tries 4, 8, ... 256 (seven decodes) and then exits with null. A
            // null decode without an error ends the loop at once.
            do {
                try {
                    bitmap = BitmapFactory.decodeFile(pathName, scaleOptions);
                } catch (OutOfMemoryError err) {
                    outOfMemory = true;
                    // Clean up some memory, then scale and try again
                    System.gc();
                    scaleOptions.inSampleSize *= 2;
                }
            } while (bitmap == null && outOfMemory && scaleOptions.inSampleSize <= 256);

            // Correct the orientation of the decoded bitmap
            if( bitmap != null ) {
                // The rotation reads the file's EXIF data, so it applies only to the file branch.
                bitmap = ExifRotationUtils.applyExifOrientation(pathName,bitmap);
            } else {
                // Try creating a URL for the path and downloading from the URL
                try {
                    // A plain file path has no protocol, so it throws MalformedURLException, an
                    // IOException, and the result stays null.
                    URL url = new URL(pathName);
                    bitmap = decodeScaledFromUrl(url,reqWidth,reqHeight,roundUpFraction);
                } catch (IOException ignored) { }
            }

        }

        return bitmap;
    }

    public static Bitmap decodeScaledFromUrl(URL url, int reqWidth, int reqHeight, boolean roundUpFraction) throws IOException {

        // The stream is opened again for each pass because the bounds pass consumes it; an
        // IOException from any opening propagates to the caller.
        InputStream is = url.openStream();

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        try { is.close(); } catch (IOException ignored) { }

        // Calculate inSampleSize
        BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
        scaleOptions.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight, roundUpFraction);

        Bitmap bitmap = null;
        // Retry with a larger sample size on out of memory errors
        boolean outOfMemory = false;
        do {
            try {
                is = url.openStream();
                // Each attempt reopens the URL, so every retry downloads the image again.
                bitmap = BitmapFactory.decodeStream(is, null, scaleOptions);
            } catch (OutOfMemoryError err) {
                outOfMemory = true;
                // Clean up some memory, then scale and try again
                System.gc();
                scaleOptions.inSampleSize *= 2;
            } finally {
                if( is != null ) { try { is.close(); } catch (IOException ignored) { } }
            }
        } while (bitmap == null && outOfMemory && scaleOptions.inSampleSize <= 256);

        return bitmap;
    }

    /**
     * Same two-pass scheme reading through the ContentResolver, without EXIF correction;
     * FileNotFoundException comes from openInputStream when the Uri cannot be opened.
     */
    public static Bitmap decodeScaledFromUri(Uri uri, ContentResolver contentResolver, int reqWidth, int reqHeight, boolean roundUpFraction) throws FileNotFoundException {

        Logger.log("getResizedBitmap with uri: "+uri.getPath());

        InputStream is = contentResolver.openInputStream(uri);

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        try { is.close(); } catch (IOException ignored) { }

        // Calculate inSampleSize
        BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
        scaleOptions.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight, roundUpFraction);

        Bitmap bitmap = null;
        // Retry with a larger sample size on out of memory errors
        boolean outOfMemory = false;
        do {
            try {
                is = contentResolver.openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(is, null, scaleOptions);
            } catch (OutOfMemoryError err) {
                outOfMemory = true;
                // Clean up some memory, then scale and try again
                System.gc();
                scaleOptions.inSampleSize *= 2;
            } finally {
                if( is != null ) { try { is.close(); } catch (IOException ignored) { } }
            }
        } while (bitmap == null && outOfMemory && scaleOptions.inSampleSize <= 256);

        return bitmap;
    }

    /**
     * A negative reqWidth or reqHeight is derived from the other to keep the aspect ratio.
     * Example: original 4000x3000, reqWidth -1, reqHeight 600 gives reqWidth 800 and halves
     * 2000x1500. Without rounding up, the loop goes 1, 2, 4 and returns 4 (a 1000x750 decode,
     * still above 800x600). With rounding up, it also stops at 4 and then doubles to 8 (500x375).
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, boolean roundUpFraction) {
        // Original size of image
        int originalHeight = options.outHeight;
        int originalWidth = options.outWidth;

        if( reqWidth < 0 ) {
            reqWidth = (int) (originalWidth * ((double) reqHeight / originalHeight));
        } else if( reqHeight < 0 ) {
            reqHeight = (int) (originalHeight * ((double) reqWidth / originalWidth));
        }

        int inSampleSize = 1;
        // An image already within the request keeps sample size 1, so images are never scaled up.
        if (originalHeight > reqHeight || originalWidth > reqWidth) {
            final int halfHeight = originalHeight / 2;
            final int halfWidth = originalWidth / 2;

            if( roundUpFraction ) {
                // Double the sampleSize while either half dimension still exceeds the requirement
                while( (halfHeight / (inSampleSize)) > reqHeight
                        || (halfWidth / (inSampleSize)) > reqWidth ) {
                    inSampleSize *= 2;
                }
                // Increase the sample size by one more multiplier to pick a less sharp sampleSize.
                inSampleSize *= 2;
            } else {
                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) > reqHeight
                        && (halfWidth / inSampleSize) > reqWidth) {
                    inSampleSize *= 2;
                }
            }
        }

        return inSampleSize;
    }

    // Downloading

    public static class ImageCacheTask extends AsyncTask<Void, Void, File> {
        /**
         * Tasks for the same URL share one download. The first registered task downloads and
         * notifies every queued callback. Tasks created while that one is pending only add their
         * callback and do nothing when run. A task with a null callback still reserves the URL.
         */
        private final Context context;
        private final String url;

        /**
         * Fixed at construction by registerCallback; when true, this task neither downloads nor
         * notifies.
         */
        private boolean alreadyQueued = false;
        /**
         * Guards pendingCallbacks, which every task shares across threads.
         */
        private static final Object lock = new Object();
        /**
         * Maps each URL with a pending download to the callbacks waiting for it; an entry, even
         * with an empty set, reserves the URL until notifyCallbacks removes it.
         */
        private static Map<String, Set<ImageCallback>> pendingCallbacks = new HashMap<>();

        /**
         * Registration happens here, so the order in which tasks are constructed, not the order
         * they execute, decides which task downloads.
         */
        public ImageCacheTask(Context context, String url, ImageCallback callback) {
            this.context = context;
            this.url = url;
            // Keep track of queued downloads and their callbacks
            registerCallback(callback, url);
        }

        @Override
        protected File doInBackground(Void... params) {
            // Runs on AsyncTask's background thread; onPostExecute then hands the result over on
            // the main thread.
            return download(params);
        }

        @Override
        protected void onPostExecute(File file) {
            notifyCallbacks(file);
        }

        /**
         * Returns the cached file when it exists, otherwise downloads it. Any exception or a
         * non-success HTTP status gives null, and that null is still passed to the callbacks.
         */
        protected File download(Void... params) {

            File result = null;
            if( !alreadyQueued ) {
                try {
                    File fileHandle = cacheFileFor(context, url);
                    // The file's existence alone counts as a cache hit; its contents are not
                    // checked.
                    if( fileHandle.exists() ) {
                        Logger.log("Url already cached: "+url);
                        result = fileHandle;
                    } else {
                        Request request = new Request.Builder().url(url).build();
                        Response response = App.getHttpClient().newCall(request).execute();
                        if( response.isSuccessful() ) {
                            try {
                                // copyStream closes both streams itself.
                                copyStream(response.body().byteStream(), new FileOutputStream(fileHandle));
                            } catch (IOException e) {
                                // Removes the partial file so a failed copy is not taken for a
                                // cached image next time.
                                fileHandle.delete();
                                throw e;
                            }
                            result = fileHandle;
                        } else {
                            Logger.log("Error downloading image with code: "+response.code());
                            response.close();
                        }
                    }
                } catch (Exception ex) {
                    // Failed
                }
            }
            return result;
        }

        /**
         * The entry is taken under the lock, and the callbacks run outside it on the calling
         * thread. Removing the entry lets the next task for this URL start a fresh lookup.
         */
        protected void notifyCallbacks(File file) {
            if( !alreadyQueued ) {
                Set<ImageCallback> callbacks;
                synchronized (lock) {
                    callbacks = takeCallbacks(url);
                }
                // A HashSet holds each callback object once, so a callback registered twice is
                // notified once, in no set order.
                for (ImageCallback callback : callbacks) {
                    if (callback != null) {
                        callback.onImageReady(file);
                    }
                }
            }
        }

        private void copyStream(InputStream is, OutputStream os) throws IOException {
            try {
                final int buffer_size = 1024 * 16;
                byte[] bytes = new byte[buffer_size];
                // A read of zero or -1 bytes ends the copy.
                while(true) {
                    int count = is.read(bytes, 0, buffer_size);
                    if(count <= 0)
                        break;
                    os.write(bytes, 0, count);
                }
            } finally {
                try{ is.close(); }catch(IOException ignored){ }
                try{ os.close(); }catch(IOException ignored){ }
            }
        }

        private static File cacheFileFor(Context context, String url) {
            return new File(context.getExternalFilesDir(null),cacheFileName(url));
        }

        private static String cacheFileName(String url) {
            String fileName = URLUtil.guessFileName(url, null, null);
            // String.hashCode is deterministic, so the same URL maps to the same file across runs;
            // the guessed file name is appended after the hash.
            return "image_cache_"+url.hashCode()+fileName;
        }

        public static void deleteCachedImage(final Context context, final String url) {
            // Deletes on a new thread, off the caller's thread; a pending download for the same
            // url is not affected.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File cachedImage = cacheFileFor(context, url);
                    if( cachedImage.exists() ) {
                        cachedImage.delete();
                    }
                }
            }).start();
        }

        private void registerCallback(ImageCallback callback, String url) {
            synchronized(lock) {
                Set<ImageCallback> cbs = pendingCallbacks.get(url);
                if( cbs == null ) {
                    cbs = new HashSet<>();
                }
                // An existing entry means another task for this URL is pending, so this task only
                // adds its callback.
                alreadyQueued = pendingCallbacks.containsKey(url);
                if( callback != null ) {
                    cbs.add(callback);
                }
                pendingCallbacks.put(url,cbs);
            }
        }

        private Set<ImageCallback> takeCallbacks(String url) {
            return pendingCallbacks.remove(url);
        }

        public interface ImageCallback {
            void onImageReady(File file);
        }
    }

    // Interfaces and helper classes

    public static class SelectImageDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Missing arguments mean single selection.
            final boolean allowMultiple = getArguments() != null && getArguments().getBoolean("EXTRA_MULTIPLE", false);
            // Creating a simple dialog with custom buttons
            final CharSequence[] items = {
                    getActivity().getResources().getString(R.string.label_take_photo),
                    getActivity().getResources().getString(R.string.label_photo_from_library)
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Indexes follow the items array: 0 is the camera, 1 the library.
                    if (which == 0) {
                        // The camera choice ignores allowMultiple and yields one photo; results go
                        // to the host activity's onActivityResult.
                        ImageUtils.openCamera(getActivity());
                    } else if (which == 1) {
                        ImageUtils.pickImage(getActivity(), allowMultiple);
                    }
                }
            });
            return builder.create();
        }

    }

    /**
     * Receives the collected images on the thread that called handleActivityResult; an entry may
     * hold only a path or only a Uri.
     */
    public interface ImageResultListener {

        void onImagesSelected(List<ImagePath> imagePaths);

    }
}
