/*
 * svpnInit parses Name:value lines, split on CRLF, into the runtime map and returns 0 only when
 * Host, Port and Session are present. svpnStart runs a daemon thread that asks Engine for a
 * virtual IP, upcalls InstallTunDev, reports status 1, then reads the tun's app side and splits it
 * into packets by the IPv4 total-length field in bytes 2 and 3. That thread ends once mTunnel no
 * longer holds it, which svpnStop and setShutdownStatus(true) cause. setShutdownStatus(true) also
 * starts a thread that retries a one-second connect to Host:Port every 200 ms and reports status
 * 3, reason 35 once the connect succeeds. During a capture, each packet is appended as a
 * little-endian pcap record until the remaining count reaches zero.
 */
package stubs;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the natives of VpnServiceManager (the svpnservice library, the L3VPN tunnel
 * engine): init reads the runtime info, start takes a virtual IP from the gateway, has the tun
 * installed through the InstallTunDev upcall and reports the tunnel connected, then reads the
 * packets the tun carries (written to a pcap file while a capture runs); stop ends it.
 */
@Implements(className = "com.garsadex.ssl.l3vpn.service.VpnServiceManager", isInAndroidSdk = false)
public class ShadowVpnServiceManager {
    private static final int CONNECTED = 1;
    private static final int LINKTYPE_RAW = 101;

    @RealObject
    private Object realObject;

    private final Map<String, String> mRuntime = new HashMap<>();
    private volatile Thread mTunnel;
    private volatile boolean mShutdown;
    private volatile DataOutputStream mCapture;
    private volatile long mCaptureLeft;

    @Implementation
    protected int svpnInit(String runtimeInfo) {
        mRuntime.clear();
        for (String line : runtimeInfo.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                mRuntime.put(line.substring(0, colon), line.substring(colon + 1));
            }
        }
        return mRuntime.containsKey("Host") && mRuntime.containsKey("Port") && mRuntime.containsKey("Session") ? 0 : -1;
    }

    @Implementation
    protected int svpnStart() {
        mShutdown = false;
        Thread tunnel = new Thread(this::runTunnel, "svpn-tunnel");
        tunnel.setDaemon(true);
        mTunnel = tunnel;
        tunnel.start();
        return 0;
    }

    @Implementation
    protected void svpnStop() {
        mTunnel = null;
    }

    @Implementation
    protected void svpnRespondShutdown() {
        mShutdown = true;
    }

    /**
     * Shut down by the gateway: the tunnel is down; once the gateway answers again the engine asks
     * for a new login (reason 35).
     */
    @Implementation
    protected void setShutdownStatus(boolean status) {
        mShutdown = status;
        if (!status) {
            return;
        }
        mTunnel = null;
        Thread watcher = new Thread(() -> {
            while (mShutdown) {
                try (java.net.Socket socket = new java.net.Socket()) {
                    socket.connect(new java.net.InetSocketAddress(mRuntime.get("Host"),
                            Integer.parseInt(mRuntime.get("Port"))), 1000);
                    if (mShutdown) {
                        mShutdown = false;
                        invoke("dispatchVpnStatusChangedEvent", new Class<?>[] {int.class, int.class}, 3, 35);
                    }
                    return;
                } catch (IOException e) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                }
            }
        }, "svpn-shutdown");
        watcher.setDaemon(true);
        watcher.start();
    }

    @Implementation
    protected String getDnsServer() {
        return mRuntime.get("dnsserver");
    }

    @Implementation
    protected int nSetRunTimeInfo(String name, String info) {
        mRuntime.put(name, info);
        return 0;
    }

    @Implementation
    protected synchronized int nStartCapture(String path, int bufferSize, long maxPackets, long maxFileSize,
                                             boolean append) {
        try {
            DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(
                    new FileOutputStream(path, append), bufferSize));
            writeLittle(out, 0xa1b2c3d4, 4);
            writeLittle(out, 2, 2);
            writeLittle(out, 4, 2);
            writeLittle(out, 0, 4);
            writeLittle(out, 0, 4);
            writeLittle(out, 65535, 4);
            writeLittle(out, LINKTYPE_RAW, 4);
            mCaptureLeft = Math.min(maxPackets, maxFileSize);
            mCapture = out;
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected synchronized void nStopCapture() {
        if (mCapture != null) {
            try {
                mCapture.close();
            } catch (IOException ignored) {
                // the capture ends either way
            }
            mCapture = null;
        }
    }

    private void runTunnel() {
        Thread self = Thread.currentThread();
        try {
            Engine engine = Engine.peek();
            String virtualIp = engine == null ? "" : engine.request("/por/l3vpn.csp", "twfid=" + mRuntime.get("Session"));
            if (virtualIp.isEmpty() || mTunnel != self) {
                return;
            }
            int fd = (Integer) invoke("InstallTunDev", new Class<?>[] {String.class}, virtualIp);
            ShadowVpnServiceBuilder.Tun tun = ShadowVpnServiceBuilder.tun();
            if (fd < 0 || tun == null) {
                return;
            }
            invoke("dispatchVpnStatusChangedEvent", new Class<?>[] {int.class, int.class}, CONNECTED, 0);
            carry(tun.appSide, self);
        } catch (IOException e) {
            invoke("dispatchVpnStatusChangedEvent", new Class<?>[] {int.class, int.class}, 3, 31);
        }
    }

    /** Reads the IPv4 packets the tun carries until stopped. */
    private void carry(ParcelFileDescriptor tun, Thread self) throws IOException {
        InputStream in = new FileInputStream(tun.getFileDescriptor());
        byte[] buffer = new byte[65535];
        int filled = 0;
        while (mTunnel == self) {
            int count = in.read(buffer, filled, buffer.length - filled);
            if (count <= 0) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            filled += count;
            while (filled >= 4) {
                int length = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
                if (length < 4 || filled < length) {
                    break;
                }
                capture(buffer, length);
                System.arraycopy(buffer, length, buffer, 0, filled - length);
                filled -= length;
            }
        }
    }

    private synchronized void capture(byte[] packet, int length) throws IOException {
        if (mCapture == null || mCaptureLeft <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        writeLittle(mCapture, (int) (now / 1000), 4);
        writeLittle(mCapture, (int) (now % 1000) * 1000, 4);
        writeLittle(mCapture, length, 4);
        writeLittle(mCapture, length, 4);
        mCapture.write(packet, 0, length);
        mCapture.flush();
        mCaptureLeft--;
    }

    private static void writeLittle(OutputStream out, int value, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    private Object invoke(String method, Class<?>[] types, Object... args) {
        return ShadowGarsadexAuthForward.call(realObject.getClass(), realObject, method, types, args);
    }
}
