/*
 * Carries one picker image (id, path, display name, modify time) and its picked flag. It can be
 * written into a Parcel and read back, so it passes between screens with the flag intact.
 */
package com.iqiyi.openqiju.image2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image of the MediaStore, as the picker lists it; selected marks it as picked.
 */
public class ImageItem implements Parcelable {
    private int id;
    private String path;
    private String displayName;
    private int modifyTime;
    /**
     * The constructor does not set this, so a new item starts unpicked.
     */
    private boolean selected;

    public ImageItem(int id, String path, String displayName, int modifyTime) {
        this.id = id;
        this.path = path;
        this.displayName = displayName;
        this.modifyTime = modifyTime;
    }

    /**
     * Fields are read in the exact order writeToParcel writes them; changing one order without the
     * other shifts every later field.
     */
    protected ImageItem(Parcel in) {
        id = in.readInt();
        path = in.readString();
        displayName = in.readString();
        modifyTime = in.readInt();
        // The flag travels as one byte: 1 for picked, 0 otherwise.
        selected = in.readByte() != 0;
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The folder holding the image, e.g. "/sdcard/DCIM/Camera" for "/sdcard/DCIM/Camera/a.jpg". */
    public String getFolderPath() {
        return MediaStoreHelper.getParentPath(path);
    }

    public int getModifyTime() {
        return modifyTime;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(path);
        dest.writeString(displayName);
        dest.writeInt(modifyTime);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    /**
     * Android builds items from a Parcel through this CREATOR field.
     */
    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel in) {
            return new ImageItem(in);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
