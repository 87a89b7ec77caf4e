/*
 * Base for the login tests: before each test it starts a gateway with the accounts that accounts()
 * returns, builds an activity, installs the Android host and registers itself as the manager's
 * listener. The listener methods append each result and status to lists that tests read through
 * nextResult and statuses, and waitUntil drives the main looper and the host while tests wait.
 * After each test it logs out if needed and resets the singletons the SDK keeps across tests.
 */
package com.garsadex.ssl;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.garsadex.ssl.common.ErrorCode;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import stubs.AndroidHost;
import stubs.Gateway;

/**
 * A gateway stand-in on 127.0.0.1 with the test's accounts, an activity, and listeners that
 * record what GarsadexAuthManager reports.
 */
public abstract class LoginFixture implements LoginResultListener, OnStatusChangedListener {
    /**
     * The manager is a singleton, so every test shares it and stopGateway has to undo what a test
     * left behind.
     */
    protected final GarsadexAuthManager manager = GarsadexAuthManager.getInstance();
    protected final List<String> results = new ArrayList<>();
    protected final List<IConstants.VPNStatus> statuses = new ArrayList<>();
    protected ErrorCode failedCode;
    protected String failedMessage;
    protected BaseMessage processMessage;
    protected Gateway gateway;
    protected Application app;
    protected Activity activity;
    /**
     * Static because waitUntil is static; startGateway must have set it before any wait.
     */
    protected static AndroidHost host;

    /** The gateway's accounts for this test. */
    protected Properties accounts() {
        Properties accounts = new Properties();
        accounts.setProperty("alice.password", "secret");
        return accounts;
    }

    @Before
    public void startGateway() throws Exception {
        // Subclasses override accounts() to add gateway settings; gatewayUrl reads the port back
        // from gateway.port().
        gateway = Gateway.start(0, accounts());
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The host is given the time-query action string to install with the application.
        host = AndroidHost.install(app, "com.garsadex.ssl.vpn.sdk.action.ACTION_TIMEQRY");
        // Registered again before each test, since stopGateway clears the status listeners.
        manager.setLoginResultListener(this).addStatusChangedListener(this);
    }

    @After
    public void stopGateway() throws Exception {
        // Logout is only attempted when the tunnel is not already offline, and the wait keeps the
        // next test from starting mid-teardown.
        if (manager.queryStatus() != IConstants.VPNStatus.VPNOFFLINE) {
            manager.vpnLogout();
            waitUntil(() -> manager.queryStatus() == IConstants.VPNStatus.VPNOFFLINE);
        }
        manager.clearStatusChangedListener();
        // the SDK's singletons outlive Robolectric's application of this test: end as a process would
        NetworkMonitor.getInstance().stopMonitor(app);
        // Forces the manager's static status back to offline so the next test starts from it.
        ReflectionHelpers.setStaticField(GarsadexAuthManager.class, "sVpnStatus", IConstants.VPNStatus.VPNOFFLINE);
        gateway.close();
    }

    protected URL gatewayUrl() throws Exception {
        return new URL("https://127.0.0.1:" + gateway.port());
    }

    /** A PKCS#12 file holding a key whose certificate names cn, under password. */
    protected static String certificate(String cn, String password) throws Exception {
        java.io.File file = java.io.File.createTempFile(cn, ".p12");
        // The temp file is deleted so that keytool creates the keystore at that path itself rather
        // than finding an empty file there.
        file.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", cn, "-keyalg", "RSA", "-dname", "CN=" + cn, "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        // Reading all output first keeps keytool from blocking on a full pipe before waitFor
        // returns.
        keytool.getInputStream().readAllBytes();
        // A nonzero exit from keytool fails the test.
        assertTrue(keytool.waitFor() == 0);
        return file.getPath();
    }

    /** Runs the main looper and the host until condition holds; fails after 30 s. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The assertion below fails the test once 30000 ms have passed without the condition
        // holding.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Pumping the host and idling the main looper lets queued service and callback work
            // run, since callbacks posted to the main looper run only when it is idled.
            host.pump();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits for the next login result: "success", "failed" or "process:&lt;type&gt;". */
    protected String nextResult() throws InterruptedException {
        waitUntil(() -> !results.isEmpty());
        // Results are taken oldest first, so two logins read back in the order they finished.
        return results.remove(0);
    }

    @Override
    public void onLoginSuccess() {
        results.add("success");
    }

    @Override
    public void onLoginFailed(ErrorCode errorCode, String errorStr) {
        failedCode = errorCode;
        failedMessage = errorStr;
        results.add("failed");
    }

    @Override
    public void onLoginProcess(int nextAuthType, BaseMessage message) {
        processMessage = message;
        results.add("process:" + nextAuthType);
    }

    @Override
    public void onStatusCallback(IConstants.VPNStatus vpnStatus, StatusChangedReason reason) {
        // Only the status is kept; the reason is dropped, so tests can check which states were
        // reached but not why.
        statuses.add(vpnStatus);
    }
}
