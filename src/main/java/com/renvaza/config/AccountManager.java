/*
 * Holds the process-wide account and app id, and on start() launches a background check of
 * disaster mode. A positive result from that check is passed on to DisasterStatusManager's
 * listeners. DisasterRecoveryTask reads the app id to build its request URL, so the id is included
 * only if setAppId ran before start(). getDeviceId prefers the account's stored id and otherwise
 * generates one, storing it in the account if an account exists.
 */
package com.renvaza.config;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.renvaza.core.account.Account;
import com.renvaza.core.callback.Callback;
import com.renvaza.common.DeviceIdentifier;
import com.renvaza.disaster.DisasterRecoveryTask;
import com.renvaza.disaster.DisasterStatusManager;

public class AccountManager {
    private static volatile AccountManager mInstance;
    private Account account;
    private String appId;
    private volatile boolean started = false;

    private AccountManager() {
    }

    public static AccountManager getInstance() {
        if (mInstance == null) {
            mInstance = new AccountManager();
        }
        return mInstance;
    }

    private synchronized void requestDisasterStatus() {
        // THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead of queuing
        // it. The callback runs in onPostExecute on the main thread, and listeners are notified
        // only when the switch reports 1.
        new DisasterRecoveryTask(new Callback<Boolean>() {
            @Override
            public void onResult(Boolean t) {
                Log.d("Disaster", "Disaster status : " + t);
                if (t) {
                    Log.w("Disaster", "Disaster opps!");
                    DisasterStatusManager.getInstance().notifyListeners();
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    public void setAccount(Account account) {
        StringBuilder append;
        // The first account passed in is kept as the stored object. Later calls hand the new
        // account to update() on that stored object instead of replacing it.
        if (this.account == null) {
            this.account = account;
            append = new StringBuilder().append("set hydra account: ");
        } else {
            this.account.update(account);
            append = new StringBuilder().append("update hydra account: ");
        }
        Log.d("CoreConfig", append.append(this.account.toString()).toString());
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return this.appId;
    }

    public void start() {
        // Once started is set, later calls skip the disaster check.
        if (!this.started) {
            this.started = true;
            requestDisasterStatus();
        }
    }

    public String getDeviceId(Context context) {
        // While no account is set there is nowhere to keep the id, so a fresh one is generated on
        // every call.
        if (this.account == null || TextUtils.isEmpty(this.account.getDeviceId())) {
            String deviceId = DeviceIdentifier.generateDeviceUuid(context);
            if (this.account != null) {
                this.account.setDeviceId(deviceId);
            }
            return deviceId;
        }
        return this.account.getDeviceId();
    }
}
