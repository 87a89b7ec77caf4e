/*
 * Singleton front end for an Android SSL VPN client that drives authentication and the layer-3
 * tunnel from the main thread. Callers store string settings with setLoginParam, call init, then
 * vpnInit to set the gateway address and pre-authenticate on a worker thread, then vpnLogin with
 * an auth type. AuthController and L3vpnController report back through one shared Handler, whose
 * messages move the integer mStatus and are passed to a weakly held IVpnDelegate. Status values
 * gate the public calls: login needs 2 or 4, logout and tunnel start need 5, and cancel needs 3 or
 * 4.
 */
package com.garsadex.ssl.easyl3vpn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.IGarsadexAuth;
import com.garsadex.ssl.IVpnDelegate;
import com.garsadex.ssl.SFException;
import com.garsadex.ssl.common.AppFrontMonitor;
import com.garsadex.ssl.common.DeviceIDManger;
import com.garsadex.ssl.common.VpnCommon;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.l3vpn.service.SvpnServiceManager;
import com.garsadex.ssl.rdp.utils.crypto.Crypto;
import com.garsadex.ssl.service.auth.Authentication;
import com.garsadex.ssl.service.auth.AuthorManager;
import com.garsadex.ssl.service.auth.SmsAuth;
import com.garsadex.ssl.service.data.DataManager;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.utils.network.HttpConnect;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class GarsadexL3vpnAuth implements IGarsadexAuth {

    private static final String TAG = GarsadexL3vpnAuth.class.getName();

    /**
     * Values of Message.what that the controllers and CheckUpdateThread post to mHandler; arg1
     * carries a result code and arg2 an auth type or detail code.
     */
    public static final int MSG_AUTH_RESULT_CALLBACK = 1;

    public static final int MSG_L3VPN_RESULT_CALLBACK = 2;

    public static final int MSG_RND_CODE_CALLBACK = 3;

    public static final int MSG_RELOGIN_RESULR_CALLBACK = 4;

    public static final int MSG_L3VPN_RELOGIN = 6;

    public static final int MSG_L3VPN_FATAL = 7;

    /**
     * Connection timeout in milliseconds; vpnInit overwrites it from "Auth.Connect.timeout", given
     * in seconds, so "15" becomes 15000.
     */
    public static int CONN_SERVICE_TIMEOUT = 30000;

    /**
     * Makes sure the delegate sees the (2, 100) tunnel result once per login; vpnLogin, vpnLogout
     * and vpnLogoutInTime set it back to false.
     */
    public Boolean hasNotify = false;

    /**
     * Set to true by auth types 2, 3, 7 and 8 in vpnLogin; this class only ever sets it to true.
     */
    public static Boolean isMultiAuth  = false;

    private static final String URL_MODULE_STRING = "/com/PhoneModule.xml?rnd=0.123456";

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * vpnQuit sets this to null, so the next getInstance call builds a fresh object with empty
     * params and status 0.
     */
    private static GarsadexL3vpnAuth instance = null;
    /**
     * Static, and replaced each time the constructor runs; the no-argument Handler binds to the
     * constructing thread's Looper, so getInstance must first be called on the main thread.
     */
    private static Handler mHandler = null;
    private WeakReference<Activity> mActivity= null;
    private WeakReference<IVpnDelegate> mDelegate = null;
    private Context mContext = null;
    /**
     * Login settings read by vpnLogin, vpnRelogin, vpnInit and changePassword; a missing key reads
     * as null.
     */
    private Map<String, String> mParams = null;
    private String mLastError = null;
    /**
     * Session state: 0 at start, 2 once pre-auth succeeds, 3 while auth runs, 4 when another auth
     * step is needed, 5 when logged in, 6 during vpnLogoutInTime and 11 after a cancel.
     */
    private int mStatus = 0;
    public static synchronized GarsadexL3vpnAuth getInstance() {
        if (instance == null) {
            instance = new GarsadexL3vpnAuth();
        }
        return instance;
    }

    private GarsadexL3vpnAuth() {
        this.mParams = new HashMap<String, String>();
        mHandler = new CallbackHandler();
    }

    /**
     * Runs on the main Looper, so status changes and delegate calls all happen on one thread; init
     * must run before any message arrives, because mDelegate starts as null.
     */
    @SuppressLint("HandlerLeak")
    private class CallbackHandler extends Handler {
        private final String TAG = CallbackHandler.class.getSimpleName();

        @Override
        public void handleMessage(Message msg) {

            IVpnDelegate delegate = null;
            synchronized (this) {
                delegate = mDelegate.get();
            }

            // Only logged: the switch still runs so status changes and logouts happen even with no
            // delegate.
            if(delegate == null){
                Log.info(TAG, "handleMessage WeakReference get null");
            }

            switch (msg.what) {
                // arg1 1 comes from a successful pre-auth and makes status 2; 2 means an auth step
                // passed: with type 17 the tunnel is set up, any other type gives status 4; -1
                // (except type 3), 3 and 4 go back to 2.
                case MSG_AUTH_RESULT_CALLBACK: {
                    Log.debug(TAG, "msg vpn result is " + msg.arg1 + ", authType is " + msg.arg2);
                    if(msg.arg1 == 1)
                    {
                        vpnSetStatus(2);
                    }
                    if(msg.arg1 == 2) {
                        if (msg.arg2 == 17) {
                            // Stops any service left over from an earlier session before the
                            // tunnel is prepared or started.
                            initServiceStatus();
                            if (L3vpnController.getInstance().isNeedPrepare()) {
                                L3vpnController.getInstance().prepareL3vpn();
                                // Returning skips the delegate call; onActivityResult sends (2,
                                // 17) once the user answers the VPN permission prompt.
                                return;
                            } else {
                                vpnSetStatus(5);
                                vpnL3vpnStart();
                            }
                        } else {
                            // Status 4 lets vpnLogin accept the next auth step, e.g. an SMS code
                            // after the password.
                            vpnSetStatus(4);
                        }

                    }

                    if(msg.arg1 == -1 && msg.arg2 != 3){
                        vpnSetStatus(2);
                    }

                    if(msg.arg1 == 3 || msg.arg1 == 4 ){
                        vpnSetStatus(2);
                    }

                    if(delegate != null){
                        delegate.vpnCallback(msg.arg1, msg.arg2);
                    }
                    break;
                }

                case MSG_L3VPN_RESULT_CALLBACK: {
                    // Code -5 is forwarded as is. Then the session is logged out if
                    // "GarsadexSdk.AutoLogin.Off.Key" is exactly "true"; otherwise it
                    // re-authenticates with the stored name and password.
                    if(msg.arg1 == -5)
                    {
                        if(delegate != null){
                            delegate.vpnCallback(msg.arg1, msg.arg2);
                        }
                        String shouldRelogin = mParams.get("GarsadexSdk.AutoLogin.Off.Key");
                        if("true".equals(shouldRelogin)){
                            Log.info(TAG, "RESULT_VPN_L3VPN_IP_QUIT shouldRelogin=" + shouldRelogin);
                            vpnLogout();
                        }else {
                            vpnRelogin(1);
                        }
                    }
                    else if(msg.arg1 == -6) {
                        if(delegate != null){
                            delegate.vpnCallback(-3, msg.arg2);
                        }
                        vpnLogout();
                    }else if(msg.arg1 == 2 && msg.arg2 == 100) {
                        if(delegate != null && !hasNotify){
                            delegate.vpnCallback(msg.arg1, msg.arg2);
                            hasNotify = true;
                        }
                    }else if(msg.arg1 == -3) {
                        vpnSetStatus(5);
                        if(delegate != null){
                            delegate.vpnCallback(msg.arg1, msg.arg2);
                        }
                    }
                    else {
                        // Status must be 5 first, since vpnLogout returns false for any other
                        // status and would leave the session up.
                        if(msg.arg1 == -4){
                            vpnSetStatus(5);
                            vpnLogout();
                        }
                        if(msg.arg1 == -6){
                            vpnSetStatus(0);
                            vpnLogout();
                        }

                        if(delegate != null){
                            delegate.vpnCallback(msg.arg1, msg.arg2);
                        }
                    }
                    break;
                }
                case MSG_RELOGIN_RESULR_CALLBACK: {
                    if(delegate != null){
                        delegate.reloginCallback(msg.arg1, msg.arg2);
                    }
                    break;
                }
                // obj must be a byte array, or the cast throws ClassCastException on the main
                // thread.
                case MSG_RND_CODE_CALLBACK: {
                    Log.debug(TAG, "msg vpn rndcode callback, data is " + msg.obj);
                    if(delegate != null){
                        delegate.vpnRndCodeCallback((byte[])msg.obj);
                    }
                    break;
                }
                // Re-authenticates using stored name and password, as auth type 1.
                case MSG_L3VPN_RELOGIN: {
                    vpnRelogin(1);
                    break;
                }
                // Any fatal tunnel error reaches the delegate as (-4, -1), whatever the message
                // held.
                case MSG_L3VPN_FATAL: {
                    if(delegate != null){
                        delegate.vpnCallback(-4, -1);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Throws SFException unless called on the main thread with a non-null context and delegate;
     * the context must be an Activity, as it is cast to one for the weak reference and for
     * L3vpnController.
     */
    @Override
    public void init(Application app, Context activity, IVpnDelegate delegate) throws SFException {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new SFException("current thread is not main thread.");
        }

        if(activity == null)
        {
            throw new SFException("param error, activity is null.");
        }

        if(delegate == null)
        {
            throw new SFException("param error, delegate is null.");
        }
        // The application context is kept, so this singleton does not hold the Activity alive.
        mContext = activity.getApplicationContext();
        HttpConnect.initializeCookies();
        // A changed Activity is only logged; the new one replaces the weak reference below.
        if (mActivity != null && mActivity.get() != activity) {
            Log.debug(TAG, "activity change!");
        }

        mActivity = new WeakReference((Activity)activity);
        setDelegate(delegate);
        DeviceIDManger.getInstance().initDeviceId(activity);

        // Registering the shared handler is what lets both controllers post results back to
        // CallbackHandler.
        AuthController.getInstance().register(mContext, mHandler);
        L3vpnController.getInstance().register((Activity)activity, mHandler);
        AppFrontMonitor.getInstance().init(app);
    }

    @Override
    public boolean vpnInit(long host, int port) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            vpnSeterr("vpnInit, current thread is not main thread.");
            return false;
        }

        String timeout = this.mParams.get("Auth.Connect.timeout");
        if (timeout != null) {
            GarsadexL3vpnAuth.CONN_SERVICE_TIMEOUT = Integer.valueOf(timeout) * 1000;
        }
        if(host > 0 && port > 0){
            // init新的host时释放Authentication
            AuthController.getInstance().destoryObject();

            String addr = "https://" + VpnCommon.longToIP(host) + ":" + port;
            SettingManager.getInstance().setGlobalValue("global_host", addr);
            // Pre-auth runs off the main thread; its result comes back as an
            // MSG_AUTH_RESULT_CALLBACK message.
            new CheckUpdateThread(mHandler).start();
            return true;
        }else{
            vpnSeterr("vpnInit, vpn host or port error");
            // The failure also goes through the handler as (-2, 17), so the delegate learns of it
            // as well as the false return; status is left unchanged.
            Message msg = mHandler.obtainMessage(GarsadexL3vpnAuth.MSG_AUTH_RESULT_CALLBACK, -2, 17);
            mHandler.sendMessage(msg);
            return false;
        }
    }

    /**
     * Calls preAuthenticate on a worker thread and posts (1, 17) when it returns a Bundle or (-2,
     * 17) when it returns null; the handler turns 1 into status 2.
     */
    private class CheckUpdateThread extends Thread {

        /**
         * Shadows the outer static mHandler; it holds the handler passed in by vpnInit.
         */
        Handler mHandler = null;

        public CheckUpdateThread(Handler handler) {
            this.mHandler = handler;
        }

        public void run() {
            Authentication auth = Authentication.create(1);
            Bundle authBundle = auth.preAuthenticate();
            if(authBundle == null){
                Log.warn(TAG, "fail to preAuth, maybe the network connection is not ok");
                vpnSeterr("连接VPN服务器失败");
            }
            Message msg = null;
            if(authBundle == null){
                msg = mHandler.obtainMessage(GarsadexL3vpnAuth.MSG_AUTH_RESULT_CALLBACK, -2, 17);
            }else {
                msg = mHandler.obtainMessage(GarsadexL3vpnAuth.MSG_AUTH_RESULT_CALLBACK, 1, 17);
            }
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Overwrites any earlier value for the key and returns true in every case.
     */
    @Override
    public boolean setLoginParam(String key, String value) {
        this.mParams.put(key, value);
        return true;
    }

    /**
     * Gives defaultValue when the key is absent or was stored with a null value.
     */
    public String getLoginParam(String key, String defaultValue) {
        String value = this.mParams.get(key);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * A true return only means an auth request was started; the outcome arrives later through
     * CallbackHandler.
     */
    @Override
    public boolean vpnLogin(int authType) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            vpnSeterr("vpnLogin, current thread is not main thread.");
            return false;
        }

        // Status 2 means pre-auth passed; 4 means a first factor passed and another step is
        // expected.
        if (!(vpnQueryStatus() == 2 || vpnQueryStatus() == 4)) {
            vpnSeterr("vpnLogin, current status is not VPN_STATUS_INIT_OK or RELOG. status:" + vpnQueryStatus());
            return false;
        }

        hasNotify = false;

        switch (authType) {
            // The rand code may be null; only name and password are required.
            case 1:
                String username = this.mParams.get("NamePasswordAuth.name");
                String password = this.mParams.get("NamePasswordAuth.password");
                String randCode = this.mParams.get("NamePasswordAuth.svpn_rand_code");
                if (username != null && password != null) {
                    AuthorManager.getInstance().mAuthorUserName = username;
                    this.vpnSetStatus(3);
                    AuthController.getInstance().doPasswordAuth(username, password, randCode);
                    return true;
                }
                break;
            case 0:
                String certName = this.mParams.get("CertAuth.Certs.P12File");
                String certPasswd = this.mParams.get("CertAuth.Certs.PassWord");
                if (certName != null && certPasswd != null) {
                    this.vpnSetStatus(3);
                    AuthController.getInstance().doCertAuth(certName, certPasswd);
                    return true;
                }
                break;
            // Auth type 4 reads no settings and always starts.
            case 4:
                this.vpnSetStatus(3);
                AuthController.getInstance().doHardIdAuth(false);
                return true;
            case 2:
                String dynPass = this.mParams.get("Message.Auth.Code");
                if (dynPass != null) {
                    this.vpnSetStatus(3);
                    AuthController.getInstance().doSmsAuth(dynPass);
                    isMultiAuth = true;
                    return true;
                }
                break;
            case 7:
                String dynToken = this.mParams.get("Token.Auth.Code");
                if (dynToken != null) {
                    this.vpnSetStatus(3);
                    AuthController.getInstance().doTokenAuth(dynToken);
                    isMultiAuth = true;
                    return true;
                }
                break;
            case 6:
                String dynChallenge = this.mParams.get("Challenge.Auth.Reply");
                if (dynChallenge != null) {
                    this.vpnSetStatus(3);
                    AuthController.getInstance().doChallengeAuth(dynChallenge);
                    return true;
                }
                break;
            // Asks for a new SMS code without changing status, so a later type 2 login still finds
            // status 4.
            case 3:
                AuthController.getInstance().doRegetSms();
                isMultiAuth = true;
                return true;
            case 8:
                this.vpnSetStatus(3);
                isMultiAuth = true;
                AuthController.getInstance().doHardIdAuth(8);
                return true;
            case 9:
                this.vpnSetStatus(3);
                AuthController.getInstance().doHardIdAuth(9);
                return true;
            // Unlike the other types, an empty string is rejected here as well as null.
            case 16:
                String twfSnid = this.mParams.get("ZkyTwfidAuth.twfid");
                if (twfSnid != null && !twfSnid.isEmpty()) {
                    this.vpnSetStatus(3);
                    AuthController.getInstance().doTwfIdAuth(twfSnid);
                    return true;
                }
                break;
            default:
                this.vpnSeterr("vpnLogin, auth type not support");
                return false;
        }

        // Reached when a supported type lacks its required settings; status stays as it was.
        this.vpnSeterr("vpnLogin, param error, param is null");
        return false;
    }

    /**
     * No thread or status check; it stops the tunnel thread and service and clears the local
     * session before re-authenticating. Only type 1 re-authenticates, and only when name and
     * password are stored; any other case just tears down.
     */
    public void vpnRelogin(int authType) {
        SvpnServiceManager.getInstance().stopThread();
        SvpnServiceManager.getInstance().stopSvpnSerice(mContext);

        AuthController.getInstance().doLocalLogout();
        switch (authType) {
            case 1:
                String username = this.mParams.get("NamePasswordAuth.name");
                String password = this.mParams.get("NamePasswordAuth.password");
                String randCode = this.mParams.get("NamePasswordAuth.svpn_rand_code");
                if (username != null && password != null) {
                    AuthController.getInstance().doPasswordAuthRelogin(username, password, randCode);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean vpnLogout() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            vpnSeterr("vpnLogout, current thread is not main thread.");
            Log.error(TAG, "call vpnLogout failed, current thread is not main thread.");
            return false;
        }
        if (vpnQueryStatus() != 5) {
            vpnSeterr("vpnLogout, current status can't logout. status:" + vpnQueryStatus());
            Log.info(TAG, "vpnLogout, current status can't logout. status:" + vpnQueryStatus());
            return false;
        }
        AuthController.getInstance().svpnLogout(1);
        //每个登录的条目如果没有提示登出取消的通知栏，则登出条目的时候，置为false
        hasNotify = false;
        return true;
    }

    @Override
    public boolean vpnCancelLogin() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            vpnSeterr("vpnCancel, current thread is not main thread.");
            return false;
        }
        if (!(vpnQueryStatus() == 3 || vpnQueryStatus() == 4)) {
            vpnSeterr("vpnCancel, current status can't cancel. status:" + vpnQueryStatus());
            return false;
        }
        // Status 11 is set before the cancel is sent, so further vpnLogin or vpnCancelLogin calls
        // are refused.
        this.vpnSetStatus(11);
        AuthController.getInstance().doCancelAuth();
        return true;
    }

    @Override
    public boolean vpnQuit() {
        AuthController.quit();
        L3vpnController.quit();
        instance = null;
        return true;
    }

    /**
     * Needs main thread and status 5; the handler calls it after a successful auth when no
     * permission prompt is needed.
     */
    @Override
    public boolean vpnL3vpnStart() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            vpnSeterr("vpnL3vpnStart, current thread is not main thread.");
            return false;
        }

        if (vpnQueryStatus() != 5) {
            vpnSeterr("vpnL3vpnStart, current status can't start l3vpn service. status:" + vpnQueryStatus());
            return false;
        }

        L3vpnController.getInstance().onL3vpn();
        return true;
    }

    /**
     * Posts an MSG_AUTH_RESULT_CALLBACK message with the given result and type; does nothing if no
     * handler exists yet.
     */
    private static void vpnCallback(int result, int authType) {
        Handler handler = mHandler;
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = GarsadexL3vpnAuth.MSG_AUTH_RESULT_CALLBACK;
            msg.arg1 = result;
            msg.arg2 = authType;
            handler.sendMessage(msg);
        }
    }

    /**
     * Stops the service through an intent limited to this app's package, as service intents must
     * be explicit on Android 5.0 and later. Returns without acting if the Activity has been
     * collected.
     */
    private void initServiceStatus()
    {
        Intent intent = new Intent("com.garsadex.ssl.l3vpn.service.EasyappSvpnService");
        Activity activity = mActivity.get();
        if(null == activity)
        {
            Log.info(TAG, "initServiceStatus WeakReference get null");
            return;
        }
        intent.setPackage(activity.getPackageName());
        activity.getApplicationContext().stopService(intent);
    }

    @Override
    public void vpnSeterr(String errmsg) {
        mLastError = errmsg;
        Log.warn(TAG, "Last Error: " + errmsg);
    }

    @Override
    public String vpnGeterr() {
        return mLastError;
    }



    @Override
    public String vpnGetSdkVersion() {
        GarsadexAuthForward mSFAuthForward = GarsadexAuthForward.getInstance();
        return mSFAuthForward.vpnGetVersion();
    }

    /**
     * Public and unchecked: any int is stored, and the gates in the other methods compare against
     * it.
     */
    public void vpnSetStatus(int status) {
        mStatus = status;
        Log.info(TAG, "Status change: " + status);
    }

    @Override
    public int vpnQueryStatus() {
        return mStatus;
    }

    @Override
    public int vpnGetRndCode() {
        return AuthController.getInstance().doGetRndCode();
    }

    /**
     * Only request code 1, the VpnService permission prompt, is handled. Approval sets status 5,
     * starts the tunnel and sends the (2, 17) the handler held back; refusal sets status 2, logs
     * out and sends (-1, 17).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode) {

        IVpnDelegate delegate = null;
        synchronized (this) {
            delegate = mDelegate.get();
        }

        if(delegate == null){
            Log.info(TAG, "onActivityResult WeakReference get null");
        }

        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    vpnSetStatus(5);
                    Log.error(TAG, "To grant the right to use VpnService success");
                    L3vpnController.getInstance().onL3vpn();

                    if(delegate != null){
                        delegate.vpnCallback(2, 17);
                    }
                } else {
                    vpnSetStatus(2);
                    Log.error(TAG, "To grant the right to use VpnService failed， logout...");
                    vpnSeterr("To grant the right to use VpnService failed");
                    AuthController.getInstance().svpnLogout(1);

                    if(delegate != null){
                        delegate.vpnCallback(-1, 17);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * A null delegate is rejected and the previous one kept; the reference is weak, so the caller
     * must keep the delegate alive.
     */
    @Override
    public boolean setDelegate(IVpnDelegate delegate) {
        if(null == delegate){
            return false;
        }
        synchronized (this) {
            mDelegate = new WeakReference(delegate);
        }
        return true;
    }

    /**
     * Returns null when no delegate was set or it has been garbage-collected.
     */
    @Override
    public IVpnDelegate getDelegate() {
        IVpnDelegate delegate = null;
        if(mDelegate != null){
            synchronized (this) {
                delegate = mDelegate.get();
            }
        }
        return delegate;
    }


    @Override
    public boolean vpnLogoutInTime() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            vpnSeterr("vpnLogout, current thread is not main thread.");
            return false;
        }

        vpnSetStatus(6);
        AuthController.getInstance().svpnLogoutInTime(1);
        //每个登录的条目如果没有提示登出取消的通知栏，则登出条目的时候，置为false
        hasNotify = false;

        return true;
    }


    @Override
    public String getSmsPhoneNum() {
        return SmsAuth.getPhoneNum();
    }

    @Override
    public String getSmsCountDown() {
        return SmsAuth.getCountNum();
    }

    /**
     * Reads the stored "twfid.twfid" setting and returns it encrypted by Crypto rather than in
     * plain form.
     */
    @Override
    public String getTwfid() {
        String twfid = (String) SettingManager.getInstance().get("twfid.twfid");
        Crypto crypto = new Crypto("YOUR_CRYPTO_KEY");
        return crypto.encrypt(twfid);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * Reads the PAST_AUTH_EMM cookie for the gateway URL that vpnInit stored as global_host.
     */
    @Override
    public String getPastAuthEmm() {
        SettingManager settings = SettingManager.getInstance();
        String realLine = (String) settings.getGlobalValue("global_host");
        String pastAuthEmm=new HttpConnect().getCookie(realLine,"PAST_AUTH_EMM");
        return pastAuthEmm;
    }


    @Override
    public String getLocalRclist(boolean saveRclist) {
        String rcStr = DataManager.getInstance().getLocalRclist(saveRclist);
        return rcStr;
    }


    /**
     * Sends the stored old and new passwords as a synchronous POST on the calling thread. A null
     * or empty reply counts as "-1"; the reply is trimmed and CR and LF are removed, and only an
     * all-digit result such as "0\r\n" becoming "0" replaces the stored password and returns 0.
     * "-1" fails the digit test, so it also returns -1.
     */
    public int changePassword() {
        Map<String, String> params = new HashMap<>();
        String priPasswd = this.mParams.get("NamePasswordAuth.password");
        String newPasswd = this.mParams.get("NamePasswordAuth.password.new");
        params.put("pripsw", priPasswd);
        params.put("newpsw", newPasswd);
        String result =  (String) DataManager.getInstance().request("/por/changepwd.csp?cknote=0&type=cs", params, "POST");
        if (result == null || result.equals("")){
            result = "-1";
        }
        Log.info(TAG,"changePassword="+result);
        //调用trim 清楚首尾空格以及制表符换算符
        String realResult = result.trim().replaceAll("\\r","").replaceAll("\\n","");
        // A digit string beyond int range passes this test but makes parseInt throw
        // NumberFormatException.
        boolean isMatch = realResult.matches("^\\d+$");
        if (isMatch){
            setLoginParam("NamePasswordAuth.password",newPasswd);
            setLoginParam("NamePasswordAuth.password.new","");
            return Integer.parseInt(realResult);
        }
        return -1;
    }
}
