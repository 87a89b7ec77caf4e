/*
 * Keeps the last line-selection result (chosen URL with VPN address, candidate URLs, timestamp and
 * a network fingerprint) in shared preferences, with one block for WiFi and one for mobile, and
 * uses it to decide whether a new selection is needed. The singleton holds the application context
 * set by startMonitor, which also registers a broadcast receiver for connectivity and WiFi state
 * changes; listener registration is passed on to that receiver. Writes read the whole cached JSON,
 * replace one block and store it again, so the other network's block survives. isNeedSelectLine
 * combines cache age, host match and network fingerprint checks, and cache access returns empty
 * results until startMonitor has supplied a context.
 */
package com.garsadex.ssl.service.netmonitor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.line.LineResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkMonitor {

    private static final String TAG = "NetworkMonitor";
    private static final String PREFERENCE_NAME = "com.network.prefs";
    /**
     * The whole cache is one JSON string under this key, holding "Host" plus "WiFi" and "Mobile"
     * objects, each with Line, Info, Time and Candidate fields.
     */
    private static final String KEY_NETWORK_CACHE_INFO = "key.NETWORK_CACHE_INFO";
    private static final String PROTO_HTTP_HEAD = "http://";
    private static final String PROTO_HTTPS_HEAD = "https://";
    // cache valid period 24h
    private static final long CACHE_VALID_PERIOD = 24 * 3600 * 1000;

    /**
     * Null until startMonitor or stopMonitor runs; while null, isAppContextValid fails, so cache
     * reads return empty values and writes are dropped.
     */
    private Context mAppContext;

    /**
     * Non-null only between startMonitor and stopMonitor; both register methods call it without a
     * null check, so startMonitor must run before them.
     */
    private NetworkMonitorReceiver mNetworkMonitorReceiver = null;

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialisation
     * makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final NetworkMonitor INSTANCE = new NetworkMonitor();
    }

    public static final NetworkMonitor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private NetworkMonitor() {
    }

    /**
     * Each call refreshes the stored context, but the receiver is created and registered only once
     * until stopMonitor clears it. The application context is kept so the registration does not
     * depend on the caller's lifetime.
     */
    public void startMonitor(Context context) {
        mAppContext = context.getApplicationContext();
        if (null == mNetworkMonitorReceiver) {
            mNetworkMonitorReceiver = new NetworkMonitorReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            // Monitor WiFi enable/disable state
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            mAppContext.registerReceiver(mNetworkMonitorReceiver, intentFilter);
        }
    }

    /**
     * Unregisters from the same application context used to register, then nulls the receiver so a
     * later startMonitor registers a fresh one.
     */
    public void stopMonitor(Context context) {
        mAppContext = context.getApplicationContext();
        if (null != mNetworkMonitorReceiver) {
            mAppContext.unregisterReceiver(mNetworkMonitorReceiver);
            mNetworkMonitorReceiver = null;
        }
    }

    private boolean isAppContextValid() {
        if (null == mAppContext) {
            Log.debug(TAG, "App Context is invalid.");
            return false;
        }
        return true;
    }

    /**
     * A null listener is logged and ignored; otherwise the receiver must already exist.
     */
    public void registerNetworkMonitor(NetworkListener networkListener) {
        if (null == networkListener) {
            Log.error(TAG, "Register network monitor fail, NetworkListener is null");
            return;
        }

        mNetworkMonitorReceiver.registerNetworkMonitorListener(networkListener);
    }

    public void unRegisterNetworkMonitor(NetworkListener networkListener) {
        if (null == networkListener) {
            Log.error(TAG, "Unregister network monitor fail, NetworkListener is null");
            return;
        }

        // After stopMonitor there is no receiver, and so nothing to unregister.
        if (null != mNetworkMonitorReceiver) {
            mNetworkMonitorReceiver.unRegisterNetworkMonitorListener(networkListener);
        }
    }

    /**
     * Same precondition as registerNetworkMonitor: a null listener is ignored, and the receiver
     * must exist.
     */
    public void registerWiFiStateListener(WiFiStateListener wiFiChangedListener) {
        if (null == wiFiChangedListener) {
            Log.error(TAG, "Register wifi change listener fail, WiFiStateListener is null");
            return;
        }
        mNetworkMonitorReceiver.registerWiFiStateListener(wiFiChangedListener);
    }

    public void unRegisterWiFiStateListener(WiFiStateListener wiFiChangedListener) {
        if (null == wiFiChangedListener) {
            Log.error(TAG, "Unregister wifi change listener fail, WiFiStateListener is null");
            return;
        }

        if (null != mNetworkMonitorReceiver) {
            mNetworkMonitorReceiver.unRegisterWiFiStateListener(wiFiChangedListener);
        }
    }

    private void updateCacheNetworkInfo(String cacheInfo) {
        putStringValue(KEY_NETWORK_CACHE_INFO, cacheInfo);
    }

    private String getCacheNetworkInfo() {
        return getStringValue(KEY_NETWORK_CACHE_INFO);
    }

    /**
     * Returns the stored network fingerprint ("Info") for the given type, or an empty string for
     * other types or when nothing is cached; checkNetworkChanged compares it with the live value.
     */
    protected String getCacheNetworkInfo(int networkType) {
        String cacheInfo = getCacheNetworkInfo();
        String networkInfo = "";
        switch (networkType) {
            case NetworkHelper.TYPE_MOBILE:
                JSONObject jsonMobile = JsonUtils.getJSONObject(cacheInfo, "Mobile");
                networkInfo = JsonUtils.getString(jsonMobile, "Info", "");
                break;
            case NetworkHelper.TYPE_WIFI:
                JSONObject jsonWiFi = JsonUtils.getJSONObject(cacheInfo, "WiFi");
                networkInfo = JsonUtils.getString(jsonWiFi, "Info", "");
                break;
            default:
                break;
        }
        return networkInfo;
    }

    /**
     * The stored host is already normalised by updateCacheNetworkInfo, as either "host" or
     * "host:port".
     */
    public String getCacheHostInfo() {
        String cacheInfo = getCacheNetworkInfo();
        String hostInfo = "";
        hostInfo = JsonUtils.getString(cacheInfo, "Host", "");
        return hostInfo;
    }

    /**
     * Rejects an empty host or missing result objects without touching the cache, then parses the
     * existing cache (blank blocks if none) so only the block for the current network type is
     * replaced.
     */
    public void updateCacheNetworkInfo(String host, LineResult lineResult, NetworkBean networkBean) {
        if (TextUtils.isEmpty(host) || null == lineResult || null == networkBean) {
            Log.error(TAG, "select result is error");
            return;
        }
        String cacheJson = getCacheNetworkInfo();
        NetworkCacheInfo networkCacheInfo = fromJson(cacheJson);
        // set host, with port if known
        String hostStr = getHostFromUrl(host);
        int port = getPortFromUrl(host);
        if ((-1) != port) {
            hostStr = String.format(Locale.getDefault(), "%s:%s", hostStr, port);
        }

        networkCacheInfo.setHost(hostStr);

        // Stored as "selectUrl;vpnAddress"; getCacheSelectLine and getCacheSelectLineWithAddress
        // split on the semicolon.
        String line = String.format(Locale.getDefault(), "%s;%s", lineResult.selectUrl,
                lineResult.vpnAddress);

        // Epoch milliseconds as text; checkCacheValid parses it to test the 24-hour window.
        String time = String.valueOf(System.currentTimeMillis());

        // Concatenate candidates
        StringBuilder builder = new StringBuilder();
        // Joins candidates with ";" and no trailing separator, e.g. {"a","b","c"} becomes "a;b;c";
        // an empty array gives "".
        String[] linesCandidate = lineResult.candidate;
        for (int index = 0; index < linesCandidate.length; index++) {
            if (index < linesCandidate.length - 1) {
                builder.append(linesCandidate[index]).append(";");
            } else {
                builder.append(linesCandidate[index]);
            }
        }
        Log.info(TAG, "Candidates:" + Arrays.toString(linesCandidate));
        NetworkCacheInfo.InfoBlock infoBlock = new NetworkCacheInfo.InfoBlock(line, networkBean.networkInfo,
                builder.toString(), time);
        // Only WiFi and mobile are cached; any other type returns before writing, so the stored
        // JSON stays as it was.
        if (NetworkHelper.TYPE_WIFI == networkBean.networkType) {
            // update wifi
            networkCacheInfo.setWifiInfo(infoBlock);
        } else if (NetworkHelper.TYPE_MOBILE == networkBean.networkType) {
            // update mobile
            networkCacheInfo.setMobileInfo(infoBlock);
        } else {
            Log.error(TAG, "Wrong network type!");
            return;
        }

        // update cache info
        Log.info(TAG, "Update New cache json:" + toJson(networkCacheInfo));
        // Goes through putStringValue, which commits synchronously.
        updateCacheNetworkInfo(toJson(networkCacheInfo));
    }

    /**
     * Returns only the select URL part of the cached line for WiFi or mobile, and an empty string
     * for other types or an empty cache.
     */
    public String getCacheSelectLine(int networkType) {
        String selectLine = "";
        // get cache info
        String cacheJson = getCacheNetworkInfo();
        if (NetworkHelper.TYPE_MOBILE == networkType) {
            JSONObject jsonMobile = JsonUtils.getJSONObject(cacheJson, "Mobile");
            selectLine = JsonUtils.getString(jsonMobile, "Line", "");
            if (TextUtils.isEmpty(selectLine)) {
                return selectLine;
            }
            // Example: "u;addr" splits into two parts and yields "u". "u;" splits into one part
            // because the trailing empty piece is dropped, so the result is "", as is a line with
            // no separator.
            String[] array = selectLine.split(";");
            if (array.length > 1) {
                selectLine = array[0];
            } else {
                selectLine = "";
            }
        } else if (NetworkHelper.TYPE_WIFI == networkType) {
            JSONObject jsonWiFi = JsonUtils.getJSONObject(cacheJson, "WiFi");
            selectLine = JsonUtils.getString(jsonWiFi, "Line", "");
            if (TextUtils.isEmpty(selectLine)) {
                return selectLine;
            }
            String[] array = selectLine.split(";");
            if (array.length > 1) {
                selectLine = array[0];
            } else {
                selectLine = "";
            }
        }
        return selectLine;
    }

    /**
     * Get the cached select line together with its VPN address.
     *
     * @param networkType network type
     * @return the split cache line, or an empty array
     */
    public String[] getCacheSelectLineWithAddress(int networkType) {
        String[] selectLineWithAddress = new String[0];
        // get cache info
        String cacheJson = getCacheNetworkInfo();
        if (NetworkHelper.TYPE_MOBILE == networkType) {
            JSONObject jsonMobile = JsonUtils.getJSONObject(cacheJson, "Mobile");
            String selectLine = JsonUtils.getString(jsonMobile, "Line", "");
            if (TextUtils.isEmpty(selectLine)) {
                return selectLineWithAddress;
            }

            // The full split array is returned only when it has at least two parts, e.g.
            // ["u","addr"]; a single part leaves the empty array.
            String[] array = selectLine.split(";");
            if (array.length > 1) {
                selectLineWithAddress = array;
            }
        } else if (NetworkHelper.TYPE_WIFI == networkType) {
            JSONObject jsonWiFi = JsonUtils.getJSONObject(cacheJson, "WiFi");
            String selectLine = JsonUtils.getString(jsonWiFi, "Line", "");
            if (TextUtils.isEmpty(selectLine)) {
                return selectLineWithAddress;
            }
            String[] array = selectLine.split(";");
            if (array.length > 1) {
                selectLineWithAddress = array;
            }
        }
        return selectLineWithAddress;
    }

    /**
     * Never returns null: missing data, an empty string or another network type all give an empty
     * array. Empty pieces between separators are kept, e.g. "a;;b" gives ["a","","b"].
     */
    public String[] getCacheCandidates(int networkType) {
        String candidates = "";
        String cacheJson = getCacheNetworkInfo();
        if (NetworkHelper.TYPE_MOBILE == networkType) {
            JSONObject jsonMobile = JsonUtils.getJSONObject(cacheJson, "Mobile");
            candidates = JsonUtils.getString(jsonMobile, "Candidate", "");
            if (!TextUtils.isEmpty(candidates)) {
                String[] array = candidates.split(";");
                if (array.length > 0) {
                    return array;
                }
            }
        } else if (NetworkHelper.TYPE_WIFI == networkType) {
            JSONObject jsonWifi = JsonUtils.getJSONObject(cacheJson, "WiFi");
            candidates = JsonUtils.getString(jsonWifi, "Candidate", "");
            if (!TextUtils.isEmpty(candidates)) {
                String[] array = candidates.split(";");
                if (array.length > 0) {
                    return array;
                }
            }
        }
        return new String[0];
    }

    /**
     * Returns the joined candidate string exactly as stored, unsplit.
     */
    public String getCacheCandidate(int networkType) {
        String candidate = "";
        String cacheJson = getCacheNetworkInfo();
        if (NetworkHelper.TYPE_MOBILE == networkType) {
            JSONObject jsonMobile = JsonUtils.getJSONObject(cacheJson, "Mobile");
            candidate = JsonUtils.getString(jsonMobile, "Candidate", "");
            return candidate;
        } else if (NetworkHelper.TYPE_WIFI == networkType) {
            JSONObject jsonWifi = JsonUtils.getJSONObject(cacheJson, "WiFi");
            candidate = JsonUtils.getString(jsonWifi, "Candidate", "");
            return candidate;
        }
        return candidate;
    }

    /**
     * Uses the current network type from the stored context. The result is never null, because
     * getCacheCandidates always returns an array.
     */
    public Set<String> getCandidateHost() {
        int networkType = NetworkHelper.getNetworkType(mAppContext);
        String[] candidates = getInstance().getCacheCandidates(networkType);
        return getInstance().getCandidateHost(candidates);
    }

    /**
     * Reduces candidate URLs to distinct host names. Ports are not included, and entries whose
     * host parses to "" (including malformed URLs) are skipped.
     */
    private Set<String> getCandidateHost(String[] candidates) {
        if (null == candidates) {
            return null;
        }
        Set<String> hosts = new HashSet<String>();
        for (String url : candidates) {
            String host = getHostFromUrl(url);
            if (!TextUtils.isEmpty(host)) {
                hosts.add(host);
            }
        }
        return hosts;
    }

    /**
     * True only if a parsable Time exists for WiFi or mobile and is less than 24 hours old; any
     * other network type leaves timeStr empty and yields false.
     */
    public boolean checkCacheValid(int networkType) {
        // get cache info
        String cacheJson = getCacheNetworkInfo();

        Log.info(TAG, "Current Cache Info:" + cacheJson);
        if (TextUtils.isEmpty(cacheJson)) {
            return false;
        }

        String timeStr = "";

        if (NetworkHelper.TYPE_MOBILE == networkType) {
            JSONObject jsonObject = JsonUtils.getJSONObject(cacheJson, "Mobile");
            timeStr = JsonUtils.getString(jsonObject, "Time", "");
        }

        if (NetworkHelper.TYPE_WIFI == networkType) {
            JSONObject jsonObject = JsonUtils.getJSONObject(cacheJson, "WiFi");
            timeStr = JsonUtils.getString(jsonObject, "Time", "");
        }

        // check valid
        boolean bValid = false;
        // Example: Time "1000" stays valid while the current time is below 86,401,000. A
        // non-numeric Time throws, is logged and yields false.
        try {
            if (!TextUtils.isEmpty(timeStr)
                    && (Long.parseLong(timeStr) + CACHE_VALID_PERIOD > System.currentTimeMillis())) {
                bValid = true;
            }
        } catch (Exception e) {
            Log.error(TAG, "check cache valid error, ", e);
        }

        return bValid;

    }

    /**
     * Reports a change unless both a context and a cached fingerprint exist and the cached
     * fingerprint equals the live one, so a missing context or empty cache always counts as
     * changed.
     */
    public boolean checkNetworkChanged() {
        boolean changed = true;
        if (!isAppContextValid()) {
            return changed;
        }

        int networkType = NetworkHelper.getNetworkType(mAppContext);
        String cache = getCacheNetworkInfo(networkType);
        if (TextUtils.isEmpty(cache)) {
            return changed;
        }

        String currentNetInfo = NetworkHelper.getNetworkCheckInfo(mAppContext, networkType);
        // TextUtils.equals also returns true when both values are null.
        if (!TextUtils.equals(currentNetInfo, cache)) {
            changed = true;
        } else {
            changed = false;
        }

        return changed;
    }

    /**
     * get current network info
     * 
     * @return NetworkInformation
     */
    public NetworkBean buildNetworkInformation() {

        if (!isAppContextValid()) {
            return null;
        }

        // A missing context yields null rather than a bean, so callers must check the result
        // before passing it to updateCacheNetworkInfo.
        int networkType = NetworkHelper.getNetworkType(mAppContext);
        String networkInfo = NetworkHelper.getNetworkCheckInfo(mAppContext, networkType);
        return new NetworkBean(networkType, networkInfo);
    }

    /**
     * Checks in order: cache age, then host match, then network fingerprint; the first failing
     * check returns true. An empty host or missing context also returns true.
     */
    public boolean isNeedSelectLine(String host) {
        if (TextUtils.isEmpty(host) || !isAppContextValid()) {
            return true;
        }

        // The same singleton as this, so the calls below share this object's context and cache.
        NetworkMonitor instance = NetworkMonitor.getInstance();
        int networkType = NetworkHelper.getNetworkType(mAppContext);
        // if cache line is valid
        if (!instance.checkCacheValid(networkType)) {
            Log.warn(TAG, "Cache Line is invalid, need reselect line.");
            return true;
        }

        // if host is same
        String hostStr = getHostFromUrl(host);
        int port = getPortFromUrl(host);
        if ((-1) != port) {
            hostStr = String.format(Locale.getDefault(), "%s:%s", hostStr, port);
        }

        String cacheHostInfo = instance.getCacheHostInfo();
        if (!TextUtils.equals(hostStr, cacheHostInfo)) {
            Log.warn(TAG, "VPN host is different, need reselect line." + hostStr + "  "
                    + cacheHostInfo);
            return true;
        }

        // if network changed
        if (instance.checkNetworkChanged()) {
            return true;
        }

        return false;
    }

    /**
     * get host from url
     * 
     * @param vpnAddress vpn address
     * @return host
     */
    private String getHostFromUrl(String vpnAddress) {
        // check address

        String tempAddress = vpnAddress;
        if (!tempAddress.startsWith(PROTO_HTTP_HEAD)
                && !tempAddress.startsWith(PROTO_HTTPS_HEAD)) {
            tempAddress = String
                    .format(Locale.getDefault(), "%s%s", PROTO_HTTP_HEAD, tempAddress);

        }

        // Stays "" when parsing fails, which getCandidateHost treats as no host.
        String host = "";
        try {
            URL url = new URL(tempAddress);
            host = url.getHost();
        } catch (MalformedURLException e) {
            Log.error(TAG, "Get host from url fail.", e);
        }

        return host;

    }

    /**
     * Returns the explicit port, or 80 or 443 only when the caller's address carried that scheme;
     * an empty address gives -1.
     */
    private int getPortFromUrl(String vpnAddress) {
        int port = -1;
        if (TextUtils.isEmpty(vpnAddress)) {
            return port;
        }

        // check address
        String tempAddress = vpnAddress;
        if (!tempAddress.startsWith(PROTO_HTTP_HEAD)
                && !tempAddress.startsWith(PROTO_HTTPS_HEAD)) {
            tempAddress = String
                    .format(Locale.getDefault(), "%s%s", PROTO_HTTP_HEAD, tempAddress);

        }

        try {
            URL url = new URL(tempAddress);
            port = url.getPort();
            Log.info(TAG, "From select url, port:" + port);
            if (-1 == port) {
                if (vpnAddress.startsWith(PROTO_HTTP_HEAD)) {
                    port = 80;
                }

                if (vpnAddress.startsWith(PROTO_HTTPS_HEAD)) {
                    port = 443;
                }
            }
        } catch (MalformedURLException e) {
            Log.error(TAG, "Get host from url fail.", e);
        }

        return port;
    }

    /**
     * An empty string gives an empty host and two blank blocks; otherwise each field is read with
     * an empty default, so partial JSON still gives a complete object.
     */
    private static NetworkCacheInfo fromJson(String cacheJson) {

        NetworkCacheInfo info = new NetworkCacheInfo();
        if (TextUtils.isEmpty(cacheJson)) {
            info.setHost("").setWifiInfo(new NetworkCacheInfo.InfoBlock())
                    .setMobileInfo(new NetworkCacheInfo.InfoBlock());
            return info;
        }

        String host = JsonUtils.getString(cacheJson, "Host", "");

        JSONObject jsonWiFi = JsonUtils.getJSONObject(cacheJson, "WiFi");
        String wifiInfoStr = JsonUtils.getString(jsonWiFi, "Info", "");
        String wifiLineStr = JsonUtils.getString(jsonWiFi, "Line", "");
        String wifiTimeStr = JsonUtils.getString(jsonWiFi, "Time", "");
        String wifiCandidates = JsonUtils.getString(jsonWiFi, "Candidate", "");

        NetworkCacheInfo.InfoBlock wifiInfo = new NetworkCacheInfo.InfoBlock(wifiLineStr, wifiInfoStr,
                wifiCandidates, wifiTimeStr);

        JSONObject jsonMobile = JsonUtils.getJSONObject(cacheJson, "Mobile");
        String mobileInfo = JsonUtils.getString(jsonMobile, "Info", "");
        String mobileLineStr = JsonUtils.getString(jsonMobile, "Line", "");
        String mobileTimeStr = JsonUtils.getString(jsonMobile, "Time", "");
        String mobileCandidates = JsonUtils.getString(jsonMobile, "Candidate", "");

        NetworkCacheInfo.InfoBlock mobileInfoBlock = new NetworkCacheInfo.InfoBlock(mobileLineStr, mobileInfo,
                mobileCandidates, mobileTimeStr);

        info.setHost(host).setWifiInfo(wifiInfo).setMobileInfo(mobileInfoBlock);

        return info;
    }

    /**
     * Returns null for a null input or a JSON error; otherwise writes both blocks in full, so
     * every write rewrites the whole cache.
     */
    private static String toJson(NetworkCacheInfo networkCacheInfo) {
        if (null == networkCacheInfo) {
            Log.error(TAG, "Network Cache info is null!");
            return null;
        }
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("Host", networkCacheInfo.getHost());
            // WiFi object
            JSONObject jsonWiFi = new JSONObject();
            jsonWiFi.put("Line", networkCacheInfo.getWifiInfo().line);
            jsonWiFi.put("Info", networkCacheInfo.getWifiInfo().networkInfo);
            jsonWiFi.put("Time", networkCacheInfo.getWifiInfo().time);
            jsonWiFi.put("Candidate", networkCacheInfo.getWifiInfo().candidate);
            jsonObject.put("WiFi", jsonWiFi);

            // Mobile object
            JSONObject jsonMobile = new JSONObject();
            jsonMobile.put("Line", networkCacheInfo.getMobileInfo().line);
            jsonMobile.put("Info", networkCacheInfo.getMobileInfo().networkInfo);
            jsonMobile.put("Time", networkCacheInfo.getMobileInfo().time);
            jsonMobile.put("Candidate", networkCacheInfo.getMobileInfo().candidate);
            jsonObject.put("Mobile", jsonMobile);
            return jsonObject.toString();
        } catch (JSONException e) {
            Log.error(TAG, "Error:", e);
            return null;
        }
    }

    /**
     * commit writes synchronously before returning, unlike apply; the annotation suppresses the
     * lint warning about that choice.
     */
    @SuppressLint("ApplySharedPref")
    private void putStringValue(String key, String value) {
        if (!isAppContextValid()) {
            return;
        }
        SharedPreferences sp = mAppContext.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(key, value);
        edit.commit();
    }

    private String getStringValue(String key) {
        if (!isAppContextValid()) {
            return "";
        }

        SharedPreferences sp = mAppContext.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    /**
     * Clears the entire preference file, including Host and both network blocks, using an
     * asynchronous apply. Afterwards checkCacheValid returns false and isNeedSelectLine returns
     * true.
     */
    public void clearSelectLineCache() {
        if (!isAppContextValid()) {
            return;
        }
        SharedPreferences sp = mAppContext.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        if (null != sp) {
            SharedPreferences.Editor edit = sp.edit();
            edit.clear();
            edit.apply();
            Log.info(TAG, "Clear Select Line Cache.");
        }

    }

    /**
     * Network state listener, monitor network changed event
     */
    public interface NetworkListener {
        void onNetworkChanged(NetworkInfo networkInfo, boolean isConnected);
    }

    /**
     * WiFi enable/disable state listener, monitor WiFi enable/disable state changed event
     */
    public interface WiFiStateListener {
        void onWiFiChanged(int previousState, int currentState);
    }
}
