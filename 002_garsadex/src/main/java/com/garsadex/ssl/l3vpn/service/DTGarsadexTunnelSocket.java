package com.garsadex.ssl.l3vpn.service;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.utils.IGeneral;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Probes whether the VPN host answers through the running tunnel.
 */
public class DTGarsadexTunnelSocket {
    private static final String TAG = "DTGarsadexTunnelSocket";
    private static final int DETECT_TIMEOUT_MILLIS = 1000;

    /**
     * @param host the VPN host; the port is the session's VPN port
     * @return false while the tunnel isn't running; else true when the host accepts a connection
     * within a second
     */
    public static boolean detectTunnel(String host) {
        if (!VpnServiceManager.getInstance().isServiceRun()) {
            return false;
        }
        SystemConfiguration.VpnInfo info = SystemConfiguration.getInstance().getVpnInfo();
        int port = info == null ? IGeneral.DEFAULT_SSL_PORT : info.getPort();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), DETECT_TIMEOUT_MILLIS);
            return true;
        } catch (IOException e) {
            Log.info(TAG, "detect tunnel " + host + ":" + port + " failed: " + e.getMessage());
            return false;
        }
    }
}
