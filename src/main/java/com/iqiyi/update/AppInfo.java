/*
 * Holds the identity and version data of an installed package that an update check is about,
 * filled through setters and serialized by toJson.
 */
package com.iqiyi.update;

import android.content.pm.Signature;

import org.json.JSONObject;

public class AppInfo {
    private String  packageName;
    private int versionCode = 0;
    private String versionName;
    private String checksum, updateUrl, apkPath;
    private Signature[] signatures;
    // 1: this application itself; 2: another installed package
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setSignatures(Signature[] signatures) {
        this.signatures = signatures;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public void setApkPath(String path) {
        this.apkPath = path;
    }

    /**
     * Only package name, type, version code and, when set, version name and checksum go into the
     * JSON; signatures, update URL and APK path are not written. A null package name is dropped by
     * JSONObject.put rather than written as null.
     */
    public String toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("packageName", packageName);
            obj.put("type", type);
            obj.put("versionCode", versionCode);
            if (versionName != null) {
                obj.put("versionName", versionName);
            }
            if (checksum != null) {
                obj.put("checksum", checksum);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return obj.toString();
    }
}
