/*
 * Tests the plain user name and password login in EASYAPP mode. It covers going online and back
 * offline with status events, removing a listener, and the error code reported for each of these:
 * a wrong password, an empty user name, a null URL, a port with no listener, and no active
 * network. The login result comes from nextResult(), while status changes arrive separately in the
 * fixture's statuses list.
 */
package com.garsadex.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import com.garsadex.ssl.common.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.net.ServerSocket;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class PasswordLoginTest extends LoginFixture {

    @Test
    public void easyAppLoginGoesOnlineAndLogoutGoesOffline() throws Exception {
        manager.startPasswordAuthLogin(app, activity, IConstants.VPNMode.EASYAPP, gatewayUrl(), "alice", "secret");

        assertEquals("success", nextResult());
        assertEquals(IConstants.VPNStatus.VPNONLINE, manager.queryStatus());
        // queryStatus is already online, but the status listener may hear it later, so the test
        // waits for the event.
        waitUntil(() -> statuses.contains(IConstants.VPNStatus.VPNONLINE));
        assertFalse(manager.getSession().isEmpty());

        manager.vpnLogout();
        waitUntil(() -> statuses.contains(IConstants.VPNStatus.VPNOFFLINE));
        assertEquals(IConstants.VPNStatus.VPNOFFLINE, manager.queryStatus());
    }

    @Test
    public void removedStatusListenerHearsNothing() throws Exception {
        java.util.List<IConstants.VPNStatus> removed = new java.util.ArrayList<>();
        OnStatusChangedListener listener = (status, reason) -> removed.add(status);
        // addStatusChangedListener returns the manager, which allows the chained removal. Waiting
        // for VPNONLINE on the fixture's own listener makes sure the event was delivered before
        // the removed one is checked.
        manager.addStatusChangedListener(listener).removeStatusChangedListener(listener);

        manager.startPasswordAuthLogin(app, activity, IConstants.VPNMode.EASYAPP, gatewayUrl(), "alice", "secret");
        assertEquals("success", nextResult());
        waitUntil(() -> statuses.contains(IConstants.VPNStatus.VPNONLINE));
        assertTrue(removed.isEmpty());
    }

    @Test
    public void checkedMistakesFail() throws Exception {
        manager.startPasswordAuthLogin(app, activity, IConstants.VPNMode.EASYAPP, gatewayUrl(), "alice", "wrong");
        assertEquals("failed", nextResult());
        assertEquals(ErrorCode.SF_ERROR_PASSWOR_INVALID, failedCode);
        assertEquals("用户名或密码错误", failedMessage);

        // An empty user name is reported with the same code as a wrong password.
        manager.startPasswordAuthLogin(app, activity, IConstants.VPNMode.EASYAPP, gatewayUrl(), "", "secret");
        assertEquals("failed", nextResult());
        assertEquals(ErrorCode.SF_ERROR_PASSWOR_INVALID, failedCode);

        manager.startPasswordAuthLogin(app, activity, IConstants.VPNMode.EASYAPP, null, "alice", "secret");
        assertEquals("failed", nextResult());
        assertEquals(ErrorCode.SF_ERROR_URL_INVALID, failedCode);

        // Binding port 0 and closing the socket yields a port with no listener in all likelihood,
        // so the connection to it fails.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        manager.startPasswordAuthLogin(app, activity, IConstants.VPNMode.EASYAPP,
                new URL("https://127.0.0.1:" + closedPort), "alice", "secret");
        assertEquals("failed", nextResult());
        assertEquals(ErrorCode.SF_ERROR_CONNECT_VPN_FAILED, failedCode);

        // With no active network, the login fails as SF_ERROR_NET_INVALID even though the gateway
        // is up.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        manager.startPasswordAuthLogin(app, activity, IConstants.VPNMode.EASYAPP, gatewayUrl(), "alice", "secret");
        assertEquals("failed", nextResult());
        assertEquals(ErrorCode.SF_ERROR_NET_INVALID, failedCode);

        // A null login result listener is refused with an SFException.
        assertThrows(SFException.class, () -> manager.setLoginResultListener(null));
    }
}
