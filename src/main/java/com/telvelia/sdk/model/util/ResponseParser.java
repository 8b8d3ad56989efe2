/*
 * Reads values out of JSON response strings: an integer flag under data, and the model file
 * entries for one release name. parseEnableFlag reports problems through negative sentinel values.
 * parseModelFiles catches JSON errors and returns whatever entries matched, which may be an empty
 * list.
 */
package com.telvelia.sdk.model.util;

import android.text.TextUtils;

import com.telvelia.sdk.model.info.ModelFileInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

    /**
     * Parse enable flag from result
     * @param result
     * @return the "enableTelveLia" value of "data".
     *          -1: code is not 200 or the flag is missing
     *          -2: json content is invalid
     */
    public static int parseEnableFlag(String result) {
        try {
            JSONObject resultJSON = new JSONObject(result);
            // optString also turns a numeric code into text, so both "200" and 200 pass. A missing
            // code gives an empty string and fails.
            boolean isCodeOk = "200".equalsIgnoreCase(resultJSON.optString("code"));
            if (isCodeOk) {
                JSONObject dataJSON = resultJSON.optJSONObject("data");
                // A missing data object and a missing flag both give -1, the same value as a
                // non-200 code, so callers cannot tell these cases apart.
                return dataJSON == null ? -1 : dataJSON.optInt("enableTelveLia", -1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -2;
        }
        return -1;
    }

    public static List<ModelFileInfo> parseModelFiles(String result, String moduleReleaseName) {
        List<ModelFileInfo> infoList = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(result);
            JSONArray filterModuleArray = json.optJSONArray("releases");
            // A missing releases array ends the loop at once and yields an empty list. Null
            // entries and entries without pkgInfo are skipped.
            for (int i = 0; filterModuleArray != null && i < filterModuleArray.length(); i++) {
                JSONObject obj = filterModuleArray.optJSONObject(i);
                JSONObject pkgInfo = obj == null ? null : obj.optJSONObject("pkgInfo");
                if (pkgInfo == null) {
                    continue;
                }
                String versionName = pkgInfo.optString("versionName");
                // Only releases whose versionName equals moduleReleaseName exactly, case included,
                // are kept; several matches give several entries.
                if (versionName.equals(moduleReleaseName)) {
                    String installerURL = pkgInfo.optString("installerURL");
                    String checksum = pkgInfo.optString("checksum");
                    // An empty installerURL leaves fileName empty, and ReleaseDownloader's
                    // integrity check skips such entries.
                    String fileName = "";
                    if(!TextUtils.isEmpty(installerURL)){
                        String[] split = installerURL.split("/");
                        // 文件名为URL最后一段去掉前64个字符
                        String v = split[split.length - 1];
                        // Example: a last URL segment of 70 characters yields a 6-character name.
                        // A segment shorter than 64 characters makes substring throw
                        // StringIndexOutOfBoundsException, which the JSONException handler does
                        // not catch.
                        fileName = v.substring(64, v.length());
                    }
                    ModelFileInfo info = new ModelFileInfo(versionName, installerURL, checksum, fileName);
                    infoList.add(info);
                }
            }
        } catch (JSONException e) {
            // Only the root JSONObject constructor can throw here, because the other lookups use
            // opt methods, so malformed input returns an empty list.
            e.printStackTrace();
        }
        return infoList;
    }
}
