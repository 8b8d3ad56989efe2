/*
 * Parses an update server's JSON reply into the fields an update download needs. A nonzero code
 * marks a failed check: only the message is read, and every other field keeps its default,
 * including type "normal" and no patch. On success the pkgInfo object is required and each of its
 * keys is optional. A patch object that cannot be read is silently dropped.
 */
package com.iqiyi.update;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfo {
    public static final String TYPE_SECURITY = "security";
    private String versionName;

    /**
     * Missing keys give empty strings and zero numbers, since only the opt getters are used.
     */
    public static class PatchInfo {
        public final String cdnUrl;
        public final int fileSize;
        public final String checksum;
        public final String baseFileChecksum;
        public final int baseVersionCode;

        PatchInfo(JSONObject obj) {
            cdnUrl = obj.optString("cdn_url");
            checksum = obj.optString("checksum");
            fileSize = obj.optInt("fileSize");

            baseFileChecksum = obj.optString("baseFileChecksum");
            baseVersionCode = obj.optInt("baseVersionCode");
        }

    }

    /**
     * Stays "normal" unless the reply names a type; downloadUpdate treats "security" as
     * non-resumable.
     */
    private String type = "normal";

    private int code;
    private String message;
    private String installerUrl;
    private String releaseNote;
    private int versionCode;
    private PatchInfo patch = null;

    private String packageName;
    private String checksum;
    private int fileSize;

    private Collection<String> signatures;

    public UpdateInfo(String jsonString) throws JSONException {
        JSONObject obj = new JSONObject(jsonString);
        // A missing or non-integer code throws JSONException to the caller, as does a missing msg
        // on failure or a missing pkgInfo on success.
        code = obj.getInt("code");
        if (code != 0) {
            // failed
            message = obj.getString("msg");
            return;
        }

        JSONObject pkgInfo = obj.getJSONObject("pkgInfo");
        if (pkgInfo.has("versionName")) {
            versionName = pkgInfo.getString("versionName");
        }
        if (pkgInfo.has("versionCode")) {
            versionCode = pkgInfo.getInt("versionCode");
        }

        if (pkgInfo.has("packageName")) {
            packageName = pkgInfo.getString("packageName");
        }

        if (pkgInfo.has("installerURL")) {
            installerUrl = pkgInfo.getString("installerURL");
        }

        if (pkgInfo.has("fileSize")) {
            fileSize = pkgInfo.getInt("fileSize");
        }

        if (pkgInfo.has("releaseNote")) {
            releaseNote = pkgInfo.getString("releaseNote");
        }

        if (pkgInfo.has("checksum")) {
            checksum = pkgInfo.getString("checksum");
        }

        // Signatures start as an empty list on success, so a reply without them gives an empty
        // list rather than null.
        signatures = new ArrayList<String>();

        if (pkgInfo.has("signatures")) {
            JSONArray sigs = pkgInfo.getJSONArray("signatures");
            for (int i = 0; i < sigs.length(); i++) {
                String sig = sigs.getString(i);
                signatures.add(sig);
            }
        }

        // getJSONObject throws if patch is not an object; the catch then leaves patch null, so the
        // full installer is used.
        if (obj.has("patch")) {
            try {
                patch = new PatchInfo(obj.getJSONObject("patch"));
            } catch (Throwable t) {
            }
        }
        if (obj.has("type")) {
            type = obj.getString("type");
        }
    }

    public String getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public PatchInfo getPatch() {
        return patch;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getChecksum() {
        return checksum;
    }

    public int getFileSize() {
        return fileSize;
    }

    public String getInstallerUrl() {
        return installerUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * After this call, downloadUpdate falls back to the installer URL, checksum and size.
     */
    public void removePatch() {
        patch = null;
    }

}
