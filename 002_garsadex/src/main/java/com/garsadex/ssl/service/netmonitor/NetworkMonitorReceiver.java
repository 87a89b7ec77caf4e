/*
 * Fans out Android connectivity and Wi-Fi state broadcasts to two lists of listeners. Listeners
 * are added and removed through the register methods, and onReceive picks the list by the intent's
 * action and calls each listener in turn with the broadcast's extras. Intents with any other
 * action are ignored.
 */
package com.garsadex.ssl.service.netmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives connectivity and Wi-Fi state broadcasts and passes them to the registered listeners.
 */
public class NetworkMonitorReceiver extends BroadcastReceiver {

    /**
     * Copy-on-write lists let onReceive iterate while another thread registers or unregisters a
     * listener, and a listener removed during dispatch still gets the current broadcast.
     */
    private final List<NetworkMonitor.NetworkListener> mNetworkListeners = new CopyOnWriteArrayList<>();
    private final List<NetworkMonitor.WiFiStateListener> mWiFiStateListeners = new CopyOnWriteArrayList<>();

    public void registerNetworkMonitorListener(NetworkMonitor.NetworkListener listener) {
        // The contains check keeps a listener from being added twice, so it is called once per
        // broadcast.
        if (!mNetworkListeners.contains(listener)) {
            mNetworkListeners.add(listener);
        }
    }

    public void unRegisterNetworkMonitorListener(NetworkMonitor.NetworkListener listener) {
        mNetworkListeners.remove(listener);
    }

    public void registerWiFiStateListener(NetworkMonitor.WiFiStateListener listener) {
        if (!mWiFiStateListeners.contains(listener)) {
            mWiFiStateListeners.add(listener);
        }
    }

    public void unRegisterWiFiStateListener(NetworkMonitor.WiFiStateListener listener) {
        mWiFiStateListeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both actions share this receiver, so the action decides which listeners are told.
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // A connectivity broadcast without network info reaches no listener.
            if (networkInfo == null) {
                return;
            }
            // When the extra is missing, the listener is told connectivity is present.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            for (NetworkMonitor.NetworkListener listener : mNetworkListeners) {
                listener.onNetworkChanged(networkInfo, noConnectivity);
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra gives WIFI_STATE_UNKNOWN for either state rather than a stale value.
            int previous = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            int current = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            for (NetworkMonitor.WiFiStateListener listener : mWiFiStateListeners) {
                listener.onWiFiChanged(previous, current);
            }
        }
    }
}
