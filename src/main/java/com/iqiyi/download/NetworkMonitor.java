/*
 * Tracks the device's connection as one of five coarse types and pushes each change to registered
 * listeners. A connectivity broadcast receiver is registered only while at least one listener
 * exists. Each broadcast, or a direct refreshNetworkType call, recomputes the type and notifies
 * listeners only when it differs from the last value. A new listener is told the current type
 * right away.
 */
package com.iqiyi.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

public class NetworkMonitor
{
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_4G = 2;
    public static final int NETWORK_3G = 3;
    public static final int NETWORK_2G = 4;

    /**
     * Double-checked creation; volatile makes the fully built instance visible to threads that
     * skip the lock.
     */
    private static volatile NetworkMonitor instance;
    public static NetworkMonitor getInstance(Context context)
    {
        if(instance == null)
        {
            synchronized(NetworkMonitor.class)
            {
                if(instance == null)
                {
                    // Only the first caller's context is used; contexts passed later are ignored.
                    instance = new NetworkMonitor(context);
                }
            }
        }
        return instance;
    }

    private final Context appContext;
    private final List<NetworkListener> listeners = new ArrayList<>();
    /**
     * -1 matches no type constant, so the first refresh always notifies.
     */
    private int networkType = -1;
    private final BroadcastReceiver receiver;

    public NetworkMonitor(Context context)
    {
        appContext = context.getApplicationContext();
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                refreshNetworkType();
            }
        };
    }

    /**
     * Reads the active network from ConnectivityManager. Ethernet counts as NETWORK_WIFI, and a
     * connected network that is neither WiFi, Ethernet nor mobile stays NETWORK_NONE.
     */
    public void refreshNetworkType()
    {
        int realType = NETWORK_NONE;
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo == null || !networkInfo.isConnected())
        {
            realType = NETWORK_NONE;
        }
        else if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
        {
            realType = NETWORK_WIFI;
        }
        else if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
        {
            // Mobile subtypes not listed here, including newer ones, are reported as NETWORK_4G,
            // so a connected device is never reported as having no network.
            switch(networkInfo.getSubtype())
            {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    realType = NETWORK_2G;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    realType = NETWORK_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    realType = NETWORK_4G;
                    break;
                default:
                    realType = NETWORK_4G;
                    break;
            }
        }
        // Unchanged types are not reported, so listeners see only transitions, on whichever thread
        // called this; for broadcasts that is the main thread.
        if(networkType == realType)
        {
            return;
        }
        networkType = realType;
        notifyListeners();
    }

    /**
     * The first listener starts monitoring, which refreshes the type before the listener is added;
     * a listener that is already present is neither added nor notified twice.
     */
    public synchronized void addListener(NetworkListener listener)
    {
        if(listeners.isEmpty())
        {
            startMonitoring();
        }
        if(listeners.contains(listener))
        {
            return;
        }
        listeners.add(listener);
        // An immediate callback with the current type means the listener need not wait for the
        // next change.
        listener.onNetworkChanged(networkType);
    }

    /**
     * The receiver is unregistered when the last listener leaves; removing a listener that is not
     * present does nothing.
     */
    public synchronized void removeListener(NetworkListener listener)
    {
        if(listeners.contains(listener))
        {
            listeners.remove(listener);
            if(listeners.isEmpty())
            {
                stopMonitoring();
            }
        }
    }

    /**
     * Synchronized with add and remove, so other threads cannot change the list during the loop.
     */
    private synchronized void notifyListeners()
    {
        for(NetworkListener listener : listeners)
        {
            if(listener != null)
            {
                listener.onNetworkChanged(networkType);
            }
        }
    }

    /**
     * Refreshes before registering, so the type is current even if no broadcast arrives.
     */
    private void startMonitoring()
    {
        refreshNetworkType();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        appContext.registerReceiver(receiver, filter);
    }

    private void stopMonitoring()
    {
        appContext.unregisterReceiver(receiver);
    }

    public interface NetworkListener
    {
        void onNetworkChanged(int networkType);
    }
}
