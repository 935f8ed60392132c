/*
 * Turns connectivity broadcasts into two notifications, both carrying the active NetworkInfo read
 * from the system service when the broadcast arrives. The first goes to the optional listener
 * given to the constructor, and the second is an event posted through EventUtils. getConnection is
 * a static query that reuses the same lookup and sorts the result into STATE values. The receiver
 * holds no state besides its listener.
 */
package com.lorrirel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorrirel.utils.EventUtils;

/**
 * Register for ConnectivityManager.CONNECTIVITY_ACTION. Each broadcast calls the listener with the
 * active network (null when there is none) and posts a ConnectivityChangeEvent.
 */
public class ConnectivityStateReceiver extends BroadcastReceiver {

    /**
     * Result of getConnection. NONE covers both the case of no active network and a network that
     * is present but not connected.
     */
    public enum STATE {
        NONE, WIFI, MOBILE, OTHER
    }

    public interface Listener {
        void onConnectivityChanged(NetworkInfo networkInfo);
    }

    public static class ConnectivityChangeEvent extends EventUtils.SenderEvent<ConnectivityStateReceiver> {
        public final NetworkInfo networkInfo;

        public ConnectivityChangeEvent(ConnectivityStateReceiver sender, NetworkInfo networkInfo) {
            super(sender);
            this.networkInfo = networkInfo;
        }
    }

    private final Listener mListener;

    public ConnectivityStateReceiver(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent itself is not read. The active network is looked up again, so the listener
        // and the event see the same, possibly null, value.
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (mListener != null) {
            mListener.onConnectivityChanged(networkInfo);
        }
        // Posted whether or not a listener was given, so event subscribers hear of every
        // broadcast.
        EventUtils.post(new ConnectivityChangeEvent(this, networkInfo));
    }

    /**
     * The type of the active network, or NONE when it is missing or not connected.
     */
    public static STATE getConnection(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (networkInfo == null || !networkInfo.isConnected()) {
            return STATE.NONE;
        }
        // A connected network of any other type, such as Ethernet, maps to OTHER.
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return STATE.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return STATE.MOBILE;
            default:
                return STATE.OTHER;
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing system service yields null, which both callers treat as no network.
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }
}
