package com.renbevex.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.renbevex.app.Event;
import com.renbevex.app.EventVar;

/**
 * Forwards network changes to the engine as status events. Registered for CONNECTIVITY_ACTION by
 * BasicServiceManager, which also pushes the current network through sendUpdate at start.
 */
public class ConnectivityStateChangeReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "ConnectivityReceiver";

    /**
     * The last state sent. An event is sent only when the new state differs, and the stored
     * values are updated only after sending, as the phone state listener does.
     */
    private boolean isConnected;
    private boolean isWifi;

    public ConnectivityStateChangeReceiver(boolean isConnected, boolean isWifi) {
        this.isConnected = isConnected;
        this.isWifi = isWifi;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            sendUpdate(context, cm.getActiveNetworkInfo());
        }
    }

    /**
     * A null or unconnected network is reported as no network and no WiFi.
     */
    public synchronized void sendUpdate(Context context, NetworkInfo networkInfo) {
        boolean newConnected = networkInfo != null && networkInfo.isConnected();
        boolean newWifi = newConnected && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        if (newConnected != this.isConnected || newWifi != this.isWifi) {
            Log.d(LOG_TAG, "Network Update, connected: " + newConnected + " wifi: " + newWifi);
            Event event = new Event("DMA_MSG_STS_NETWORK");
            event.addVar(new EventVar("DMA_VAR_STS_IS_CONNECTED", newConnected ? 1 : 0));
            event.addVar(new EventVar("DMA_VAR_STS_IS_WIFI", newWifi ? 1 : 0));
            BasicServiceManager.getInstance().sendEvent(event);
            this.isConnected = newConnected;
            this.isWifi = newWifi;
        }
    }
}
