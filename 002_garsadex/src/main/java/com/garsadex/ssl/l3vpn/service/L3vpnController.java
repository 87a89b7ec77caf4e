/*
 * Connects the app side to the layer-3 VPN service. After authentication, initL3VPNService reads a
 * session id and three XML result properties from GarsadexAuthForward and loads them into the
 * configuration singletons. startVPNBusiness then checks the manifest and either asks the activity
 * for VPN consent or starts EasyappSvpnService and binds the time-query service. Status changes
 * from VpnServiceManager come back through onVpnStatusChanged and become Handler messages. Logout
 * runs as an AsyncTask whose callbacks move mLogoutTaskState forward and end by clearing cookies,
 * the session id and module flags. register must run first, because it sets the context, handler
 * and manager that most methods use.
 */
package com.garsadex.ssl.l3vpn.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.GarsadexAuthManager;
import com.garsadex.ssl.IConstants;
import com.garsadex.ssl.IVpnDelegate;
import com.garsadex.ssl.common.AsyncTask.AsyncResult;
import com.garsadex.ssl.common.AsyncTask.AsyncTaskCallback;
import com.garsadex.ssl.common.AsyncTask.AsyncTaskState;
import com.garsadex.ssl.common.AsyncTask.AsyncTaskType;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.service.setting.GlobalSettingUtils;
import com.garsadex.ssl.service.setting.ResourceManager;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.timeqry.TimeQryService;
import com.garsadex.ssl.service.utils.IGeneral;
import com.garsadex.ssl.service.utils.network.HttpConnect;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A singleton that serves both as the callback of its own LogoutTask and as the status listener
 * registered with VpnServiceManager.
 */
public class L3vpnController extends AsyncTaskCallback implements IVpnStatusChangedListener {
    private static final String TAG = "L3vpnController";

    /**
     * Created on demand by getInstance and dropped by quit; a controller built after quit has no
     * context or manager until register is called again.
     */
    private static L3vpnController instance = null;

    /**
     * Static target for every result message; it stays null until register, so any send method
     * called before then throws NullPointerException.
     */
    private static Handler mHandler = null;
    // Weak reference to the activity to avoid leaking it.
    private WeakReference<Activity> mActivity = null;
    /**
     * Application context rather than the activity, so service start, stop and bind calls do not
     * hold on to the activity.
     */
    private Context mContext = null;

    private VpnServiceManager mL3vpnManager;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; the three time-query
     * helpers only log while it is null.
     */
    private TimeQryService mTimeQueryservice = null;
    /**
     * Non-null once a bind has been issued; bindTimeQueryService then restarts the thread instead
     * of binding again, and unbindTimeQueryService sets it back to null.
     */
    private ServiceConnection mTimeQryServiceConnection = null;
    /**
     * Shared progress record for the logout task; it begins as TASK_FINISHED with type NONE.
     */
    private LogoutTaskState mLogoutTaskState = new LogoutTaskState();

    public static L3vpnController getInstance() {
        if (null == instance) {
            instance = new L3vpnController();
        }
        return instance;
    }

    private L3vpnController() {
    }

    /**
     * Must be called before the instance methods that use mContext, mHandler or mL3vpnManager;
     * every call also registers this controller as a listener again.
     */
    public void register(Activity activity, Handler handler) {
        mActivity = new WeakReference<Activity>(activity);
        mHandler = handler;
        mContext = activity.getApplicationContext();
        mL3vpnManager = VpnServiceManager.getInstance();
        mL3vpnManager.registerListener(this);
    }

    //初始化VPN环境
    public boolean initL3VPNService() {
        // 初始化VPN通道前校验twfid和vpnconf
        if (!initVpnConf()) {
            return false;
        }

        // 初始化l3vpn配置
        if (!initLoginAuthConf()) {
            return false;
        }

        // 初始化配置
        if (!initConf()) {
            return false;
        }

        // 初始化L3VPN资源
        if (!initResource()) {
            return false;
        }

        // Reached only when all four steps succeed; a failing step returns false at once, and
        // whatever the earlier steps already stored stays in place.
        Log.info(TAG, "initL3VPNService success!");
        return true;
    }

    /**
     * Fails when the auth layer has no twfid (null or empty); otherwise it stores the twfid
     * globally and sets it as a cookie for the configured global host.
     */
    private boolean initVpnConf() {
        String twfid = GarsadexAuthForward.getInstance().nGetTwfid();
        if (TextUtils.isEmpty(twfid)) {
            Log.info(TAG, "init l3vpn conf failed, twfid is empty");
            return false;
        }

        GlobalSettingUtils.updateTwfid(twfid);
        String host = (String) SettingManager.getInstance().getGlobalValue("global_host");
        HttpConnect conn = new HttpConnect();
        // The same value is set under two cookie names for one host; this HttpConnect object is
        // used only for these calls and is not kept.
        conn.setCookie(host, "TWFID", twfid);
        // 移动接入cookie适配。
        conn.setCookie(host, "MOBILETWFID", twfid);
        Log.info(TAG, "init l3vpn twfid success");
        return true;
    }

    private boolean initLoginAuthConf() {
        // The login-auth XML is parsed into SystemConfiguration under its own config type, apart
        // from the conf XML parsed in initConf.
        String loginAuthConfXML = GarsadexAuthForward.getInstance().nGetResultProperty(
                "result.loginAuth.key");
        if (TextUtils.isEmpty(loginAuthConfXML)) {
            Log.info(TAG, "init l3vpn conf failed, login auth conf is empty");
            return false;
        }

        SystemConfiguration sysConf = SystemConfiguration.getInstance();
        if (!sysConf.parse(SystemConfiguration.CONFIG_TYPE_LONGINAUTH, loginAuthConfXML)) {
            Log.info(TAG, "init l3vpn conf failed, login auth conf parse failed");
            return false;
        }
        Log.info(TAG, "init l3vpn login auth conf success");
        return true;
    }


    //初始化配置文件
    private boolean initConf() {
        // Same pattern as initLoginAuthConf, with CONFIG_TYPE_CONF; isIsolationEnable and
        // isVpnLineEnable later read what this parse stores.
        String confXML = GarsadexAuthForward.getInstance().nGetResultProperty("result.conf.key");
        if (TextUtils.isEmpty(confXML)) {
            Log.info(TAG, "init l3vpn conf failed, conf.csp info is empty");
            return false;
        }

        SystemConfiguration sysConf = SystemConfiguration.getInstance();
        if (!sysConf.parse(SystemConfiguration.CONFIG_TYPE_CONF, confXML)) {
            Log.info(TAG, "init l3vpn conf failed, parse conf.csp info failed");
            return false;
        }
        Log.info(TAG, "init l3vpn conf.csp info success");
        return true;
    }

    //初始化资源列表
    private boolean initResource() {
        // The resource list parsed here is what isNeedVpnService checks through containL3vpnRc.
        String resourceXML = GarsadexAuthForward.getInstance().nGetResultProperty("result.rclist.key");
        if (TextUtils.isEmpty(resourceXML)) {
            Log.info(TAG, "init l3vpn conf failed, resource info is empty");
            return false;
        }

        ResourceManager resourceManager = ResourceManager.getInstance();
        if (!resourceManager.parseRcXml(resourceXML)) {
            Log.info(TAG, "init l3vpn conf failed, parse resource info failed");
            return false;
        }
        Log.info(TAG, "init l3vpn parse resource info success");
        return true;
    }

    /**
     * Runs on the SERVICE_IP_QUIT signal and sends no message; it is synchronized on the
     * controller, as svpnLogout is.
     */
    public synchronized void respondShutdown() {
        stopTimeQryThread();
        mL3vpnManager.setShutDownStatus(true);
    }

    private void sendLogoutMessage() {
        // Reports logout on the result channel, with AUTH_TYPE_NONE in arg2.
        Message msg = new Message();
        msg.what = GarsadexAuthForward.MSG_L3VPN_RESULT_CALLBACK;
        msg.arg1 = IVpnDelegate.RESULT_VPN_AUTH_LOGOUT;
        msg.arg2 = IConstants.AUTH_TYPE_NONE;
        Log.info(TAG, "L3vpn send logout message.");
        mHandler.sendMessage(msg);
    }

    @SuppressLint("HandlerLeak")
    public void sendStatusChangedMessage(int reasonCode) {
        // Uses the status-change channel and passes reasonCode through unchanged in arg2.
        Message msg = new Message();
        msg.what = GarsadexAuthForward.MSG_STATUS_CHANGE_CALLBACK;
        msg.arg1 = IVpnDelegate.REAULT_VPN_STATUS_CHANGED;
        msg.arg2 = reasonCode;
        Log.info(TAG, "L3vpn send status changed message. reasonCode: " + reasonCode);
        mHandler.sendMessage(msg);
    }

    @SuppressLint("HandlerLeak")
    private void sendNormalMessage(int result) {
        Message msg = new Message();
        msg.what = GarsadexAuthForward.MSG_L3VPN_RESULT_CALLBACK;
        msg.arg1 = result;
        Log.info(TAG, "L3vpn send normal message. result: " + result);
        mHandler.sendMessage(msg);
    }

    @SuppressLint("HandlerLeak")
    private void sendRebootMessage(String err) {
        // The err text goes only to the log; the handler receives nothing but the reboot result
        // code.
        Message msg = new Message();
        msg.what = GarsadexAuthForward.MSG_L3VPN_RESULT_CALLBACK;
        msg.arg1 = IVpnDelegate.RESULT_VPN_L3VPN_SHOULD_REBOOT;
        Log.error(TAG, err);
        mHandler.sendMessage(msg);
    }

    @SuppressLint("HandlerLeak")
    private void sendErrorMessage(String err) {
        // As with the reboot message, the handler sees only RESULT_VPN_L3VPN_FAIL, and the
        // specific reason is written to the log.
        Message msg = new Message();
        msg.what = GarsadexAuthForward.MSG_L3VPN_RESULT_CALLBACK;
        msg.arg1 = IVpnDelegate.RESULT_VPN_L3VPN_FAIL;
        Log.error(TAG, err);
        mHandler.sendMessage(msg);
    }


    public void sendTunnelOKMessage(int result) {
        // Sent by onVpnStatusChanged when the status is CONNECTED; arg2 is always VPN_TUNNEL_OK.
        Message msg = new Message();
        msg.what = GarsadexAuthForward.MSG_L3VPN_RESULT_CALLBACK;
        msg.arg1 = IVpnDelegate.RESULT_VPN_AUTH_SUCCESS;
        msg.arg2 = IVpnDelegate.VPN_TUNNEL_OK;
        mHandler.sendMessage(msg);
    }

    @SuppressLint("HandlerLeak")
    private void sendReloginMessage() {
        // Relogin has its own what code and no arguments; it is sent only from the
        // VPN_SERVICE_RELOGIN case.
        Message msg = new Message();
        msg.what = GarsadexAuthForward.MSG_L3VPN_RELOGIN;
        Log.info(TAG, "L3vpn send relogin message.");
        mHandler.sendMessage(msg);
    }

    //销毁单例
    public static void quit() {
        // Clears only the static reference; the next getInstance returns a new controller that
        // needs register again.
        instance = null;
    }

    // 是否隔离模式
    public boolean isIsolationEnable() {
        // Reads parsed conf data, so the answer is only meaningful after initConf has succeeded.
        return SystemConfiguration.getInstance().isIsolationEnable();
    }

    public boolean startVpnService(Context context) throws IllegalStateException {
        // The LAUNCH_TYPE_LAST start value is always replaced by one of the two branches below.
        LaunchMode mode = LaunchMode.LAUNCH_TYPE_LAST;
        if (isIsolationEnable()) {
            mode = LaunchMode.NET_TYPE_ISOLATION;
        } else {
            mode = LaunchMode.NET_TYPE_VPN;
        }
        // The public entry always starts in the online state; updateVpnServiceState is the path
        // that can pass LOGIN_STATE_OFFLINE.
        LoginState state = LoginState.LOGIN_STATE_ONLINE;
        return startVpnService(context, mode, state);
    }

    /**
     * A non-null intent from prepare is taken to mean consent is still needed, and the method
     * throws instead of starting the service; when it does start the service, it returns true.
     */
    @SuppressWarnings("deprecation")
    private boolean startVpnService(Context context, LaunchMode mode, LoginState state) throws IllegalStateException {
        // check vpn permission
        if (mL3vpnManager.prepare(context) != null) {
            // VPN没有授权，直接抛出异常，不拉起VPN
            throw new IllegalStateException("vpnservice permission is not enable, please request permission.");
        }

        // The switch only logs which login state is being sent.
        switch (state) {
            case LOGIN_STATE_ONLINE:
                Log.info(TAG, "LOGIN_STATE_ONLINE");
                break;
            case LOGIN_STATE_OFFLINE:
                Log.info(TAG, "LOGIN_STATE_OFFLINE");
                break;
            default:
                break;
        }

        // Start vpn service
        Intent newIntent = new Intent(context, EasyappSvpnService.class);
        // Mode and state travel as their int codes; for example, isolation mode offline sends 1
        // and 1, and online VPN mode sends 0 and 0.
        newIntent.putExtra("vpnservice.launch.nettype", mode.intValue());
        newIntent.putExtra("vpnservice.launch.loginstate", state.intValue());
        // From Android O onward, a service started this way has to call startForeground soon after
        // it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(newIntent);
        } else {
            context.startService(newIntent);
        }

        return true;
    }

    /**
     * Sends a new start intent that carries the new login state; it uses mContext, so register
     * must have run, and it throws IllegalStateException if VPN consent is missing.
     */
    public boolean updateVpnServiceState(LoginState state) {
        Log.info(TAG, "update vpn service state:" + state.name());

        if (isIsolationEnable()) {
            startVpnService(mContext, LaunchMode.NET_TYPE_ISOLATION, state);
        } else {
            startVpnService(mContext, LaunchMode.NET_TYPE_VPN, state);
        }

        return true;
    }

    //注销通道
    public synchronized void svpnLogout(LogoutTaskState.LogoutType logoutType) {
        // Stops the time-query thread and service on the calling thread, then hands the VPN stop
        // and native logout to the background task.
        Log.info(TAG, "svpn logout, logoutType:" + logoutType.name());

        // Set before the task is queued; onTaskStart then moves it to TASK_STARTED and
        // onTaskFinish to TASK_FINISHED.
        mLogoutTaskState.taskState = AsyncTaskState.TASK_PRE_EXECUTED;
        stopTimeQryThread();
        Intent intent = new Intent("com.garsadex.ssl.vpn.sdk.action.ACTION_TIMEQRY");
        intent.setPackage(mContext.getPackageName());
        // The service stays alive while it is bound; handleLogoutTaskResult unbinds it after the
        // task finishes.
        mContext.stopService(intent);
        mLogoutTaskState.logoutType = logoutType;
        LogoutTask mLogoutTask = new LogoutTask(this);
        // Runs on the shared auth executor, so it waits behind any other tasks already queued
        // there.
        mLogoutTask.executeOnExecutor(GarsadexAuthManager.VPN_AUTH_TASK_EXECUTOR);
    }

    /**
     * VPN认证操作异步任务：登出操作
     *
     */
    private static class LogoutTask extends AsyncTask<Void, Void, Void> {
        /**
         * The controller that started the task; it receives the start, running, finish and cancel
         * callbacks.
         */
        private AsyncTaskCallback mCallback;

        LogoutTask(AsyncTaskCallback callback) {
            mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.info(TAG, "Start logout task.");

            // onPreExecute runs on the UI thread before the background work starts, so the state
            // is TASK_STARTED by then.
            mCallback.onTaskStart(AsyncTaskType.TYPE_LOGOUT);
        }

        @Override
        protected Void doInBackground(Void... params) {
            mCallback.onTaskRunning(AsyncTaskType.TYPE_LOGOUT);
            // On SDK levels below SUPPORT_L3VPN_MIN_SDK the VPN service is not stopped, but the
            // native logout still runs.
            if (Build.VERSION.SDK_INT >= IGeneral.SUPPORT_L3VPN_MIN_SDK) {
                VpnServiceManager.getInstance().stopService();
            }
            GarsadexAuthForward.getInstance().nVpnLogout(false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            Log.info(TAG, "Logout task finish." + Log.getTimestamp());

            // The controller's onTaskFinish runs the cleanup in handleLogoutTaskResult; the result
            // passed is always null.
            mCallback.onTaskFinish(AsyncTaskType.TYPE_LOGOUT, null);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // Cancellation does not call onTaskFinish, so a cancelled logout skips the cleanup in
            // handleLogoutTaskResult.
            mCallback.onTaskCancel(AsyncTaskType.TYPE_LOGOUT);
        }
    }

    private void bindTimeQueryService() {

        // When a connection already exists, only the thread is restarted; if the binder has not
        // connected yet, startTimeQryThread just logs.
        if (mTimeQryServiceConnection != null) {
            startTimeQryThread();
        } else {
            mTimeQryServiceConnection = new TimeQueryServiceConnection();
            Intent intent = new Intent("com.garsadex.ssl.vpn.sdk.action.ACTION_TIMEQRY");
            intent.setPackage(mContext.getPackageName());

            // The bind completes asynchronously; the thread is started later in
            // onServiceConnected, not here.
            if (!mContext.bindService(intent, mTimeQryServiceConnection, Context.BIND_AUTO_CREATE)) {
                Log.warn(TAG, "fail to bind Service");
            }
        }
    }

    private void unbindTimeQueryService() {
        // Setting the field to null after unbinding lets the next bindTimeQueryService create a
        // fresh connection.
        if (mTimeQryServiceConnection != null) {
            mContext.unbindService(mTimeQryServiceConnection);
            mTimeQryServiceConnection = null;
        }
    }

    public boolean isNeedVpnService(StringBuilder errInfo) {
        // Clears the builder first, so on a false result it holds only the reason from this call.
        errInfo.setLength(0);

        if (!SystemConfiguration.getInstance().isL3vpnServiceSupported()) {
            errInfo.append("只支持Android4.0及以上的手机");
            return false;
        }

        // Both conditions must hold to fail: a server with the VPN line enabled passes even when
        // it has no L3VPN resource.
        if (!SystemConfiguration.getInstance().isVpnLineEnable()
                && !ResourceManager.getInstance().containL3vpnRc()) {
            errInfo.append("VPN服务端没有配置L3VPN资源");
            return false;

        }
        return true;
    }

    //启动VPN服务
    public void handleL3VpnService() {
        // Can throw IllegalStateException from startVpnService if VPN consent is not granted.
        Log.info(TAG, "handle vpn service");
        startVpnService(mContext);
    }

    @Override
    public void onVpnStatusChanged(VpnStatus status, int errcode) {
        GarsadexAuthForward.getInstance();
        // The raw status goes to the auth layer first, before any message is sent to the handler.
        GarsadexAuthForward.vpnStatusCallback(status.intValue());
        if (status == VpnStatus.VPN_STATUS_CONNECTED) {
            Log.info(TAG, "cur vpnstatus is connected!");
            sendTunnelOKMessage(IVpnDelegate.VPN_TUNNEL_OK);
        }

        if (status == VpnStatus.VPN_STATUS_DISCONNECTED) {
            Log.info(TAG, "cur vpnstatus is disconnected! status change code=" + errcode);
            //vpn连接断开，根据不同的断开原因进行对应的处理
            switch (errcode) {
                // The four IP failure codes all become one generic L3VPN failure result; the
                // specific reason appears only in the log.
                case ServiceConstant.SERVICE_IP_CONFLICT:
                    sendErrorMessage("service ip conflict!");
                    break;
                case ServiceConstant.SERVICE_IP_SHORTAGE:
                    sendErrorMessage("service ip shortage!");
                    break;
                case ServiceConstant.SERVICE_IP_KICK:
                    sendErrorMessage("service ip kicked!");
                    break;
                case ServiceConstant.SERVICE_IP_OTHER:
                    sendErrorMessage("service ip other error!");
                    break;
                case ServiceConstant.SERVICE_IP_QUIT:
                    Log.info(TAG, "Receive shutdown command!");
                    respondShutdown();
                    break;
                // Getting a virtual IP is reported as L3VPN success, even though this code arrives
                // with DISCONNECTED status.
                case ServiceConstant.SERVICE_IP_RECV:
                    Log.info(TAG, "service recv virIP!");
                    sendNormalMessage(IVpnDelegate.RESULT_VPN_L3VPN_SUCCESS);
                    break;
                // The reset, reconnect and native-exit codes are only logged and send no message.
                case ServiceConstant.SERVICE_IP_RESET:
                    Log.info(TAG, "service ip reset!");
                    break;
                case ServiceConstant.SERVICE_IP_RECONNECT:
                    Log.info(TAG, "service ip reconnect!");
                    break;
                case ServiceConstant.SERVICE_NATIVE_EXIT:
                    Log.info(TAG, "service native exit!");
                    break;
                case ServiceConstant.SERVICE_START_FAILED:
                    sendErrorMessage("Start SvpnService failed!");
                    break;
                // Fatal start failures are reported with the reboot result code rather than the
                // general failure code.
                case ServiceConstant.SERVICE_START_FATAL:
                    sendRebootMessage("system VpnService start failed, need reboot your phone!");
                    break;
                case ServiceConstant.VPN_SERVICE_RELOGIN:
                    // Relogin is sent only if the stored shutdown flag is true, and a missing flag
                    // counts as false. The flag is cleared before sending, so a repeated signal
                    // does not send relogin twice.
                    boolean isShutDown = (Boolean) SettingManager.getInstance()
                            .getGlobalValue("shutdown_state", false);
                    if (isShutDown) {
                        SettingManager.getInstance().setGlobalValue("shutdown_state", false);
                        sendReloginMessage();
                    } else {
                        Log.info(TAG, "Relogining ShutDown=" + isShutDown);
                    }
                    break;
                default:
                    Log.info(TAG, "Ignore invalid signal! + errcode=" + errcode);
                    break;
            }
        }
    }

    @Override
    public void onPermissionRevoke() {
        // Consent was withdrawn, so the controller runs a full logout tagged VPN_REVOKE_LOGOUT.
        Log.info(TAG, "Vpn permission revoke");
        getInstance().svpnLogout(LogoutTaskState.LogoutType.VPN_REVOKE_LOGOUT);
    }

    @Override
    public void onTaskStart(AsyncTaskType type) {
        // The base class is told first, then the logout state becomes TASK_STARTED; other task
        // types only reach the base class.
        super.onTaskStart(type);

        switch (type) {
            case TYPE_LOGOUT:
                mLogoutTaskState.taskState = AsyncTaskState.TASK_STARTED;
                break;
            default:
                break;
        }
    }

    @Override
    public void onTaskFinish(AsyncTaskType type, AsyncResult result) {
        super.onTaskFinish(type, result);

        switch (type) {
            case TYPE_LOGOUT:
                // The state is marked finished before the cleanup runs.
                mLogoutTaskState.taskState = AsyncTaskState.TASK_FINISHED;
                handleLogoutTaskResult();
                break;
            default:
                break;
        }
    }

    // 检查配置文件是否有错误
    public boolean checkManifest() {
        // Checks that EasyappSvpnService is declared and protected by BIND_VPN_SERVICE, and that
        // TimeQryService is declared; only the first match found is checked for the permission.
        try {
            List<ResolveInfo> resInfo = null;
            Intent intentVpnService = new Intent(mContext, EasyappSvpnService.class);
            resInfo = mContext.getPackageManager().queryIntentServices(intentVpnService, 0);
            if (resInfo == null || resInfo.isEmpty()) {
                Log.error(TAG, "in AndroidManifest.xml not declare EasyappSvpnService!");
                return false;
            }
            ServiceInfo serviceInfo = resInfo.get(0).serviceInfo;
            if (!Manifest.permission.BIND_VPN_SERVICE.equals(serviceInfo.permission)) {
                Log.error(TAG, "in AndroidManifest.xml EasyappSvpnService not declare " +
                        Manifest.permission.BIND_VPN_SERVICE);
                return false;
            }
            resInfo.clear();

            Intent intentTimeQry = new Intent(mContext, TimeQryService.class);
            resInfo = mContext.getPackageManager().queryIntentServices(intentTimeQry, 0);
            if (resInfo == null || resInfo.isEmpty()) {
                Log.error(TAG, "in AndroidManifest.xml not declare TimeQryService!");
                return false;
            }
        } catch (Exception ex) {
            Log.error(TAG, "checkManifest failed!", ex);
        }

        return true;
    }

    /**
     * Returns false if the manifest check fails, if L3VPN is not supported, if the activity is
     * gone, or if its launch mode is singleInstance. A true result means the service was started
     * or consent was requested, not that the tunnel is up.
     */
    public boolean startVPNBusiness() {
        if (!checkManifest()) {
            return false;
        }

        //l3vpn重新拉起，此状态需要清除
        SettingManager.getInstance().setGlobalValue("shutdown_state", false);

        // The manager is initialised with the application context before the permission check
        // below.
        mL3vpnManager.init(mContext);

        StringBuilder errorInfo = new StringBuilder("");
        if (isNeedVpnService(errorInfo)) {
            Intent intent = mL3vpnManager.prepare(mContext);
            // A null intent means consent is already granted, so the time-query binding and the
            // VPN service start right away.
            if (null == intent) {
                bindTimeQueryService();

                handleL3VpnService();
            } else {
                // The consent dialog has to be started from the registered activity; if that
                // activity has been collected, the method fails without asking.
                Activity activity = mActivity.get();
                if (null == activity) {
                    Log.info(TAG, "onL3vpn, activity weakReference get null");
                    return false;
                }
                //Get LaunchMode of the activity, and forbidden to use singeInstance mode
                PackageManager packageManager = activity.getPackageManager();
                ComponentName componentName = activity.getComponentName();
                try {
                    ActivityInfo info = packageManager.getActivityInfo(componentName,
                            0);
                    Log.info(TAG, "Activity launchMode:" + info.launchMode);
                    // A singleInstance activity is treated as a failure, and the consent intent is
                    // never launched.
                    if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
                        Log.info(TAG, "L3VPN startActivityForResult launchMode should not be singleInstance!!!!");
                        return false;
                    }
                } catch (Exception e) {
                    Log.info(TAG, "get activity launchMode failed.");
                    e.printStackTrace();
                    return false;
                }

                // The REQUEST_L3VPNSERVICE request code marks the consent result when the activity
                // receives it.
                activity.startActivityForResult(intent, IVpnDelegate.REQUEST_L3VPNSERVICE);
            }
            return true;
        } else {
            // If no reason was recorded, a generic message is sent; otherwise the reason is added
            // to it. Either way, the handler gets the same failure code.
            if (errorInfo.toString().equals("")) {
                sendErrorMessage("onL3vpn, can't support l3vpn");
            } else {
                sendErrorMessage("onL3vpn, can't support l3vpn, " + errorInfo.toString());
            }

            return false;
        }
    }

    private void handleLogoutTaskResult() {
        Log.debug(TAG, "clear all http cookies");
        // Cleanup runs in order: clear cookies, clear the twfid, set the logout flag, set the
        // three modules' isAbleWork to false, then unbind the time-query service.
        HttpConnect.initializeCookies();

        SettingManager settingManager = SettingManager.getInstance();
        // clear twfid
        GlobalSettingUtils.updateTwfid("");
        // L3VPN 是否已注销
        settingManager.set("twfid.logout", true);
        //清空各模块静态数据
        SystemConfiguration.isAbleWork = false;
        ResourceManager.isAbleWork = false;
        SettingManager.isAbleWork = false;
        //停止TimeQryService服务
        unbindTimeQueryService();

        Log.info(TAG, "logout complete!");
    }

    /**
     * An inner class that writes the controller's mTimeQueryservice field when the binding
     * connects or drops.
     */
    private class TimeQueryServiceConnection implements ServiceConnection {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mTimeQueryservice = null;
            Log.info(TAG, "TimeQry onService Disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Casts the binder to TimeQryBinder, so the service has to be the local TimeQryService
            // in this process.
            mTimeQueryservice = ((TimeQryService.TimeQryBinder) service).getService();
            Log.info(TAG, "TimeQry onService Connected");

            // Starting here covers the first bind, since bindTimeQueryService only starts the
            // thread itself when the connection already exists.
            startTimeQryThread();
        }
    }

    public void startTimeQryThread() {
        if (null == mTimeQueryservice) {
            Log.error(TAG, "TimeQuery IBinder service is null.");
            return;
        }

        mTimeQueryservice.startThread();
    }

    public void stopTimeQryThread() {
        if (null == mTimeQueryservice) {
            Log.error(TAG, "TimeQuery IBinder service is null.");
            return;
        }

        mTimeQueryservice.stopThread();
    }

    public void sendTimeQuery() {
        if (null == mTimeQueryservice) {
            Log.error(TAG, "TimeQuery IBinder service is null.");
            return;
        }

        // A time query here turns the service's turbo mode on; it does not query directly, and
        // does nothing if the service is not connected.
        mTimeQueryservice.setTurboMode(true);
    }
}
