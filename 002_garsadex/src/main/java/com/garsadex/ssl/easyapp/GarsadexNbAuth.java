/*
 * Authentication entry point that forwards calls to n-prefixed methods inherited from
 * GarsadexAuthForward. Login-related calls check the calling thread first and return false off the
 * main thread, then treat a return of 0 as success. The twfid crosses this API encrypted:
 * setLoginParam decrypts it before passing it on, and getTwfid encrypts what comes back, both with
 * the same key. queryVpnStatus folds the many local states into online or offline.
 */
package com.garsadex.ssl.easyapp;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.ChangePasswordResult;
import com.garsadex.ssl.IGarsadexAuth;
import com.garsadex.ssl.IVpnDelegate;
import com.garsadex.ssl.SFException;
import com.garsadex.ssl.rdp.utils.crypto.Crypto;

public class GarsadexNbAuth extends GarsadexAuthForward implements IGarsadexAuth{
    private final static String TAG = GarsadexNbAuth.class.getSimpleName();

    private final static int STATUS_ONLINE = 0;
    private final static int STATUS_OFFLINE = 1;
    
    /**
     * changePassword counts only an exact match of this text as success.
     */
    private final static String CHANGE_PASSWORD_SUCCESS = "修改密码成功";
    
    private GarsadexNbAuth() {
    }
    
    /**
     * The instance field is inherited; locking the class object makes creation atomic, and an
     * instance of another subclass stored there is replaced by a new GarsadexNbAuth.
     */
    public static GarsadexNbAuth getInstance() {
        synchronized (GarsadexNbAuth.class) {
            if (instance == null || (!(instance instanceof GarsadexNbAuth))) {
                instance = new GarsadexNbAuth();
            }
            return ((GarsadexNbAuth) instance);
        }
    }
    
    @Override
    public boolean setDelegate(IVpnDelegate delegate) {
        return super.setDelegate(delegate);
    }
    
    @Override
    public IVpnDelegate getDelegate() {
        return super.getDelegate();
    }
    
    @Override
    public void init(Application application, Context context, IVpnDelegate delegate,
            int versionType) throws SFException {
        // Earlier auth properties are cleared before the parent setup runs.
        clearAuthProperties();
        super.init(application, context, delegate, versionType);
    }
    
    @Override
    public boolean vpnInit(long address, int port) {
        // Returns false without touching the VPN when called off the main thread; the same check
        // guards setLoginParam, vpnLogin, vpnCancelLogin and vpnLogout.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.info(TAG, "vpnInit, current thread is not main thread.");
            return false;
        }
        return super.vpnInit(address, port, true);
    }
    
    @Override
    public boolean setLoginParam(String paramName, String paramValue) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.info(TAG, "setLoginParam, current thread is not main thread.");
            return false;
        }else if (paramName.equals("TwfidAuth.twfid")) {
            if (!TextUtils.isEmpty(paramValue)) {
                Crypto crypto = new Crypto("YOUR_TWFID_KEY");
                paramValue = crypto.decrypt(paramValue);
            }
        }
        
        return nSetLoginParam(paramName, paramValue, true) == 0;
    }
    
    @Override
    public boolean vpnLogin(int nBlock) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.info(TAG, "vpnLogin, current thread is not main thread.");
            return false;
        }
        
        // Runs before every login and before the SMS reacquire path, so the mobile id always comes
        // from the current hardware id.
        String mobileid = new Crypto("YOUR_MOBILE_ID_KEY").encrypt(vpnGetHardwareId());
        Log.info(TAG, "mobileid: " + mobileid);
        setMobileId(mobileid);
        
        // SMS auth: request a new SMS code instead of logging in
        if (nBlock == AUTH_TYPE_REACQUIRE_SMS) {
            // Returns true right after asking for a new SMS code, whatever that request achieves;
            // any other nBlock is a real login attempt.
            vpnRegetSmsCode();
            return true;
        }else {
            return nVpnLogin(nBlock, true) == 0;
        }
    }
    
    @Override
    public int vpnRegetSmsCodeBlock() {
        // Unlike the login calls, this has no main-thread check and returns the raw code.
        return nRegetSmsCode();
    }
    
    
    @Override
    public boolean vpnCancelLogin() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.info(TAG, "vpnCancelLogin, current thread is not main thread.");
            return false;
        }
        return nVpnCancelLogin(true) == 0;
    }
    
    /**
     * 注销vpn，须在主线程调用
     *
     * @return true 执行注销成功 <br>
     *         false 执行注销失败
     */
    @Override
    public boolean vpnLogout() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.error(TAG, "call vpnLogout failed, current thread is not main thread.");
            return false;
        }

        return super.vpnLogout();
    }

    @Override
    public boolean vpnQuit() {
        // Context, delegate and handler are dropped before quitting, and no thread check applies.
        mContext = null;
        mDelegate = null;
        mHandler = null;
        return nVpnQuit(true) == 0;
    }
    
    @Override
    public int vpnQueryStatus() {
        // Unlike queryVpnStatus, this returns the unmapped local status.
        return queryVPNLocalStatus();
    }
    
    /**
     * <p>
     * 查询VPN连接状态
     * </p>
     *
     * @return 12 或 13
     */
    @Override
    public int queryVpnStatus() {
        // Example: VPN_STATUS_LOGINING maps to OFFLINE, VPN_TUNNEL_OK to ONLINE, and any unlisted
        // status falls to the default, OFFLINE.
        switch (queryVPNLocalStatus()) {
            case IVpnDelegate.VPN_STATUS_UNSTART:
            case IVpnDelegate.VPN_STATUS_INITING:
            case IVpnDelegate.VPN_STATUS_INIT_OK:
            case IVpnDelegate.VPN_STATUS_LOGINING:
            case IVpnDelegate.VPN_STATUS_RELOGIN:
            case IVpnDelegate.VPN_STATUS_EXITING:
            case IVpnDelegate.VPN_STATUS_ERR_THREAD:
            case IVpnDelegate.VPN_STATUS_LOGOUT:
            case IVpnDelegate.VPN_STATUS_TIME_OUT:
            case IVpnDelegate.VPN_STATUS_QUERY_ERR:
            case IVpnDelegate.VPN_STATUS_CANCELING:
            case IVpnDelegate.VPN_STATUS_OFFLINE: {
                return IVpnDelegate.VPN_STATUS_OFFLINE;
            }
            case IVpnDelegate.VPN_STATUS_AUTH_OK: {
                // Authenticated counts as online only outside L3VPN mode.
                if (sL3vpnMode) {
                    return IVpnDelegate.VPN_STATUS_OFFLINE;
                } else {
                    return IVpnDelegate.VPN_STATUS_ONLINE;
                }
            }
            case IVpnDelegate.VPN_STATUS_ONLINE:
            case IVpnDelegate.VPN_TUNNEL_OK:
                return IVpnDelegate.VPN_STATUS_ONLINE;
            default:
                return IVpnDelegate.VPN_STATUS_OFFLINE;
        }
    }
    
    
    @Override
    public String vpnQueryHardID() {
        return nVpnQueryHardID(true);
    }
    
    
    @Override
    public int vpnGetRndCode() {
        return nVpnGetRndCode(true);
    }
    
    @Override
    public String vpnGeterr() {
        return super.vpnGeterr();
    }
    
    @Override
    public int vpnGetErrorCode() {
        return super.vpnGetErrorCode();
    }
    
    @Override
    public void vpnSeterr(String errMsg) {
        nVpnSeterr(errMsg, true);
    }
    
    @Override
    public String vpnGetSdkVersion() {
        return nVpnGetVersion(true);
    }
    
    @Override
    public boolean vpnL3vpnStart() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode) {
        super.onActivityResult(requestCode, resultCode);
    }

    @Override
    public boolean vpnLogoutInTime() {
        return false;
    }

    @Override
    public String getSmsPhoneNum() {
        return nGetSmsPhoneNum();
    }

    @Override
    public String getSmsCountDown() {
        return nGetSmsCountdown();
    }

    @Override
    public String getTwfid() {
        // Uses the key setLoginParam decrypts with, so the returned value can be passed back as
        // TwfidAuth.twfid.
        String twfid = nGetTwfid();
        Crypto crypto = new Crypto("YOUR_TWFID_KEY");
        return crypto.encrypt(twfid);
    }

    @Override
    public Context getContext() {
        return super.getContext();
    }

    @Override
    public String getPastAuthEmm() {
        return vpnGetPastAuthEmm();
    }
    
    @Override
    public String getLocalRclist(boolean isNewRclist) {
        return super.nGetLocalRclist(isNewRclist);
    }

    @Override
    public String vpnGetCertSubject(String pfxFilePath, String pfxPwd) {
        return super.getCertSubject(pfxFilePath, pfxPwd);
    }

    @Override
    public String getPasswordPolicy() {
        return nGetPasswordPolicy();
    }
    
    @Override
    public void clearSession() {
        nCleanSession();
    }

    public void clearAuthProperties() {
        nClearAuthProperties();
    }
    
    @Override
    public String getChallengeMessage() {
        return nGetChallengeMessage();
    }

    @Override
    public ChangePasswordResult changePassword(String oldPwd, String newPwd) {
        ChangePasswordResult changeRlst = new ChangePasswordResult();
        String rstStr = nChangePassword(oldPwd, newPwd);
        // Any other text, such as an error message, gives false; the text itself is kept in the
        // result either way.
        if (rstStr.equals(CHANGE_PASSWORD_SUCCESS)) {
            changeRlst.setSuccess(true);
        }else {
            changeRlst.setSuccess(false);
        }
        changeRlst.setResultStr(rstStr);

        return changeRlst;
    }
}
