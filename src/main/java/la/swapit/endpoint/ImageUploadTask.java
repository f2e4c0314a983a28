/*
 * Builds one multipart JPEG POST from a list of images and sends it to an upload URL, tagged with
 * a post or user id, then reports the outcome to an optional listener and to Tracker. It runs
 * either as an AsyncTask (doInBackground then onPostExecute) or on the calling thread via
 * startUpload; both paths call uploadImages and then reportResult. uploadImages decodes each image
 * with loadBitmap, compresses it into a form part, then adds the id, upload path and salted hash
 * fields before sending. uploadImages writes errorMessage and responseCode, and reportResult reads
 * them, so reportResult must run after uploadImages.
 */
package la.swapit.endpoint;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import la.swapit.App;
import la.swapit.utils.Tracker;
import la.swapit.utils.HashUtils;
import la.swapit.utils.ImagePath;
import la.swapit.utils.ImageUtils;
import la.swapit.utils.ProgressRequestBody;

import debug.log.Logger;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ImageUploadTask extends AsyncTask<Void, Integer, Boolean> {

    private UploadType uploadType;
    private UploadListener listener;

    private long targetId;
    private List<ImagePath> images;
    private String uploadUrl;
    private ContentResolver resolver;

    private String errorMessage;
    /**
     * Stays 9999 unless an HTTP response arrives, so onError and the tracker receive 9999 for
     * failures before the server answers, such as no image being prepared or an I/O error.
     */
    private int responseCode = 9999;


    /**
     * Because it also extends ProgressRequestBody.ProgressListener, the same object is handed to
     * the request body and receives write progress as well as the final outcome.
     */
    public interface UploadListener extends ProgressRequestBody.ProgressListener {

        void onSuccess();

        void onError(int responseCode);
    }

    public enum UploadType {
        POST,
        PROFILE,
    }

    public ImageUploadTask(String newUploadUrl,
                           List<ImagePath> newImages,
                           ContentResolver newResolver,
                           UploadType newUploadType,
                           long newTargetId,
                           UploadListener newListener) {

        uploadUrl = newUploadUrl;
        // The list is copied, so later changes to the caller's list do not alter which images are
        // uploaded.
        images = new ArrayList<>(newImages);
        resolver = newResolver;
        uploadType = newUploadType;
        targetId = newTargetId;
        listener = newListener;
    }

    /**
     * Runs the upload and the reporting on the calling thread, which blocks through decoding and
     * network I/O; it is an alternative to execute().
     */
    public void startUpload() {
        reportResult(uploadImages());
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return uploadImages(params);
    }

    protected Boolean uploadImages(Void... params) {

        Logger.debug(targetKey(uploadType) + " with id: " + targetId);

        Logger.debug("Upload photo to url: " + uploadUrl);

        MultipartBody.Builder uploadBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        try {
            int imageIndex = 0;
            // Parts are numbered by successful preparation, not by list position. For example, if
            // the first of three images fails to decode, the second becomes image0.
            for (ImagePath image : images) {

                ByteArrayOutputStream bos = null;
                try {
                    // Create output stream
                    bos = new ByteArrayOutputStream();

                    byte[] imageBuffer = null;

                    // Decode the image
                    Bitmap bitmap = loadBitmap(image);

                    // Default images are compressed at JPEG quality 75, all others at 100.
                    if (image.isDefault) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    }
                    // The bitmap is recycled right after compression, because only the byte copy
                    // is used from here on.
                    bitmap.recycle();

                    imageBuffer = bos.toByteArray();

                    // For imageIndex 0 and targetId 42, the part is named image0 and its file name
                    // is 0_, then the current millisecond time, then _42.jpg.
                    uploadBuilder.addFormDataPart(
                            "image" + imageIndex,
                            imageIndex + "_" + System.currentTimeMillis() + "_" + targetId + ".jpg",
                            RequestBody.create(MediaType.parse("image/jpeg"), imageBuffer));

                    imageIndex++;
                    //only one image for profile
                    if (uploadType == UploadType.PROFILE && imageIndex >= 1) {
                        break;
                    }

                } catch (Exception e) {
                    Logger.error(e, "Error resizing image! " + e.getCause() + ", " + e.getMessage());
                } finally {
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                            // Ignore
                        }
                    }
                }
            }

            // This is reached only when every image failed, including when the list is empty. The
            // outer catch turns the exception into errorMessage.
            if (imageIndex == 0) {
                throw new Exception("No image out of " + images.size() + " could be prepared for upload!");
            }

            // The id goes under post_id or user_id. hash is a salted MD5 of the upload path
            // followed by the decimal id, and it uses the same parseUploadPath result as
            // upload_hash.
            uploadBuilder.addFormDataPart(targetKey(uploadType), String.valueOf(targetId))
                    .addFormDataPart("upload_hash", parseUploadPath(uploadUrl))
                    .addFormDataPart("hash", HashUtils.saltedMd5(parseUploadPath(uploadUrl) + String.valueOf(targetId), "HASH_SALT_PLACEHOLDER"));
            // Wrapping the multipart body lets the listener receive progress while the body is
            // written.
            ProgressRequestBody progressRequestBody = new ProgressRequestBody(
                    uploadBuilder.build(),
                    listener
            );

            Request postImageRequest = new Request.Builder()
                    .url(uploadUrl)
                    .post(progressRequestBody)
                    .build();

            // Derived from the shared App client so it keeps that client's setup, but with a
            // five-minute write timeout for large image bodies and shorter connect and read
            // limits.
            final okhttp3.OkHttpClient httpClient = App.getHttpClient()
                    .newBuilder()
                    .connectTimeout(15L, TimeUnit.SECONDS)
                    .writeTimeout(5L, TimeUnit.MINUTES)
                    .readTimeout(20L, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
            Response response = null;
            try {
                response = httpClient
                        .newCall(postImageRequest).execute();
                responseCode = response.code();
                String responseString = "";
                // The body is read fully and closed before either return.
                if (response.body() != null) {
                    responseString = response.body().string();
                    response.body().close();
                }
                // Only 200 counts as success. Any other code, including other 2xx codes, takes the
                // server-error path.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    Logger.debug("Response: " + responseString);
                    return true;
                }

                Logger.warn("Error uploading image with response code: " + responseCode);
                Logger.debug("Response: " + responseString);
                errorMessage = "Exception: Server error!";
                return false;
            } catch (IOException e) {
                Logger.error(e, "IO error executing image upload!");
                errorMessage = "IOException: " + e.getMessage();
            }

        } catch (Exception e) {
            Logger.error(e, "Error processing image! " + e.getCause() + ", " + e.getMessage());
            errorMessage = "Exception: " + e.getMessage();
        }

        return false;
    }


    @Override
    protected void onPostExecute(Boolean result) {
        reportResult(result);
    }

    /**
     * Shared by both execution paths. The listener may be null, but a tracker event is logged
     * either way: with the upload type on success, and also with responseCode and errorMessage on
     * failure.
     */
    protected void reportResult(Boolean result) {
        if (result) {
            if (listener != null) {
                listener.onSuccess();
            }
            Tracker.getInstance().logImageUpload("Successful (" + uploadType.name() + ")", null, null);
        } else {
            if (listener != null) {
                listener.onError(responseCode);
            }
            Tracker.getInstance().logImageUpload("Error (" + uploadType.name() + ")", responseCode, errorMessage);
        }
    }

    /**
     * Gives the form field name that carries targetId. The empty default is not returned for
     * either existing constant.
     */
    private String targetKey(UploadType uploadType) {
        String key = "";

        switch (uploadType) {
            case POST:
                key = "post_id";
                break;
            case PROFILE:
                key = "user_id";
                break;
        }
        return key;
    }

    /**
     * @param _url The upload url.
     * @return The part of the url after "_ah/upload/", or null if there is none.
     */
    public static String parseUploadPath(String _url) {
        String result = null;
        try {
            result = _url.split("_ah/upload/")[1];
        } catch (Exception e) {
            // Fail silently..
        }
        return result;
    }

    /**
     * Picks the source from the ImagePath fields. A name starting with "http" is fetched as a URL,
     * any other name is read as a file path, and a null name falls back to the content URI through
     * resolver. Each decode is bounded to 2080 by 2080.
     */
    private Bitmap loadBitmap(ImagePath imagePath) throws IOException {
        if (imagePath.name != null) {
            if (imagePath.name.startsWith("http")) {
                return ImageUtils.decodeScaledFromUrl(new URL(imagePath.name), 2080, 2080, true);
            } else {
                return ImageUtils.decodeScaledBitmap(imagePath.name, 2080, 2080, true);
            }
        } else {
            return ImageUtils.decodeScaledFromUri(imagePath.uri, resolver, 2080, 2080, true);
        }
    }
}
