/*
 * Builds in-memory accounts holding only Const's user and password plus a gateway resource range.
 * It starts a Gateway on port 0, whose real port launch reads back through gateway.port(), and
 * expects the activity to end on the success text.
 */
package com.dalradex.vpn.test;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

import stubs.Gateway;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void activityLogsInWithConstsAccountAndShowsSuccess() throws Exception {
        Properties accounts = new Properties();
        accounts.setProperty(Const.VPN_USER_NAME + ".password", Const.VPN_USER_PWD);
        accounts.setProperty("gateway.resources", "10.1.0.0~10.1.255.255");
        try (Gateway gateway = Gateway.start(0, accounts)) {
            assertEquals("Login succeeded: " + Const.VPN_USER_NAME + " is online", AppStart.launch(gateway));
        }
    }
}
