/*
 * Queries the device's external image store and derives folder summaries from the results.
 * queryImages turns each row with a supported MIME type into an ImageItem; getDistinctFolderPaths
 * gathers and orders the folders of those items, and buildFolderInfo counts one folder's items and
 * takes its first one as cover. The path helpers split paths on the last '/'.
 */
package com.iqiyi.openqiju.image2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaStoreHelper {
    private static final String TAG = "e";

    private static final String[] projection = new String[]{MediaStore.Images.Media._ID + "," +
            MediaStore.Images.Media.DATA + "," +
            MediaStore.Images.Media.DISPLAY_NAME + "," +
            MediaStore.Images.Media.SIZE + "," +
            MediaStore.Images.Media.DATE_ADDED + "," +
            MediaStore.Images.Media.DATE_MODIFIED
    };

    private static final Uri externalImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * Example: "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM", "/a.jpg" gives the empty string, a path
     * without '/' gives null, and a null path throws.
     */
    public static String getParentPath(String path) {
        int endIndex = path.lastIndexOf("/");
        if (endIndex != -1) {
            return path.substring(0, endIndex);
        }
        return null;
    }

    /**
     * Example: "/sdcard/DCIM/Camera/a.jpg" is cut to "/sdcard/DCIM/Camera", then "Camera" is
     * returned; "a/b.jpg" leaves "a", which has no '/', so the result is null.
     */
    public static String getParentFolderName(String path) {
        int endIndex = path.lastIndexOf("/");
        if (endIndex != -1) {
            path = path.substring(0, endIndex);
            int startIndex = path.lastIndexOf("/");
            endIndex = path.length();
            if (startIndex != -1 && startIndex < endIndex) {
                return path.substring(startIndex + 1, endIndex);
            }
        }
        return null;
    }

    /**
     * Example: "/sdcard/a.jpg" gives "a.jpg", a trailing '/' gives the empty string, and no '/'
     * gives null.
     */
    public static String getFileName(String path) {
        int startIndex = path.lastIndexOf("/");
        if (startIndex != -1) {
            int endIndex = path.length();
            if (startIndex < endIndex) {
                return path.substring(startIndex + 1, endIndex);
            }
        }
        return null;
    }

    /**
     * The first matching item in list order supplies cover path, name, id and modify time, while
     * count totals every match. A folder with no matches still yields a summary, with count 0,
     * null strings and zero id and time. folderPath must not be null.
     */
    public static ImageDirSummary buildFolderInfo(String folderPath, ArrayList<ImageItem> imageItems) {
        if (imageItems == null) return null;
        String thumbPath = null;
        String displayName = null;
        int count = 0;
        int imageId = 0;
        int modTime = 0;
        int size = imageItems.size();
        for (int i = 0; i < size; i++) {
            ImageItem imageItem = imageItems.get(i);
            if (folderPath.equals(imageItem.getFolderPath())) {
                if (count == 0) {
                    thumbPath = imageItem.getPath();
                    displayName = imageItem.getDisplayName();
                    imageId = imageItem.getId();
                    modTime = imageItem.getModifyTime();
                }
                count++;
            }
        }
        return new ImageDirSummary(folderPath, count, thumbPath, displayName, imageId, modTime);
    }

    public static List<String> getDistinctFolderPaths(ArrayList<ImageItem> imageItems) {
        List<String> folderPaths = new ArrayList<>();
        if (imageItems == null) {
            return folderPaths;
        }
        int size = imageItems.size();
        for (int i = 0; i < size; i++) {
            ImageItem imageItem = imageItems.get(i);
            String path = imageItem.getFolderPath();
            // Empty folder paths are dropped and duplicates are filtered with a linear contains,
            // so gathering costs grow with the square of the folder count.
            if (!TextUtils.isEmpty(path) && !folderPaths.contains(path)) {
                folderPaths.add(path);
            }
        }
        // Camera folders first, then paths starting with a letter, then the rest
        Collections.sort(folderPaths, new Comparator<String>() {
            @Override
            public int compare(String folderPath1, String folderPath2) {
                // Two camera folders are ordered by their paths.
                boolean camera1 = folderPath1.contains("/Camera");
                boolean camera2 = folderPath2.contains("/Camera");
                // Example: "/sdcard/DCIM/Camera" against "/sdcard/Pictures": only the first
                // contains "/Camera", so -1 is returned and it sorts first.
                if (camera1 != camera2) return camera1 ? -1 : 1;
                if (camera1) return folderPath1.compareTo(folderPath2);
                // Empty paths were filtered out above, so charAt(0) always has a character;
                // absolute paths start with '/' and so fall into the non-letter group.
                char char1 = folderPath1.toUpperCase().charAt(0);
                char char2 = folderPath2.toUpperCase().charAt(0);
                if (char1 >= 'A' && char1 <= 'Z') {
                    if (char2 >= 'A' && char2 <= 'Z') {
                        return folderPath1.compareTo(folderPath2);
                    } else {
                        return -1;
                    }
                } else if (char2 >= 'A' && char2 <= 'Z') {
                    return 1;
                } else {
                    // When neither path starts with a letter, they are ordered by their paths.
                    return folderPath1.compareTo(folderPath2);
                }
            }
        });
        return folderPaths;
    }

    public static ArrayList<ImageItem> queryImages(Context context) {
        // Stays null when the cursor is null or has no rows, so callers get null in those cases,
        // not an empty list.
        ArrayList<ImageItem> imageList = null;
        // A null projection asks for every column; each needed column is then found by name, and
        // getColumnIndexOrThrow throws IllegalArgumentException if one is absent.
        Cursor cursor = context.getContentResolver().query(externalImageUri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    imageList = new ArrayList<>();
                    cursor.moveToFirst();
                    do {
                        String mimeType = cursor.getString(
                                cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE));
                        if (!ImageMimeTypes.isSupportedMimeType(mimeType)) {
                            // continue in a do-while jumps to the moveToNext condition, so skipped
                            // rows still move the cursor forward.
                            continue;
                        }

                        String path = cursor.getString(
                                cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                        int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                        String name = cursor.getString(
                                cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                        // DATE_MODIFIED holds seconds since the epoch, read here as an int.
                        int modifyTime = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED));

                        Log.i(TAG, "path = " + path);
                        Log.i(TAG, "id = " + id);
                        Log.i(TAG, "name = " + name);
                        Log.i(TAG, "modifyTime = " + modifyTime);
                        imageList.add(new ImageItem(id, path, name, modifyTime));
                    } while (cursor.moveToNext());
                }
            } catch (Throwable e) {
                // Closes the cursor before rethrowing so a failed read does not leave it open; the
                // normal path closes it after the try.
                if (cursor != null) {
                    cursor.close();
                }
                // Java's precise rethrow lets this Throwable pass without a throws clause, since
                // the try body throws only unchecked exceptions.
                throw e;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return imageList;
    }
}
