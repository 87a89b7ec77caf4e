/*
 * Checks the logging side effects of a login and the export of the logs. The first test runs a
 * login at WARN level and checks four things: the crash directory handed to the shadowed Breakpad,
 * that the welcome line reaches sdk.log but not the Android log, and the contents of vpninfo.txt
 * both with and without a user name. The second test causes a failed login and an uncaught thread
 * exception, then packs the logs into a zip whose entries match the returned JSON file list. It
 * then uploads the logs to a local HTTP server that answers with the byte count it received.
 */
package com.garsadex.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import stubs.ShadowBreakpadUtils;

@RunWith(RobolectricTestRunner.class)
public class LogsTest extends LoginFixture {

    /**
     * Log files live under sdklog in the app's files directory; for example, logFile("sdk.log") is
     * <filesDir>/sdklog/sdk.log.
     */
    private File logFile(String name) {
        return new File(app.getFilesDir(), "sdklog/" + name);
    }

    @Test
    public void loginSetsUpCrashReportsLogLevelsAndTheVpnInfoFile() throws Exception {
        // The manager is shared across tests, so the level is put back to INFO in finally even if
        // the login fails.
        manager.setLogLevel(IConstants.LogLevel.WARN);
        try {
            manager.startPasswordAuthLogin(app, activity, IConstants.VPNMode.EASYAPP, gatewayUrl(), "alice", "secret");
            assertEquals("success", nextResult());
        } finally {
            manager.setLogLevel(IConstants.LogLevel.INFO);
        }

        File crashDir = new File(com.garsadex.bugreport.logger.Log.getCrashLogDir());
        // The logger's crash directory must be the same path that was passed to Breakpad, and it
        // must already exist as a directory.
        assertEquals(crashDir.getPath(), ShadowBreakpadUtils.crashDir());
        assertTrue(crashDir.isDirectory());

        String welcome = "welcome to garsadex sslvpn!";
        // At WARN, the welcome line must not appear in the Android log under this tag, yet sdk.log
        // still receives it. The file log therefore does not follow the level set here.
        assertFalse(ShadowLog.getLogsForTag("GarsadexAuthManager").stream().anyMatch(l -> l.msg.equals(welcome)));
        assertTrue(new String(Files.readAllBytes(logFile("sdk.log").toPath()), StandardCharsets.UTF_8).contains(welcome));

        waitUntil(() -> logFile("vpninfo.txt").length() > 0);
        String info = new String(Files.readAllBytes(logFile("vpninfo.txt").toPath()), StandardCharsets.UTF_8);
        assertEquals("VPN:127.0.0.1\r\nPORT:" + gateway.port() + "\r\nUSERNAME:alice\r\n", info);

        // a login that gives no user name names none
        logFile("vpninfo.txt").delete();
        // Deleting the file first means the wait below can end only on the write made by this
        // second login.
        manager.startSessionAuthLogin(app, activity, IConstants.VPNMode.EASYAPP, gatewayUrl(), manager.getSession());
        assertEquals("success", nextResult());
        waitUntil(() -> logFile("vpninfo.txt").length() > 0);
        info = new String(Files.readAllBytes(logFile("vpninfo.txt").toPath()), StandardCharsets.UTF_8);
        assertEquals("VPN:127.0.0.1\r\nPORT:" + gateway.port() + "\r\n", info);
    }

    @Test
    public void logsArePackedAndUploaded() throws Exception {
        manager.startPasswordAuthLogin(app, activity, IConstants.VPNMode.EASYAPP, gatewayUrl(), "alice", "wrong");
        assertEquals("failed", nextResult());

        // This thread throws with no handler of its own. A report whose entry name starts with
        // crash/, whose text starts with the thread name and " [", and which contains the message
        // is then expected in the pack.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash on purpose");
        }, "crashing");
        crashing.start();
        crashing.join();

        File packDir = Files.createTempDirectory("pack").toFile();
        // packLogs answers with JSON carrying the zip's path and a files array. That array's
        // length must equal the number of entries in the zip.
        JSONObject packed = new JSONObject(manager.packLogs(packDir.getPath()));
        try (ZipFile zip = new ZipFile(packed.getString("path"))) {
            assertTrue(zip.getEntry("sdk.log") != null);
            ZipEntry crash = zip.stream().filter(e -> e.getName().startsWith("crash/")).findFirst().get();
            String report = new String(zip.getInputStream(crash).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(report.startsWith("crashing [") && report.contains("crash on purpose"));
            assertEquals(packed.getJSONArray("files").length(), zip.size());
        }

        AtomicReference<byte[]> received = new AtomicReference<>();
        // Port 0 lets the OS pick a free port. The handler keeps the body and replies "received
        // N", where N is the body length, so the assertion shows that the upload returns the
        // server's response body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            received.set(exchange.getRequestBody().readAllBytes());
            byte[] reply = ("received " + received.get().length).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        try {
            String reply = manager.uploadLogsToGarsadex("http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
            assertEquals("received " + received.get().length, reply);
            // A zip archive begins with the bytes 'P' and 'K', so this shows the upload body is
            // the packed archive.
            assertEquals('P', received.get()[0]);
            assertEquals('K', received.get()[1]);
        } finally {
            server.stop(0);
        }
    }
}
