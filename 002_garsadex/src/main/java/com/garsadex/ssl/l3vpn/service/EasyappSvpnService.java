/*
 * Android VPN service that stays in the foreground and starts the tunnel only when launched with
 * both a launch-mode and a login-state extra. On such a start it hands a TunnelManager, together
 * with those two values, to the VpnServiceManager singleton, and later passes revoke and destroy
 * events to the same manager. TunnelManager builds the tun interface from a TunConfig: a virtual
 * address, MTU, session name, DNS servers, routes and a per-app allow list. It keeps at most one
 * open descriptor at a time. RouteUtil turns each address range into aligned CIDR routes on the
 * builder.
 */
package com.garsadex.ssl.l3vpn.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Pair;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.utils.IOUtils;

import java.net.Socket;
import java.util.List;

public class EasyappSvpnService extends VpnService {
    private static final String TAG = "EasyappSvpnService";
    /**
     * onStartCommand needs both this extra and LOGIN_STATE_KEY before it touches the tunnel; both
     * are read as ints.
     */
    private static final String LAUNCH_TYPE_KEY = "vpnservice.launch.nettype";
    private VpnServiceManager mVpnManager;
    private IManager mTunManager;
    private static final String LOGIN_STATE_KEY = "vpnservice.launch.loginstate";
    private static final String EASYAPP_SVPN_CHANNEL_ID = "vpn_tunnel_notification_channelid";
    /**
     * Notification id passed to startForeground. The channel id is looked up first, so the channel
     * is only created when it does not exist yet.
     */
    private static final int EASYAPP_SVPN_SERVICE_ID = 10;

    @Override
    public void onCreate() {
        super.onCreate();
       // On Android O and later a notification must name an existing channel, so the channel is
       // made before the builder below uses its id.
       NotificationManager mNotifyManager = (NotificationManager) getSystemService(
                android.content.Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = mNotifyManager.getNotificationChannel(
                    EASYAPP_SVPN_CHANNEL_ID);
            if (channel == null) {
                Log.info(TAG, "onCreate create channel:" + EASYAPP_SVPN_CHANNEL_ID);
                String channelName = "Tunnel vpn notification";
                channel = new NotificationChannel(EASYAPP_SVPN_CHANNEL_ID, channelName,
                        NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.enableVibration(true);
                mNotifyManager.createNotificationChannel(channel);
            }
        }
        Notification.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, EASYAPP_SVPN_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Log.info(TAG, "onCreate startForeground");
        // The service enters the foreground at creation, with an empty notification, before any
        // tunnel exists, and stays there for as long as it runs.
        startForeground(EASYAPP_SVPN_SERVICE_ID, builder.build());
        Log.info(TAG, "VpnService onCreate.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.info(TAG, "VpnService onStartCommand, EasyappSvpnService start."
                + Log.getTimestamp());
        // A start that lacks either extra, including a restart with a null intent, leaves the
        // tunnel alone. The service stops itself only when no earlier start has set both managers,
        // so a running tunnel survives a stray start.
        if (intent == null || !intent.hasExtra(LAUNCH_TYPE_KEY)
                || !intent.hasExtra(LOGIN_STATE_KEY)) {
            Log.info(TAG,
                    "VpnService onStartCommand, EasyappSvpnService start. intent is null");
            // 如果通道管理器或者VPN管理器没有初始化，就终止这个服务
            if (mVpnManager == null || mTunManager == null) {
                Log.error(TAG,
                        "EasyAppVpnService is pulled up error! VpnManager or TunnelManager is null!");
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        // The manager singleton is fetched on each start, but the TunnelManager is kept across
        // starts so that its open descriptor stays tracked; onDestroy clears it.
        mVpnManager = VpnServiceManager.getInstance();
        if (mTunManager == null) {
            mTunManager = new TunnelManager(this);
        }

        // If the manager is not initialised, the start is ignored and the service keeps running in
        // the foreground.
        if (mVpnManager.isInit()) {
            mVpnManager.onServiceStart(mTunManager, getLaunchMode(intent),getLoginState(intent));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
        Log.info(TAG,
                "VpnService onRevoke, EasyappSvpnService permission already revoke.");
        // Passes the same TunnelManager that was given to onServiceStart.
        mVpnManager.onServiceRevoke(mTunManager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.info(TAG, "VpnService onDestroy, EasyappSvpnService stop.");
        // A start without the launch extras stops the service before the manager is set.
        if (mVpnManager != null) {
            mVpnManager.onServiceStop();
        }
        // With the reference dropped, the next start builds a fresh TunnelManager that holds no
        // descriptor.
        mTunManager = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            stopSelf();
        } else {
            // stopForeground(true) also removes the notification posted in onCreate.
            stopForeground(true);
        }
    }

    private LaunchMode getLaunchMode(final Intent intent) {
        // The -1 fallback is not reached from onStartCommand, which checks that both extras are
        // present before calling this.
        return LaunchMode.valueOf(intent.getIntExtra(LAUNCH_TYPE_KEY, -1));
    }

    private LoginState getLoginState(Intent intent) {
        return LoginState.valueOf(intent.getIntExtra(LOGIN_STATE_KEY, -1));
    }

    /**
     * Owns the single tun descriptor of the service: openTunnel replaces it and closeTunnel
     * releases it.
     */
    public static final class TunnelManager implements IManager {

        private VpnService mService;

        private ParcelFileDescriptor mDescriptor;

        public TunnelManager(VpnService service) {
            mService = service;
            mDescriptor = null;
        }

        @Override
        public ParcelFileDescriptor openTunnel(final TunConfig config) {
            Log.info(TAG, "openTunnel begin..." + Log.getTimestamp());
            // A missing or invalid config is treated as a caller error and thrown, not reported as
            // a status event.
            if (config == null || !config.isValid()) {
                throw new IllegalArgumentException(" config is " + config);
            }

            // Closing first means a reopen never leaves two interfaces open. It also leaves
            // mDescriptor null, so a failed establish returns null.
            closeTunnel();
            try {
                VpnService.Builder builder = mService.new Builder();
                setupConfig(builder, config);
                mDescriptor = builder.establish();
                Log.debug(TAG, "openTunnel , config is " + config.toString());
            } catch (Exception e) {
                Log.error(TAG, "openTunnel failed, config is " + config.toString(), e);
                VpnServiceManager.getInstance().dispatchVpnStatusChangedEvent(
                        VpnStatus.VPN_STATUS_DISCONNECTED.intValue(),
                        32);
            }
            Log.info(TAG, "openTunnel end..." + Log.getTimestamp());

            return mDescriptor;
        }

        @Override
        public boolean protect(int socket) {
            return mService.protect(socket);
        }

        @Override
        public boolean protect(Socket socket) {
            return mService.protect(socket);
        }

        @Override
        public void closeTunnel() {
            // openTunnel calls this before every establish. Clearing the field keeps a closed
            // descriptor from being handed out or closed again.
            IOUtils.closeQuietly(mDescriptor);
            mDescriptor = null;
            Log.info(TAG, "opt_l3vpn_close_tunnel");
        }

        private void setupConfig(Builder builder, final TunConfig config) {
            // The virtual IP gets prefix 32, so it is only the local address; the networks
            // reachable through the tunnel come from addRoutes.
            builder.addAddress(config.virIp, 32);
            builder.setMtu(config.mtu);
            builder.setSession(config.description);

            addRoutes(builder, config);
            addAllowedApplications(builder, config);
        }

        private void addRoutes(Builder builder, final TunConfig config) {
            try {
                RouteUtil routeUtil = new RouteUtil(builder);
                List<String> dnsServers = config.dnsServer;
                if (dnsServers != null) {
                    int dnsServerSize = dnsServers.size();
                    for (int i = 0; i < dnsServerSize; i++) {
                        if (!TextUtils.equals(dnsServers.get(i), "0.0.0.0")) {
                            routeUtil.addDnsRoute(dnsServers.get(i));
                            routeUtil.addRoute(dnsServers.get(i));
                        }
                    }
                }

                List<Pair<String, String>> routes = config.routes;
                // Each pair holds the start and end address strings of a range, which RouteUtil
                // splits into subnet routes.
                for (int i = 0; routes != null && i < routes.size(); i++) {
                    Pair<String, String> route = routes.get(i);
                    routeUtil.addRoute(route.first, route.second);
                }
            } catch (IllegalArgumentException e) {
                Log.error(TAG, "setupConfig failed, invalid host.");
                e.printStackTrace();
            }
        }

        private void addAllowedApplications(Builder builder, final TunConfig config) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Log.error(TAG,
                        "addallowedApplication is not support,for android version is lowwer than 5.0 ");
                return;
            }
            List<String> whitelistApps = config.whiteList;
            // When no app is allowed, the builder keeps its default, under which Android sends the
            // traffic of every app through the VPN.
            if (whitelistApps == null || whitelistApps.size() == 0) {
                Log.error(TAG, "whitelistApps is empty!");
                return;
            }
            int appSize = whitelistApps.size();
            // An unknown package name is skipped, and the later packages are still added.
            for (int i = 0; i < appSize; i++) {
                String packagename = whitelistApps.get(i);
                try {
                    builder.addAllowedApplication(packagename);
                    Log.info(TAG, "add whitelistApp: " + packagename);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.error(TAG, "addAllowedApplications failed, invalid host.");
                    e.printStackTrace();
                }
            }
        }

        @SuppressWarnings("unused")
        private void addDisAllowedApplications(Builder builder, final TunConfig config) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Log.error(TAG,
                        "adddisallowedApplication is not support,for android version is lowwer than 5.0 ");
                return;
            }
            try {
                List<String> blacklistApps = config.blackList;
                if (blacklistApps == null) {
                    Log.error(TAG, "blackListApps is null!!");
                    return;
                }
                int appSize = blacklistApps.size();
                for (int i = 0; i < appSize; i++) {
                    String packagename = blacklistApps.get(i);
                    builder.addDisallowedApplication(packagename);
                    Log.info(TAG, " add blacklistApp: " + packagename);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.error(TAG, "addDisAllowedApplications failed, invalid host.");
                e.printStackTrace();
            }
        }
    }

    /**
     * Converts address ranges into CIDR routes on one VpnService.Builder.
     */
    private static class RouteUtil {
        private static final String TAG = "RouteUtil";

        /**
         * Block sizes 2^0 to 2^28. The entry at each index pairs with the prefix length 32 - index
         * in SUBNETMASK_LEN, so the largest single route is a /4.
         */
        private static final long[] SUBNETMASK = { 
                0x00000001L, 0x00000002L, 0x00000004L, 0x00000008L, 
                0x00000010L, 0x00000020L, 0x00000040L, 0x00000080L, 
                0x00000100L, 0x00000200L, 0x00000400L, 0x00000800L, 
                0x00001000L, 0x00002000L, 0x00004000L, 0x00008000L, 
                0x00010000L, 0x00020000L, 0x00040000L, 0x00080000L, 
                0x00100000L, 0x00200000L, 0x00400000L, 0x00800000L, 
                0x01000000L, 0x02000000L, 0x04000000L, 0x08000000L, 
                0x10000000L };

        private static final int[] SUBNETMASK_LEN = { 32, 31, 30, 29, 28, 27, 26, 25,
                24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7,
                6, 5, 4 };

        /**
         * A value from ipToLong equal to this is treated as an address that could not be parsed.
         */
        private static final int INVALID_HOST = -100;

        private VpnService.Builder mBuilder;

        public RouteUtil(VpnService.Builder builder) {
            mBuilder = builder;
        }

        public void addRoute(String host) throws IllegalArgumentException {
            // A single host becomes a range of one address, which turns into one /32 route.
            this.addRoute(host, host);
        }

        /**
         * Failures are logged and swallowed, unlike addRoute, so a bad DNS address does not stop
         * the rest of the setup.
         */
        public void addDnsRoute(String host) {
            try {
                mBuilder.addDnsServer(host);
            } catch (Exception e) {
                Log.error(TAG, "add Dns Server failed, address is " + host);
            }
        }

        public void addRoute(String start, String end) throws IllegalArgumentException {
            long begin = IPRcManager.ipToLong(start);
            long realEnd = IPRcManager.ipToLong(end);

            // Reversed ranges are rejected as well; TunnelManager.addRoutes catches this
            // exception.
            if ((begin == INVALID_HOST || realEnd == INVALID_HOST)
                    || (begin > realEnd)) {
                throw new IllegalArgumentException("Invalid host, start = " + begin
                        + ",end = " + realEnd);
            }

            addRoute(begin, realEnd, mBuilder);
        }

        // Covers the address range [start, end] with the largest aligned subnet blocks.
        private void addRoute(long start, long end, Builder builder) {
            if (end == -1L) {
                end--;
            }

            // len counts the addresses still uncovered and stays equal to end - pos + 1 while the
            // loop runs.
            long len = end - start + 1;
            long pos = start;
            while (pos <= end) {
                // An odd address can only start a block of one address, so it is added as a /32 at
                // once.
                if ((pos % 2) == 1) {
                    String ip = IPRcManager.makeIpStr(pos);
                    try {
                        Log.debug(TAG, "add route,host: " + ip + ", subnetmask: " + 32);
                        builder.addRoute(ip, 32);
                    } catch (IllegalArgumentException e) {
                        Log.error(TAG, "add route failed, invalid argument, host = "
                                + ip);
                    }

                    pos++;
                    len--;
                    continue;
                }

                // The scan runs from the largest block down. A block fits when pos is a multiple
                // of its size and the block does not pass end. The size-1 entry always fits, so
                // each pass moves pos forward. Example: start 1, end 6 gives 1/32, then 2/31
                // covering 2 and 3, then 4/31 because a /30 would need 4 addresses with only 3
                // left, then 6/32.
                int index = SUBNETMASK.length - 1;
                for (; index >= 0; index--) {
                    if (((pos % SUBNETMASK[index]) == 0)
                            && (SUBNETMASK[index] <= len)) {
                        String ip = IPRcManager.makeIpStr(pos);
                        try {
                            Log.debug(TAG, "add route,host: " + ip + ", subnetmask: "
                                    + SUBNETMASK_LEN[index]);
                            // A route the builder rejects is logged and skipped, but pos still
                            // moves past its block, so those addresses stay unrouted.
                            builder.addRoute(ip, SUBNETMASK_LEN[index]);
                        } catch (IllegalArgumentException e) {
                            Log.error(TAG, "add route failed, invalid host = " + ip
                                    + ",submasklen = " + SUBNETMASK_LEN[index]);
                        }

                        pos += SUBNETMASK[index];
                        len -= SUBNETMASK[index];
                        break;
                    }
                }
            }
        }
    }

    /**
     * Tunnel operations the service hands to VpnServiceManager on start and on revoke.
     */
    public interface IManager {
        ParcelFileDescriptor openTunnel(TunConfig config);

        boolean protect(int socket);

        boolean protect(Socket socket);

        void closeTunnel();
    }

    /**
     * The three service events; the service calls methods of the same names on VpnServiceManager.
     */
    public interface ICallback {
        void onServiceStart(IManager manager, LaunchMode type,LoginState state);

        void onServiceRevoke(IManager manager);

        void onServiceStop();
    }
}
