/*
 * Finds the device's Wi-Fi MAC address as a colon-separated string and never returns null. It
 * first asks WifiManager. When that gives nothing or the placeholder, it finds the network
 * interface that owns the first non-loopback, non-link-local address and reads that interface's
 * hardware address.
 */
package com.garsadex.ssl.common;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class DeviceInfo {
    
    // placeholder mac address that android reports when the real one is hidden
    private static final String DEFAULT_MAC_ADDRESS = "02:00:00:00:00:00";
    
    public static String getWifiMac(Context context) {
        if (context == null) {
            return DEFAULT_MAC_ADDRESS;
        }
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String mac = wm.getConnectionInfo().getMacAddress();
        // Falls back to the interface lookup when the reported MAC is empty or the placeholder. If
        // that also fails, the placeholder is returned.
        if (TextUtils.isEmpty(mac) || TextUtils.equals(mac, DEFAULT_MAC_ADDRESS)) {
            mac = getLocalMacAddressFromIp();
        }
        if (TextUtils.isEmpty(mac)) {
            mac = DEFAULT_MAC_ADDRESS;
        }
        return mac;
    }
    
    /**
     * get android device's local ipaddr.
     */
    private static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();                    
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        // Returns the first qualifying address of the first interface that has
                        // one, or null when there is none or enumeration fails.
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.error("WifiPreference IpAddress", ex.toString());
        } 
        return null;
    }
    
    /**
     * get android device's mac address from local ipaddr.
     */
    private static String getLocalMacAddressFromIp() {
        byte[] mac = null;
        try {            
            InetAddress address = InetAddress.getByName(getLocalIpAddress()); 
            NetworkInterface ne = NetworkInterface.getByInetAddress(address);
            if (ne != null) {
                mac = ne.getHardwareAddress();
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }        
        // Only a 6-byte hardware address is formatted; any other length gives null.
        if (mac != null && mac.length == 6) {
            String result = "";
            for (byte item : mac) {
                // The formatter prints each byte as two unsigned lowercase hex digits followed by
                // a colon, so bytes 0, 26 and -1 give 00:1a:ff:. The trailing colon is cut next,
                // leaving 17 characters for six bytes.
                result += String.format("%02x:", item);
            }
            result = result.substring(0, result.length() - 1);
            return result;
        }        
        return null;
    }
}
