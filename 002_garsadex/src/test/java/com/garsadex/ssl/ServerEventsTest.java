/*
 * Covers what follows a login when the network or the gateway changes. The cases are: a switch of
 * network type, a gateway shutdown with and without auto login, a relogin that fails, a session
 * renewed by the gateway, and device authorization. Most tests log in in L3VPN mode and tell the
 * stub gateway to act on the session. They then call sendTimeQuery on L3vpnController so that a
 * keep-alive query goes out and brings the event back. Finally they poll the status, the tunnel
 * recorded by the shadowed VpnService.Builder, or the gateway's sessions.
 */
package com.garsadex.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garsadex.ssl.l3vpn.service.L3vpnController;
import com.garsadex.ssl.service.auth.AuthorManager;
import com.garsadex.ssl.service.setting.GlobalSettingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Properties;

import stubs.ShadowVpnServiceBuilder;

/** Network changes, relogin, the keep-alive's server events and device authorization. */
@RunWith(RobolectricTestRunner.class)
public class ServerEventsTest extends LoginFixture {

    /**
     * Gives the tunnel a resource range. Both bob and carl get the emm key, but carl is marked not
     * authorized.
     */
    @Override
    protected Properties accounts() {
        Properties accounts = super.accounts();
        accounts.setProperty("gateway.resources", "10.1.0.0~10.1.255.255");
        accounts.setProperty("bob.password", "pw");
        accounts.setProperty("bob.emm", "1");
        accounts.setProperty("carl.password", "pw");
        accounts.setProperty("carl.emm", "1");
        accounts.setProperty("carl.authorized", "0");
        return accounts;
    }

    /**
     * Returns the gateway's session for alice so that tests can tell the gateway to act on it.
     */
    private String l3vpnLogin() throws Exception {
        manager.startPasswordAuthLogin(app, activity, IConstants.VPNMode.L3VPN, gatewayUrl(), "alice", "secret");
        assertEquals("success", nextResult());
        return gateway.sessionOf("alice");
    }

    /**
     * Makes a connected network of the given type the active one and broadcasts
     * CONNECTIVITY_ACTION carrying it, as a network change would.
     */
    private void network(int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    @Test
    public void newNetworkSelectsTheLineAgainAndRestartsTheTunnel() throws Exception {
        // Mobile is active before the login, so the later switch to Wi-Fi is a change of type.
        network(ConnectivityManager.TYPE_MOBILE);
        l3vpnLogin();
        ShadowVpnServiceBuilder.Tun before = ShadowVpnServiceBuilder.tun();

        network(ConnectivityManager.TYPE_WIFI);
        // The tun is compared by identity: a different object means the tunnel was built again,
        // after which the status must be online once more.
        waitUntil(() -> ShadowVpnServiceBuilder.tun() != before);
        waitUntil(() -> manager.queryStatus() == IConstants.VPNStatus.VPNONLINE);
    }

    @Test
    public void gatewayShutdownIsFollowedByARelogin() throws Exception {
        String session = l3vpnLogin();

        gateway.shutdown(session);
        L3vpnController.getInstance().sendTimeQuery();
        waitUntil(() -> statuses.contains(IConstants.VPNStatus.VPNOFFLINE));
        // The status first drops to offline. Auto login then signs alice in again, so the gateway
        // holds a session for her and the last status recorded is online. The new session must
        // differ from the one that was shut down.
        waitUntil(() -> gateway.sessionOf("alice") != null && statuses.get(statuses.size() - 1) == IConstants.VPNStatus.VPNONLINE);
        assertNotEquals(session, gateway.sessionOf("alice"));
    }

    @Test
    public void gatewayShutdownLogsOutWithoutAutoLogin() throws Exception {
        // With auto login off, the shutdown must end in the VPN service stopping and the status
        // staying offline. The field is reset in finally.
        manager.disableAutoLogin();
        try {
            String session = l3vpnLogin();

            gateway.shutdown(session);
            L3vpnController.getInstance().sendTimeQuery();
            waitUntil(() -> host.running(com.garsadex.ssl.l3vpn.service.EasyappSvpnService.class) == null);
            assertEquals(IConstants.VPNStatus.VPNOFFLINE, manager.queryStatus());
        } finally {
            // the manager is a singleton of the process: later tests log in with auto login
            ReflectionHelpers.setField(manager, "mAutoLoginOff", false);
        }
    }

    @Test
    public void failedReloginLogsOut() throws Exception {
        String session = l3vpnLogin();
        // Once the password has changed on the gateway, the automatic relogin fails, and that
        // failure must also stop the service and leave the manager offline.
        assertTrue(manager.changePassword("secret", "changed").isSuccess());

        gateway.shutdown(session);
        L3vpnController.getInstance().sendTimeQuery();
        waitUntil(() -> host.running(com.garsadex.ssl.l3vpn.service.EasyappSvpnService.class) == null);
        assertEquals(IConstants.VPNStatus.VPNOFFLINE, manager.queryStatus());
    }

    @Test
    public void newSessionFromTheKeepAliveReplacesTheOldOne() throws Exception {
        String session = l3vpnLogin();
        ShadowVpnServiceBuilder.Tun before = ShadowVpnServiceBuilder.tun();

        // renewSession returns the new session id. The old session must go offline, then the
        // stored twfid must equal the renewed id, with the tunnel built again.
        String renewed = gateway.renewSession(session);
        L3vpnController.getInstance().sendTimeQuery();
        waitUntil(() -> !gateway.isOnline(session));
        waitUntil(() -> renewed.equals(GlobalSettingUtils.getTwfid()) && ShadowVpnServiceBuilder.tun() != before);
        assertNotSame(before, ShadowVpnServiceBuilder.tun());
    }

    @Test
    public void deviceAuthorizationKeepsAnAuthorizedDeviceAndLogsOutARefusedOne() throws Exception {
        manager.startPasswordAuthLogin(app, activity, IConstants.VPNMode.EASYAPP, gatewayUrl(), "bob", "pw");
        assertEquals("success", nextResult());
        // bob's authorization must end in AUTHOR_SUCESS while he stays online. statuses is cleared
        // after his logout so that the wait for carl's offline cannot match bob's.
        waitUntil(() -> AuthorManager.getInstance().getAuthorizationRet() == AuthorManager.AUTHOR_SUCESS);
        assertEquals(IConstants.VPNStatus.VPNONLINE, manager.queryStatus());
        manager.vpnLogout();
        waitUntil(() -> statuses.contains(IConstants.VPNStatus.VPNOFFLINE));
        statuses.clear();

        manager.startPasswordAuthLogin(app, activity, IConstants.VPNMode.EASYAPP, gatewayUrl(), "carl", "pw");
        // carl's login itself succeeds; the refused authorization is what then takes him offline.
        assertEquals("success", nextResult());
        waitUntil(() -> statuses.contains(IConstants.VPNStatus.VPNOFFLINE));
        assertEquals(IConstants.VPNStatus.VPNOFFLINE, manager.queryStatus());
    }
}
