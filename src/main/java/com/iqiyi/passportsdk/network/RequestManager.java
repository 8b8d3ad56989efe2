/*
 * Keeps one process-wide Volley RequestQueue behind a synchronized, lazily created singleton, and
 * every request from HttpHelper is added to it. Only the Context from the first getInstance call
 * is kept, and later ones are ignored.
 */
package com.iqiyi.passportsdk.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestManager {

    private static RequestManager instance;
    private static Context context;
    private RequestQueue queue;

    private RequestManager(Context ctx) {
        context = ctx;
        queue = getQueue();
    }

    public static synchronized RequestManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new RequestManager(ctx);
        }
        return instance;
    }

    public RequestQueue getQueue() {
        if (queue == null) {
            // Built from the application context, so the long-lived queue does not hold on to the
            // Context the caller passed in.
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }

    public <T> void addRequest(Request<T> request) {
        getQueue().add(request);
    }
}
