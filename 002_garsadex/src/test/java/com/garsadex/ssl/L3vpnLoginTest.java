/*
 * Logs alice in over L3VPN against the local gateway and checks the tunnel it brings up, then how
 * it comes down through logout or revoked permission. The fixture supplies the manager, gateway
 * and recorded results; each test logs in first, except the one that starts the tunnel service
 * directly without a launch request.
 */
package com.garsadex.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.garsadex.ssl.l3vpn.service.EasyappSvpnService;
import com.garsadex.ssl.l3vpn.service.VpnServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import stubs.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class L3vpnLoginTest extends LoginFixture {

    @Override
    protected Properties accounts() {
        Properties accounts = super.accounts();
        accounts.setProperty("gateway.resources", "10.1.0.0~10.1.255.255");
        return accounts;
    }

    private void login() throws Exception {
        // Login reports through the fixture's listener, so nextResult waits for the outcome rather
        // than this call.
        manager.startPasswordAuthLogin(app, activity, IConstants.VPNMode.L3VPN, gatewayUrl(), "alice", "secret");
        assertEquals("success", nextResult());
    }

    @Test
    public void loginBringsTheTunnelUpWithTheResourceRoutes() throws Exception {
        login();

        assertEquals(IConstants.VPNStatus.VPNONLINE, manager.queryStatus());
        ShadowVpnServiceBuilder.Tun tun = ShadowVpnServiceBuilder.tun();
        assertTrue(tun.routes.containsAll(Arrays.asList("1.1.1.1/32", "10.1.0.0/16")));
        // Probing the gateway's own address through the tunnel should succeed while it is up, and
        // fail after logout.
        assertTrue(manager.detectTunnel("127.0.0.1:" + gateway.port()));
    }

    @Test
    public void logoutStopsTheTunnelService() throws Exception {
        login();

        manager.vpnLogout();
        // The offline status arrives asynchronously, so the test waits for it before querying.
        waitUntil(() -> statuses.contains(IConstants.VPNStatus.VPNOFFLINE));
        assertEquals(IConstants.VPNStatus.VPNOFFLINE, manager.queryStatus());
        // The gateway drops alice's session only after the logout reaches it.
        waitUntil(() -> gateway.sessionOf("alice") == null);
        assertFalse(manager.detectTunnel("127.0.0.1:" + gateway.port()));
    }

    @Test
    public void aStartWithoutTheLaunchRequestStopsTheServiceCleanly() {
        // Start flags 0 and start id 1 with no intent: the service should stop itself instead of
        // bringing a tunnel up.
        ServiceController<EasyappSvpnService> service = Robolectric.buildService(EasyappSvpnService.class).create().startCommand(0, 1);
        assertTrue(Shadows.shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void revokingThePermissionLogsOut() throws Exception {
        login();

        // Revocation is raised on the running service as the system would, and should lead to
        // logout and the service stopping.
        host.running(EasyappSvpnService.class).onRevoke();
        waitUntil(() -> statuses.contains(IConstants.VPNStatus.VPNOFFLINE));
        waitUntil(() -> host.running(EasyappSvpnService.class) == null);
    }

    @Test
    public void captureWritesThePacketsTheTunnelCarries() throws Exception {
        login();
        // A minimal IPv4 header: 0x45 is version 4 with a 20-byte header, byte 3 is the 28-byte
        // total length, and byte 9 is protocol 17, UDP, leaving 8 bytes for the UDP header.
        byte[] packet = new byte[28];
        packet[0] = 0x45;
        packet[3] = 28;
        packet[9] = 17;

        manager.startCapture();
        assertTrue(VpnServiceManager.getInstance().isCapturing());
        // Writing on the system side of the tunnel makes the packet arrive as if an app had sent
        // it.
        try (FileOutputStream system = new FileOutputStream(ShadowVpnServiceBuilder.tun().systemSide.getFileDescriptor())) {
            system.write(packet);
        }
        File pcap = new File(Environment.getExternalStorageDirectory(), "garsadex/test.pcap");
        // A pcap file has a 24-byte global header and each record a 16-byte header, so 24 + 16 +
        // 28 = 68 bytes means the packet has been written.
        waitUntil(() -> pcap.length() >= 24 + 16 + packet.length);
        manager.stopCapture();
        assertFalse(VpnServiceManager.getInstance().isCapturing());

        byte[] written = Files.readAllBytes(pcap.toPath());
        // The packet data starts at offset 24 + 16 = 40 and should match the bytes written byte
        // for byte.
        assertArrayEquals(packet, Arrays.copyOfRange(written, 40, 40 + packet.length));
    }
}
