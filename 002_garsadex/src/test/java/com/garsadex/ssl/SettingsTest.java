/*
 * Checks that settings made on the manager reach the login. The settings are the device language
 * of messages, the connect timeout, the app list handed to the tunnel builder, and BYPASS mode,
 * which answers without a gateway. BYPASS is covered both when set directly and when chosen by the
 * app's encapsulation meta-data flag. Each test undoes its setting in finally, because the manager
 * is shared by later tests.
 */
package com.garsadex.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsadex.ssl.common.Values;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import stubs.ShadowVpnServiceBuilder;

/** Settings that feed the login, and BYPASS mode. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends LoginFixture {

    @Override
    protected Properties accounts() {
        Properties accounts = super.accounts();
        // Gives the gateway a resource range for the L3VPN login that builds the tunnel.
        accounts.setProperty("gateway.resources", "10.1.0.0~10.1.255.255");
        return accounts;
    }

    @Test
    public void englishLanguageReachesTheMessagesAndTheGateway() throws Exception {
        // In English, both the gateway's login failure text and the locally made change-password
        // text turn English. The ASCII match shows that CHANGE_PASSWORD_ILLEGAL is read after the
        // switch. Switching back to Chinese brings the Chinese message back.
        manager.setDeviceLanguage(IConstants.DeviceLanguage.ENGLISH);
        try {
            assertEquals("wrong user name or password", loginFailure("wrong"));
            assertEquals(Values.strings.CHANGE_PASSWORD_ILLEGAL, manager.changePassword("a", "b").resultStr);
            assertTrue(Values.strings.CHANGE_PASSWORD_ILLEGAL.matches("[\\p{ASCII}]+"));
        } finally {
            manager.setDeviceLanguage(IConstants.DeviceLanguage.CHINESE);
        }
        assertEquals("用户名或密码错误", loginFailure("wrong"));
    }

    /**
     * Runs a failing password login for alice and returns its message.
     */
    private String loginFailure(String password) throws Exception {
        manager.startPasswordAuthLogin(app, activity, IConstants.VPNMode.EASYAPP, gatewayUrl(), "alice", password);
        assertEquals("failed", nextResult());
        return failedMessage;
    }

    @Test
    public void connectTimeoutBoundsTheWaitForASilentGateway() throws Exception {
        // This socket is bound and never accepts, so a connection to it gets no answer and only
        // the timeout ends the wait. With the setting at 1, the failure must come within 10000 ms;
        // finally restores 30.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            manager.setAuthConnectTimeOut(1);
            long start = System.currentTimeMillis();
            manager.startPasswordAuthLogin(app, activity, IConstants.VPNMode.EASYAPP,
                    new URL("https://127.0.0.1:" + silent.getLocalPort()), "alice", "secret");
            assertEquals("failed", nextResult());
            assertTrue(System.currentTimeMillis() - start < 10000);
        } finally {
            manager.setAuthConnectTimeOut(30);
        }
    }

    @Test
    public void allowedAppsReachTheTunnel() throws Exception {
        // a package that isn't installed is skipped, and the rest still reach the tunnel
        manager.addAllowedL3VPNApps(Arrays.asList("com.example.absent", app.getPackageName(), app.getPackageName()));
        try {
            manager.startPasswordAuthLogin(app, activity, IConstants.VPNMode.L3VPN, gatewayUrl(), "alice", "secret");
            assertEquals("success", nextResult());
            assertEquals(Collections.singletonList(app.getPackageName()), ShadowVpnServiceBuilder.tun().allowedApplications);
        } finally {
            // Passing null clears the list for later tests.
            manager.addAllowedL3VPNApps(null);
        }
    }

    @Test
    public void bypassModeAnswersWithoutAServer() throws Exception {
        // In BYPASS mode, a login with no URL, an empty user and a null password still reports
        // success. The SMS call adds nothing to results, the status stays offline, and the session
        // is empty.
        manager.enableByPassMode();
        try {
            manager.startPasswordAuthLogin(app, activity, IConstants.VPNMode.L3VPN, null, "", null);
            assertEquals("success", nextResult());
            manager.doSMSAuth("");
            assertEquals(IConstants.VPNStatus.VPNOFFLINE, manager.queryStatus());
            assertEquals("", manager.getSession());
            assertTrue(results.isEmpty());
        } finally {
            // the manager is a singleton of the process: later tests log in for real
            ReflectionHelpers.setField(manager, "mSdkMode", IConstants.SdkMode.COMMON);
        }
    }

    @Test
    public void encapsulatedAppLogsInInBypassMode() throws Exception {
        // Sets the encapsulation flag in this app's own meta-data. A wrong password then still
        // reports success while the gateway holds no session for alice. Resetting mSdkMode
        // afterwards undoes the mode the flag switched on.
        android.content.pm.PackageInfo info = org.robolectric.Shadows.shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData = new android.os.Bundle();
        info.applicationInfo.metaData.putBoolean("com.garsadex.ssl.encapsulation", true);
        try {
            manager.startPasswordAuthLogin(app, activity, IConstants.VPNMode.EASYAPP, gatewayUrl(), "alice", "wrong");
            assertEquals("success", nextResult());
            assertEquals(null, gateway.sessionOf("alice"));
        } finally {
            ReflectionHelpers.setField(manager, "mSdkMode", IConstants.SdkMode.COMMON);
        }
    }
}
