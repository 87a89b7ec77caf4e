/*
 * Tracks whether the VPN session holds a valid authorization and runs the periodic re-check that
 * keeps it. checkIsAuthorizationed starts a repeating ScheduleTimer whose task asks the native
 * layer for a check. Results come in through setAuthorizationResult and processCheckResult, which
 * post the code to a handler on the main looper. handleCheckRet there counts failures, reschedules
 * the timer after network or offline errors, and logs out for fatal codes, showing a hint through
 * GarsadexAuth. The timer pauses and resumes with the app's foreground state, and the class also
 * downloads an updated public key file and probes the server host.
 */
package com.garsadex.ssl.service.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.github.kevinsawicki.http.HttpRequest;
import com.garsadex.ssl.IConstants;
import com.garsadex.ssl.IVpnDelegate;
import com.garsadex.ssl.GarsadexAuth;
import com.garsadex.ssl.GarsadexAuthManager;
import com.garsadex.ssl.common.Foreground;
import com.garsadex.ssl.common.ScheduleTimer;
import com.garsadex.ssl.common.Values;
import com.garsadex.ssl.l3vpn.service.L3vpnController;
import com.garsadex.ssl.l3vpn.service.LogoutTaskState;
import com.garsadex.ssl.service.setting.SettingManager;

import java.io.File;

public final class AuthorManager {
    private static final String TAG = "AuthorManager";
    
    // svpn public key file
    public static final String PUBKEY_SVPN_FILE = "emm_pubkey_svpn.enc.key";
    public static final String PUBKEY_SXF_FILE = "emm_pubkey_sxf.key";
    public static final String PUBKEY_SVPN_FILE_UPDATE_URL = "/com/emm_pubkey_svpn.enc.key";
    // client表示本身代码的等级，server表示server要求的最低等级
    private static final int RANK_BASIC = 1;
    private static final int RANK_NORAML = 2;
    private static final int RANK_ADIVICE = 3;
    // author error code,minus errcode ,normal errcode is 1
    public static final int AUTHOR_SING_ERROR = -1;
    public static final int AUTHOR_RANK_ERROR = -2;
    public static final int AUTHOR_PARA_ERROR = -3;
    public static final int AUTHOR_NET_ERROR = -4;
    public static final int AUTHOR_AUTH_NONE = -5;
    public static final int AUTHOR_RANDOM_ERROR = -6;
    public static final int AUTHOR_NET_FAKE_ERROR = -7;
    public static final int AUTHOR_ERROR = 0;
    public static final int AUTHOR_SUCESS = 1;
    public static final int AUTHOR_FREZIE = 2;
    // author offline wait time
    private static final int OFFLINE_DELAY = 60000;
    /**
     * Delay before the next check after a network error: 5 * 60000 = 300,000 ms, five minutes,
     * after which the repeat interval is mAuthorInterval again.
     */
    private static final int NETWORK_DELAY = 5 * 60000;
    // count of failed timer checks while vpn is online,if timer count exceed this
    // value,logout !
    private static final int AUTHOR_COUNT_DEFAULT = 3;
    // schedule timer
    private ScheduleTimer mScheduleTimer;
    /**
     * Consecutive AUTHOR_ERROR results seen while the VPN is not offline; a success or an error
     * while offline resets it to zero.
     */
    private int mUnAuthorCount = 0;
    /**
     * Set by setAuthorizationResult and cleared by clearAuthorInfo; checkIsAuthorizationed reads
     * it to decide how to start checking.
     */
    private boolean mIsAuthorizationed = false;
    // message define

    private static final int MSG_CHECK_RET = 0;
    /**
     * Bound to the main looper in the constructor, so every check result is handled on the main
     * thread whatever thread reports it.
     */
    UIHandler mUIHandler;


    // authorization result
    private int mAuthorRet;

    private int mClientRank;
    private int mAuthorRank;

    // authorization username
    public String mAuthorUserName;

    private Context mAppContext;

    /**
     * Zero delay: starting or re-intervaling the timer with this value makes its first run
     * immediate.
     */
    private static final int TIMER_DELAY_TIME = 0;
    private static final int LOGOUT_DELAY_TIME = 0;

    // interval between timer check .default value is 3,600,000ms
    private long mAuthorInterval = 3600000;

    private void initClientRank() {
        mClientRank = RANK_BASIC;
        Log.debug(TAG, "init clent rank to " + mClientRank);
    }

    public int getClientRank() {
        return mClientRank;
    }

    /**
     * Only the flag and the timer are reset; mAuthorRet, the interval and the rank keep their last
     * values.
     */
    public void clearAuthorInfo() {
        setIsAuthorizationed(false);
        mScheduleTimer.cancel();
    }

    public void setIsAuthorizationed(boolean isAuthorizationed) {
        mIsAuthorizationed = isAuthorizationed;
    }

    /**
     * Always returns false, so the caller never logs out from this call; any logout happens later
     * on the handler. An unauthorized session whose past EMM flag is "1" still gets the timer so a
     * check can run; otherwise AUTHOR_AUTH_NONE is posted, which sets no hint and changes no
     * state.
     */
    public boolean checkIsAuthorizationed() {
        Log.info(TAG, "authorization checked : " + mIsAuthorizationed);
        if (!mIsAuthorizationed) {

            boolean isPastAuthEmm = getIsPastAuthEmm();
            Log.info(TAG, "isPastAuthEmm : " + isPastAuthEmm);

            if (isPastAuthEmm) {
                // should have auth but not auth, so make timer
                initIntervalTimer();
            } else {
                // process auth none error
                processCheckResult(AUTHOR_AUTH_NONE);
            }

        } else {
            // already authed
            initIntervalTimer();
        }

        // dont logout when thread execute
        return false;
    }

    private boolean getIsPastAuthEmm() {
        // TextUtils.equals is null-safe, so a missing value compares unequal to "1" and counts as
        // not past authorization.
        return TextUtils.equals(GarsadexAuth.getInstance().getPastAuthEmm(), "1");
    }

    public void setAuthorizationResult(final AuthorResult rAuthorResult) {
        setAuthorizationResult(rAuthorResult.mRet, rAuthorResult.mInterval, rAuthorResult.mRank);
    }

    public void setAuthorizationResult(int ret, int interval, int rank) {
        // update author check result param
        mAuthorRet = ret;
        // The server sends minutes, converted here to milliseconds, e.g. 30 becomes 1,800,000;
        // zero or negative keeps the current interval, and an unchanged value does not restart the
        // timer.
        interval = interval * 1000 * 60;
        if (interval > 0 && mAuthorInterval != interval) {
            mAuthorInterval = interval;
            mScheduleTimer.changeTimerIntervalTime(TIMER_DELAY_TIME, mAuthorInterval);
        }

        // A non-positive rank keeps the previous mAuthorRank.
        if (rank > 0 && mAuthorRank != rank) {
            mAuthorRank = rank;
        }

        Log.info(TAG, "setAuthorizationResult: " + ret + "|" + interval + "|" + rank);
        // The session counts as authorized whatever ret is; ret itself is only acted on when
        // processCheckResult posts it.
        setIsAuthorizationed(true);
    }

    public void processCheckResult() {
        processCheckResult(mAuthorRet);
    }

    /**
     * Posts rather than handles directly, so handleCheckRet and its failure counter always run on
     * the main thread.
     */
    public void processCheckResult(int ret) {
        Message msg = mUIHandler.obtainMessage(MSG_CHECK_RET);
        msg.arg1 = ret;
        mUIHandler.sendMessage(msg);
    }

    public int getAuthorizationRet() {
        return mAuthorRet;
    }

    public void initIntervalTimer() {
        // Starts the repeating check with no initial delay at mAuthorInterval, then registers the
        // foreground listener so visibility changes pause and resume it.
        mScheduleTimer.start(SCHEDULE_TIMERTASK, TIMER_DELAY_TIME, mAuthorInterval);
        addFrontSwitchCallbacks();
    }

    private final class UIHandler extends Handler {
        public UIHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_CHECK_RET:
                final int ret = msg.arg1;
                handleCheckRet(ret);
                break;
            default:
                Log.error(TAG, "unknown message");
                break;
            }
        }

        /**
         * Turns one result code into an action: network errors and errors that do not log out
         * postpone the next check, success clears the failure count, and every code outside the
         * listed cases forces logout.
         */
        public void handleCheckRet(int ret) {
            Log.debug(TAG, "handle author timer check " + ret);
            String hint = null;
            boolean vpnOffline = false;
            boolean vpnUnAuthor = false;
            boolean isNeedLogout = false;
            boolean isInNetError = false;
            hint = getAuthorErrorString(ret);

            switch (ret) {
            case AUTHOR_NET_ERROR:
                Log.error(TAG, "author timer check have network error");
                isInNetError = true;
                break;
            case AUTHOR_SUCESS:
                mUnAuthorCount = 0;
                break;
            case AUTHOR_AUTH_NONE:
                Log.info(TAG, "do not authored");
                break;
            case AUTHOR_ERROR:
                // when vpn offline and authenticate result is error
                // dont logout
                IConstants.VPNStatus vpnStatus = GarsadexAuthManager.getInstance().queryStatus();
                // Example while online: errors one to three set vpnUnAuthor and retry after a
                // minute; the fourth makes the count 4 > 3 and logs out. While offline the count
                // is reset, so offline errors never lead to logout.
                mUnAuthorCount++;
                if (vpnStatus != IConstants.VPNStatus.VPNOFFLINE
                        && mUnAuthorCount > AUTHOR_COUNT_DEFAULT) {
                    // 认证返回失败，vpn在线，连续超过3次认证失败，退出认证
                    isNeedLogout = true;
                } else {
                    if (vpnStatus == IConstants.VPNStatus.VPNOFFLINE) {
                        vpnOffline = true;
                        mUnAuthorCount = 0;
                    } else {
                        vpnUnAuthor = true;
                    }
                }
                break;
            // Every other code, including AUTHOR_FREZIE and the sign, rank, parameter, random and
            // fake-network errors, ends the session.
            default:
                isNeedLogout = true;
                break;
            }

            if (isNeedLogout) {
                Log.error(TAG, "author check error, need logout");
                // The timer is cancelled first so no further check fires while the logout is
                // pending.
                mScheduleTimer.cancel();
                delegateAuthorErrorCallBack();
                notifyLogout();
            } else {
                if (isInNetError) {
                    Log.info(TAG, "network restore, recover check interval");
                    mScheduleTimer.changeTimerIntervalTime(NETWORK_DELAY, mAuthorInterval);// 从网络异常状态恢复就设置成默认时间
                } else if (vpnOffline || vpnUnAuthor) {
                    mScheduleTimer.changeTimerIntervalTime(OFFLINE_DELAY, mAuthorInterval); // 首次掉线延迟1分钟，多次检测
                }
            }
            
            // The hint is set even when logging out; because notifyLogout only posts its work,
            // vpnSeterr runs before the logout task.
            if(!TextUtils.isEmpty(hint)){
                GarsadexAuth.getInstance().vpnSeterr(hint);   
            }
            
        }
    }

    /**
     * Downloads into a .tmp file first, so the existing key file is deleted only after a full
     * receive; a non-OK status or any exception returns false. The HTTP call blocks the calling
     * thread.
     */
    public boolean updateSvpnEncKey() {
        String url = (String)SettingManager.getInstance().getGlobalValue("global_host");
        url += PUBKEY_SVPN_FILE_UPDATE_URL;
        String tmpCertFilePath = PUBKEY_SVPN_FILE + ".tmp";
        HttpRequest request = null;
        try {
            request = HttpRequest.get(url);

            if (!request.ok()) {
                return false;
            }

            File tmpCertFile = new File(mAppContext.getFilesDir(), tmpCertFilePath);
            if (tmpCertFile.exists()) {
                // Clears a temp file left over from an earlier update so the download starts from
                // an empty file.
                tmpCertFile.delete();
            }
            request.receive(tmpCertFile);
            tmpCertFile.setReadable(true);

            File oldCertFile = new File(mAppContext.getFilesDir(), PUBKEY_SVPN_FILE);
            if (oldCertFile.exists()) {
                oldCertFile.delete();
            }

            tmpCertFile.renameTo(oldCertFile);
            Log.info(TAG, "update author key success");
        } catch (Exception e) {
            Log.error(TAG, e.getMessage());
            return false;
        }

        return true;
    }

    private void notifyLogout() {
        // new Handler() binds to the calling thread's looper; from handleCheckRet that is the main
        // looper, and the zero delay still defers svpnLogout until the current message finishes.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                L3vpnController.getInstance().svpnLogout(LogoutTaskState.LogoutType.ACTIVE_LOGOUT);
            }
        }, LOGOUT_DELAY_TIME);
    }

    /**
     * Tells the app's delegate that the periodic authorization check failed; with no delegate only
     * an error is logged, and the logout still proceeds.
     */
    private void delegateAuthorErrorCallBack() {

        IVpnDelegate delegate = GarsadexAuth.getInstance().getDelegate();
        if (delegate == null) {
            Log.error(TAG, "get delegate is null, can not call back author check failed");
            return;
        }

        delegate.vpnCallback(IVpnDelegate.RESULT_VPN_AUTHOR_CHECK_FAILED, IConstants.AUTH_AUTHORIZATION);
    }

    /**
     * Maps a result code to the user-facing hint; network error, success and auth-none give an
     * empty string, which handleCheckRet skips, and unlisted codes get the unknown-error text.
     */
    public String getAuthorErrorString(int error) {
        String hint = "";

        switch (error) {
        case AUTHOR_ERROR:
            hint = Values.strings.AUTHOR_TIMER_CHECK_ERROR;
            break;
        case AUTHOR_FREZIE:
            hint = Values.strings.AUTHOR_TIMER_CHECK_FREIZE;
            break;
        case AUTHOR_SING_ERROR:
            hint = Values.strings.AUTHOR_TIMER_CHECK_ERROR;
            break;
        case AUTHOR_RANK_ERROR:
            hint = Values.strings.AUTHOR_TIMER_CHECK_RANK_ERROR;
            break;
        case AUTHOR_PARA_ERROR:
            hint = Values.strings.AUTHOR_TIMER_CHECK_PARAERROR;
            break;
        case AUTHOR_NET_ERROR :
            break;
        case AUTHOR_AUTH_NONE:
            hint = "";
            break;
        case AUTHOR_SUCESS:
            break;
        case AUTHOR_RANDOM_ERROR:
            hint = Values.strings.AUTHOR_TIMER_CHECK_RANDOM;
            break;
        case AUTHOR_NET_FAKE_ERROR:
            hint = Values.strings.AUTHOR_TIMER_CHECK_FAKE_NET;
            break;
        default:
            hint = Values.strings.AUTHOR_TIMER_CHECK_UNKONW;
            break;
        }
        
        return hint;
    }

    /**
     * timer list
     */

    private final ScheduleTimer.ScheduleTimerTask SCHEDULE_TIMERTASK = new ScheduleTimer.ScheduleTimerTask() {
        @Override
        public void run() {
            // Only requests the native check; its outcome is not returned to this task.
            easyAppTimerCheck();
        }
    };

    private void easyAppTimerCheck() {
        AuthNativesManager.getInstance().nRequetAuthorCheck();
    }

    /**
     * Holder for one check reply: result code, interval in minutes and rank, unpacked by
     * setAuthorizationResult.
     */
    static class AuthorResult {
        int mRet;
        int mInterval;
        int mRank;

        public AuthorResult(int ret, int interval, int rank) {
            mRet = ret;
            mInterval = interval;
            mRank = rank;

        }

    }

    public int getAuthorRank() {
        return mClientRank;
    }

    /**
     * Ties the check timer to app visibility: going to the background pauses it and coming to the
     * foreground resumes it.
     */
    private Foreground.Listener foregroundListener = new Foreground.Listener() {

        @Override
        public void onBecameForeground() {
            // 程序切到前台
            mScheduleTimer.resume();
        }

        @Override
        public void onBecameBackground() {
            // 程序切到后台
            mScheduleTimer.pause();
        }
    };

    public ParamCheck mParamCheck;
    private static final int SERVER_CONNECT_TIMEOUT = 30;

    private void addFrontSwitchCallbacks() {
        Foreground.get().addListener(foregroundListener);
    }

    /**
     * Holds the random value and rank a check was requested with; setCheckInfo arms a one-time
     * comparison in doParamCheck.
     */
    static class ParamCheck {
        int mRandom;
        int mRank;
        boolean isNeedCheck = false;

        public ParamCheck() {
        }

        public ParamCheck(int random, int rank) {
            mRandom = random;
            mRank = rank;
        }

        public void setCheckInfo(int random, int rank) {
            mRandom = random;
            mRank = rank;
            isNeedCheck = true;
        }
    }

    /**
     * Compares the armed values in mParamCheck with the reply's paramCheck and disarms, so each
     * setCheckInfo validates at most one reply. Example: expected rank 2, reported 1 and retParam
     * 1 give AUTHOR_RANK_ERROR before the random check; if ranks pass but randoms differ, the
     * result is AUTHOR_RANDOM_ERROR whatever retParam was.
     */
    public int doParamCheck(final ParamCheck paramCheck, int retParam) {
        int ret = retParam;
        if (!mParamCheck.isNeedCheck) {
            return ret;
        }
        mParamCheck.isNeedCheck = false;
        if (retParam == AUTHOR_SUCESS && mParamCheck.mRank > paramCheck.mRank) {
            return AUTHOR_RANK_ERROR;
        }

        // 判断授权使用的随机数
        if (mParamCheck.mRandom != paramCheck.mRandom) {
            Log.error(TAG, "author check random error");
            ret = AUTHOR_RANDOM_ERROR;
        }

        return ret;
    }

    /**
     * Probes global_host with a GET; timeOut is passed to connectTimeout in milliseconds, and any
     * exception or non-200 status yields false.
     */
    public boolean isServerConnect(int timeOut) {

        HttpRequest request;
        boolean isConnect = false;
        try {
            String url = (String) SettingManager.getInstance().getGlobalValue(
                    "global_host");
            request = HttpRequest.get(url);
            request.connectTimeout(timeOut);
            isConnect = request.ok();
            Log.debug(TAG, "detect vpn url " + url + " " + request.code());
        } catch (Exception e) {
            Log.error(TAG, "check connect server error:" + e.getMessage());
        }

        return isConnect;
    }

    /**
     * Runs once, on the first getInstance; the context is read from GarsadexAuth at that moment
     * and kept for file access.
     */
    private AuthorManager() {
        mUIHandler = new UIHandler(Looper.getMainLooper());
        mScheduleTimer = new ScheduleTimer();
        mParamCheck = new ParamCheck();
        mAppContext = GarsadexAuth.getInstance().getContext();
        initClientRank();
    }

    /**
     * Defers construction until getInstance is first called, and JVM class initialization makes it
     * happen once.
     */
    private static final class SingletonHolder {
        private final static AuthorManager INSTANCE = new AuthorManager();
    }

    public final static AuthorManager getInstance() {
        return SingletonHolder.INSTANCE;
    }
}
