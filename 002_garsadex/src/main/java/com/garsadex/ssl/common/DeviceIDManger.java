/*
 * Gathers three device identifiers and hands them to native code: a hashed hardware or Android id,
 * an MD5 of a natively encrypted Android id, and the model name. initDeviceId first sets up
 * DeviceIdStorageManager with a shared and a private store, because getAndroidID reads that
 * manager's cached Android id. It then fills the three fields, which stay null until it runs. If
 * stroeDeviceId is called before initDeviceId, those null values reach the native call.
 */
package com.garsadex.ssl.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.auth.AuthNativesManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class DeviceIDManger {

    private static final String TAG = "DeviceIDManger";
    private DeviceIdStorageManager mStorageManager;

    // md5 mac
    private String mMacMd5 = null;

    // mobile phone id
    private String mMobileId = null;

    // device name
    private String mDeviceName = null;

    public String getMacMd5() {
        return mMacMd5;
    }

    public String getMobileId() {
        return mMobileId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * Implemented in native code; stroeDeviceId ignores the int it returns.
     */
    private native int storeDeviceId(String mac, String mobile, String name);

    public void initDeviceId(Context context) {
        if (context == null) {
            Log.error(TAG, "context is null");
            return;
        }
        mStorageManager = DeviceIdStorageManager.getInstance();
        // Storage setup happens once per process. If the shared store cannot be created, the
        // manager stays uninitialised and getAndroidID falls back to reading the system setting.
        if (!mStorageManager.isInited()) {
            IDeviceIdStorage sharedIdStorage = SharedDeviceIdStorage
                    .create(context);
            if (sharedIdStorage == null) {
                Log.error(TAG,
                        "DeviceIdStorageManager not inited and try create SharedDeviceIdStorage failed");
            } else {
                IDeviceIdStorage privateIdStorage = new PrivateDeviceIdStorage(
                        context);
                mStorageManager.init(context, privateIdStorage, sharedIdStorage);
            }
        }

        mMacMd5 = initIMEIMd5(context);
        mMobileId = initMobileId(context);
        mDeviceName = initDeviceName();

        // Fallback chain for the first id: the IMEI-based hash, then an MD5 of the Wi-Fi MAC, then
        // the literal unknown.
        if (mMacMd5 == null)
            mMacMd5 = getMacAddressMd5(context);
        if (mMacMd5 == null)
            mMacMd5 = "unknown";
    }

    public void stroeDeviceId() {
        storeDeviceId(mMacMd5, mMobileId, mDeviceName);
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidID(Context context) {

        String androidId = DeviceIdStorageManager.getInstance().getId(
                    IDeviceIdStorage.IdType.ANDROID_ID);
        // On API 26 and up, the id cached by the storage manager wins when present. Below 26, or
        // when the cache is empty, the value is read fresh from Settings.Secure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !TextUtils.isEmpty(androidId)) {
            return androidId;
        } else {
            // API_LEVEL < 26 use SSAID
            return android.provider.Settings.Secure.getString(
                    context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
        }
    }

    private String initMobileId(Context context) {
        String ANDROID_ID = getAndroidID(context);

        // The Android id goes through the native encryption before hashing, so the mobile id is a
        // 32-character hex MD5 of that output.
        String raw_encrypto_mobile_id = AuthNativesManager.getInstance().nEncryptoMobileId(
                ANDROID_ID);
        return getMD5Value(raw_encrypto_mobile_id);
    }

    private String initIMEIMd5(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        String raw_device_id = "";

        try {
            // The device id is only requested when the permission check passes. Any exception is
            // logged and leaves the id empty.
            if (VpnCommon.checkDeviceIdPermission(context)) {
                raw_device_id = tm.getDeviceId();
            }

        } catch (Exception e) {
            Log.error(TAG, "get deviceId fail", e.getMessage());
        }

        // An empty device id drops to the Android id from Settings.Secure, which is then hashed
        // the same way.
        if (TextUtils.isEmpty(raw_device_id)) {
            raw_device_id = android.provider.Settings.Secure.getString(
                    context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(raw_device_id)) {
                return getAndroidID(context);
            }
        }

        return getMD5Value(raw_device_id);
    }

    private String getMacAddressMd5(Context context) {
        String mac = DeviceInfo.getWifiMac(context);
        if (TextUtils.isEmpty(mac))
            return null;
        return getMD5Value(mac);
    }

    /**
     * Each byte is masked with 0xFF so it reads as 0 to 255, then padded to two lowercase digits.
     * For example, byte -1 gives ff and byte 10 gives 0a, so a 16-byte MD5 digest becomes 32
     * characters.
     */
    private String byte2hex(byte[] b) {
        StringBuffer hs = new StringBuffer(b.length);
        String stmp = "";
        int len = b.length;
        for (int n = 0; n < len; n++) {
            stmp = Integer.toHexString(b[n] & 0xFF);
            if (stmp.length() == 1)
                hs = hs.append("0").append(stmp);
            else
                hs = hs.append(stmp);
        }
        return String.valueOf(hs);
    }

    private String initDeviceName() {
        String name = null;
        try {
            name = Build.MODEL;
        } catch (Exception e) {
            Log.error(TAG, e.getMessage());
        }
        // A blank or missing model name becomes unknown.
        if (name == null || name.length() == 0)
            name = "unknown";
        return name;
    }

    public int getRandCode() {
        // Seeded from the current time on every call; the result spans the full int range,
        // negatives included.
        return (new Random(System.currentTimeMillis())).nextInt();
    }

    private String getMD5Value(String str) {
        MessageDigest md;
        try {
            // Hashes the text in the platform default charset and returns null only if MD5 is
            // unavailable. A null string throws NullPointerException.
            md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte[] EncryptStr = md.digest();
            StringBuilder str_encryp = new StringBuilder("");
            str_encryp.append(byte2hex(EncryptStr));
            return str_encryp.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    private DeviceIDManger() {

    }

    private static final class SingletonHolder {
        private static final DeviceIDManger INSTANCE = new DeviceIDManger();
    }

    public static final DeviceIDManger getInstance() {
        return SingletonHolder.INSTANCE;
    }

}
