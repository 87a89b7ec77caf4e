/*
 * Converts IPv4 addresses between dotted text and a number, and tells from the manifest meta-data
 * whether the app is marked as SDK-encapsulated. It also encrypts and decrypts strings with a
 * Crypto built from the package name, and derives device identity values: an MD5 hardware ID from
 * the first identifier it can get, a Base64 model name, and the Wi-Fi MAC. All methods are static
 * and share no state, so they may be called in any order.
 */
package com.garsadex.ssl.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.rdp.utils.crypto.Crypto;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers shared by the SDK: addresses as numbers, the device's identity, and encryption of what
 * the SDK stores.
 */
public class VpnCommon {
    private static final String TAG = "VpnCommon";
    private static final int HIDMD5_LENGTH = 32;
    /**
     * Application meta-data that marks an app encapsulated with the SDK; such an app logs in in
     * BYPASS mode.
     */
    private static final String META_ENCAPSULATION = "com.garsadex.ssl.encapsulation";

    /**
     * @param host a dotted IPv4 address or a host name, which is resolved
     * @return the address as a number, a.b.c.d giving a<<24|b<<16|c<<8|d; 0 when it can't be had
     */
    public static long ipToLong(String host) {
        // getByName parses a literal address without a lookup and resolves a host name otherwise.
        // An IPv6 result has 16 bytes and is refused just below.
        try {
            byte[] bytes = InetAddress.getByName(host).getAddress();
            if (bytes.length != 4) {
                Log.error(TAG, "not an IPv4 address: " + host);
                return 0;
            }
            long ip = 0;
            for (byte b : bytes) {
                ip = (ip << 8) | (b & 0xFF);
            }
            return ip;
        } catch (UnknownHostException e) {
            Log.error(TAG, "resolve host failed: " + host, e);
            return 0;
        }
    }

    /**
     * Reverses ipToLong using only the low 32 bits, which the masks keep: 167772161 gives
     * 10.0.0.1.
     */
    public static String longToIP(long ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    public static boolean isEncapsulationApp(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A missing meta-data bundle or a missing key both count as not encapsulated.
            return info.metaData != null && info.metaData.getBoolean(META_ENCAPSULATION, false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String encryptInfo(String info, Context context) {
        // Each call builds a new Crypto from the package name alone. decryptInfo does the same, so
        // both take the same package name as their input.
        return new Crypto(context.getPackageName()).encrypt(info);
    }

    public static String decryptInfo(String info, Context context) {
        return new Crypto(context.getPackageName()).decrypt(info);
    }

    public static boolean checkDeviceIdPermission(Context context) {
        // checkCallingOrSelfPermission passes if either the current IPC caller or this app holds
        // READ_PHONE_STATE.
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static String getHardwareIdByContext(Context context) {
        if(null==context){
            Log.info(TAG, "getHardwareIdByContext WeakReference get null");
            return null;
        }
        String deviceId = null;
        TelephonyManager tm;
        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Identifiers are tried in order: the telephony device ID, then ANDROID_ID, then the Wi-Fi
        // MAC. The first non-null value is used.
        deviceId = tm.getDeviceId();
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
           if (deviceId == null) {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                deviceId = wm.getConnectionInfo().getMacAddress();
            }
        }
        if (deviceId == null) {
            Log.error(TAG, "Can't get device's hardware Information.");
            return null;
        }
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            // The 16-byte digest becomes 32 uppercase hex digits, which matches HIDMD5_LENGTH.
            // getBytes uses the platform's default charset.
            byte[] md5value = md.digest(deviceId.getBytes());
            StringBuilder sBuilder = new StringBuilder(HIDMD5_LENGTH);
            for (byte b : md5value) {
                sBuilder.append(String.format("%02X", b));
            }
            return sBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.error(TAG, "Can't generate device's hardware ID.", e);
            return null;
        }
    }

    public static String getModelByContext(Context context){
        String model = Build.MODEL;
        // Base64.DEFAULT wraps long output and ends the text with a newline, so callers get the
        // encoded model followed by a line break.
        return Base64.encodeToString(model.getBytes(), Base64.DEFAULT);
    }

    public static String getMacAddressByContext(Context context){
        return DeviceInfo.getWifiMac(context);
    }
}
