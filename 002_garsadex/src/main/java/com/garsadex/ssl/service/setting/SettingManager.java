/*
 * Holds the client's per-server login settings and session values in one process-wide instance.
 * Keys are dotted paths whose first segment picks a store. "settings.*" resolves under the JSON
 * object for the host currently stored in the global map under GLOBAL_URL_KEY. "twfid.*" resolves
 * under one shared JSON object, and the remaining segments walk nested JSON objects. So
 * setGlobalValue(GLOBAL_URL_KEY, ...) must run before any "settings" key can be read or written.
 * The per-host store is capped at MAX_SETTING_COUNT entries by evicting the entry with the
 * smallest lastLoginTime, and getHistoryUrls lists the stored hosts newest first.
 */
package com.garsadex.ssl.service.setting;

import com.garsadex.bugreport.logger.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingManager {

    // get instance
    private static SettingManager msInstance = null;
    public static boolean isAbleWork = true;

    private SettingManager() {

    }

    /**
     * get instance
     *
     * @return singleton
     */
    public synchronized static SettingManager getInstance() {
        // Lazy creation under the class lock, so concurrent first calls still share one instance.
        if (msInstance == null) {
            msInstance = new SettingManager();
        }
        return msInstance;
    }

    /**
     * reset instance to a fresh one
     */
    public synchronized static void destoryObject() {
        // Replaces the instance with an empty one, dropping the settings, twfid and global maps;
        // references obtained earlier from getInstance keep pointing at the old object.
        msInstance = new SettingManager();
    }

    // settings in JSON format
    private JSONObject mSettingMap = new JSONObject();

    // twfid in JSON format
    private JSONObject mTwfidMap = new JSONObject();

    /**
     * Plain in-memory values keyed by the GLOBAL_* and similar constants, independent of host; its
     * GLOBAL_URL_KEY entry selects which host node "settings" keys use.
     */
    private HashMap<String, Object> mGlobalMap = new HashMap<String, Object>();
    public static final String GLOBAL_URL_KEY = "global_url";
    public static final String GLOBAL_HOST_KEY = "global_host";
    public static final String GLOBAL_HOST_DOMAIN_KEY = "global_host_domain";
    public static final String KEY_L3VPN_HOST = "key.string.L3VPN_HOST";
    public static final String TWFID_HOST = "twfid.host";
    public static final String GLOBAL_AUTO_LOGIN_OFF = "global_auto_login_off";
    public static final String GLOBAL_LANGUAGE = "global_language";
    public static final String GLOBAL_SHUTDOWN_STATE = "shutdown_state";
    /**
     * When a new host entry is about to be added and the map already holds this many, one entry is
     * evicted first, so the count stays at 10.
     */
    public static final int MAX_SETTING_COUNT = 10;
    public static final String GLOBAL_TIMEQRY_UPDATE = "timeqry_update";
    public static final int TIMEQRY_UPDATE = 0;
    public static final int TIMEQRY_QUERY = 1;

    // keys, begin with "SETTING_"

    /**
     * 用户名
     */
    public final static String SETTING_USERNAME = "settings.userName";

    // keys, begin with "TWFID_"

    public final static String TWFID_REALLINE = "twfid.realLine";
    public final static String TWFID_TWFID = "twfid.twfid";
    public final static String TWFID_LOGOUT = "twfid.logout";

    // keys, begin with "KEY_"
    public final static String KEY_LOGIN_AUTH_RESULT = "result.loginAuth.key";
    public final static String KEY_CONF_RESULT = "result.conf.key";
    public final static String KEY_RCLIST_RESULT = "result.rclist.key";

    /**
     * 在settingMap容量超过MAX_SETTING_COUNT时，移除登录时间最久的登录记录
     */
    private void removeFirstSetting() {
        // Scans every host entry for the smallest lastLoginTime; an entry without that field
        // counts as 0 and so goes first. Example: A with 100 and B with 50 leaves minKey as B, and
        // B is removed.
        String minKey = null;
        long minLastLoginTime = Long.MAX_VALUE;

        Iterator<String> iterator = mSettingMap.keys();
        String key;
        JSONObject object;
        long currentLoginTime;
        boolean dirtyRemoved = false;
        while (iterator.hasNext()) {
            key = iterator.next();
            object = mSettingMap.optJSONObject(key);
            // A value that is not a JSON object is removed on the spot and the scan stops, so this
            // call then evicts nothing else.
            if (object == null) {
                mSettingMap.remove(key);
                dirtyRemoved = true;
                break;
            }

            currentLoginTime = object.optLong("lastLoginTime", 0);
            if (currentLoginTime < minLastLoginTime) {
                minLastLoginTime = currentLoginTime;
                minKey = key;
            }
        }

        if (minKey != null && !dirtyRemoved) {
            mSettingMap.remove(minKey);
        }
    }

    /**
     * get setting item
     * <ul>
     * <li>{@link #SETTING_USERNAME}</li>
     * <li>{@link #TWFID_REALLINE}</li>
     * <li>{@link #TWFID_TWFID}</li>
     * <li>{@link #TWFID_LOGOUT}</li>
     * <li>{@link #KEY_LOGIN_AUTH_RESULT}</li>
     * <li>{@link #KEY_CONF_RESULT}</li>
     * <li>{@link #KEY_RCLIST_RESULT}</li>
     * </ul>
     *
     * @param key          key
     * @param defaultValue default value
     * @return result
     */
    public String getString(String key, String defaultValue) {
        // Any non-String value, for example an Integer stored under the key, yields the default
        // instead of a cast failure.
        Object value = get(key, defaultValue);
        if (!(value instanceof String)) {
            return defaultValue;
        }

        return (String) value;
    }

    public int getInt(String key, int defaultValue) {
        Object value = get(key, defaultValue);
        // Only Integer instances count; a Long or a numeric string stored under the key yields the
        // default.
        if (!(value instanceof Integer)) {
            return defaultValue;
        }
        return (Integer) value;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key, defaultValue);
        if (!(value instanceof Boolean)) {
            return defaultValue;
        }
        return (Boolean) value;
    }

    /**
     * @param key          key
     * @param defaultValue default value
     * @return result
     */
    @SuppressWarnings("unchecked")
    public Object get(String key, Object defaultValue) {
        // A null from the path lookup (blank key, unknown prefix, no current host, missing
        // segment) becomes the default.
        Object value = get(key);
        if (null == value) {
            return defaultValue;
        }
        return value;
    }

    /**
     * @param key key
     * @return get setting from JSON
     */
    @SuppressWarnings("unchecked")
    public Object get(String key) {
        if (key == null || key.trim().equals("")) {
            return null;
        }
        String[] keyList = key.split("\\.");
        // A key needs the type prefix plus at least one more segment, so "settings" alone returns
        // null.
        if (keyList.length < 2) {
            return null;
        }

        String configType = keyList[0];

        Object tempValue = null;
        int keyCount = keyList.length;

        if (configType.equals("settings")) {
            // The current host chooses the per-host JSON node; without one, no "settings" key can
            // resolve.
            String host = (String) getGlobalValue(GLOBAL_URL_KEY);
            if (null == host) {
                return null;
            }

            tempValue = mSettingMap.opt(host);
        } else if (configType.equals("twfid")) {
            tempValue = mTwfidMap;
        }

        if (null == tempValue) {
            return null;
        }

        // Walks segments after the prefix. Example "settings.userName": tempValue starts as the
        // host's object, then becomes its "userName" value. Every value reached before the last
        // segment is cast to JSONObject.
        for (int i = 1; i < keyCount; ++i) {
            tempValue = ((JSONObject) tempValue).opt(keyList[i]);

            if (null == tempValue) {
                return null;
            }
        }

        return tempValue;
    }

    /**
     * store setting into JSON
     *
     * @param key key
     * @param value setting value
     */
    public void set(String key, Object value) {
        // A null value is ignored, so set cannot clear an existing entry.
        if (null == key || key.trim().equals("") || null == value) {
            return;
        }

        String[] keyList = key.split("\\.");
        if (keyList.length < 2) {
            return;
        }

        String configType = keyList[0];
        JSONObject lastNode = null;
        JSONObject node = null;

        // Writes and removeSetting lock on the class object; reads through get take no lock.
        synchronized (SettingManager.class) {
            try {
                if (configType.equals("settings")) {
                    final String host = (String) getGlobalValue(GLOBAL_URL_KEY);

                    // With no current host, a "settings" write is dropped without notice.
                    if (null == host) {
                        return;
                    }

                    lastNode = (JSONObject) mSettingMap.opt(host);

                    if (null == lastNode) {
                        // Eviction happens only when a new host is added, never when an existing
                        // host is updated.
                        if (mSettingMap.length() >= MAX_SETTING_COUNT) {
                            // if the length of mSettingMap is
                            // MAX_SETTING_COUNT, remove the first setting
                            removeFirstSetting();
                        }
                        lastNode = new JSONObject();
                        mSettingMap.put(host, lastNode);
                    }
                } else if (configType.equals("twfid")) {
                    lastNode = mTwfidMap;
                }
                // 设置值
                String keyString;
                // Creates or walks every middle segment. Example "twfid.a.b.c" walks or creates
                // "a" and "b", then puts "c". An existing middle value that is not a JSON object
                // is replaced by a new empty object.
                for (int i = 1; lastNode != null && i < keyList.length - 1; ++i) {
                    keyString = keyList[i];
                    node = lastNode.optJSONObject(keyString);
                    if (null == node) {
                        node = new JSONObject();
                        lastNode.put(keyString, node);
                        lastNode = node;
                    }

                    lastNode = node;
                }

                if (lastNode != null) {
                    keyString = keyList[keyList.length - 1];
                    // A JSONException from put is caught with an empty handler, so a rejected
                    // write leaves no trace.
                    lastNode.put(keyString, value);
                }
            } catch (JSONException e) {
            }
        }

    }

    /**
     * 获取最近登录过的地址列表（按登录时间排序）
     *
     * @return URL列表
     */
    public ArrayList<String> getHistoryUrls() {
        ArrayList<String> urlStrings = new ArrayList<String>();
        if (null == mSettingMap) {
            return urlStrings;
        }

        class Rec {
            public String url;
            public long time;

            public Rec(String _url, long _time) {
                url = _url;
                time = _time;
            }

            @Override
            public String toString() {
                return String.format("{url=\"%s\", time=%d}", url, time);
            }
        }

        int n = 0;
        Iterator<String> urls = mSettingMap.keys();
        ArrayList<Rec> recs = new ArrayList<Rec>(mSettingMap.length());
        while (urls.hasNext()) {
            String url = urls.next();
            // Hosts without lastLoginTime are treated as time 0 and end up last.
            long time = mSettingMap.optJSONObject(url).optLong("lastLoginTime",
                    0);
            // Inserts each record before the first one with an equal or later time, keeping recs
            // ascending; the sort below then reverses that. Example: times 5, 9, 7 are inserted as
            // [5, 7, 9] and sorted to [9, 7, 5].
            int i = 0;
            while (i < n) {
                if (recs.get(i).time >= time) {
                    break;
                }
                ++i;
            }
            recs.add(i, new Rec(url, time));
            ++n;
        }

        // 按时间降序排列
        Collections.sort(recs, new Comparator<Rec>() {
            @Override
            public int compare(Rec lhs, Rec rhs) {
                return Long.compare(rhs.time, lhs.time);
            }
        });
        for (int i = 0; i < n; ++i) {
            urlStrings.add(recs.get(i).url);
        }

        return urlStrings;
    }

    /**
     * store global data into HashMap
     *
     * @param key   key
     * @param value setting value
     */
    public void setGlobalValue(String key, Object value) {
        // Recreates the map if it is null, so a store never fails for lack of a map.
        if (null == mGlobalMap) {
            mGlobalMap = new HashMap<String, Object>();
        }

        mGlobalMap.put(key, value);
    }

    /**
     * @param key
     * @param defaultValue
     * @return get global data from HashMap
     */
    public Object getGlobalValue(String key, Object defaultValue) {
        // A stored null is indistinguishable from an absent key and also returns the default.
        Object value = mGlobalMap.get(key);
        if (null == value) {
            return defaultValue;
        }

        return value;
    }

    /**
     * @param key key
     * @return get global data from HashMap
     */
    public Object getGlobalValue(String key) {
        if (null == mGlobalMap) {
            Log.debug("setting", "globalMap has been cleanup when logged out");
            return null;
        }
        return mGlobalMap.get(key);
    }

    /**
     * remove setting from mSettingMap
     *
     * @param url key
     */
    public void removeSetting(String url) {
        synchronized (SettingManager.class) {
            // Removing a host that is not stored has no effect.
            mSettingMap.remove(url);
        }
    }

    /**
     * @return length of mSettingMap
     */
    public int getSettingCount() {
        // Counts every top-level entry, so the result is at most MAX_SETTING_COUNT while set is
        // the only writer.
        return mSettingMap.length();
    }
}
