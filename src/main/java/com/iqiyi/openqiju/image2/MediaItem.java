/*
 * Parcelable record for one media entry: thumbnail bitmap, id, names, path, size and timestamp.
 * writeToParcel and the Parcel constructor must list the fields in the same order and types,
 * because a Parcel is read back by position; CREATOR plugs that constructor into Android's
 * unparceling.
 */
package com.iqiyi.openqiju.image2;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class MediaItem implements Parcelable {
    private Bitmap thumbnail;
    private int id;
    private long timestamp;
    private String title;
    private String directory;
    private String displayName;
    private String path;
    private int size;
    private int orientation;
    private Uri contentUri;

    public MediaItem() {
    }

    /**
     * mediaInt is stored as the timestamp; directory, orientation and contentUri are left null or
     * 0.
     */
    public MediaItem(String title, String path, String displayName, int size, int id, Bitmap bitmap, int mediaInt) {
        this.title = title;
        this.path = path;
        this.displayName = displayName;
        this.size = size;
        this.id = id;
        this.thumbnail = bitmap;
        this.timestamp = mediaInt;
    }

    public int getId() {
        return id;
    }

    public String getDirectory() {
        if (path == null) {
            return null;
        }
        // Recomputed from path on each call and stored in the field, which is set only here or
        // from a parcel, so writeToParcel writes null for directory until this getter has run; a
        // path without '/' gives null.
        return directory = MediaStoreHelper.getParentPath(path);
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A non-null thumbnail is flattened into the parcel together with the other fields.
        dest.writeParcelable(thumbnail, 0);
        dest.writeInt(id);
        dest.writeString(directory);
        dest.writeString(displayName);
        dest.writeInt(size);
        dest.writeLong(timestamp);
        dest.writeString(title);
        dest.writeString(path);
        dest.writeInt(orientation);
        dest.writeParcelable(contentUri, 0);
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel source) {
            return new MediaItem(source);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    protected MediaItem(Parcel in) {
        // The Bitmap and Uri class loaders let readParcelable find their framework creators; the
        // read order matches writeToParcel step by step.
        this.thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
        this.id = in.readInt();
        this.directory = in.readString();
        this.displayName = in.readString();
        this.size = in.readInt();
        this.timestamp = in.readLong();
        this.title = in.readString();
        this.path = in.readString();
        this.orientation = in.readInt();
        this.contentUri = in.readParcelable(Uri.class.getClassLoader());
    }
}
