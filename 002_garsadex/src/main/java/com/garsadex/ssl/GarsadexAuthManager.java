/*
 * Drives VPN login for an Android app as a single shared instance. A start*Login call checks its
 * inputs, initializes the native auth object mSFAuth with this class as its delegate, stores
 * credentials as named login parameters, then runs line selection and initializes the VPN against
 * the address it picks. Results come back through vpnCallback, which either starts authentication
 * with the stored login type, asks the app for another factor through onLoginProcess, polls the
 * L3VPN tunnel until it answers, or reports failure. The do*Auth methods supply that next factor
 * and resubmit. Listener calls are posted to the main thread, with at most one login result per
 * attempt, and in BYPASS mode the login methods report success at once while many other methods
 * return early.
 */
package com.garsadex.ssl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.common.EnumHelperUtil;
import com.garsadex.ssl.common.ErrorCode;
import com.garsadex.ssl.common.ReasonCode;
import com.garsadex.ssl.common.SFError;
import com.garsadex.ssl.common.Values;
import com.garsadex.ssl.common.VpnCommon;
import com.garsadex.ssl.l3vpn.service.AppStore;
import com.garsadex.ssl.l3vpn.service.DTGarsadexTunnelSocket;
import com.garsadex.ssl.l3vpn.service.VpnServiceManager;
import com.garsadex.ssl.l3vpn.service.VpnStatus;
import com.garsadex.ssl.service.auth.AuthNativesManager;
import com.garsadex.ssl.service.line.LineResult;
import com.garsadex.ssl.service.line.LineSelectionTask;
import com.garsadex.ssl.service.line.SelectLineCallback;
import com.garsadex.ssl.service.netmonitor.NetworkHelper;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves as the SelectLineCallback for the line-selection task started in startVpnLine, and as the
 * IVpnDelegate that vpnModeInit hands to mSFAuth.init. Through that delegate it receives
 * vpnCallback, vpnRndCodeCallback and vpnStatusCallback.
 */
public class GarsadexAuthManager implements SelectLineCallback, IVpnDelegate {

    /**
     * Created eagerly when the class loads, so every getInstance call returns the same object and
     * its per-login fields are shared by all callers.
     */
    private static final GarsadexAuthManager INSTANCE = new GarsadexAuthManager();
    /**
     * 认证线程
     */
    public static final ExecutorService VPN_AUTH_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
    //切换到主线程的handler
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final String TAG = "GarsadexAuthManager";

    /**
     * Message for the SFException thrown when a login or auth call finds no live
     * LoginResultListener.
     */
    private static final String EXCEPTION_LOGIN_RESULT_LISTENER = "LoginResultListener should not be null.";
    private static final String EXCEPTION_RAND_CODE_LISTENER = "RandCodeListener should not be null.";
    private static final String EXCEPTION_STATUS_CHANGE_LISTENER = "StatusChangeListener should not be null.";
    /**
     * Port used by vpnAddressInit when the VPN URL has no explicit port. URL.getPort returns -1 in
     * that case.
     */
    private static final int DEFAULT_PORT = 443;
    public static String SDK_JAVA_VERSION = "M7.6.3_01_JAVA_18";

    /**
     * Upper bound on tunnel probes in one polling cycle. When the count reaches it, onPostExecute
     * treats the tunnel as online.
     */
    private static final int DETECT_TUNNEL_MAX_COUNT = 100;
    /**
     * Pause in milliseconds between one failed tunnel probe and the next.
     */
    private static final int DETECT_TUNNEL_DEFAULT_DELAY_MILLIS = 100;
    /**
     * Counts probes in the current polling cycle. It is static, is read and written in
     * onPostExecute on the main thread, and returns to 0 only when a cycle ends as online.
     */
    private static int mCurrentDetectTunnelCount = 0;

    public static GarsadexAuthManager getInstance() {
        return INSTANCE;
    }

    /**
     * The last status given to status listeners, shared by notifyStatusChanged and
     * notifyTunnelStatusChanged. Each method notifies only when its new status differs from this
     * one, so a repeated status is not sent twice.
     */
    private static IConstants.VPNStatus sVpnStatus = IConstants.VPNStatus.VPNOFFLINE;

    /**
     * Held weakly, so the app must keep its own strong reference to the listener. Once it is
     * collected, the start and do methods throw SFException and the send methods drop their
     * message with a warning.
     */
    private WeakReference<LoginResultListener> mLoginResultListener = null;
    private WeakReference<RandCodeListener> mRandCodeListener = null;
    /**
     * Set by each start*Login method before startVpnLine reads it. The do*Auth methods and
     * vpnLogout also use it for the network check and for stopping the monitor.
     */
    private Application mApplication = null;
    private GarsadexAuth mSFAuth = null;
    /**
     * One-shot flag for each attempt. Every start and do method clears it, and the first posted
     * success, failure or process message to run sets it, so any later message from the same
     * attempt is dropped.
     */
    private boolean mIsCallBacked = false;
    private int mLogLevel = android.util.Log.INFO;
    /**
     * Set to BYPASS by initSdkMode or enableByPassMode. No method in this class sets it back to
     * COMMON.
     */
    private IConstants.SdkMode mSdkMode = IConstants.SdkMode.COMMON;
    /**
     * Full URL string of the requested VPN address, written by dealVPNAddress and passed to
     * saveSelectInfo as the key for the selected line.
     */
    private String mAddress = "";
    private String mHostStr = "";

    private GarsadexAuthManager() {
        // Holds the native auth singleton, which every login, query and logout call in this class
        // goes through.
        mSFAuth = GarsadexAuth.getInstance();
    }

    /**
     * Auth type of the first step of the current login. vpnCallback replays it with doVPNAuth once
     * VPN init succeeds, and again after a graphic code step in a login that is not a password
     * login.
     */
    private int mLoginType = AUTH_TYPE_NONE;

    /**
     * VPN_MODE_EASYAPP or VPN_MODE_L3VPN. It decides whether an AUTH_TYPE_NONE success reports
     * login success at once or waits for the tunnel.
     */
    private int mVPNMode = VPN_MODE_L3VPN;
    /**
     * Timeout in seconds, sent to the native layer as the Auth.Connect.timeout parameter when a
     * start method calls initCommonParams.
     */
    private int mAuthConnectTimeOut = AUTH_CONNECT_DEFAULT_TIME_OUT;

    /**
     * Password from the latest password login. The one-argument doRenewPasswordAuth compares the
     * new password against it.
     */
    private String mUserPassword = null;
    private String mDefaultLanguage = "zh_CN";
    /**
     * Goes to the native layer and to SettingManager in initCommonParams. Only disableAutoLogin
     * changes it, and only to true.
     */
    private boolean mAutoLoginOff = false;

    /**
     * Sets the login result listener.
     *
     * @param loginResultListener Login result listener, user needs to implement this listener to deal with VPN
     *                            authentication process.You should set the listener, see {@link LoginResultListener}.
     * @return the login result listener
     * @throws SFException the sf exception
     */
    public GarsadexAuthManager setLoginResultListener(LoginResultListener loginResultListener) throws SFException {
        // A null listener throws here, so an existing listener is never replaced with null.
        if (loginResultListener == null) {
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }
        // Wrapped weakly, so setting a listener does not keep an Activity that implements it
        // alive.
        this.mLoginResultListener = new WeakReference<>(loginResultListener);
        return this;
    }

    /**
     * Sets rand code listener.
     *
     * @param randCodeListener Rand code listener, you need to implement this listener when using the graphic verification code for authentication.
     * @return the rand code listener
     * @throws SFException the sf exception
     */
    public GarsadexAuthManager setRandCodeListener(RandCodeListener randCodeListener) throws SFException {
        if (randCodeListener == null) {
            throw new SFException(EXCEPTION_RAND_CODE_LISTENER);
        }
        this.mRandCodeListener = new WeakReference<>(randCodeListener);
        return this;
    }

    /**
     * Sets device language.
     *
     * @param language Device language with default Chinese, can be modified,
     *                 in order to make the remote authentication interface responsively display the same language to device.
     *                 enum value {@link IConstants.DeviceLanguage}
     * @return the device language
     */
    public GarsadexAuthManager setDeviceLanguage(IConstants.DeviceLanguage language) {
        // A null language falls back to zh_CN instead of failing.
        if (language == null) {
            Log.warn(TAG, "Language param is null.");
            mDefaultLanguage = "zh_CN";
        } else {
            // Only ENGLISH maps to en_US. Every other enum value ends up as zh_CN.
            switch (language) {
                case ENGLISH:
                    mDefaultLanguage = "en_US";
                    break;
                default:
                    mDefaultLanguage = "zh_CN";
                    break;
            }
        }
        // Switches the localized strings that Values.strings returns, which are the texts used in
        // changePassword results and in the auth-failure checks in vpnCallback. initCommonParams
        // reads mDefaultLanguage only when a login starts, so the language should be set before
        // then.
        Values.initStringsLanguage(mDefaultLanguage);
        return this;
    }

    /**
     * Sets auth connect time out.
     *
     * @param authConnectTimeOut Time out, unit: second
     * @return the auth connect time out
     */
    public GarsadexAuthManager setAuthConnectTimeOut(int authConnectTimeOut) {
        // Values of zero or less fall back to the default. For example, -5 gives
        // AUTH_CONNECT_DEFAULT_TIME_OUT and 30 is later sent as the string "30".
        if (authConnectTimeOut <= 0) {
            mAuthConnectTimeOut = AUTH_CONNECT_DEFAULT_TIME_OUT;
        } else {
            mAuthConnectTimeOut = authConnectTimeOut;
        }
        return this;
    }

    /**
     * Sets log level.
     *
     * @param logLevel Log level, set sdk log level, default level: info
     * @return the log level
     */
    public GarsadexAuthManager setLogLevel(IConstants.LogLevel logLevel) {
        if (logLevel == null) {
            mLogLevel = android.util.Log.INFO;
        } else {
            // Null or any unlisted level gives INFO. FATAL maps to android.util.Log.ASSERT, the
            // highest Android priority.
            switch (logLevel) {
                case WARN:
                    mLogLevel = android.util.Log.WARN;
                    break;
                case ERROR:
                    mLogLevel = android.util.Log.ERROR;
                    break;
                case FATAL:
                    mLogLevel = android.util.Log.ASSERT;
                    break;
                default:
                    mLogLevel = android.util.Log.INFO;
                    break;
            }
        }
        return this;
    }

    /**
     * Add allowed L3VPN apps the GarsadexAuthManager.
     *
     * @param packagesList The package name list of the apps you allowed to use EasyApp mode
     * @return the GarsadexAuthManager
     */
    public GarsadexAuthManager addAllowedL3VPNApps(List<String> packagesList) {
        // Adds the listed package names to the AppStore allow list. The list is handed over as
        // given.
        AppStore.getInstance().addWhiteAppList(packagesList);
        return this;
    }

    /**
     * Disable the auto login cancel when finish the login page.
     *
     * @return the GarsadexAuthManager
     */
    public GarsadexAuthManager disableAutoLogin() {
        // The flag reaches the native layer only at the next initCommonParams, that is, at the
        // next start*Login call.
        this.mAutoLoginOff = true;
        return this;
    }

    /**
     * Gets log level.
     *
     * @return log level
     */
    protected int getLogLevel() {
        return this.mLogLevel;
    }

    /**
     * 获取飞越VPN需要的session
     *
     * @return 飞越VPN需要该session字符串进行初始化。
     */
    public String getSession() {
        // Returns the native twfid, or an empty string in BYPASS mode or when the native value is
        // null, so callers never receive null.
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            return "";
        }
        String session = mSFAuth.getTwfid();
        return session == null ? "" : session;
    }

    /**
     * 切换VPN需要的模式。
     */
    public void changeVpnMode(int mode) {
        this.mVPNMode = mode;
    }

    /**
     * 获取VPN模式
     *
     * @return VPN模式。
     * @see IConstants.VPNMode
     */
    public int getVpnMode() {
        return mVPNMode;
    }

    /**
     * 调用startActivityForResult()方法后的回调函数中调用该方法。
     *
     * @param requestCode   onActivityResult 的 requestCode。
     * @param resultCode onActivityResult 的 resultCode。
     */
    public void onActivityResult(final int requestCode, final int resultCode) {
        if (mSdkMode == IConstants.SdkMode.BYPASS)
            return;

        // Forwards the activity result to the native auth object. The app calls this from its own
        // onActivityResult.
        mSFAuth.onActivityResult(requestCode, resultCode);
    }

    /**
     * 重新获取短信验证码
     *
     * @return 获取结果
     */
    public SmsMessage reacquireSmsCode() {
        // In BYPASS mode an empty SmsMessage comes back rather than null, so callers can tell
        // bypass from a failed request.
        if (mSdkMode == IConstants.SdkMode.BYPASS)
            return new SmsMessage();

        final int result = mSFAuth.vpnRegetSmsCodeBlock();
        // Any non-zero result from the blocking native request gives null. On 0, the message holds
        // the phone number and countdown that the native layer now reports.
        if (result != 0) {
            return null;
        }

        return (SmsMessage) getAuthMessage(AUTH_TYPE_SMS);
    }

    /**
     * 重新获取图片验证码
     */
    public void reacquireRandCode() {

        if (mSdkMode == IConstants.SdkMode.BYPASS)
            return;

        int isSuccess = GarsadexAuth.getInstance().vpnGetRndCode();
        // Only -1 is logged as a failure. Any other return value is taken as accepted.
        if (isSuccess == -1) {
            Log.warn(TAG, "reacquire rand code fail.");
        }
    }

    /**
     * 添加连接状态变更监听器
     *
     * @param listener 监听器
     * @return the GarsadexAuthManager
     * @throws SFException the sf exception
     */
    public GarsadexAuthManager addStatusChangedListener(final OnStatusChangedListener listener) throws SFException {
        // The BYPASS check comes before the null check, so in BYPASS mode a null listener returns
        // without throwing.
        if (mSdkMode == IConstants.SdkMode.BYPASS)
            return this;

        if (listener == null) {
            throw new SFException(EXCEPTION_STATUS_CHANGE_LISTENER);
        }
        StatusChangeManager.getInstance().addStatusChangedListener(listener);
        return this;
    }

    /**
     * 删除状态改变监听器
     *
     * @param listener 监听器
     * @return the GarsadexAuthManager
     * @throws SFException the sf exception
     */
    public GarsadexAuthManager removeStatusChangedListener(final OnStatusChangedListener listener) throws SFException {
        if (mSdkMode == IConstants.SdkMode.BYPASS)
            return this;

        if (listener == null) {
            throw new SFException(EXCEPTION_STATUS_CHANGE_LISTENER);
        }
        StatusChangeManager.getInstance().removeStatusChangedListener(listener);
        return this;
    }

    /**
     * 清楚所有状态变更监听器
     *
     * @return the GarsadexAuthManager
     */
    public GarsadexAuthManager clearStatusChangedListener() {
        if (mSdkMode == IConstants.SdkMode.BYPASS)
            return this;

        StatusChangeManager.getInstance().clearStatusChangedListener();
        return this;
    }

    /**
     * 查询VPN状态
     *
     * @return VPN状态，参考《用户手册》中“状态码”章节。
     * @see IConstants.VPNStatus
     */
    public IConstants.VPNStatus queryStatus() {

        if (mSdkMode == IConstants.SdkMode.BYPASS)
            return IConstants.VPNStatus.VPNOFFLINE;

        // Anything other than VPN_STATUS_ONLINE, including intermediate native states, is reported
        // as VPNOFFLINE, so this method returns only those two values.
        if (mSFAuth.queryVpnStatus() == VPN_STATUS_ONLINE) {
            return IConstants.VPNStatus.VPNONLINE;
        } else {
            return IConstants.VPNStatus.VPNOFFLINE;
        }
    }

    /**
     * 修改用户密码（用于非强制修改密码要求）。
     *
     * @param oldPassword 旧密码。
     * @param newPassword 新密码。
     * @return 修改密码错误信息，参考《用户手册》中“Error Code”章节。
     */
    public ChangePasswordResult changePassword(String oldPassword, String newPassword) {
        // In BYPASS mode this object goes back untouched, with whatever defaults
        // ChangePasswordResult has, because isSuccess is not set until the next step.
        ChangePasswordResult changePasswordResult = new ChangePasswordResult();

        if (mSdkMode == IConstants.SdkMode.BYPASS)
            return changePasswordResult;

        changePasswordResult.isSuccess = false;

        // The checks run in a fixed order: offline, then null, then same password. An offline call
        // with null passwords therefore reports CHANGE_PASSWORD_ILLEGAL.
        if (queryStatus() == IConstants.VPNStatus.VPNOFFLINE) {
            changePasswordResult.resultStr = Values.strings.CHANGE_PASSWORD_ILLEGAL;
            return changePasswordResult;
        }

        if (oldPassword == null || newPassword == null) {
            changePasswordResult.resultStr = Values.strings.CHANGE_PASSWORD_VALUE_EMPTY;
            return changePasswordResult;
        }

        // Identical passwords are rejected locally. For example, old "a" and new "a" never reach
        // the native call.
        if (TextUtils.equals(oldPassword, newPassword)) {
            changePasswordResult.resultStr = Values.strings.CHANGE_PASSWORD_NEW_PASSWORD_SAME_AS_OLD;
            return changePasswordResult;
        }

        changePasswordResult = mSFAuth.changePassword(oldPassword, newPassword);
        return changePasswordResult;
    }

    /**
     * 密码认证
     *
     * @param application     Application.
     * @param activity        Activity.
     * @param vpnMode         VPN模式，取值范围参考《用户手册》中“VPN模式”章节，如果输入错误参考《用户手册》中“Error Code”章节。
     * @param vpnAddress      VPN地址，VPN服务器域名或者IP地址。
     * @param userName        用户名。
     * @param userPassword    用户密码。
     * @throws SFException the sf exception
     */
    public void startPasswordAuthLogin(Application application, Activity activity, IConstants.VPNMode vpnMode, URL vpnAddress,
                                       String userName, String userPassword) throws SFException {
        // Passing a new Throwable records the caller's stack trace in the log, showing where the
        // login was started from.
        Log.info(TAG, "startPasswordAuthLogin invoked", new Throwable());

        // Clears the one-shot flag before anything can send a result, so this attempt can report
        // one outcome even if an earlier attempt already did.
        mIsCallBacked = false;
        // Must run before the BYPASS check below, because it is what can switch mSdkMode to BYPASS
        // for an encapsulated app.
        initSdkMode(application);
        // Clears stored ticket data, so a later ticket login cannot reuse a ticket from an earlier
        // session once a credential login has begun.
        clearTicketInfo();
        // This check throws, but the failures below are reported through the listener, because
        // without a listener there is nowhere to send them.
        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        // In BYPASS mode success is posted at once and no native init, line selection or auth
        // takes place.
        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            sendSuccessMessage();

            return;
        }

        // A null Application, Activity, mode or URL is reported as SF_ERROR_URL_INVALID.
        if (!checkVPNInitParameters(application, activity, vpnMode) || vpnAddress == null) {
            sendFailedMessage(ErrorCode.SF_ERROR_URL_INVALID, SFError.getErrorDesc(ErrorCode.SF_ERROR_URL_INVALID));
            return;
        }
        if (TextUtils.isEmpty(userName) || userPassword == null) {
            sendFailedMessage(ErrorCode.SF_ERROR_PASSWOR_INVALID,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_PASSWOR_INVALID));
            return;
        }

        // Checked before any native init, so an offline device fails fast without a line-selection
        // round trip.
        if (!NetworkHelper.isNetworkConnected(application.getApplicationContext())) {
            Log.info(TAG, "Network is not enable.");
            sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID, SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
            return;
        }

        // vpnModeInit sets mVPNMode and binds this object as mSFAuth's delegate. Both must happen
        // before the login parameters are set and before callbacks can arrive.
        try {
            //初始化VPN类型
            vpnModeInit(application, activity, vpnMode);
        } catch (SFException e) {
            Log.error(TAG, Log.getExceptionContent(e));
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_INIT_ERROR,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_INIT_ERROR));
            return;
        }
        //设置初始化参数
        initCommonParams();

        //将用户名用户密码传入C层
        mSFAuth.setLoginParam("NamePasswordAuth.name", userName);
        // The name and password travel as named parameters read by the native layer. vpnLogin is
        // called later with mLoginType and uses them.
        mSFAuth.setLoginParam("NamePasswordAuth.password", userPassword);
        // Recorded so that vpnCallback can start this auth type once VPN init succeeds.
        mLoginType = AUTH_TYPE_PASSWORD;
        mApplication = application;
        // Kept so that the one-argument doRenewPasswordAuth can reject a new password equal to
        // this one.
        mUserPassword = userPassword;

        // dealVPNAddress also stores the host and full URL in fields. startVpnLine then runs line
        // selection on the address, and the flow continues asynchronously in onSelectLineSuccess
        // or onSelectLineFailed.
        String address = dealVPNAddress(vpnAddress);
        //这里异步进行选路和VPN初始化操作
        //所有与界面相关操作，需要调回主线程执行
        startVpnLine(address);

    }

    /**
     * 证书认证
     *
     * @param application Application.
     * @param activity Activity.
     * @param vpnMode VPN模式。
     * @param vpnAddress VPN地址。
     * @param certificatePath Cert path 证书路径。
     * @param certificatePassword Cert path 证书密码。
     * @throws SFException the sf exception
     */

    public void startCertificateAuthLogin(Application application, Activity activity, IConstants.VPNMode vpnMode, URL vpnAddress,
                                          String certificatePath, String certificatePassword) throws SFException {

        // Follows the same steps as startPasswordAuthLogin, but stores a PKCS#12 file path and its
        // password instead of a user name and password.
        Log.info(TAG, "startCertificateAuthLogin invoked", new Throwable());
        mIsCallBacked = false;
        initSdkMode(application);
        clearTicketInfo();
        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        if (mSdkMode == IConstants.SdkMode.BYPASS) {
            sendSuccessMessage();

            return;
        }

        if (!checkVPNInitParameters(application, activity, vpnMode) || vpnAddress == null) {
            sendFailedMessage(ErrorCode.SF_ERROR_URL_INVALID, SFError.getErrorDesc(ErrorCode.SF_ERROR_URL_INVALID));
            return;
        }
        // A null password is rejected, but an empty one is accepted. A missing path, null or
        // empty, is rejected.
        if (TextUtils.isEmpty(certificatePath) || certificatePassword == null) {
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
            return;
        }

        if (!NetworkHelper.isNetworkConnected(application.getApplicationContext())) {
            Log.info(TAG, "Network is not enable.");
            sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID, SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
            return;
        }

        try {
            vpnModeInit(application, activity, vpnMode);
        } catch (SFException e) {
            Log.error(TAG, Log.getExceptionContent(e));
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_INIT_ERROR,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_INIT_ERROR));
            return;
        }
        //设置初始化参数
        initCommonParams();

        // The certificate file path is passed on as given. This class does not check that the file
        // exists or can be read.
        mSFAuth.setLoginParam("CertAuth.Certs.P12File", certificatePath);
        mSFAuth.setLoginParam("CertAuth.Certs.PassWord", certificatePassword);
        mLoginType = AUTH_TYPE_CERTIFICATE;
        mApplication = application;
        String address = dealVPNAddress(vpnAddress);
        //这里异步进行选路和VPN初始化操作
        //所有与界面相关操作，需要调回主线程执行
        startVpnLine(address);
    }

    /**
     * session（twfid）认证
     *  @param application     Application.
     *  @param activity        Activity.
     *  @param vpnMode         VPN模式
     *  @param vpnAddress      VPN地址，VPN服务器IP地址或者域名。
     * @param session session
     */
    public void startSessionAuthLogin(Application application, Activity activity, IConstants.VPNMode vpnMode, URL vpnAddress,
                                      String session) throws SFException {
        // Unlike the password and certificate methods, this one logs no call stack. Apart from
        // that it follows the same steps, with the session string as the only credential.
        mIsCallBacked = false;
        initSdkMode(application);
        clearTicketInfo();
        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        if(mSdkMode == IConstants.SdkMode.BYPASS)
        {
            sendSuccessMessage();
            return;
        }

        if (!checkVPNInitParameters(application, activity, vpnMode) || (vpnAddress == null)) {
            sendFailedMessage(ErrorCode.SF_ERROR_URL_INVALID, SFError.getErrorDesc(ErrorCode.SF_ERROR_URL_INVALID));
            return;
        }
        // A null or empty session is reported as SF_ERROR_AUTH_PARAM_EMPTY before the network
        // check.
        if(TextUtils.isEmpty(session)) {
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
            return;
        }

        if (!NetworkHelper.isNetworkConnected(application.getApplicationContext())) {
            Log.info(TAG, "Network is not enable.");
            sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID, SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
            return;
        }

        try {
            vpnModeInit(application, activity, vpnMode);
        } catch (SFException e) {
            Log.error(TAG, Log.getExceptionContent(e));
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_INIT_ERROR,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_INIT_ERROR));
            return;
        }

        //设置初始化参数
        initCommonParams();

        // The session goes to the native layer as the twfid, which is the same value getSession
        // returns after a login.
        mSFAuth.setLoginParam("TwfidAuth.twfid", session);
        mLoginType = AUTH_TYPE_SESSION;
        mApplication = application;

        String address = dealVPNAddress(vpnAddress);
        startVpnLine(address);
    }

    /**
     * DingTalk扫码认证
     *
     * @param application Application.
     * @param activity Activity.
     * @param vpnMode VPN模式
     * @param vpnAddress VPN地址，VPN服务器IP地址或者域名。
     * @param code code，通过钉钉扫码登录之后获取到的参数
     */
    public void startDingTalkCodeAuthLogin(Application application, Activity activity, IConstants.VPNMode vpnMode, URL vpnAddress,
                                      String code) throws SFException {

        // Follows the same steps as startSessionAuthLogin. The credential is a one-time code
        // obtained from an external scan login.
        mIsCallBacked = false;
        initSdkMode(application);
        clearTicketInfo();
        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        if(mSdkMode == IConstants.SdkMode.BYPASS)
        {
            sendSuccessMessage();
            return;
        }

        if (!checkVPNInitParameters(application, activity, vpnMode) || (vpnAddress == null)) {
            sendFailedMessage(ErrorCode.SF_ERROR_URL_INVALID, SFError.getErrorDesc(ErrorCode.SF_ERROR_URL_INVALID));
            return;
        }
        // A null or empty code is reported as SF_ERROR_AUTH_PARAM_EMPTY.
        if(TextUtils.isEmpty(code)) {
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
            return;
        }

        if (!NetworkHelper.isNetworkConnected(application.getApplicationContext())) {
            Log.info(TAG, "Network is not enable.");
            sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID, SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
            return;
        }

        try {
            vpnModeInit(application, activity, vpnMode);
        } catch (SFException e) {
            Log.error(TAG, Log.getExceptionContent(e));
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_INIT_ERROR,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_INIT_ERROR));
            return;
        }

        //设置初始化参数
        initCommonParams();

        // Stored under CodeAuth.code, and mLoginType becomes AUTH_TYPE_CODE, which vpnCallback
        // replays after init.
        mSFAuth.setLoginParam("CodeAuth.code", code);
        mLoginType = AUTH_TYPE_CODE;
        mApplication = application;

        String address = dealVPNAddress(vpnAddress);
        startVpnLine(address);
    }

    /**
     * ticket认证
     *
     * @param application Application.
     * @param activity Activity.
     * @param vpnMode VPN模式。
     */
    public void startTicketAuthLogin(Application application, Activity activity, IConstants.VPNMode vpnMode) throws SFException {

        // clearTicketInfo is not called here. The ticket code and VPN address are read from
        // TicketAuthManager further down.
        mIsCallBacked = false;
        initSdkMode(application);
        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        if(mSdkMode == IConstants.SdkMode.BYPASS)
        {
            sendSuccessMessage();
            return;
        }

        // Initializes TicketAuthManager with the application before ticketAuthAvailable asks it
        // whether a ticket login is possible.
        TicketAuthManager.getInstance().init(application);

        // A missing ticket is reported as SF_ERROR_URL_INVALID, the same code used for bad init
        // parameters.
        if (!checkVPNInitParameters(application, activity, vpnMode) || !ticketAuthAvailable(application)) {
            Log.info(TAG, "ticket auth invalid");
            sendFailedMessage(ErrorCode.SF_ERROR_URL_INVALID, SFError.getErrorDesc(ErrorCode.SF_ERROR_URL_INVALID));
            return;
        }

        if (!NetworkHelper.isNetworkConnected(application.getApplicationContext())) {
            Log.info(TAG, "Network is not enable.");
            sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID, SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
            return;
        }

        try {
            //初始化VPN类型
            vpnModeInit(application, activity, vpnMode);
        } catch (SFException e) {
            // In this method a vpnModeInit failure is reported as SF_ERROR_AUTH_PARAM_EMPTY, not
            // SF_ERROR_AUTH_INIT_ERROR as in the other start methods.
            Log.error(TAG, Log.getExceptionContent(e));
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
            return;
        }

        // Both values come from the ticket store. The address has no URL object yet, so it is
        // normalized and parsed below.
        String ticketCode = TicketAuthManager.getInstance().getTicketCode();
        String vpnAddress = TicketAuthManager.getInstance().getVpnAddress();

        //设置初始化参数
        initCommonParams();

        mSFAuth.setLoginParam("auth.ticket.key", ticketCode);
        mLoginType = AUTH_TYPE_TICKET;
        mApplication = application;

        if (!vpnAddress.startsWith("https://") && !vpnAddress.startsWith("http://")) {
            vpnAddress = String.format(Locale.getDefault(), "https://%s", vpnAddress);
        }
        // A MalformedURLException here ends the attempt with SF_ERROR_AUTH_INIT_ERROR before line
        // selection starts.
        URL vpnUrl = null;
        try {
            vpnUrl = new URL(vpnAddress);
        } catch (MalformedURLException e) {
            Log.error(TAG, "vpn address invalid");
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_INIT_ERROR,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_INIT_ERROR));
            return;
        }

        String address = dealVPNAddress(vpnUrl);
        //这里异步进行选路和VPN初始化操作
        //所有与界面相关操作，需要调回主线程执行
        startVpnLine(address);
    }

    /**
     * ticket自动登录是否启用
     *
     * @param activity the activity
     * @return true 成功
     */
    public boolean ticketAuthAvailable(Context activity) {

        // In BYPASS mode this is false, so ticket login is reported as unavailable even when a
        // ticket is stored.
        if (mSdkMode == IConstants.SdkMode.BYPASS)
            return false;

        return TicketAuthManager.getInstance().ticketAuthAvailable(activity);
    }

    /**
     *  用来旁路认证
     */
    public void enableByPassMode() {
        // Takes effect at once for every later call. No method in this class returns mSdkMode to
        // COMMON.
        mSdkMode = IConstants.SdkMode.BYPASS;
    }

    /**
     * 初始化参数
     */
    private void initCommonParams() {
        //设置初始化参数
        mSFAuth.setLoginParam("Auth.Connect.timeout", String.valueOf(mAuthConnectTimeOut));
        // Sends the timeout, auto-login flag and language to the native layer as login parameters.
        // The same flag and language are also stored as global settings through SettingManager.
        mSFAuth.setLoginParam("GarsadexSdk.AutoLogin.Off.Key", String.valueOf(mAutoLoginOff));
        mSFAuth.setLoginParam("Auth.Device.language", mDefaultLanguage);
        SettingManager.getInstance().setGlobalValue("global_auto_login_off", mAutoLoginOff);
        SettingManager.getInstance().setGlobalValue("global_language", mDefaultLanguage);
    }

    /**
     * 初始化sdk运行模式
     */
    private void initSdkMode(Context context) {
        // Only moves the mode to BYPASS for an encapsulated app. For any other app mSdkMode keeps
        // its current value.
        if(VpnCommon.isEncapsulationApp(context))
        {
            mSdkMode = IConstants.SdkMode.BYPASS;
        }
    }

    /**
     * 使用图片验证码认证
     *
     * @param randcode 图片验证码
     * @throws SFException 认证失败
     */
    public void doRandCodeAuth(String randcode) throws SFException {

        // BYPASS returns before the listener check, so no exception is thrown in that mode.
        if (mSdkMode == IConstants.SdkMode.BYPASS)
            return;

        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        mIsCallBacked = false;

        if (TextUtils.isEmpty(randcode)) {
            Log.error(TAG, "the graphic code is not set.");
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
            return;
        }

        // Reads mApplication, so a start*Login call must already have set it. Each do*Auth method
        // has the same precondition.
        if (!NetworkHelper.isNetworkConnected(mApplication.getApplicationContext())) {
            Log.info(TAG, "Network is not enable.");
            sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID, SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
            return;
        }

        // The graphic code is added to the existing name and password parameters. doVPNAuth then
        // submits it as a password login.
        mSFAuth.setLoginParam("NamePasswordAuth.svpn_rand_code", randcode);
        doVPNAuth(AUTH_TYPE_RAND_CODE);
    }

    /**
     * 使用密码认证
     *
     * @param userName     用户名
     * @param userPassword 用户密码
     * @throws SFException 认证失败
     */
    public void doPasswordAuth(String userName, String userPassword) throws SFException {

        if (mSdkMode == IConstants.SdkMode.BYPASS)
            return;

        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        mIsCallBacked = false;

        // A null password is rejected, but an empty one is accepted. An empty user name is
        // rejected.
        if (TextUtils.isEmpty(userName) || userPassword == null) {
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
            return;
        }

        if (!NetworkHelper.isNetworkConnected(mApplication.getApplicationContext())) {
            Log.info(TAG, "Network is not enable.");
            sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID, SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
            return;
        }
        // 用于密码修改
        mUserPassword = userPassword;

        // These overwrite the name and password set by startPasswordAuthLogin, so a retry after a
        // failed password uses the new values.
        mSFAuth.setLoginParam("NamePasswordAuth.name", userName);
        mSFAuth.setLoginParam("NamePasswordAuth.password", userPassword);

        doVPNAuth(AUTH_TYPE_PASSWORD);
    }

    /**
     * 使用证书认证
     *
     * @param certPath     证书路径
     * @param certPassword 证书加密密码
     * @throws SFException 认证失败
     */
    public void doCertificateAuth(String certPath, String certPassword) throws SFException {

        if (mSdkMode == IConstants.SdkMode.BYPASS)
            return;

        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        mIsCallBacked = false;

        // As in startCertificateAuthLogin, an empty certificate password is accepted and only null
        // is rejected.
        if (TextUtils.isEmpty(certPath) || certPassword == null) {
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
            return;
        }

        if (!NetworkHelper.isNetworkConnected(mApplication.getApplicationContext())) {
            Log.info(TAG, "Network is not enable.");
            sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID, SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
            return;
        }

        // Replaces the certificate path and password from the start call before submitting the
        // certificate auth type again.
        mSFAuth.setLoginParam("CertAuth.Certs.P12File", certPath);
        mSFAuth.setLoginParam("CertAuth.Certs.PassWord", certPassword);

        doVPNAuth(AUTH_TYPE_CERTIFICATE);
    }

    /**
     * 使用短信验证码认证
     *
     * @param smsCode 短信验证码
     * @throws SFException 认证失败
     */
    public void doSMSAuth(String smsCode) throws SFException {
        if (mSdkMode == IConstants.SdkMode.BYPASS)
            return;

        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        mIsCallBacked = false;

        if (TextUtils.isEmpty(smsCode)) {
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
            return;
        }

        if (!NetworkHelper.isNetworkConnected(mApplication.getApplicationContext())) {
            Log.info(TAG, "Network is not enable.");
            sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID, SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
            return;
        }

        // The SMS code goes into the Message.Auth.Code parameter and is submitted as
        // AUTH_TYPE_SMS.
        mSFAuth.setLoginParam("Message.Auth.Code", smsCode);
        doVPNAuth(AUTH_TYPE_SMS);
    }

    /**
     * 使用radius认证
     *
     * @param radiusCode Radius验证码
     * @throws SFException 认证失败
     */
    public void doRadiusAuth(String radiusCode) throws SFException {
        if (mSdkMode == IConstants.SdkMode.BYPASS)
            return;

        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        mIsCallBacked = false;

        if (TextUtils.isEmpty(radiusCode)) {
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
            return;
        }

        if (!NetworkHelper.isNetworkConnected(mApplication.getApplicationContext())) {
            Log.info(TAG, "Network is not enable.");
            sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID, SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
            return;
        }
        // The reply to the challenge goes into the Challenge.Auth.Reply parameter and is submitted
        // as AUTH_TYPE_RADIUS.
        mSFAuth.setLoginParam("Challenge.Auth.Reply", radiusCode);
        doVPNAuth(AUTH_TYPE_RADIUS);
    }

    /**
     * 认证Token
     *
     * @param token 用户令牌
     * @throws SFException 认证失败
     */
    public void doTokenAuth(String token) throws SFException {

        if (mSdkMode == IConstants.SdkMode.BYPASS)
            return;

        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        mIsCallBacked = false;

        if (TextUtils.isEmpty(token)) {
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
            return;
        }

        if (!NetworkHelper.isNetworkConnected(mApplication.getApplicationContext())) {
            Log.info(TAG, "Network is not enable.");
            sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID, SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
            return;
        }
        // The token goes into the Token.Auth.Code parameter and is submitted as AUTH_TYPE_TOKEN.
        mSFAuth.setLoginParam("Token.Auth.Code", token);
        doVPNAuth(AUTH_TYPE_TOKEN);
    }

    /**
     * 使用重设密码的用户名和密码认证
     *
     * @param newPassword 用户新密码
     * @throws SFException 认证失败
     */
    public void doRenewPasswordAuth(String newPassword) throws SFException {

        if (mSdkMode == IConstants.SdkMode.BYPASS)
            return;

        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        mIsCallBacked = false;

        // mUserPassword is set only by startPasswordAuthLogin and doPasswordAuth. If neither has
        // run, this reports SF_ERROR_AUTH_PARAM_EMPTY.
        if (mUserPassword == null || newPassword == null) {
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
            return;
        }

        // Compares against the stored login password. For example, if the login used "a", a new
        // password of "a" fails with SF_ERROR_NEW_PASSWORD_SAME_AS_OLD.
        if (TextUtils.equals(mUserPassword, newPassword)) {
            sendFailedMessage(ErrorCode.SF_ERROR_NEW_PASSWORD_SAME_AS_OLD,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_NEW_PASSWORD_SAME_AS_OLD));
            return;
        }

        if (!NetworkHelper.isNetworkConnected(mApplication.getApplicationContext())) {
            Log.info(TAG, "Network is not enable.");
            sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID, SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
            return;
        }
        // Only the new password is set here. The auth type tells the native layer this is the
        // renewal step without an old password argument.
        mSFAuth.setLoginParam("NamePasswordAuth.password.new", newPassword);
        doVPNAuth(AUTH_TYPE_RENEW_PASSWORD);
    }

    /**
     * 使用重设密码的用户名、原密码和新密码认证
     *
     * @param oldPassword  用户原密码
     * @param newPassword  用户新密码
     * @throws SFException 认证失败
     */
    public void doRenewPasswordAuth(String oldPassword, String newPassword) throws SFException {
        if (mSdkMode == IConstants.SdkMode.BYPASS)
            return;

        if (mLoginResultListener == null || mLoginResultListener.get() == null) {
            Log.warn(TAG, "LoginResultListener is null");
            throw new SFException(EXCEPTION_LOGIN_RESULT_LISTENER);
        }

        mIsCallBacked = false;

        // The caller supplies both passwords here, so this overload does not depend on
        // mUserPassword.
        if (oldPassword == null || newPassword == null) {
            sendFailedMessage(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_PARAM_EMPTY));
            return;
        }

        if (TextUtils.equals(oldPassword, newPassword)) {
            sendFailedMessage(ErrorCode.SF_ERROR_NEW_PASSWORD_SAME_AS_OLD,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_NEW_PASSWORD_SAME_AS_OLD));
            return;
        }

        if (!NetworkHelper.isNetworkConnected(mApplication.getApplicationContext())) {
            Log.info(TAG, "Network is not enable.");
            sendFailedMessage(ErrorCode.SF_ERROR_NET_INVALID, SFError.getErrorDesc(ErrorCode.SF_ERROR_NET_INVALID));
            return;
        }

        // Overwrites the stored password parameter with the caller's old password before
        // submitting the renewal.
        mSFAuth.setLoginParam("NamePasswordAuth.password", oldPassword);
        mSFAuth.setLoginParam("NamePasswordAuth.password.new", newPassword);
        doVPNAuth(AUTH_TYPE_RENEW_PASSWORD_WITH_OLDPASSWORD);
    }

    /**
     * 初始化时传入的参数检查
     *
     * @param application Application
     * @param activity Activity
     * @param vpnMode VPN模式
     * @return true 参数有效，false 参数无效
     */
    private boolean checkVPNInitParameters(Application application, Activity activity,
                                           IConstants.VPNMode vpnMode) {
        // The activity is checked for null here, but it reaches the native layer only through
        // vpnModeInit.
        if (application == null || activity == null) {
            Log.error(TAG, "Application or context should not be null.");
            return false;
        }

        if (vpnMode == null) {
            Log.error(TAG, "VPN type is invlid.");
            return false;
        }
        return true;
    }

    /**
     * 初始化VPN类型。
     */
    private void vpnModeInit(Application application, Activity activity,
                             IConstants.VPNMode vpnMode) throws SFException {
        // Any mode other than EASYAPP maps to VPN_MODE_L3VPN. mVPNMode is overwritten on every start, so
        // changeVpnMode lasts only until the next login.
        if (vpnMode == IConstants.VPNMode.EASYAPP) {
            /* 飞越模式 */
            mVPNMode = VPN_MODE_EASYAPP;
        } else {
            mVPNMode = VPN_MODE_L3VPN;
        }
        // 初始化VPN
        mSFAuth.init(application, activity, this, mVPNMode);
    }

    /**
     * 初始化VPN。
     *
     * @param address VPN地址，VPN服务器IP地址或者域名。
     */
    private void vpnAddressInit(String address) {
        URL url = null;
        try {

            if (!address.startsWith("https://") && !address.startsWith("http://")) {
                address = String.format(Locale.getDefault(), "https://%s", address);
            }

            url = new URL(address);
            String hostStr = url.getHost();
            // The host string is turned into a number by VpnCommon.ipToLong before it is handed to
            // vpnInit.
            long host = VpnCommon.ipToLong(hostStr);
            int port = url.getPort() < 0 ? DEFAULT_PORT : url.getPort();
            // On success nothing more happens here. Authentication starts later from vpnCallback
            // when RESULT_VPN_INIT_SUCCESS arrives.
            if (mSFAuth.vpnInit(host, port)) {
                /**VPN初始化成功*/
                return;
            } else {
                // vpnGeterr is logged for diagnosis, but the listener receives the generic
                // SF_ERROR_AUTH_INIT_ERROR text.
                Log.error(TAG, "vpn init fail, error is " + mSFAuth.vpnGeterr());
                sendFailedMessage(ErrorCode.SF_ERROR_AUTH_INIT_ERROR,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_INIT_ERROR));
                return;
            }
        } catch (MalformedURLException e) {
            Log.error(TAG, "Malformed URL Error, ", e);
            sendFailedMessage(ErrorCode.SF_ERROR_ADDRESS_FORMAT,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_ADDRESS_FORMAT));
            return;
        }
    }

    /**
     * 登出VPN。
     */
    public void vpnLogout() {
        if (mSdkMode == IConstants.SdkMode.BYPASS)
            return;

        // The order here is to drop the stored ticket, stop network monitoring, cancel any pending
        // CONNECT line selection, and finally log out natively. Cancelling first keeps a late
        // line-selection success from starting a VPN init after the logout.
        clearTicketInfo();
        // mApplication is null until a start*Login call sets it, so monitoring is stopped only
        // when a login has set it.
        if (null != mApplication) {
            NetworkMonitor.getInstance().stopMonitor(mApplication);
        }
        LineSelectionModel.getInstance().doCancelLineTask(LineSelectionTask.TaskType.CONNECT);
        mSFAuth.vpnLogout();
    }

    @Override
    public void vpnCallback(final int vpnResult, final int authType) {
        if (mSdkMode == IConstants.SdkMode.BYPASS)
            return;

        // The native error number becomes an ErrorCode by matching the enum's value field. The
        // error text is read again and replaced with an empty string when null.
        ErrorCode errorCode = EnumHelperUtil.getByIntegerCode(ErrorCode.class, "value",
                mSFAuth.vpnGetErrorCode());
        String errString = mSFAuth.vpnGeterr() == null ? "" : mSFAuth.vpnGeterr();

        // vpnResult says which stage finished. For auth results, authType says which step comes
        // next: AUTH_TYPE_NONE when done, VPN_TUNNEL_OK when the tunnel is up, or another auth
        // type that the user must supply.
        switch (vpnResult) {
            case RESULT_VPN_INIT_SUCCESS:
                /* VPN初始化成功 */
                Log.info(TAG, "vpn init success, current vpn status is " + mSFAuth.vpnQueryStatus());
                Log.info(TAG, "VPN初始化成功,开始认证流程..." + Log.getTimestamp());
                // Reloads the certificate public key file before the first auth step, so the login
                // that follows uses the current file.
                AuthNativesManager.getInstance().reInitCertPublicKeyFile();
                // Starts the first auth step with the type recorded by the start*Login call.
                doVPNAuth(mLoginType);
                break;
            case RESULT_VPN_INIT_FAIL:
                /* VPN初始化失败 */
                Log.info(TAG, "init vpn fail, error info:" + errString + Log.getTimestamp());
                sendFailedMessage(errorCode, errString);
                break;
            case RESULT_VPN_AUTH_SUCCESS:
                /* 认证成功 */
                if (AUTH_TYPE_NONE == authType) {
                    // Auth is complete. In EASYAPP mode success is reported here. In L3VPN mode
                    // success waits for VPN_TUNNEL_OK and the tunnel probe.
                    Log.info(TAG, "welcome to garsadex sslvpn!");
                    if (VPN_MODE_EASYAPP == mVPNMode) {
                        notifyStatusChanged(ReasonCode.STATUS_LOGIN_SUCCESS.value(), "");
                        sendSuccessMessage();
                    } else {
                        Log.info(TAG, "VPN认证成功,开始启动L3VPN服务..." + Log.getTimestamp());
                    }
                    // The ticket is saved after every complete authentication, in both modes.
                    saveTicketInfo(true);
                } else if (VPN_TUNNEL_OK == authType) {
                    Log.info(TAG, "L3VPN tunnel OK!" + Log.getTimestamp());
                    // The tunnel being reported is not taken as proof the tunnel is usable. The
                    // app hears of success only after a probe through it answers, or after the
                    // probe limit is reached.
                    waitForDetectTunnelSuccess();
                } else if (AUTH_TYPE_RAND_CODE == authType && AUTH_TYPE_PASSWORD != mLoginType) {
                    // A graphic code step inside a non-password login is followed by a replay of
                    // the original type. For example, a certificate login asked for a code and,
                    // once it is accepted, certificate auth is submitted again.
                    doVPNAuth(mLoginType);
                } else {
                    // The next step is passed to the app through onLoginProcess. getAuthMessage
                    // returns null for types it does not build, such as AUTH_TYPE_RAND_CODE in a
                    // password login, so the message may be null.
                    Log.info(TAG, "auth success, and need next auth, next auth type is " + authType);
                    BaseMessage message = getAuthMessage(authType);
                    sendProcessMessage(authType, message);
                }
                break;
            case RESULT_VPN_AUTH_FAIL:
                /* 认证失败 */
                Log.info(TAG, "vpn auth fail, error info:" + errString);
                // A ticket the server refuses is cleared, so the next ticketAuthAvailable check no
                // longer offers it.
                if ((authType == AUTH_TYPE_TICKET)
                        && errString.contains(Values.strings.AUTH_TICKET_FAILED)) {
                    clearTicketInfo();
                }

                // For a refused forced password change, the text is replaced by the localized
                // error plus the server's password policy on a new line.
                if ((authType == AUTH_TYPE_RENEW_PASSWORD)
                        && errString.contains(Values.strings.FORCE_CHANGE_PASSWORD_ERROR)) {
                    errString = Values.strings.FORCE_CHANGE_PASSWORD_ERROR
                            + "\n"
                            + mSFAuth.getPasswordPolicy();
                }

                sendFailedMessage(errorCode, errString);
                break;
            case RESULT_VPN_AUTH_LOGOUT:
                /* 用户注销 */
                notifyStatusChanged(ReasonCode.STATUS_USER_LOGOUT.value(), "");
                // Only status listeners hear of a logout here. notifyStatusChanged skips them if
                // the status is already recorded as offline.
                break;
            case RESULT_VPN_L3VPN_SUCCESS:
                /* L3VPN启动成功 */
                Log.info(TAG, "L3VPN startup successful.");
                break;
            case RESULT_VPN_L3VPN_FAIL:
                /* L3VPN启动失败 */
                Log.info(TAG, "L3VPN failed to start, error:" + errString);
                // The native error text is only logged. The listener receives the fixed
                // SF_ERROR_START_L3VPN_FAILED description.
                sendFailedMessage(ErrorCode.SF_ERROR_START_L3VPN_FAILED,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_START_L3VPN_FAILED));
                break;
            case RESULT_VPN_AUTH_CANCEL:
                /* 认证取消 */
                Log.info(TAG, "vpn auth cancel.");
                // A cancelled auth reaches the listener as SF_ERROR_OTHER_ERROR.
                sendFailedMessage(ErrorCode.SF_ERROR_OTHER_ERROR,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_OTHER_ERROR));
                break;
            case RESULT_VPN_L3VPN_RELOGIN:
                /* L3VPN重新登录 */
                Log.info(TAG, "L3VPN relogin.");
                break;
            default:
                break;
        }
    }

    private void waitForDetectTunnelSuccess() {

        // The probe target is the VPN domain from SystemConfiguration, captured once for the whole
        // polling cycle.
        SystemConfiguration sysConfig = SystemConfiguration.getInstance();

        // 隧道检测
        final String vpnHost = sysConfig.getVpnDomain();

        // A dedicated main-thread handler that each failed probe uses to schedule the next one.
        final Handler detectTunnelMainHandler = new Handler(Looper.getMainLooper());

        // detect tunnel callback break the cycle
        final Runnable detectTunnelRunnable = new Runnable() {
            @Override
            public void run() {
                // detect online interval:100ms
                final DetectTunnelOnlineTask detectTask =
                        new DetectTunnelOnlineTask(detectTunnelMainHandler, this);
                // Each run creates a new task, because an AsyncTask can be executed only once.
                // Passing this runnable lets the task post the same runnable again to repeat the
                // probe.
                detectTask.executeOnExecutor(VPN_AUTH_TASK_EXECUTOR, vpnHost);
            }
        };

        // Posting, rather than running directly, starts the first probe from the main thread even
        // when vpnCallback arrives on another thread.
        detectTunnelMainHandler.post(detectTunnelRunnable);
    }

    /**
     * Carries one tunnel probe. doInBackground runs the probe on VPN_AUTH_TASK_EXECUTOR, and
     * onPostExecute, on the main thread, either finishes the login or schedules the runnable
     * again.
     */
    class DetectTunnelOnlineTask extends AsyncTask<String, Void, Boolean> {

        private Handler mMainHandler  = null;
        private Runnable mRunnable = null;

        public DetectTunnelOnlineTask(Handler mainHandler, Runnable runnable) {
            this.mMainHandler = mainHandler;
            this.mRunnable = runnable;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean online = false;
            try {
                // Without exactly one host argument, the probe is skipped and counts as not
                // online.
                if (params != null && params.length == 1) {
                    String vpnHost = params[0];
                    Log.info(TAG, "vpnHost: " + vpnHost);
                    // l3 vpn
                    online = DTGarsadexTunnelSocket.detectTunnel(vpnHost);
                }
            } catch (Exception ex) {
                Log.error(TAG, "detect online with an exception", ex);
                // exception occurred, treat as online and stop detecting
                online = true;
            }

            return online;
        }

        @Override
        protected void onPostExecute(Boolean online) {
            // Counted on the main thread, so the increments of consecutive tasks are not
            // interleaved.
            ++mCurrentDetectTunnelCount;
            Log.info(TAG, "detectTunnel count=" + mCurrentDetectTunnelCount + " online=" + online);

            // Forces success on the 100th probe. For example, probes 1 to 99 all fail and each
            // waits 100 ms, giving at least 9.9 s plus probe time, and then probe 100 reports
            // login success whatever its own result.
            online = (mCurrentDetectTunnelCount >= DETECT_TUNNEL_MAX_COUNT) ? true : online;
            if (online) {
                Log.info(TAG, "detect tunnel online ok!" + Log.getTimestamp());
                notifyStatusChanged(ReasonCode.STATUS_LOGIN_SUCCESS.value(), "");
                sendSuccessMessage();
                // Reset only here, so the next tunnel-up event starts a new cycle of 100 probes.
                mCurrentDetectTunnelCount = 0;
            } else {
                // Schedules the same runnable again after 100 ms, which then queues a new probe
                // task.
                mMainHandler.postDelayed(mRunnable, DETECT_TUNNEL_DEFAULT_DELAY_MILLIS);
            }
        }
    }

    /**
     * needSaveToSp is passed straight to TicketAuthManager. The only call here passes true.
     */
    private void saveTicketInfo(boolean needSaveToSp) {
        Log.info(TAG, "save ticket info");
        TicketAuthManager.getInstance().saveTicketInfo(needSaveToSp);
    }

    /**
     * Called at the start of credential logins, on logout, and when the server refuses a ticket.
     */
    private void clearTicketInfo() {
        Log.info(TAG, "clear ticket info");
        TicketAuthManager.getInstance().clearTicketInfo();
    }

    private void notifyStatusChanged(int reasonCode, String resonDes) {
        // Reads the live status from the native layer, not from the reason code, so a reason that
        // leaves the status unchanged produces no notification.
        final IConstants.VPNStatus vpnStatus = queryStatus();
        // For example, if sVpnStatus is VPNONLINE and queryStatus also returns VPNONLINE, nothing
        // is sent and no logout is triggered.
        if (vpnStatus != sVpnStatus) {
            Log.debug(TAG, "sVpnStatus:" + sVpnStatus + " vpnStatus:" + vpnStatus + " current Threadid: " + android.os.Process.myTid());
            final StatusChangedReason statusChangedReason = new StatusChangedReason();
            statusChangedReason.reasonCode = ReasonCode.valueOf(reasonCode);
            statusChangedReason.reasonDes = resonDes;
            // The reason object and status are final locals, so the posted runnable sends the
            // values captured now even if sVpnStatus changes before it runs.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    StatusChangeManager.getInstance().notifyStatusListener(vpnStatus, statusChangedReason);
                }
            });
            // Updated before the runnable runs, so another change arriving meanwhile is compared
            // against this new value.
            sVpnStatus = vpnStatus;
            // Only STATUS_VPNINFO_ERROR leads to an action. It logs out, and only once the status
            // has actually changed.
            switch (statusChangedReason.reasonCode) {
                case STATUS_VPNINFO_ERROR:
                    // VPN信息异常时做注销处理。
                    vpnLogout();
                    break;
                default:
                    break;
            }
        }
    }

    private void notifyTunnelStatusChanged(VpnStatus tunnelStatus) {
        IConstants.VPNStatus vpnStatus = null;
        // Tunnel states other than these three return without touching sVpnStatus.
        switch (tunnelStatus) {
            case VPN_STATUS_CONNECTED:
                vpnStatus = IConstants.VPNStatus.VPNONLINE;
                break;
            case VPN_STATUS_RECONNECTING:
                vpnStatus = IConstants.VPNStatus.VPNRECONNECTED;
                break;
            case VPN_STATUS_DISCONNECTED:
                vpnStatus = IConstants.VPNStatus.VPNOFFLINE;
                break;
            default:
                return;
        }

        if (sVpnStatus != vpnStatus) {
            // Skips reconnect notices while already offline. For example, after a logout a
            // RECONNECTING event is ignored and sVpnStatus stays VPNOFFLINE, while ONLINE followed
            // by RECONNECTING is reported.
            if ((sVpnStatus == IConstants.VPNStatus.VPNOFFLINE) && (vpnStatus == IConstants.VPNStatus.VPNRECONNECTED))
                return;

            Log.debug(TAG, "sVpnStatus: " + sVpnStatus + " vpnStatus: " + vpnStatus + " current Threadid: " + android.os.Process.myTid());
            // Set before posting, so a repeated tunnel state is filtered even before the listener
            // runs.
            sVpnStatus = vpnStatus;
            final StatusChangedReason statusChangedReason = new StatusChangedReason();
            // Every tunnel-driven notification uses this reason code, whatever the new status is.
            statusChangedReason.reasonCode = ReasonCode.STATUS_TUNNEL_RECONNECTED;
            statusChangedReason.reasonDes = "";
            final IConstants.VPNStatus finalVpnStatus = vpnStatus;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    StatusChangeManager.getInstance().notifyStatusListener(finalVpnStatus, statusChangedReason);
                }
            });
        }
    }

    /**
     * Builds the data the app needs for the next step. Types without a case here return null.
     */
    private BaseMessage getAuthMessage(int authType) {
        BaseMessage baseMessage = null;
        switch (authType) {
            case AUTH_TYPE_SMS: {
                // 短信认证
                SmsMessage smsMessage = new SmsMessage();
                smsMessage.phoneNum = mSFAuth.getSmsPhoneNum();
                // The countdown arrives as a string and must parse as an int. Otherwise
                // Integer.parseInt throws NumberFormatException.
                smsMessage.countDown = Integer.parseInt(mSFAuth.getSmsCountDown());

                baseMessage = smsMessage;
            }
            break;
            case AUTH_TYPE_RADIUS: {
                // Radius挑战认证
                ChallengeMessage challengeMessage = new ChallengeMessage();
                challengeMessage.challengeMsg = mSFAuth.getChallengeMessage();

                baseMessage = challengeMessage;
            }
            break;
            // Both renewal types get the same message, which contains the server's password
            // policy.
            case AUTH_TYPE_RENEW_PASSWORD_WITH_OLDPASSWORD:
            case AUTH_TYPE_RENEW_PASSWORD: {
                // 修改密码
                ChangePswMessage changePwdMessage = new ChangePswMessage();

                changePwdMessage.policyMsg = mSFAuth.getPasswordPolicy();
                baseMessage = changePwdMessage;
            }
            break;
            default:
                break;
        }
        return baseMessage;
    }

    @Override
    public void vpnRndCodeCallback(byte[] data) {
        if (mSdkMode == IConstants.SdkMode.BYPASS)
            return;

        // The weak listener reference is read once, so the null check and the call below use the
        // same object.
        RandCodeListener listener = mRandCodeListener != null ? mRandCodeListener.get() : null;
        if (listener != null) {
            if (data != null) {
                // The image bytes are decoded as a Drawable. rand_code is only the source name
                // passed to createFromStream.
                Drawable drawable = Drawable.createFromStream(new ByteArrayInputStream(data),"rand_code");
                listener.onShowRandCode(drawable);
            } else {
                Log.error(TAG, "Randcode data is empty");
            }
        } else {
            Log.warn(TAG, "RandCodeListener is null");
        }
    }

    /**
     * Turns a status change reported by the native layer into a check on the live status. There is
     * no description text.
     */
    public void statusChangedCallback(int reasonCode) {
        if (mSdkMode == IConstants.SdkMode.BYPASS)
            return;

        notifyStatusChanged(reasonCode, "");
    }

    /**
     * 调底层认证函数，开始认证
     *
     * @param authType 认证类型
     */
    private void doVPNAuth(int authType) {

        // Every submission passes through here, so this BYPASS check covers both the first step
        // from vpnCallback and the do*Auth methods.
        if (mSdkMode == IConstants.SdkMode.BYPASS)
            return;

        Log.info(TAG, "start certification:" + authType);
        // The types listed are submitted to the native layer. Any other value, such as
        // AUTH_TYPE_NONE, is reported as an unsupported auth type.
        switch (authType) {
            case AUTH_TYPE_CERTIFICATE:
            case AUTH_TYPE_RAND_CODE:
            case AUTH_TYPE_PASSWORD:
            case AUTH_TYPE_SMS:
            case AUTH_TYPE_RENEW_PASSWORD_WITH_OLDPASSWORD:
            case AUTH_TYPE_RENEW_PASSWORD:
            case AUTH_TYPE_RADIUS:
            case AUTH_TYPE_TOKEN:
            case AUTH_TYPE_SESSION:
            case AUTH_TYPE_CODE:
            case AUTH_TYPE_TICKET:
            case AUTH_TYPE_REACQUIRE_SMS:

                // 图形验证码按密码认证类型提交
                if (authType == AUTH_TYPE_RAND_CODE) {
                    authType = AUTH_TYPE_PASSWORD;
                }
                // A false return means the native call failed at once. Otherwise the outcome
                // arrives later through vpnCallback.
                if (!mSFAuth.vpnLogin(authType)) {
                    Log.warn(TAG, "authentication failed.");
                    ErrorCode errorCode = EnumHelperUtil.getByIntegerCode(ErrorCode.class, "value",
                            mSFAuth.vpnGetErrorCode());
                    String errString = mSFAuth.vpnGeterr() == null ? "" : mSFAuth.vpnGeterr();
                    sendFailedMessage(errorCode, errString);
                }
                break;
            default:
                Log.error(TAG, "incorrect authentication type.");
                sendFailedMessage(ErrorCode.SF_ERROR_AUTH_TYPE_UNSPPORT,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_AUTH_TYPE_UNSPPORT));
                break;
        }
    }

    private void startVpnLine(String address) {
        Log.info(TAG, "开始选路..." + Log.getTimestamp());
        // Initialized with the application context taken from mApplication, so the caller must set
        // mApplication before calling this.
        LineSelectionModel.getInstance().init(mApplication.getApplicationContext());
        // CONNECT is the task type that vpnLogout cancels. This object receives the outcome
        // through onSelectLineSuccess or onSelectLineFailed.
        LineSelectionModel.getInstance().postLineSelectTask(address, LineSelectionTask.TaskType.CONNECT, this, null);
    }

    @Override
    public void onSelectLineSuccess(LineResult lineResult, boolean lineChanged) {

        // A result without a selected URL is treated as a line-selection failure.
        if (lineResult == null || TextUtils.isEmpty(lineResult.selectUrl)) {
            Log.warn(TAG, "select line success,but the address is empty");
            sendFailedMessage(ErrorCode.SF_ERROR_SELECT_LINE_FAILED,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_SELECT_LINE_FAILED));
            return;
        }

        Log.info(TAG, "Select Line Success, url:" + lineResult.selectUrl);
        Log.info(TAG, "选路成功,开始初始化VPN...!" + Log.getTimestamp());

        LineSelectionModel selectLineModel = LineSelectionModel.getInstance();
        // The selection is stored under mAddress, the URL the caller asked for. If saving fails,
        // the attempt ends.
        boolean saveResult = selectLineModel.saveSelectInfo(mAddress, lineResult);
        if (saveResult) {
            // VPN init uses lineResult.vpnAddress, the address from line selection, not the URL
            // the caller passed in.
            final Runnable waitTask = new Runnable() {
                @Override
                public void run() {
                    // 等待选路结束后，再开始调用初始化方法
                    // 异步等待延时任务
                    WaitForLogoutEndTask waitTask = new WaitForLogoutEndTask(lineResult.vpnAddress);
                    // The task goes onto the single-thread auth executor, so it starts only after
                    // any earlier queued auth or probe task has finished.
                    waitTask.executeOnExecutor(VPN_AUTH_TASK_EXECUTOR);
                }
            };
            // Posted to the main thread, because AsyncTask execution and its onPostExecute
            // callback are tied to the main looper.
            mainHandler.post(waitTask);
        } else {
            Log.info(TAG, "Save select line info failed.");
            sendFailedMessage(ErrorCode.SF_ERROR_SELECT_LINE_FAILED,
                    SFError.getErrorDesc(ErrorCode.SF_ERROR_SELECT_LINE_FAILED));
        }
    }

    @Override
    public void onSelectLineFailed(int reasonCode) {
        Log.error(TAG, "Select Line Failed:" + reasonCode);
        Log.info(TAG, "选路失败!" + Log.getTimestamp());
        // Maps line-selection reason codes to public error codes. Unknown codes become
        // SF_ERROR_SELECT_LINE_FAILED, as NOT_ADDR does.
        switch (reasonCode) {
            case LineSelectionTask.ErrorCode.URL_EMPTY:
                sendFailedMessage(ErrorCode.SF_ERROR_URL_INVALID,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_URL_INVALID));
                break;
            case LineSelectionTask.ErrorCode.NOT_ADDR:
                sendFailedMessage(ErrorCode.SF_ERROR_SELECT_LINE_FAILED,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_SELECT_LINE_FAILED));
                break;
            case LineSelectionTask.ErrorCode.ADDR_FORMAT_ERROR:
                sendFailedMessage(ErrorCode.SF_ERROR_ADDRESS_FORMAT,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_ADDRESS_FORMAT));
                break;
            case LineSelectionTask.ErrorCode.NOT_CONN:
                sendFailedMessage(ErrorCode.SF_ERROR_CONNECT_VPN_FAILED,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_CONNECT_VPN_FAILED));
                break;
            case LineSelectionTask.ErrorCode.OUT_OF_MEMORY:
                sendFailedMessage(ErrorCode.SF_ERROR_OUT_OF_MEMORY,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_OUT_OF_MEMORY));
                break;
            case LineSelectionTask.ErrorCode.NAME_RESOLVING_FAILED:
                sendFailedMessage(ErrorCode.SF_ERROR_DOMAN_RESOLVE_FAILED,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_DOMAN_RESOLVE_FAILED));
                break;
            default:
                sendFailedMessage(ErrorCode.SF_ERROR_SELECT_LINE_FAILED,
                        SFError.getErrorDesc(ErrorCode.SF_ERROR_SELECT_LINE_FAILED));
                break;
        }
    }

    /**
     * Its background step does nothing except log. Its effect comes from the single-thread
     * executor: it queues behind earlier work there, then calls vpnAddressInit from onPostExecute
     * on the main thread.
     */
    private class WaitForLogoutEndTask extends AsyncTask<Void, Void, Void> {

        String vpnAddress = "";

        public WaitForLogoutEndTask(String address) {
            vpnAddress = address;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // 等待VPN退出结束。
            Log.info(TAG, "WaitForLogoutEndTask begin" + Log.getTimestamp());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.info(TAG, "WaitForLogoutEndTask end" + Log.getTimestamp());
            // Continues the login with native VPN init at the selected address.
            vpnAddressInit(vpnAddress);
        }
    }

    /**
     * 处理VPN地址
     *
     * @param vpnAddress 要处理的VPN地址
     */
    String dealVPNAddress(URL vpnAddress) {

        // Fills mHostStr and mAddress from the URL, and the returned string starts line selection.
        mHostStr = vpnAddress.getHost();

        mAddress = vpnAddress.toString();

        return mAddress;
    }

    /**
     * 发送认证失败消息到主线程
     *
     * @param errorCode 错误码
     * @param errorStr 错误描述信息
     */
    private void sendFailedMessage(final ErrorCode errorCode, final String errorStr) {
        // The listener is resolved now and held strongly by the posted runnable, so it cannot be
        // collected between posting and delivery.
        final LoginResultListener loginResultListener =
                mLoginResultListener != null ? mLoginResultListener.get() : null;
        if (loginResultListener == null) {
            Log.warn(TAG, "LoginResultListener is null");
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread when the runnable runs. Of several messages posted in
                // one attempt, only the first to run reaches the listener.
                if (!mIsCallBacked) {
                    mIsCallBacked = true;
                    loginResultListener.onLoginFailed(errorCode, errorStr);
                }
            }
        });
    }

    /**
     * 发送认证成功消息的主线程
     */
    private void sendSuccessMessage() {
        // Logged before the listener check, so the success line appears even if no listener
        // receives it.
        Log.info(TAG, "VPN启动成功,欢迎使用!" + Log.getTimestamp());
        final LoginResultListener loginResultListener =
                mLoginResultListener != null ? mLoginResultListener.get() : null;
        if (loginResultListener == null) {
            Log.warn(TAG, "LoginResultListener is null");
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mIsCallBacked) {
                    mIsCallBacked = true;
                    loginResultListener.onLoginSuccess();
                }
            }
        });
    }

    /**
     * 发送认证过程中的消息到主线程
     *
     * @param nextAuthType 下一步认证的类型
     * @param message 消息体
     */
    private void sendProcessMessage(final int nextAuthType, final BaseMessage message) {
        final LoginResultListener loginResultListener =
                mLoginResultListener != null ? mLoginResultListener.get() : null;
        if (loginResultListener == null) {
            Log.warn(TAG, "LoginResultListener is null");
            return;
        }

        // A process message also sets the one-shot flag. The next result reaches the app only
        // after a do*Auth call clears the flag again.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mIsCallBacked) {
                    mIsCallBacked = true;
                    loginResultListener.onLoginProcess(nextAuthType, message);
                }
            }
        });
    }

    @Override
    public void vpnStatusCallback(VpnStatus tunnelStatus) {
        // Unlike the other delegate callbacks, this one has no BYPASS check before it notifies.
        notifyTunnelStatusChanged(tunnelStatus);
    }

    /**
     * Pack logs string.
     *
     * @param filePath The file path you want to put the logs
     * @return The structure of the file, path of the log file and the array of the log file names
     * @throws Exception
     */
    public String packLogs(String filePath) throws Exception {
        // Delegates to the logger, which decides the file layout and the returned description.
        return Log.packLogs(filePath);
    }

    /**
     * Upload logs to client specified server string.
     *
     * @param url The upload url to the developer's server
     * @return
     * @throws Exception
     */
    public String uploadLogsToGarsadex(@Nullable String url) throws Exception {
        // The URL may be null. It is handed to the logger unchanged.
        return Log.uploadLogsToGarsadex(url);
    }

    /**
     * 隧道是否开启
     *
     * @param address L3VPN vpn address
     * @return 隧道连接状态 true:在线 false:离线
     * @throws MalformedURLException the malformed url exception
     */
    public Boolean detectTunnel(String address) throws MalformedURLException {
        if (!address.startsWith("https://") && !address.startsWith("http://")) {
            address = String.format(Locale.getDefault(), "https://%s", address);
        }
        URL url = new URL(address);
        String host = url.getHost();

        // Runs the probe on the caller's thread, while the login's own polling runs it on
        // VPN_AUTH_TASK_EXECUTOR.
        return DTGarsadexTunnelSocket.detectTunnel(host);
    }

    /**
     * 启动抓包，此功能主要在抓包比较复杂的场景下使用，请在\ref VPN_STATUS `13`("L3VPN初始化成功") 状态后执行，或者在 \ref VPN_STATUS `12`("VPN在线")状态执行，如果在未建立隧道的情况下执行当前函数，则抓包结果为空包。
     */
    public void startCapture() {
        // The capture goes under the garsadex directory at the root of external storage.
        String SDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String capPath = SDPath + "/garsadex";
        File path = new File(capPath);
        if (!path.isDirectory()) {
            // If the directory is missing and cannot be created, capture does not start, and only
            // a warning is logged.
            if (!path.mkdirs()) {
                Log.warn(TAG, "start capture failed! create dir failed! " + path);
                return;
            }
        }

        // Every capture writes to the same file name under the garsadex directory on external
        // storage.
        File capFile = new File(path, "test.pcap");

        Log.info(TAG, "startCapturePacket....s capFile:" + capFile);
        // The numeric limits are passed to VpnServiceManager as given. The result is only logged
        // and does not reach the caller.
        boolean succ = VpnServiceManager.getInstance().startCapturePacket(capFile.getAbsolutePath(), 256 * 1024, 1000000000L, 100L * 1024 * 1024, false);
        Log.info(TAG, "startCapturePacket....e running:" + succ);
    }

    /**
     * 停止抓包
     */
    public void stopCapture() {
        Log.info(TAG, "stopCapturePacket....s");
        // Stops capture, then logs isCapturing so the log shows whether capture actually ended.
        VpnServiceManager.getInstance().stopCapturePacket();

        Log.info(TAG, "stopCapturePacket....e isCapturing:" + VpnServiceManager.getInstance().isCapturing());
    }

    interface DNSCallback {
        void doAfterDNSTask(boolean success, String result);
    }

}
