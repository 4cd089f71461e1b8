/*
 * onReceive asks the ConnectivityManager for the active network and passes one connected flag to
 * the callback set through the setter. A later call to the setter replaces the earlier callback.
 */
package com.obdador.plumbase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells its callback, on each connectivity broadcast, whether the device has a connected network.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public interface ConnectionChangeCallback {
        void onConnectionChange(boolean isConnected);
    }

    private ConnectionChangeCallback connectionChangeCallback;

    public void setConnectionChangeCallback(ConnectionChangeCallback callback) {
        connectionChangeCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network counts as offline, and so does a network that exists but is not yet
        // connected.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        // Broadcasts that arrive before a callback is set are dropped.
        if (connectionChangeCallback != null) {
            connectionChangeCallback.onConnectionChange(isConnected);
        }
    }
}
