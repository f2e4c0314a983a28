/*
 * Reads a JPEG's EXIF orientation tag from its file path and redraws the bitmap through a matching
 * rotation or mirror matrix, returning the new bitmap and recycling the input on success. A normal
 * or unknown orientation, an IOException while reading the tag, or running out of memory returns
 * the input bitmap unchanged.
 */
package la.swapit.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class ExifRotationUtils {

    /**
     * Rotates an image based on its EXIF orientation information
     */
    public static Bitmap applyExifOrientation(String imagePath, Bitmap bitmap) {
        try {
            int orientation = readExifOrientation(imagePath);
            if (orientation != ExifInterface.ORIENTATION_NORMAL) {

                Matrix m = new Matrix();
                // Mirrored cases are built as a rotation followed by postScale(-1, 1), a
                // horizontal mirror applied after the rotation.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        m.setRotate(-90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        m.setRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        m.setRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        m.setScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        // A 180° turn then a horizontal mirror amounts to a vertical mirror.
                        m.setRotate(180);
                        m.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        m.setRotate(90);
                        m.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        m.setRotate(-90);
                        m.postScale(-1, 1);
                        break;
                    // Values such as ORIENTATION_UNDEFINED need no transform and return the input
                    // as-is.
                    default:
                        return bitmap;
                }
                try {
                    // createBitmap sizes the result from the transformed bounds, so 90° cases swap
                    // width and height; filtering smooths the resampling.
                    Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.getWidth(), bitmap.getHeight(), m, true);
                    // The input is recycled only when a new bitmap exists, so callers must use the
                    // returned one from then on.
                    bitmap.recycle();
                    return oriented;

                } catch (OutOfMemoryError oom) {
                    /* Swallow */
                }
            }
        } catch (IOException e) {
            /* Swallow */
        }
        // Reached for normal orientation, an IOException or an OutOfMemoryError, all of which keep
        // the original bitmap.
        return bitmap;
    }

    /**
     * Get EXIF orientation info for a given image
     */
    private static int readExifOrientation(String imagePath) throws IOException {
        // The default means a missing tag, a SecurityException or an IllegalArgumentException
        // yields no transform; an IOException still goes to the caller.
        int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                                   ExifInterface.ORIENTATION_NORMAL);
        } catch (SecurityException | IllegalArgumentException ignored) {
            /* Swallow */
        }
        return exifOrientation;
    }

}
