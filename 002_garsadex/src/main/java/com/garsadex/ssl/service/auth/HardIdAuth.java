package com.garsadex.ssl.service.auth;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.common.DeviceInfo;
import com.garsadex.ssl.common.VpnCommon;
import android.util.Base64;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.utils.network.HttpConnect;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Auth Type:4  Hard ID Authentication.
 */
public class HardIdAuth extends Authentication {
    private static final String TAG = HardIdAuth.class.getSimpleName();
    private static final String GETTYPE_URL = "/por/hardid.csp";
    private static final String COLLECT_URL = "/por/submithid.csp";
    private static final String AUTH_URL = "/por/login_hid.csp";

    /**
     * Length of an MD5 digest in hex: 16 bytes at two characters each gives 32.
     */
    private static final int HIDMD5_LENGTH = 32;

    public static final int HIDAUTH_ERROR = 0;
    public static final int HIDAUTH_COLLECT = 1;
    public static final int HIDAUTH_AUTH = 2;

    public static final int HIDRET_CRITICAL = -1; /* critical error, cannot continue*/
    public static final int HIDRET_OK = 0; /* collect OK, or authentication OK*/
    public static final int HIDRET_FAILED = 1; /* collect failed or authentication failed*/
    public static final int HIDRET_EXIST_NOTPASSED = 2; /* authentication failed, the hard id exists, but not authenticated*/
    public static final int HIDRET_EXIST_PASSED = 3; /* hard id exists and has been approved*/
    public static final int HIDRET_INVALID = 4; /* hard id invalid*/
    public static final int HIDRET_HID_LIMIT = 5; /* number of hard id reaches limit*/
    public static final int HIDRET_UPDATE_FAILED = 6; /* update failed*/
    public static final int HIDRET_GROUP_LIMIT = 7; /* reaches the limit of a group hard id*/
    public static final int HIDRET_SN_LIMIT = 8; /* reaches the licensed hard id limit*/
    public static final int HIDRET_FORCE_PASS =9;  /*  force pass hard id auth*/

    /**
     * Nine messages, so only indexes 0 to 8 are in range.
     */
    public static final String[] HIDRET_ERROR_INFO = {
            "当前终端未经过硬件特征码验证，请等待管理员审批",
            "收集硬件特征码失败",
            "存在未审批的硬件特征码,等待管理员审批",
            "存在已审批的硬件特征码",
            "用户超时或硬件特征码无效输入",
            "硬件特征数达到最大值",
            "更新硬件特征码失败",
            "硬件特征码达到组用户最大限制",
            "硬件特征码达到授权限制",
    };

    /* hid auth force auth type */
    public static final int HID_TYPE_FORCE_AUTH = 8;
    /**
     * Force types: 8 always validates, 9 always collects, and 4 leaves the stage to the server
     * query or to failedAndCollect.
     */
    public static final int HID_TYPE_FORCE_COLLECT = 9;
    public static final int HID_TYPE_FORCE_NONE = 4;


    private Context mContext;
    private boolean mFailedAndCollect;
    private int mHidAuthType;
    private int mForceAuthType = HID_TYPE_FORCE_NONE;

    /**
     *   The auth stage is queried from /hardid.csp, unless failedAndCollect is set.
     * @param context
     *  the context of current act
     * @param failedAndCollect
     *  collect directly instead of querying the auth stage
     */
    public HardIdAuth(Context context, boolean failedAndCollect) {
        super(4);
        mContext = context;
        mFailedAndCollect = failedAndCollect;
        mForceAuthType = HID_TYPE_FORCE_NONE;
    }

    /**
     *   Forces the given hid auth stage instead of querying it.
     *
     * @param context
     *   the context of current act
     * @param forceAuthType
     *   hid auth force auth type
     */
    public HardIdAuth(Context context,int forceAuthType) {
        // The force type itself (8 or 9) is passed to the base class as the auth type, not 4.
        super(forceAuthType);
        mContext = context;
        mFailedAndCollect = false;
        mForceAuthType = forceAuthType;
    }

    /**
     * Determines the hid auth stage, then collects or validates the hardware id.
     */
    @Override
    protected String doRequestAuth(String url, Bundle data) {
        // A forced type other than 4, 8 or 9 sets no stage, so mHidAuthType keeps its previous
        // value and the call ends with null.
        if (mForceAuthType == HID_TYPE_FORCE_NONE) {

            //doNormalHidAuth
            if(!mFailedAndCollect) {
                // A network failure yields HIDRET_CRITICAL (-1), which passes the check below and
                // ends at the final return null.
                mHidAuthType = doGetHardIdAuthType();
                if (mHidAuthType == HIDAUTH_ERROR) {
                    Log.error(TAG, "Unexpected hid auth stage returned: " + mHidAuthType);
                    return null;
                }
            } else {
                //false and collect
                mHidAuthType =HIDAUTH_COLLECT;
            }

        } else if (mForceAuthType == HID_TYPE_FORCE_AUTH) {
            //doForceAuth
            mHidAuthType =HIDAUTH_AUTH;
        } else if( mForceAuthType == HID_TYPE_FORCE_COLLECT) {
            //doForceCollect
            mHidAuthType =HIDAUTH_COLLECT;
        }

        // Only stage 1 collects and stage 2 validates. Either way the raw server reply is
        // returned, or null on a network exception.
        if (mHidAuthType == HIDAUTH_COLLECT) {
            return collectHardId();
        } else if (mHidAuthType == HIDAUTH_AUTH) {
            return validHardId();
        }

        return null;
    }

    /**
     * The stage chosen by the last doRequestAuth; 0 before any call.
     */
    public int getHardIdAuthType() {
        return mHidAuthType;
    }

    public boolean isFailedAndCollect() {
        return mFailedAndCollect;
    }

    /*
    * Get the auth type for current user,
    * the result represents the stages of hardware id authentication.
    * */
    private int doGetHardIdAuthType() {
        String url = getBaseUrl() +  GETTYPE_URL + getUrlSuffix();
        String sessionId= (String) SettingManager.getInstance().get("twfid.twfid");
        HttpConnect conn = new HttpConnect();
        if (sessionId != null && !sessionId.equals("")) {
            // The session id is sent under both cookie names for the global host. With no session
            // id, the request carries no cookies.
            conn.setCookie((String) SettingManager.getInstance().getGlobalValue("global_host"), "MOBILETWFID", sessionId);
            conn.setCookie((String) SettingManager.getInstance().getGlobalValue("global_host"), "TWFID", sessionId);
        }
        SystemConfiguration conf = SystemConfiguration.getInstance();
        String cipherSuite = conf.getAuthCipher();

        String result = null;
        try {
            result = conn.requestStringWithURL(url, null, "POST", cipherSuite);
            // The stage is read back through getResult from what parseResult took from this
            // response, not from the raw string.
            parseResult(result);
        } catch (Exception e) {
            Log.warn(TAG, "Network exception.", e);
            return HIDRET_CRITICAL;
        }
        return getResult();
    }

    /*
    * Perform a hardware id collect process
    * */
    private String collectHardId() {
        String url = getBaseUrl() + COLLECT_URL + getUrlSuffix();
        Map<String, String> httpParams = new HashMap<String, String>();
        // Any of these may be null when the device gives no value, and the entry is still put into
        // the form.
        httpParams.put("hid", getHardwareId());
        httpParams.put("hostname", getModel());
        httpParams.put("macaddress", getMacAddress());
        httpParams.put("ignore", "0");

        SystemConfiguration conf = SystemConfiguration.getInstance();
        String cipherSuite = conf.getAuthCipher();
        String sessionId= (String) SettingManager.getInstance().get("twfid.twfid");

        HttpConnect conn = new HttpConnect();
        if (sessionId != null && !sessionId.equals("")) {
            conn.setCookie((String) SettingManager.getInstance().getGlobalValue("global_host"), "MOBILETWFID", sessionId);
            conn.setCookie((String) SettingManager.getInstance().getGlobalValue("global_host"), "TWFID", sessionId);
        }

        String result = null;
        try {
            result = conn.requestStringWithURL(url, httpParams, "POST", cipherSuite);
        } catch (Exception e) {
            Log.warn(TAG, "Network exception.", e);
            return null;
        }
        return result;
    }

    /*
    * Perform a hardware id authentication process
    * */
    private String validHardId() {
        // Same form as collection; only the endpoint differs.
        String url = getBaseUrl() + AUTH_URL + getUrlSuffix();
        Map<String, String> httpParams = new HashMap<String, String>();
        httpParams.put("hid", getHardwareId());
        httpParams.put("hostname", getModel());
        httpParams.put("macaddress", getMacAddress());

        httpParams.put("ignore", "0");

        SystemConfiguration conf = SystemConfiguration.getInstance();
        String cipherSuite = conf.getAuthCipher();

        SettingManager setting = SettingManager.getInstance();
        String sessionId= (String) SettingManager.getInstance().get("twfid.twfid");
        HttpConnect conn = new HttpConnect();
        if (sessionId != null && !sessionId.equals("")) {
            conn.setCookie((String) setting.getGlobalValue("global_host"), "MOBILETWFID", sessionId);
            conn.setCookie((String) setting.getGlobalValue("global_host"), "TWFID", sessionId);
        }

        String result = null;
        try {
            result = conn.requestStringWithURL(url, httpParams, "POST", cipherSuite);
        } catch (Exception e) {
            Log.warn(TAG, "Network exception.", e);
            return null;
        }
        return result;
    }



    /*
    * Get the hardware id of the device.
    * This id is generated from the device id, the Android ID or the Wi-Fi MAC address.
    * a 32 character MD5 hex string is returned.
    * */
    public String getHardwareId() {
        return VpnCommon.getHardwareIdByContext(mContext);
    }

    /*
    * Get device model of the device.
    * */
    private String getModel() {
        return VpnCommon.getModelByContext(mContext);
    }

    /*
    * Get device MAC address of the device.
    * */
    private String getMacAddress() {
        return VpnCommon.getMacAddressByContext(mContext);
    }
}
