/*
 * Holds one lazily created Volley request queue for the whole process; callers reach it through
 * the shared instance.
 */
package com.iqiyi.openqiju.http.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue.
 */
public class VolleyHelper {
    private static VolleyHelper sInstance;
    private final RequestQueue mRequestQueue;

    private VolleyHelper(Context context) {
        // The application context keeps this long-lived queue from holding on to an Activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyHelper getInstance(Context context) {
        // Only the first call's context is used; later contexts are ignored.
        if (sInstance == null) {
            sInstance = new VolleyHelper(context);
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
