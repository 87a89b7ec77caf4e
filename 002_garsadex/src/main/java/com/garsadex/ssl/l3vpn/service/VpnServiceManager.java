/*
 * Runs a native tunnel engine behind an Android VpnService. startSvpnService starts the service;
 * its onServiceStart callback calls start(), which passes a runtime string of CRLF-separated
 * "Key:value" lines to svpnInit and then svpnStart. The engine's upcall InstallTunDev, and
 * updateVirtualIp, open a tun through the service's IManager using the resource routes, DNS
 * servers and allowed apps. Teardown in stop() closes the tun, stops the native engine, clears
 * both flags and posts SERVICE_NATIVE_EXIT, which reaches the listener as DISCONNECTED. init must
 * run before anything that uses mHandler. destroy drops the handler and the instance, so a later
 * getInstance needs init again.
 */
package com.garsadex.ssl.l3vpn.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.setting.ResourceManager;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Singleton that ties the app's VpnService and its tun interface to the native svpnservice
 * library. mIsStarting and mIsRun track the lifecycle. EasyappSvpnService reports its lifecycle
 * here and hands over the IManager that opens the tun; status changes go, in order on the main
 * thread, to the registered listener.
 */
@SuppressLint("NewApi")
public class VpnServiceManager implements EasyappSvpnService.ICallback {
    /**
     * Not an Android Context: this string only becomes the tun description in updateTunIp.
     */
    private final String mContext = "Garsadex SSLVpn";

    // 产生单例
    private static VpnServiceManager instance = null;
    private static String TAG = VpnServiceManager.class.getSimpleName();

    private PendingIntent mConfigureIntent;
    /**
     * The open tun; InstallTunDev and updateVirtualIp close it before replacing it, and stop
     * closes it.
     */
    private ParcelFileDescriptor mInterface = null;
    private Context mAppContext = null;
    /**
     * Set by onServiceStart and cleared by onServiceStop and clean; while null, updateTunIp
     * returns null and protectFd only logs.
     */
    private EasyappSvpnService.IManager mTunManager = null;
    /**
     * LAUNCH_TYPE_LAST until a service start supplies the real mode; copied into each TunConfig.
     */
    private LaunchMode mLaunchMode = LaunchMode.LAUNCH_TYPE_LAST;
    private IVpnStatusChangedListener mListener = null;
    private boolean mIsCapturing = false;

    /**
     * Main-thread handler: a message's what is a ServiceConstant reason that the tunnel went down
     * for.
     */
    private Handler mHandler = null;

    private boolean mIsStarting = false;
    private boolean mIsRun = false;
    /**
     * The last status handed to notifyListener; it is recorded even when no listener is
     * registered.
     */
    private VpnStatus mVpnStatus = VpnStatus.VPN_STATUS_NONE;

    /**
     * Lazily creates the singleton under the class lock; after destroy the next call builds a
     * fresh instance with no context or handler.
     */
    public static synchronized VpnServiceManager getInstance() {
        if (instance == null) {
            instance = new VpnServiceManager();
        }
        return instance;
    }

    /**
     * The handler is created only once, so calling init again just replaces the application
     * context.
     */
    public void init(Context context) {
        mAppContext = context.getApplicationContext();
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Every message becomes DISCONNECTED with msg.what as the reason; for example,
                    // sendEmptyMessage(2) in stop reaches the listener as (DISCONNECTED, 2).
                    notifyListener(VpnStatus.VPN_STATUS_DISCONNECTED, msg.what);
                }
            };
        }
    }

    public boolean isInit() {
        return mAppContext != null;
    }

    public void registerListener(IVpnStatusChangedListener listener) {
        mListener = listener;
    }

    /**
     * Hands a status and its ServiceConstant reason to the listener on the main thread, after the
     * events already posted.
     */
    public void dispatchVpnStatusChangedEvent(final int status, final int reason) {
        // Needs init to have run, because mHandler is null before it and after destroy.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyListener(VpnStatus.ValueOf(status), reason);
            }
        });
    }

    /**
     * Reached only on the main thread, from either the handler or a posted runnable, so the
     * listener sees events one at a time in posting order.
     */
    private void notifyListener(VpnStatus status, int reason) {
        mVpnStatus = status;
        if (mListener != null) {
            mListener.onVpnStatusChanged(status, reason);
        }
    }

    @Override
    public void onServiceStart(EasyappSvpnService.IManager manager, LaunchMode type, LoginState state) {
        // The manager and mode are stored before the login check, so a tun can later be opened
        // even when this start does not launch the engine.
        mTunManager = manager;
        mLaunchMode = type;
        if (state != LoginState.LOGIN_STATE_ONLINE) {
            return;
        }
        try {
            // a start for a running tunnel (a new line, say) restarts it
            stop();
            start();
        } catch (ServiceException e) {
            Log.error(TAG, "start svpn service failed", e);
            // start() throws before clearing mIsStarting, so that flag stays true and later
            // startSvpnService calls return early.
            dispatchVpnStatusChangedEvent(VpnStatus.VPN_STATUS_DISCONNECTED.intValue(),
                    ServiceConstant.SERVICE_START_FAILED);
        }
    }

    @Override
    public void onServiceRevoke(EasyappSvpnService.IManager manager) {
        // Only forwarded to the listener; the tunnel and the flags are left as they are.
        if (mListener != null) {
            mListener.onPermissionRevoke();
        }
    }

    @Override
    public void onServiceStop() {
        try {
            stop();
        } catch (ServiceException e) {
            Log.warn(TAG, "Stop service failed!");
        }
        // Cleared after stop(), so any later tun request fails in updateTunIp instead of using a
        // stale manager.
        mTunManager = null;
    }

    /**
     * Stops the tunnel and the VpnService.
     */
    public synchronized void stopService() {
        // Does not clear the flags itself; stop() clears them only if it gets past the native
        // stop.
        onServiceStop();
        if (mAppContext != null) {
            mAppContext.stopService(new Intent(mAppContext, EasyappSvpnService.class));
        }
    }

    /**
     * Tells the running engine that the device's network changed.
     */
    public void networkChanged(boolean changed) {
        if (isServiceRun()) {
            // The engine receives the runtime key "NetworkChanged" with "1" or "0"; the call is
            // skipped when the engine is not running.
            setRunTimeInfo("NetworkChanged", changed ? "1" : "0");
        }
    }

    /**
     * Starts writing the packets the tunnel carries to a pcap file.
     *
     * @return whether the capture runs
     */
    public synchronized boolean startCapturePacket(String path, int bufferSize, long maxPackets,
                                                   long maxFileSize, boolean append) {
        // The native side returns 0 on success; any other value leaves the capture flag false.
        mIsCapturing = nStartCapture(path, bufferSize, maxPackets, maxFileSize, append) == 0;
        return mIsCapturing;
    }

    public synchronized void stopCapturePacket() {
        // The flag is cleared whatever the native stop does.
        nStopCapture();
        mIsCapturing = false;
    }

    public boolean isCapturing() {
        return mIsCapturing;
    }

    private native int nStartCapture(String path, int bufferSize, long maxPackets, long maxFileSize,
                                     boolean append);

    private native void nStopCapture();

    private void clean() {
        Log.info("efs", "efsCleanup session");
        mConfigureIntent = null;
        mInterface = null;
        mTunManager = null;
        if (mHandler != null) {
            // Dropping pending messages and runnables means no status event reaches the listener
            // after destroy.
            mHandler.removeCallbacksAndMessages(null);
        }
        mHandler = null;
    }

    /**
     * Synchronized on the class, like getInstance, so a destroy cannot interleave with the lazy
     * creation.
     */
    public synchronized static void destroy() {
        if (instance != null) {
            instance.clean();
        }
        instance = null;
    }

    public Intent prepare(Context context) {
        return EasyappSvpnService.prepare(context);
    }

    /**
     * May return several servers; updateTunIp splits the result on commas, semicolons and
     * whitespace.
     */
    public native String getDnsServer();

    static {
        // Runs when the class is first loaded; every native method here depends on this library.
        System.loadLibrary("svpnservice");
    }

    /**
     * Both flags are checked, so repeated calls never start the service twice. mIsStarting stays
     * true until start() succeeds or stop() clears it. If start() throws, later calls here return
     * early until stopSvpnSerice runs.
     */
    public synchronized void startSvpnService(Context context) {
        if (mIsRun) {
            Log.warn(TAG, "svpn service is Running!");
            return;
        }
        if (mIsStarting) {
            Log.warn(TAG, "svpn service is Start Runing!");
            return;
        }
        mIsStarting = true;
        // The action intent is limited to this app's package with setPackage, because Android 5.0
        // and later reject implicit intents for services.
        Intent intent = new Intent("com.garsadex.ssl.l3vpn.service.EasyappSvpnService");
        intent.setPackage(context.getPackageName());
        // Asynchronous: the engine starts later, when the service calls onServiceStart.
        context.startService(intent);

    }

    /**
     * errInfo is emptied first, so it stays empty on success; on failure it holds the user-facing
     * message of the first failing check.
     */
    public boolean checkVpnServiceEnv(StringBuilder errInfo) {
        SystemConfiguration conf = SystemConfiguration.getInstance();
        ResourceManager manager = ResourceManager.getInstance();

        errInfo.setLength(0);
        if (!conf.isL3vpnServiceSupported()) {
            // User-facing text saying that only Android 4.0 and above is supported.
            errInfo.append("只支持Android4.0及以上的手机");
            return false;
        }

        if (!manager.containL3vpnRc()) {
            // User-facing text saying that the VPN server has no L3VPN resource configured.
            errInfo.append("VPN服务端没有配置L3VPN资源");
            return false;
        }

        return true;
    }

    /**
     * stop() runs before stopService, so the native side and the tun are shut down first. mIsRun
     * is cleared even when stop() or stopService fails. A service still starting, or whose start()
     * threw, is stopped too.
     */
    public synchronized void stopSvpnSerice(Context context) {
        if (!mIsRun && !mIsStarting) {
            Log.warn(TAG, "Svpn Service not run!");
            return;
        }

        try {
            stop();
        } catch (ServiceException e) {
            Log.warn(TAG, "Stop service failed!");
            e.printStackTrace();
        }
        Intent intent = new Intent("com.garsadex.ssl.l3vpn.service.EasyappSvpnService");
        intent.setPackage(context.getPackageName());
        // stopService returns false when no matching service was running, which is only logged.
        boolean isStop = context.stopService(intent);
        if (isStop) {
            Log.info(TAG, "Stop service success");
        }
        else {
            Log.error(TAG, "Stop service failed");
        }
        // Cleared even if stop() returned early or failed, so a later startSvpnService is allowed
        // again.
        mIsRun = false;
    }

    public boolean isServiceRun() {
        return mIsRun;
    }

    /**
     * Flags change only after both native steps succeed; the exception codes are 0 for a missing
     * runtime string or an init failure, and 1 for a start failure.
     */
    public void start() throws ServiceException {
        String runtimeInfo = getRuntimeInfo();
        if (null == runtimeInfo) {
            throw new ServiceException(0, "Init failed, getRuntimeInfo error");
        }

        // The native calls report failure with a negative value.
        if (svpnInit(runtimeInfo) < 0) {
            throw new ServiceException(0, "Init failed");
        }
        Log.debug(TAG, "SvpnService init success!");

        if (svpnStart() < 0) {
            throw new ServiceException(1, "Start failed");
        }
        // Both flags change together, so the (!mIsRun && !mIsStarting) guards treat the engine as
        // active from the first start request until stop.
        mIsRun = true;
        mIsStarting = false;

        Log.debug(TAG, "SvpnService start success!");
    }

    private native int svpnInit(String runtimeInfo);

    private native int svpnStart();

    private native void svpnStop();

    /**
     * 回复shutdown 通知
     */
    private native void svpnRespondShutdown();

    /**
     * 设置shutdownNotify状态
     */
    private native void setShutdownStatus(boolean status);

    /**
     * Calls svpnStop only while the engine is running or starting.
     */
    public synchronized int stopThread() {
        if (!mIsRun && !mIsStarting) {
            Log.warn(TAG, "SvpnService have stop!");
            return 0;
        }

        svpnStop();
        return 0;
    }

    public synchronized void stop() throws ServiceException {
        // Returns early when neither flag is set, so a second stop does nothing and posts no
        // message.
        if (!mIsRun && !mIsStarting) {
            Log.warn(TAG, "SvpnService have stop!");
            return;
        }

        mConfigureIntent = null;

        if (mInterface != null) {
            try {
                Log.info(TAG, "start close tun!");
                mInterface.close();
            }
            catch (IOException e) {
                // A failed close reports reason 2 to the listener, but teardown still continues to
                // the native stop.
                mHandler.sendEmptyMessage(2);
                Log.error(TAG, "close tun falied!");
            }
        }
        mInterface = null;

        if (stopThread() < 0) {
            try {
                throw new ServiceException(2, "Stop failed");
            }
            catch (ServiceException e) {
                mHandler.sendEmptyMessage(2);
                Log.error(TAG, "l3vpn service stop failed!");
                e.printStackTrace();
                return;
            }

        }
        mIsRun = false;
        mIsStarting = false;

        Log.info(TAG, "l3vpnStop success!");
        // Reaches the listener as DISCONNECTED with SERVICE_NATIVE_EXIT through the handler set up
        // in init.
        mHandler.sendEmptyMessage(ServiceConstant.SERVICE_NATIVE_EXIT);
    }

    public synchronized void respondShutdown() {
        if (!mIsRun && !mIsStarting) {
            Log.warn(TAG, "SvpnService have stop!");
            return;
        }
        // Like the other engine calls, this is skipped once the engine is stopped.
        svpnRespondShutdown();
    }

    public synchronized void setShutDownStatus(boolean status) {
        if (!mIsRun && !mIsStarting) {
            Log.warn(TAG, "SvpnService have stop!");
            return;
        }
        // read by L3vpnController: the engine's relogin request (reason 35) follows a shutdown
        SettingManager.getInstance().setGlobalValue("shutdown_state", status);
        setShutdownStatus(status);
    }

    /**
     * Returns null only when no VpnInfo exists. Otherwise it returns lines such as
     * "Host:h\r\nPort:p\r\nSession:s\r\n", where each optional entry is added only when its value
     * is non-null.
     */
    private String getRuntimeInfo() {
        SystemConfiguration sysConfig = SystemConfiguration.getInstance();

        SystemConfiguration.VpnInfo info = sysConfig.getVpnInfo();
        if (info == null) {
            Log.error(TAG, "Can't get vpn infomations.");
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("Host:" + info.getHost() + "\r\n");
        sb.append("Port:" + info.getPort() + "\r\n");
        sb.append("Session:" + sysConfig.getSessionId() + "\r\n");
        sb.append("Sslctx:" + sysConfig.getSslctx() + "\r\n");

        // dnsinfo
        ResourceManager rcManager = ResourceManager.getInstance();
        Map<String, String> dnsMap = rcManager.getDnsInfo();
        if (dnsMap != null) {
            String filter = dnsMap.get("filter");
            if (filter != null) {
                sb.append("filter:" + filter + "\r\n");
            }
            String data = dnsMap.get("data");
            if (data != null) {
                // Colons in the DNS data become '#', so "a:b" is sent as "data:a#b".
                data = data.replace(':', '#');
                sb.append("data:" + data + "\r\n");
            }
            String dnsServer = dnsMap.get("dnsserver");
            if (dnsServer != null) {
                sb.append("dnsserver:" + dnsServer + "\r\n");
            }
        }

        // add cipher suite
        String cipherSuite = sysConfig.getLinkCipher("L3VPN");

        if (cipherSuite != null) {
            sb.append("L3VPN:" + cipherSuite + "\r\n");
        }

        // add engine info
        String enginValue = sysConfig.getEnginValue("L3VPN");

        if (enginValue != null) {
            sb.append("L3VPNENG:" + enginValue + "\r\n");
        }

        // add gm version
        String gmVersion = sysConfig.getGMVersion();
        if (gmVersion != null) {
            sb.append("GMVersion:" + gmVersion + "\r\n");
        }

        // additional
        sb.append("SSL:1");

        Log.debug(TAG, sb.toString());
        return sb.toString();
    }

    public String getVpnHost() {
        String url = (String) SettingManager.getInstance().getGlobalValue("global_host");

        if (url == null || url.equals("")) {
            return null;
        }
        String[] ip = url.split("://");
        String host = null;
        // without a scheme the whole url is the address
        if (ip.length < 2) {
            host = ip[0];
        }
        else {
            host = ip[1];
        }

        if (host == null || host.equals("")) {
            return null;
        }

        ip = host.split(":");
        if (ip.length < 0) {

            return null;
        }
        host = ip[0];

        return host;
    }

    /**
     * Replaces any open tun with a new one for virIp (an upcall of the engine). Returns the tun fd,
     * or -1.
     */
    public int InstallTunDev(String virIp) {

        Log.info(TAG, "InstallTunDev,virip " + virIp);
        // The old tun is closed before the new one is opened; a failed close is only logged.
        if (mInterface != null) {

            try {
                mInterface.close();
            }
            catch (IOException e) {

                Log.error(TAG, "Close interface failed!");
            }
        }

        mInterface = updateTunIp(virIp);
        if (mInterface == null) {

            Log.error(TAG, "Virtual Interface establish failed!");
            // A failure to establish the tun is fatal: it reaches the listener as DISCONNECTED
            // with SERVICE_START_FATAL.
            mHandler.sendEmptyMessage(ServiceConstant.SERVICE_START_FATAL);
            return -1;
        }

        int fd = mInterface.getFd();
        if (fd < 0) {

            Log.error(TAG, "Get Interface fd failed!");
            return -1;
        }
        return fd;
    }

    /**
     * Unlike InstallTunDev, this runs under the instance lock and posts no message on failure. The
     * caller only gets -1.
     */
    public int updateVirtualIp(String virIp) {

        Log.info(TAG, "updateVirtualIp,virip " + virIp);
        synchronized (this) {

            if (mInterface != null) {
                try {
                    mInterface.close();
                }
                catch (IOException e) {

                    Log.error(TAG, "close tunfd failed!");
                }
                // Set to null here, so a failed reopen leaves no closed descriptor behind.
                mInterface = null;
            }

            if (mTunManager != null) {
                mInterface = updateTunIp(virIp);
            }
            else {
                Log.error(TAG, "updateVirtualIp failed,  delegate is NULL!");
            }

            if (mInterface == null) {
                Log.error(TAG, "updateVirtualIp failed,  mInterface is NULL! virtual ip" + virIp);
                return -1;
            }

            return mInterface.getFd();
        }
    }

    /**
     * Opens the tun for the virtual address through the service's IManager: the resource routes
     * (every address when the VPN line is on) without the gateway's host, the engine's DNS servers
     * and the allowed apps.
     */
    private ParcelFileDescriptor updateTunIp(String virIp) {

        Log.info("VpnServiceManager", "updateTunIp");
        // An empty virtual IP or a missing IManager yields null without opening anything.
        if (virIp == null || virIp.equals("") || mTunManager == null) {
            return null;
        }
        Log.info("VpnServiceManager", "virIp:".concat(virIp));

        TunConfig config = new TunConfig();
        config.virIp = virIp;
        config.description = mContext;
        config.launchMode = mLaunchMode;
        String dnsServers = getDnsServer();
        if (!TextUtils.isEmpty(dnsServers)) {
            // For example, "a,b; c" becomes ["a","b","c"]; when the engine returns no servers,
            // dnsServer keeps its TunConfig default.
            config.dnsServer = Arrays.asList(dnsServers.split("[,;\\s]+"));
        }

        // The gateway's host goes into the exclusion list given to the route lookups, keeping it
        // out of the tun's routes.
        String host = VpnServiceManager.getInstance().getVpnHost();

        ArrayList<String> except = new ArrayList<String>();
        if (host != null) {
            except.add(host);

        }
        IPRcManager manager = IPRcManager.getInstance();
        // With the VPN line enabled, the line routes are used; otherwise, the VPN resource routes.
        config.routes = SystemConfiguration.getInstance().isVpnLineEnable()
                ? manager.getLineRoutes(except) : manager.getVpnRoutes(except);
        config.whiteList = AppStore.getInstance().getWhiteAppList();

        // Returns null when the service cannot establish the interface; the caller handles that
        // case.
        ParcelFileDescriptor tunfd = mTunManager.openTunnel(config);

        if (tunfd == null) {
            Log.error(TAG, "openTun failed, establish connect failed.");
        }
        return tunfd;
    }

    /**
     * Asks the service's IManager to protect the socket; a false result or a missing manager is
     * only logged, and the caller is not told.
     */
    public void protectFd(int fd) {

        if (mTunManager != null) {
            if (!mTunManager.protect(fd)) {
                Log.error(TAG, "protect fd failed! fd = ".concat(String.valueOf(fd)));
            }
        }
        else {
            Log.error(TAG, "protect failed invalid arguement!");
        }

    }

    /**
     * Returns 1 or 0 instead of a boolean.
     */
    public int isL3vpnResouces(String host, int port, int proto) {
        IPRcManager manager = IPRcManager.getInstance();
        boolean ret = manager.isL3vpnResouces(host, port, proto);
        return ret ? 1 : 0;

    }

    public void notifyUser(int msg, String errstr) {
        Log.warn(TAG, "notifyUser msg =".concat(String.valueOf(msg)));
        // The msg value becomes the reason of a DISCONNECTED status sent to the listener.
        mHandler.sendEmptyMessage(msg);
    }

    public String getSession() {
        SystemConfiguration sysConfig = SystemConfiguration.getInstance();
        return sysConfig.getSessionId();
    }

    private native int nSetRunTimeInfo(String name, String info);

    /**
     * A null name or value is dropped without reaching the native side.
     */
    public void setRunTimeInfo(String name, String info) {

        if (name == null || info == null) {
            return;
        }

        nSetRunTimeInfo(name, info);
    }
}
