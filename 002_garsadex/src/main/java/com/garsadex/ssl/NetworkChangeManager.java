/*
 * Singleton that reacts to connectivity changes. When the network connects, it tells
 * VpnServiceManager and reruns line selection for the saved global_url, acting as its own
 * callback. When a selection succeeds with a changed line, it saves that line and updates the
 * forwarding host and port. It then restarts L3VPN business, but only in L3VPN mode while online.
 * Failures are only logged.
 */
package com.garsadex.ssl;

import android.net.NetworkInfo;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.common.VpnCommon;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.l3vpn.service.L3vpnController;
import com.garsadex.ssl.l3vpn.service.VpnServiceManager;
import com.garsadex.ssl.service.line.LineResult;
import com.garsadex.ssl.service.line.LineSelectionTask;
import com.garsadex.ssl.service.line.SelectLineCallback;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;
import com.garsadex.ssl.service.setting.SettingManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class NetworkChangeManager implements NetworkMonitor.NetworkListener, SelectLineCallback {

    private static final String TAG = "NetworkChangeManager";

    private static final int DEFAULT_PORT = 443;

    private static class SingletonHolder {
        private static final NetworkChangeManager INSTANCE = new NetworkChangeManager();
    }

    public static final NetworkChangeManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private NetworkChangeManager() {

    }

    /**
     * Called from LineSelectionModel.init. After this, onNetworkChanged receives monitor events.
     */
    public void init() {
        NetworkMonitor.getInstance().registerNetworkMonitor(this);
    }

    public void postLineSelectTask(LineSelectionTask.TaskType type) {
        SettingManager settings = SettingManager.getInstance();
        String inputUrl = (String) settings.getGlobalValue("global_url");
        // global_url only exists after saveSelectInfo has succeeded once. Until then, no task is
        // started.
        if (TextUtils.isEmpty(inputUrl)) {
            Log.error(TAG, "input url is null, no need line selection");
            return;
        }

        LineSelectionModel.getInstance().postLineSelectTask(inputUrl, type, this, null);
    }
    @Override
    public void onNetworkChanged(NetworkInfo networkInfo, boolean noConnectivity) {
        // A disconnect is only logged. Nothing is torn down here.
        if (NetworkInfo.State.DISCONNECTED == networkInfo.getState() && noConnectivity) {
            Log.info(TAG, "Network is not available");
        }

        if (networkInfo.isConnected()) {
            Log.info(TAG, "Network is Connected!");
            VpnServiceManager.getInstance().networkChanged(true);
            postLineSelectTask(LineSelectionTask.TaskType.NETWORK_CHANGE);
        }
    }

    @Override
    public void onSelectLineSuccess(LineResult lineResult, boolean lineChanged) {
        Log.info(TAG, "Select Line Success. Line Changed:" + lineChanged);
        if (!lineChanged) {
            Log.info(TAG, "Line is not changed, return.");
            return;
        }

        SettingManager settings = SettingManager.getInstance();
        String inputUrl = (String) settings.getGlobalValue("global_url");

        // The new line is persisted before the forwarding target changes. The boolean result is
        // not checked.
        LineSelectionModel.getInstance().saveSelectInfo(inputUrl, lineResult);

        String address = lineResult.vpnAddress;

        try {
            if ( ! address.startsWith("https://") && ! address.startsWith("http://")) {
                address = String.format(Locale.getDefault(), "https://%s", address);
            }

            URL url = new URL(address);
            String hostStr = url.getHost();
            long host = VpnCommon.ipToLong(hostStr);
            int port = url.getPort() < 0 ? DEFAULT_PORT : url.getPort();
            GarsadexAuthForward.getInstance().updateVpnInfo(host, port);

        } catch (MalformedURLException e) {
            Log.error(TAG, "Malformed URL Error, ", e);
            // Returning here also skips the L3VPN restart below.
            return;
        }

        // In easy app mode, or when not online, only the stored line and forwarding info change.
        if (GarsadexAuthManager.getInstance().getVpnMode() == IConstants.VPN_MODE_L3VPN && GarsadexAuthManager.getInstance().queryStatus() == IConstants.VPNStatus.VPNONLINE) {
            L3vpnController.getInstance().startVPNBusiness();
        }
    }

    @Override
    public void onSelectLineFailed(int code) {
        Log.warn(TAG, "Select Line Failed. Code is " + code);
    }
}
