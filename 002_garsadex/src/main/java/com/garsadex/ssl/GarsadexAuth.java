/*
 * Forwards VPN authentication calls to one backend, the GarsadexNbAuth bound once in the private
 * constructor of this process-wide singleton. init must run first. It sets up bug reporting and
 * log levels, clears the previous session, then passes the application, context and delegate to
 * the backend with the chosen module. vpnInit and setLoginParam also write the server address,
 * port and user name to a VPN info file on background threads that share this object's lock, and
 * vpnInit stores the server URL as a global setting. getPasswordSafePolicyPrompt builds its result
 * locally, turning a password-policy challenge into a numbered prompt.
 */
package com.garsadex.ssl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.garsadex.bugreport.BugReport;
import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.common.VpnCommon;
import com.garsadex.ssl.easyapp.GarsadexNbAuth;
import com.garsadex.ssl.service.auth.AuthorManager;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.utils.IGeneral;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Facade over the IGarsadexAuth backend. Every call is forwarded to the instance bound in the
 * constructor, and only a few calls add logging or settings on the way.
 */
public class GarsadexAuth implements IConstants {
    private static final String TAG = "GarsadexAuth";

    /**
     * Use module: SSL Easy App.
     */
    public static final int AUTH_MODULE_EASYAPP = 1;
    /**
     * Use module: L3VPN.
     */
    public static final int AUTH_MODULE_L3VPN = 2;

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static GarsadexAuth instance = null;

    private IGarsadexAuth mGarsadexAuthInstance = null;

    /**
     * Starts as L3VPN before init. init overwrites it only after the backend's init returns, and
     * changeVpnMode overwrites it without any check.
     */
    private int mUseModule = AUTH_MODULE_L3VPN;

    /**
     * The USERNAME line of this login's VPN info file, kept for vpnInit, which starts the file
     * afresh; cleared with the session, so a login that gives no user name writes none.
     */
    private String mUserNameInfo = "";

    private GarsadexAuth(){
        // Always binds GarsadexNbAuth, so the module chosen in init does not change which backend
        // is used.
        mGarsadexAuthInstance = GarsadexNbAuth.getInstance();
    }

    static {
        // Runs once, when the class is first used and before any instance exists. If either
        // library cannot be loaded, System.loadLibrary throws, the class fails to initialise, and
        // getInstance cannot be used.
        android.util.Log.i(TAG, "static initializer: load https and auth_forward libraries.");
        System.loadLibrary("https");
        System.loadLibrary("auth_forward");
    }

    public static GarsadexAuth getInstance(){
        // Locking on the class stops two threads from each creating an instance on first use.
        synchronized (GarsadexAuth.class){
            if(instance == null){
                instance = new GarsadexAuth();
            }
            return instance;
        }
    }

    /**
     * A null delegate is refused with false and leaves the backend's current delegate in place.
     * Any other delegate replaces it.
     */
    public boolean setDelegate(IVpnDelegate iVpnDelegate) {
        if (iVpnDelegate == null) {
            Log.error(TAG, "delegate can not be null!");
            return false;
        }

        mGarsadexAuthInstance.setDelegate(iVpnDelegate);
        return true;
    }

    public IVpnDelegate getDelegate(){
        return mGarsadexAuthInstance.getDelegate();
    }

    /**
     * Get current use android module.
     * @return AUTH_MODULE_EASYAPP or AUTH_MODULE_L3VPN
     */
    public int getModuleUsed(){
        return mUseModule;
    }

    /**
     * Only changes what getModuleUsed reports. The value is not validated and, unlike init, the
     * backend is not re-initialised for it.
     */
    public void changeVpnMode(int vpnMode){
        mUseModule = vpnMode;
    }

    public String vpnGetSdkJavaVersion(){
        return GarsadexAuthManager.SDK_JAVA_VERSION;
    }

    /**
     * Logging is set up first so the version lines below get written. clearSession then drops the
     * previous user name and backend session before the backend is set up. SFException is thrown,
     * without calling the backend, for an unknown module, or for L3VPN when the context is not an
     * Activity or the SDK is below IGeneral.SUPPORT_L3VPN_MIN_SDK.
     */
    public void init(final Application application, final Context context, final IVpnDelegate iVpnDelegate, int useModule) throws SFException{
        BugReport.initAll(context);
        // The written log keeps every level from VERBOSE up. The level for ordinary output comes
        // from the GarsadexAuthManager setting.
        Log.updateWriteLogLevel(context, android.util.Log.VERBOSE);
        Log.updateLogLevel(context, GarsadexAuthManager.getInstance().getLogLevel());
        Log.info(TAG, "sdk version is " + vpnGetSdkVersion());
        Log.info(TAG, "sdk java version is " + vpnGetSdkJavaVersion());

        clearSession();
        switch (useModule){
            case AUTH_MODULE_EASYAPP:{
                mGarsadexAuthInstance.init(application, context, iVpnDelegate, AUTH_MODULE_EASYAPP);
                // Recorded only after the backend's init returns, so an exception from it leaves
                // the previous module in place.
                mUseModule = AUTH_MODULE_EASYAPP;
                break;
            }
            case AUTH_MODULE_L3VPN:{
                if(!(context instanceof Activity)){
                    // We must use Activity to start L3VPN.
                    throw new SFException("Can't Start L3vpn because context is not ACTIVITY!");
                }
                if (Build.VERSION.SDK_INT < IGeneral.SUPPORT_L3VPN_MIN_SDK) {
                    throw new SFException("Can't Start L3vpn because android.os.Build.VERSION.SDK_INT < 14");
                }
                mGarsadexAuthInstance.init(application, context, iVpnDelegate, AUTH_MODULE_L3VPN);
                mUseModule = AUTH_MODULE_L3VPN;
                break;
            }
            default:{
                throw new SFException("Unknow auth module. Can't init GarsadexAuth.");
            }
        }

    }

    /**
     * The host is an IPv4 address packed into a long, which VpnCommon.longToIP turns into dotted
     * form. A zero or negative host or port is refused with false before anything is written,
     * stored or forwarded.
     */
    public boolean vpnInit(final long host, final int port) {
        if (host <= 0 || port <= 0) {
            Log.error(TAG, "vpn address is error, host:" + host + " port:" + port);
            return false;
        }

        // The info file is written off the caller's thread. "w" starts it afresh with the user
        // name that setLoginParam was given before; a name given later is appended. The two
        // writers take turns, so the append never comes between the read and the write here.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (GarsadexAuth.this) {
                    String vpnAddress = "VPN:" + VpnCommon.longToIP(host) + "\r\n";
                    String vpnPort = "PORT:" + port + "\r\n";
                    String vpnInfo = vpnAddress + vpnPort + mUserNameInfo;
                    Log.saveVpnInfo(vpnInfo, "w");
                }
            }
        });
        // The thread is not joined, so the backend call below may run before the info file is
        // written.
        thread.start();

        String strVpnAddress = "https://" + VpnCommon.longToIP(host) + ":" + port;
        SettingManager.getInstance().setGlobalValue("global_host", strVpnAddress);
        return mGarsadexAuthInstance.vpnInit(host, port);
    }

    public boolean setLoginParam(String key, String value) {
        // Only the user name key is copied to the info file (and kept for vpnInit). Every key,
        // including null, is still forwarded below.
        if (null != key && key.equals("NamePasswordAuth.name")) {
            // Kept with its trailing CRLF so vpnInit can add it unchanged after the PORT line.
            final String username = "USERNAME:" + value + "\r\n";
            mUserNameInfo = username;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (GarsadexAuth.this) {
                        Log.saveVpnInfo(username, "a");
                    }
                }
            });
            thread.start();
        }
        return mGarsadexAuthInstance.setLoginParam(key, value);
    }

    public boolean vpnLogin(int authType) {
        return mGarsadexAuthInstance.vpnLogin(authType);
    }

    /**
     * Saved credentials are cleared first, whatever the outcome. If the backend cannot send the
     * logout request, the delegate, when one is set, is given RESULT_VPN_AUTH_LOGOUT directly so
     * the app still sees a logout. The method returns true in both cases.
     */
    public boolean vpnLogout() {
        //保存的账号密码清除
        AuthorManager.getInstance().clearAuthorInfo();

        if (mGarsadexAuthInstance.vpnLogout()) {// 直接发送登出请求
            Log.info(TAG, "call logout success");
        } else {
            //更改状态
            IVpnDelegate delegate = getDelegate();
            if (null != delegate) {
                delegate.vpnCallback(
                        IVpnDelegate.RESULT_VPN_AUTH_LOGOUT, 6);
                Log.info(TAG, "call logout failed");
            }
        }
        return true;
    }

    public boolean vpnCancelLogin() {
        return mGarsadexAuthInstance.vpnCancelLogin();
    }

    public boolean vpnQuit() {
        return mGarsadexAuthInstance.vpnQuit();
    }

    public String vpnGeterr() {
        return mGarsadexAuthInstance.vpnGeterr();
    }

    public int vpnGetErrorCode() {
        return mGarsadexAuthInstance.vpnGetErrorCode();
    }

    public void vpnSeterr(String errmsg) {
        mGarsadexAuthInstance.vpnSeterr(errmsg);
    }

    public String vpnGetSdkVersion() {
        return mGarsadexAuthInstance.vpnGetSdkVersion();
    }

    public int vpnQueryStatus() {
        return mGarsadexAuthInstance.vpnQueryStatus();
    }

    public int queryVpnStatus() {
        return mGarsadexAuthInstance.queryVpnStatus();
    }

    public int vpnGetRndCode(){
        return mGarsadexAuthInstance.vpnGetRndCode();
    }

    public void onActivityResult(int requestCode, int resultCode){
        mGarsadexAuthInstance.onActivityResult(requestCode, resultCode);
    }

    public String getSmsPhoneNum(){
        return mGarsadexAuthInstance.getSmsPhoneNum();
    }

    public String getSmsCountDown(){
        return mGarsadexAuthInstance.getSmsCountDown();
    }

    public String getTwfid(){
        return mGarsadexAuthInstance.getTwfid();
    }

    public Context getContext(){
        return mGarsadexAuthInstance.getContext();
    }

    public String getPastAuthEmm(){
        return mGarsadexAuthInstance.getPastAuthEmm();
    }

    public String getLocalRclist(boolean record){
        return mGarsadexAuthInstance.getLocalRclist(record);
    }

    /**
     * 获取并修改提示字符串
     */
    public String getPasswordSafePolicyPrompt(String challenge_msg)
    {
        // Entries 0 to 2 are prompt titles and entries 3 to 8 are one line each per policy rule.
        // The indexes used below depend on this order.
        String[] user_pswd_edit_error = {
                "当前密码不符合密码安全策略，必须修改密码:",
                "当前密码已过期，必须修改密码:",
                "为了您的账号安全，必须修改初始密码:",
                "密码长度不得小于",
                "密码不能包含用户名",
                "密码必须包含数字",
                "密码必须包含字母",
                "密码至少包含特殊英文字符 ~!@#$%^&*()_+ 中的一个",
                "新密码不能与旧密码完全相同"
        };

        HashMap<String, String> pwdInfo = new HashMap<String, String>();
        // Matches key=value pairs whose value is either a double-quoted run, which may contain
        // spaces, or a run of non-whitespace. Quotes are left out of group 2, and a key seen twice
        // keeps its last value.
        Pattern pattern = Pattern.compile("(\\w+)=\"*((?<=\")[^\"]+(?=\")|([^\\s]+))\"*");
        Matcher matcher = pattern.matcher(challenge_msg);

        while (matcher.find()){
            Log.debug(TAG, "PasswordStrategy " + matcher.group(1) + "=" + matcher.group(2));
            pwdInfo.put(matcher.group(1), matcher.group(2));
        }

        // A missing or empty field leaves 0, which selects the default title and no rule lines. A
        // non-numeric value makes Integer.parseInt throw NumberFormatException out of this method.
        int pwdErrCode = 0;
        int pwdMask = 0;
        int pwdMinLen = 0;
        String strErrorCode = pwdInfo.get("psw_errorCode");
        String strErrorMask = pwdInfo.get("psw_mask");
        String strMinLen = pwdInfo.get("psw_minLen");
        if (strErrorCode != null && !strErrorCode.equals("")){
            pwdErrCode = Integer.parseInt(strErrorCode);
        }

        if (strErrorMask != null && !strErrorMask.equals("")){
            pwdMask = Integer.parseInt(strErrorMask);
        }

        if (strMinLen != null && !strMinLen.equals("")){
            pwdMinLen = Integer.parseInt(strMinLen);
        }

        String errorMsg = null;
        String title = user_pswd_edit_error[0];
        // Bit 0x2 takes precedence over 0x10 when both are set. With neither bit set, the general
        // policy title at index 0 is kept.
        if ( (pwdErrCode & 0x2) != 0)
        { //口令过期
            title = user_pswd_edit_error[1];
        }
        else if ( (pwdErrCode & 0x10) != 0)
        { //口令为初始口令，需要修改
            title = user_pswd_edit_error[2];
        }

        StringBuilder alertMsg = new StringBuilder(title + "\r\n");
        int index = 0;
        if ( (pwdMask & 0x1) !=0)
        {
            alertMsg.append(String.format("%d、%s %s\r\n", ++index, user_pswd_edit_error[3], pwdMinLen));
        }

        if ( (pwdMask & 0x8) !=0)
        {
            alertMsg.append(String.format("%d、%s\r\n", ++index, user_pswd_edit_error[4]));
        }

        if ( (pwdMask & 0x40) !=0)
        {
            alertMsg.append(String.format("%d、%s\r\n", ++index, user_pswd_edit_error[5]));
        }

        if ( (pwdMask & 0x80) !=0)
        {
            alertMsg.append(String.format("%d、%s\r\n", ++index, user_pswd_edit_error[6]));
        }

        if ((pwdMask & 0x100) != 0)
        {
            alertMsg.append(String.format("%d、%s\r\n", ++index, user_pswd_edit_error[7]));
        }

        if ((pwdMask & 0x200) != 0)
        {
            alertMsg.append(String.format("%d、%s\r\n", ++index, user_pswd_edit_error[8]));
        }

        errorMsg = alertMsg.toString();

        Log.debug(TAG, "PasswordStrategy " + errorMsg);
        return errorMsg;
    }

    public String vpnGetCertSubject(String path, String password)
    {
        return mGarsadexAuthInstance.vpnGetCertSubject(path, password);
    }

    /**
     * Returns the same value as getChallengeMessage.
     */
    public String getChallengeReply()
    {
        return getChallengeMessage();
    }

    public String getPasswordPolicy()
    {
        return mGarsadexAuthInstance.getPasswordPolicy();
    }

    public String getChallengeMessage()
    {
        return mGarsadexAuthInstance.getChallengeMessage();
    }

    public ChangePasswordResult changePassword(String oldPassword,
                                                     String newPassword)
    {
        return mGarsadexAuthInstance.changePassword(oldPassword, newPassword);
    }

    public int vpnRegetSmsCodeBlock()
    {
        return mGarsadexAuthInstance.vpnRegetSmsCodeBlock();
    }

    /**
     * init calls this before configuring the backend, so every init starts with an empty user name
     * line and a fresh backend session.
     */
    public void clearSession() {
        mUserNameInfo = "";
        mGarsadexAuthInstance.clearSession();
    }
}
