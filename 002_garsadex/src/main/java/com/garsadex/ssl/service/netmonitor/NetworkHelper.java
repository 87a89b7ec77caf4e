/*
 * Reads the device's current connectivity from Android system services and reduces it to simple
 * values: a network type code, the Wi-Fi SSID and addresses, carrier identifiers, and subtype
 * data. Each call queries the services again, and nothing is cached between calls.
 * getNetworkCheckInfo builds an identifying string for the current network by type: ssid@gateway
 * for Wi-Fi, the operator code for mobile, and empty text otherwise.
 */
package com.garsadex.ssl.service.netmonitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;

import java.util.Locale;

public class NetworkHelper {
    private final static String TAG = "NetworkInfoHelper";

    /**
     * Text that intToIp produces for a zero address; getWiFiCheckInfo treats it as having no
     * gateway.
     */
    protected static final String DEFAULT_ADDR = "0.0.0.0";

    /**
     * TYPE_NONE, -1, stands for no usable network. The other two codes share the values of
     * ConnectivityManager's TYPE_MOBILE and TYPE_WIFI.
     */
    public static final int TYPE_NONE = -1;

    public static final int TYPE_MOBILE = 0;

    public static final int TYPE_WIFI = 1;

    public static int getNetworkType(Context context) {
        int netType = TYPE_NONE;
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // A network that exists but is not available counts as none, and so does any type other
        // than Wi-Fi or mobile, such as Ethernet.
        if (networkInfo == null || !networkInfo.isAvailable()) {
            netType = TYPE_NONE;
        } else {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                netType = TYPE_WIFI;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                netType = TYPE_MOBILE;
            } else {
                netType = TYPE_NONE;
            }
        }
        return netType;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();
    }

    /**
     * Unlike getNetworkType this checks isConnected, so an available network that is still
     * connecting gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * True only when the active network is Wi-Fi and also connected.
     */
    public static boolean isWiFiConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivity != null && connectivity.getActiveNetworkInfo() != null
                && connectivity.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI
                && connectivity.getActiveNetworkInfo().isConnected();
    }

    public static String getWiFiSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        return info != null ? info.getSSID() : "";
    }

    public static String getWiFiIPAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        // Returns null, not empty text, when there is no connection info. With info but no address
        // the int is 0, and the result is 0.0.0.0.
        return info != null ? intToIp(info.getIpAddress()) : null;
    }

    public static String getGatewayIP(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo info = wifiManager.getDhcpInfo();
        return info != null ? intToIp(info.gateway) : "";
    }

    /**
     * The lowest byte becomes the first octet, so 0x0101A8C0 gives 192.168.1.1. Shift binds
     * tighter than &, so each term is 0xFF & (paramInt >> n), and the mask drops the sign bits
     * that >> copies in.
     */
    private static String intToIp(int paramInt) {
        return String.format(Locale.getDefault(), "%d.%d.%d.%d", new Object[]
                {
                        Integer.valueOf(paramInt & 0xFF),
                        Integer.valueOf(0xFF & paramInt >> 8), Integer.valueOf(0xFF & paramInt >> 16),
                        Integer.valueOf(0xFF & paramInt >> 24)
                });
    }

    public static String getNetworkOperatorName(Context context) {
        TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telMan != null ? telMan.getNetworkOperatorName() : "";
    }

    public static String getNetworkOperator(Context context) {
        TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telMan != null ? telMan.getNetworkOperator() : "";
    }

    /**
     * 获取当前 Wifi 网络连接信息，包括 WiFi 名称和网关
     *
     * @param context 上下文
     * @return WiFi 网络连接信息
     */
    public static String getWiFiCheckInfo(Context context) {
        String ssid = getWiFiSSID(context);
        String gateway = getGatewayIP(context);
        Log.debug(TAG, "ssid:" + ssid + ", gateway:" + gateway);
        if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(gateway) && !TextUtils.equals(ssid, DEFAULT_ADDR) && !TextUtils.equals(gateway, DEFAULT_ADDR)) {
            return String.format(Locale.getDefault(), "%s@%s", ssid, gateway);
        }
        return "";
    }

    /**
     * 获取当前移动网络连接信息，包括NetworkOperator
     *
     * @param context 上下文
     * @return 移动网络连接信息
     */
    public static String getMobileCheckInfo(Context context) {
        // The operator code, the MCC followed by the MNC, identifies the mobile network. It is
        // empty when TelephonyManager is unavailable.
        return getNetworkOperator(context);
    }

    /**
     * 获取当前网络连接信息
     *
     * @param context        上下文
     * @param defaultNetType 网络类型
     * @return 网络连接信息
     */
    public static String getNetworkCheckInfo(Context context, int defaultNetType) {
        // TYPE_NONE and any other unknown code give empty text.
        if (TYPE_MOBILE == defaultNetType) {
            return getMobileCheckInfo(context);
        }
        if (TYPE_WIFI == defaultNetType) {
            return getWiFiCheckInfo(context);
        }
        return "";
    }

    public static int getSubType(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (networkInfo != null && networkInfo.isAvailable()) {
            return networkInfo.getSubtype();
        }
        // -1 marks that there is no available network, the same value as TYPE_NONE.
        return -1;
    }

    public static String getSubtypeName(Context context) {
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if (networkInfo != null && networkInfo.isAvailable()) {
            return networkInfo.getSubtypeName();
        }
        return "";
    }
}
