/*
 * Holds an image's name and Uri plus a default flag, and passes them between components as a
 * Parcelable.
 */
package la.swapit.utils;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class ImagePath implements Parcelable {
    public Uri uri;
    public String name;
    /**
     * True unless the three-argument constructor sets it.
     */
    public boolean isDefault = true;

    public ImagePath(String name, Uri uri) {
        this.name = name;
        this.uri = uri;
    }

    public ImagePath(String name, Uri uri, boolean isDefault) {
        this(name, uri);
        this.isDefault = isDefault;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order string, value, byte must match the reads in the Parcel constructor.
        dest.writeString(this.name);
        dest.writeValue(this.uri);
        // The boolean is written as one byte, 1 or 0, and read back as nonzero.
        dest.writeByte((byte) (this.isDefault ? 1 : 0));
    }

    protected ImagePath(Parcel in) {
        this.name = in.readString();
        this.uri = (Uri) in.readValue(Uri.class.getClassLoader());
        this.isDefault = in.readByte() != 0;
    }

    public static final Parcelable.Creator<ImagePath> CREATOR = new Parcelable.Creator<ImagePath>() {
        @Override
        public ImagePath createFromParcel(Parcel source) {
            return new ImagePath(source);
        }

        @Override
        public ImagePath[] newArray(int size) {
            return new ImagePath[size];
        }
    };
}
