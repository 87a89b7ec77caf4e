package com.garsadex.ssl.l3vpn.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garsadex.ssl.service.setting.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class DTGarsadexTunnelSocketTest {

    @Test
    public void tunnelAnswersOnlyWhereTheVpnPortListens() throws Exception {
        // the tunnel runs
        ReflectionHelpers.setField(VpnServiceManager.getInstance(), "mIsRun", true);
        int port;
        // Port 0 makes the system pick a free port, and a backlog of 1 is enough for one probe.
        // The try block keeps the listener open only for the first assertion.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = server.getLocalPort();
            SettingManager.getInstance().set("twfid.realLine", "https://127.0.0.1:" + port);
            assertTrue(DTGarsadexTunnelSocket.detectTunnel("127.0.0.1"));
        }
        // The server is closed by now, so nothing listens on that port and the same call must give
        // false.
        assertFalse(DTGarsadexTunnelSocket.detectTunnel("127.0.0.1"));
        ReflectionHelpers.setField(VpnServiceManager.getInstance(), "mIsRun", false);
    }
}
