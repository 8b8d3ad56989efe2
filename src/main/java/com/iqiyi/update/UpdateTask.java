/*
 * Asks the update server whether a newer version of an app exists, as an Android AsyncTask. On a
 * worker thread, buildRequestBody assembles a JSON body from device, app, optional host app, extra
 * info and tags, then posts it, storing any HTTP failure in error. Back on the main thread,
 * handleResult turns the response into an UpdateInfo and calls the UpdateCallback with success or
 * a failure code. updateInfo is set only when a newer version of the same package is found.
 */
package com.iqiyi.update;

import android.os.AsyncTask;
import android.util.AndroidRuntimeException;

import com.iqiyi.download.DownloadInfo;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTask extends AsyncTask<Void, Void, String> {

    DownloadInfo request;
    HashMap<String, String> extraInfo = null;
    DeviceInfo sysInfo;
    String[] tags;
    AppInfo app;
    UpdateListener status;
    private UpdateInfo updateInfo;
    /**
     * Written on the worker thread and read in handleResult; AsyncTask runs onPostExecute after
     * doInBackground finishes.
     */
    JsonHttpClient.HttpException error = null;
    AppInfo host;

    UpdateCallback callback;

    public UpdateTask(
        AppInfo app,
        AppInfo host,
        DeviceInfo sysInfo,
        HashMap<String, String> extraInfo,
        String[] tags,
        UpdateCallback callback) {
        this.app = app;
        this.host = host;
        this.extraInfo = extraInfo;
        this.sysInfo = sysInfo;
        this.tags = tags;
        this.callback = callback;
    }

    public DownloadInfo getRequest() {
        return request;
    }

    public void setListener(UpdateListener status) {
        this.status = status;
    }

    public UpdateListener getListener() {
        return status;
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public AppInfo getApp() {
        return app;
    }

    public void setRequest(DownloadInfo request) {
        this.request = request;
    }

    @Override
    protected void onPreExecute() {
        error = null;
    }

    @Override
    protected String doInBackground(Void... voids) {
        return buildRequestBody(voids);
    }

    @Override
    protected void onPostExecute(String response) {
        handleResult(response);
    }

    protected void handleResult(String response) {
        if (error != null) {
            callback.onFailure(this, error.getStatusCode(), error.getErrorMessage());
            return ;
        }
        // Failure code for a parse error or any other exception raised before a more specific code
        // is set.
        int hasNewVersion = -65537;
        try {
            UpdateInfo result = new UpdateInfo(response);
            if (result.getCode() != 0) {
                hasNewVersion = result.getCode();
                // A nonzero server code becomes the failure code, with the server's message as the
                // text.
                throw new AndroidRuntimeException(result.getMessage());
            }

            if (!app.getPackageName().equals(result.getPackageName())) {
                hasNewVersion = -65538;
                throw new AndroidRuntimeException("Not same package");
            }

            // For example, an installed versionCode 5 and a server versionCode 5 fail with code 1,
            // meaning already up to date.
            if (app.getVersionCode() >= result.getVersionCode()) {
                hasNewVersion = 1;
                throw new AndroidRuntimeException("Current is the latest version");
            }

            updateInfo = result;
            // Set before onSuccess so that an exception thrown from the callback is swallowed
            // instead of also being reported as a failure.
            hasNewVersion = 0;
            callback.onSuccess(this);

        } catch(Exception e){
            if(hasNewVersion != 0){
                callback.onFailure(this, hasNewVersion, e.toString());
            }
        }
    }

    protected String buildRequestBody(Void...voids) {
        JSONArray tagsArray = new JSONArray();
        if(tags!=null && tags.length > 0) {
            for(String tag : tags) {
                tagsArray.put(tag);
            }
        }

        // When extraInfo is null no extra_info key is written; a key whose put throws
        // JSONException is left out.
        String extraInfoStr = "";
        if (extraInfo != null) {
            JSONObject extraInfoJson = new JSONObject();
            Set<String> keys = extraInfo.keySet();
            for (String key : keys) {
                try {
                    extraInfoJson.put(key, extraInfo.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            extraInfoStr = String.format("\"extra_info\": %s, ", extraInfoJson.toString());
        }

        String body = "";
        try {
            String url = "";
            // Both branches post to the app's update URL; only the host_app_info field differs.
            // For example, with no host and no extra info the body is {"sys_info": {...},
            // "pkg_info": {...},  "tags": [] }.
            if (host == null) {
                body = String.format("{\"sys_info\": %s, \"pkg_info\": %s, %s \"tags\": %s }",
                        sysInfo.toJson(), app.toJson(), extraInfoStr, tagsArray.toString());
                url = app.getUpdateUrl();
            } else {
                body = String.format("{\"sys_info\": %s, \"pkg_info\": %s,\"host_app_info\": %s, %s\"tags\": %s }",
                        sysInfo.toJson(), app.toJson(), host.toJson(), extraInfoStr, tagsArray.toString());
                url = app.getUpdateUrl();
            }
            // The network call happens here, so this method must run off the main thread.
            String response = JsonHttpClient.postJson(url, body);
            return response;
        } catch (JsonHttpClient.HttpException e) {
            // Returning null with error set makes handleResult report the HTTP status instead of
            // parsing a response.
            error = e;
            return null;
        }

    }

    interface UpdateCallback {
        void onSuccess(UpdateTask updateTask);
        void onFailure(UpdateTask updateTask, int code, String errMsg);
    }
}
