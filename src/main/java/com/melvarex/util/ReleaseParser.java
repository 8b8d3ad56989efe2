/*
 * Parses release metadata JSON and collects a ModelInfo for each release whose pkgInfo versionName
 * equals the requested version. Each match contributes its installer URL, its checksum, and a file
 * name cut from the URL's last path segment. Several matching releases yield several entries, and
 * no match yields an empty list.
 */
package com.melvarex.util;

import android.text.TextUtils;

import com.model.data.ModelInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReleaseParser {
    
    public static List<ModelInfo> findReleases(String data, String versionName) {
        List<ModelInfo> models = new ArrayList<ModelInfo>();
        try {
            // Only this constructor can throw JSONException, because the later lookups use opt
            // methods. Invalid JSON is printed and gives an empty list.
            JSONObject obj = new JSONObject(data);
            // A missing "releases", or an entry without pkgInfo, gives no models.
            JSONArray releases = obj.optJSONArray("releases");
            for(int i=0; releases != null && i<releases.length(); i++) {
                JSONObject release = releases.optJSONObject(i);
                JSONObject object = release == null ? null : release.optJSONObject("pkgInfo");
                if (object == null) {
                    continue;
                }
                // optString returns an empty string for a missing key, and a null versionName
                // argument never matches.
                String modelName = object.optString("versionName");
                if (modelName.equals(versionName)) {
                    String installerURL = object.optString("installerURL");
                    String checksum = object.optString("checksum");
                    String filename = "";
                    // With no installer URL, filename stays empty and the model is still added.
                    if(!TextUtils.isEmpty(installerURL)){
                        // the last path segment starts with a 64-character prefix before the file name
                        String[] arr = installerURL.split("/");
                        // The first 64 characters of the segment are dropped, so a 64-character
                        // prefix followed by "model.bin" gives "model.bin". A segment shorter than
                        // 64 characters throws StringIndexOutOfBoundsException, which is not
                        // caught here.
                        filename = arr[arr.length - 1].substring(64, arr[arr.length - 1].length());
                    }
                    
                    ModelInfo modelInfo = new ModelInfo(modelName, installerURL, checksum, filename);
                    models.add(modelInfo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return models;
    }
    
}
