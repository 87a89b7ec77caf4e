package com.dalradex.vpn.test;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;

import stubs.AndroidHost;
import stubs.Gateway;

/**
 * The test app's start (the README's start command): starts the stand-in gateway on 127.0.0.1 with
 * the accounts of the file -Dvpn.accounts names, points Const at it, runs MainActivity under
 * Robolectric with Android's part done by AndroidHost, and prints what the activity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final long OUTCOME_TIMEOUT_MILLIS = 60000;

    /** Runs MainActivity against gateway until it shows an outcome, and returns its text. */
    static String launch(Gateway gateway) throws InterruptedException {
        Const.VPN_HOST = "127.0.0.1";
        Const.VPN_PORT = gateway.port();
        AndroidHost host = AndroidHost.install(RuntimeEnvironment.getApplication(),
                "com.garsadex.ssl.vpn.sdk.action.ACTION_TIMEQRY");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        long end = System.currentTimeMillis() + OUTCOME_TIMEOUT_MILLIS;
        while (status.getText().toString().startsWith("Logging in") && System.currentTimeMillis() < end) {
            host.pump();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return status.getText().toString();
    }

    @Test
    public void start() throws Exception {
        try (Gateway gateway = Gateway.start(0, new File(System.getProperty("vpn.accounts")))) {
            System.out.println(launch(gateway));
        }
    }
}
