/*
 * Holds the server-supplied configuration for the current session in one process-wide instance and
 * answers typed queries about it. parse uses XmlReader to turn an XML string into one of three
 * maps, chosen by type: the "Android Phone" entry of the module list, the map under "Auth", or the
 * map under "Conf". Parsing Conf also copies the EMM ticket fields into a separate ticket map.
 * get(type, key) reads auth and module values by a single key and conf values by a dotted path
 * through nested maps, and the accessors add defaults, flag checks and number parsing on top. Some
 * accessors read SettingManager's global map or twfid store instead, so those values must be
 * stored there first.
 */
package com.garsadex.ssl.service.setting;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.rdp.utils.crypto.Crypto;
import com.garsadex.ssl.service.utils.Common;
import com.garsadex.ssl.service.utils.IGeneral;
import com.garsadex.ssl.service.utils.xml.XmlReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SystemConfiguration {

    /**
     * Host and port pair produced by getVpnInfo; it cannot be changed after construction.
     */
    public static class VpnInfo {
        private String host;
        private int port;

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public VpnInfo(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    // class name
    private static final String TAG = "SystemConfiguration";

    // get instance
    private static SystemConfiguration instance = null;
    // 计算机等短访问时，票据登录开关
    private static final String TICKET_ENABLE = "TicketEnable";
    // 计算机等短访问时，票据登录功能码
    private static final String TICKET_LOGIN_CODE = "TicketLoginCode";
    public static final String CONFIG_TYPE_MESSAGE_DIGEST = "Extra";
    public static final String CONFIG_TYPE_EFLAG = "EFlag";
    public static final String CONFIG_EFLAG_CLOSE = "close";
    public static boolean isAbleWork = true;


    /**
     * The maps start empty rather than null, so get and the accessors return null or defaults
     * before any parse.
     */
    private SystemConfiguration() {
        // init the HashMaps
        authMap = new HashMap<String, Object>();
        confMap = new HashMap<String, Object>();
        moduleMap = new HashMap<String, Object>();
        versionIntMap = new HashMap<String, Integer>();
    }

    /**
     * get instance
     *
     * @return singleton
     */
    public synchronized static SystemConfiguration getInstance() {
        if (instance == null) {
            instance = new SystemConfiguration();
        }
        return instance;
    }

    /**
     * reset instance to a fresh one
     */
    public synchronized static void destoryObject() {
        // A fresh instance also clears the ticket map, the version cache and the cached version
        // type.
        instance = new SystemConfiguration();
    }

    // title of module
    private HashMap<String, Object> moduleMap;
    // title of auth
    private HashMap<String, Object> authMap;
    // title of Conf
    private HashMap<String, Object> confMap;
    private Map<String, String> mTicketMap = new HashMap<String, String>();
    /**
     * Caches Common.versionToInt results keyed by the raw version string.
     */
    private HashMap<String, Integer> versionIntMap;

    // type of config-operation
    public final static int CONFIG_TYPE_PHONEMODULE = 1;
    /**
     * Type codes accepted by parse and get; any other value makes parse return false and get
     * return null.
     */
    public final static int CONFIG_TYPE_LONGINAUTH = 2;
    public final static int CONFIG_TYPE_CONF = 3;

    // value that is ON / OFF
    public static String ON = "1";
    public static String OFF = "0";

    /**
     * Get the "Android Phone" entry from the list of Modules
     * <p>
     * type = {@link #CONFIG_TYPE_PHONEMODULE}
     * </p>
     *
     * @return the module map of "Android Phone", or null if not found
     */
    private HashMap<String, Object> buildModuleMap(String xmlStr) {
        // Expects root map, then "Modules" map, then a "Module" list of maps, and returns the
        // first map whose ModuleName is "Android Phone". It returns null if any level is missing
        // or nothing matches; the casts assume exactly these shapes.
        if (null == xmlStr || xmlStr.equals("")) {
            return null;
        }

        Map<String, Object> dic = XmlReader.parse(xmlStr);
        if (null == dic) {
            return null;
        }

        HashMap<String, Object> tempDic = (HashMap<String, Object>) dic
                .get("Modules");
        if (null == tempDic) {
            return null;
        }

        ArrayList<HashMap<String, Object>> moduleList = (ArrayList<HashMap<String, Object>>) tempDic
                .get("Module");
        if (null == moduleList) {
            return null;
        }

        HashMap<String, Object> result = null;
        String curPhoneModule = "Android Phone";
        String moduleName;
        for (HashMap<String, Object> hashMap : moduleList) {
            moduleName = (String) hashMap.get("ModuleName");
            if (curPhoneModule.equals(moduleName)) {
                result = hashMap;
                break;
            }
        }

        return result;
    }

    /**
     * Generate the map under the given root key (e.g. "Auth" or "Conf")
     * <p>
     * type = {@link #CONFIG_TYPE_LONGINAUTH} or {@link #CONFIG_TYPE_CONF}
     * </p>
     *
     * @return the map under rootKey
     */
    private HashMap<String, Object> buildComMap(String xmlStr, String rootKey) {
        // Returns the root-level value under rootKey cast to a HashMap, or null when the XML is
        // empty, unparsable or lacks that key.
        if (null == xmlStr || xmlStr.equals("")) {
            return null;
        }

        Map<String, Object> dic = XmlReader.parse(xmlStr);
        if (null == dic) {
            return null;
        }


        Object tempDic = null;
        try {
            tempDic = dic.get(rootKey);
        } catch (Exception e) {
            return null;
        }
        if (null == tempDic) {
            return null;
        }
        return (HashMap<String, Object>) tempDic;
    }

    /**
     * Parse the XML file into HashMap
     *
     * @param type operating type
     * @return if the type is correct, return true,else has an error, return
     * false
     */
    public boolean parse(int type, String xmlData) {

        if (xmlData == null) {
            return false;
        }

        switch (type) {
            case CONFIG_TYPE_PHONEMODULE:
                // On failure the target map is reset to empty and false is returned, so a failed
                // parse also erases earlier data of that type; an empty module map is what
                // isCrashed reports.
                moduleMap = buildModuleMap(xmlData);
                if (null == moduleMap) {
                    moduleMap = new HashMap<String, Object>();
                    return false;
                }
                break;
            case CONFIG_TYPE_LONGINAUTH:
                authMap = buildComMap(xmlData, "Auth");
                if (null == authMap) {
                    authMap = new HashMap<String, Object>();
                    return false;
                }
                break;
            case CONFIG_TYPE_CONF:
                confMap = buildComMap(xmlData, "Conf");
                if (null == confMap) {
                    confMap = new HashMap<String, Object>();
                    return false;
                }
                // Ticket info is derived only after a successful Conf parse, from the map just
                // stored.
                createTicketInfo();
                break;
            default:
                return false;
        }
        return true;

    }

    /**
     * Reads the Conf "EMM" map; both TicketEnable and TicketLoginCode must be non-empty, and their
     * trimmed values are then stored. Ticket values from an earlier parse stay when the new config
     * lacks them.
     */
    private void createTicketInfo() {
        if (authMap == null) {
            Log.info(TAG, "create ticket info fail.");
            return;
        }
        Log.info(TAG, "create ticket info");
        Object emmObj = get(CONFIG_TYPE_CONF, "EMM");
        if (emmObj instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, String> emmMap = (Map<String, String>) emmObj;
            String enable = emmMap.get(TICKET_ENABLE);
            String ticketCode = emmMap.get(TICKET_LOGIN_CODE);
            if (TextUtils.isEmpty(enable) || TextUtils.isEmpty(ticketCode)) {
                Log.warn(TAG, "Config contains no ticket info");
                return;
            }
            Log.info(TAG, "Create Ticket info. Enable:" + enable);
            mTicketMap.put("auth.ticketEnable.key", enable.trim());
            mTicketMap.put("auth.ticket.key", ticketCode.trim());
        }
    }

    /**
     * 获取保存的票据登录 开关信息和功能码
     *
     * @param key  - 票据登录字段
     * @return 该字段的值
     */
    public String getTicketInfo(String key) {
        // Returns null for any key that createTicketInfo has not stored.
        if (mTicketMap == null) {
            Log.warn(TAG, "Get ticket info fail.");
            return null;
        }
        return mTicketMap.get(key);
    }

    /**
     * @param type
     * @param key
     * @param defaultValue
     * @return if the key is existed, get the value of the key,and transform it
     * into String type. If the key is non-existent,return the
     * default value.
     */

    public String getString(int type, String key, String defaultValue) {
        // A missing or non-String value yields the default.
        Object value = get(type, key, defaultValue);
        if (!(value instanceof String)) {
            return defaultValue;
        }

        return (String) value;
    }

    /**
     * @param type
     * @param key
     * @param defaultValue
     * @return if the key is existed, get the value of the key.If the key is
     * non-existent,return the default value.
     */
    public Object get(int type, String key, Object defaultValue) {
        Object value = get(type, key);
        if (null == value) {
            return defaultValue;
        }

        return value;
    }

    /**
     * Get the version type
     *
     * @return 1 for common, 2 for vsp, 3 for vdi
     */
    private int mVersionType;

    @SuppressLint("NewApi")
    public int getVersionType() {
        // DeviceType is compared case-insensitively: "vsp" gives VSP, "vdi" gives VDI, and
        // anything else, missing or empty gives SSL. Calling this before Auth is parsed caches
        // SSL.
        if (mVersionType == 0) {
            String type = (String) get(CONFIG_TYPE_LONGINAUTH, "DeviceType");
            if (type == null || type.isEmpty()) {
                mVersionType = IGeneral.VERSION_TYPE_SSL;
                return mVersionType;
            }
            String vpnType = type.toLowerCase();

            if (vpnType.equals("vsp")) {
                mVersionType = IGeneral.VERSION_TYPE_VSP;

            } else if (vpnType.equals("vdi")) {
                mVersionType = IGeneral.VERSION_TYPE_VDI;
            } else {
                mVersionType = IGeneral.VERSION_TYPE_SSL;
            }
        }
        return mVersionType;
    }

    /**
     * @return the Auth cipher of openssl lib
     */
    @SuppressLint("NewApi")
    public String getAuthCipher() {
        // Reads the "EC" entry of the Auth SSLCipherSuite map and falls back to "AES128-SHA" when
        // the map or entry is missing or empty.
        @SuppressWarnings("unchecked")
        Object value = get(CONFIG_TYPE_LONGINAUTH, "SSLCipherSuite");
        String cipherSuite = null;
        if (value instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, String> cipherMap = (Map<String, String>) value;
            cipherSuite = cipherMap.get("EC");
        }

        if (cipherSuite == null || cipherSuite.isEmpty()) {
            cipherSuite = new String("AES128-SHA");
        }

        return cipherSuite;
    }

    /**
     * Replaces the whole SSLCipherSuite entry with a one-key map, so any other entries in the
     * parsed map are lost.
     */
    public void setAuthCipher(String value) {
        HashMap<String, String> cipherMap = new HashMap<String, String>();
        cipherMap.put("EC", value);
        authMap.put("SSLCipherSuite", cipherMap);
    }

    /**
     * @return 1 if the GM version is "1.1", otherwise 0
     */
    public long getGMMode() {
        // Only the exact string "1.1" gives 1; for example "1.0", "1.10" or a missing value give
        // 0.
        @SuppressWarnings("unchecked")
        Object value = get(CONFIG_TYPE_LONGINAUTH, "GMVERSION");

        String gmversion = null;
        gmversion = (String) value;

        if (gmversion == null || gmversion.equals("")) {
            return 0;
        }
        if (gmversion.equals("1.1")) {
            return 1;
        }

        return 0;
    }

    /**
     * A missing or empty GMVERSION reads as "1.0".
     */
    public String getGMVersion() {
        @SuppressWarnings("unchecked")
        Object value = get(CONFIG_TYPE_LONGINAUTH, "GMVERSION");

        String gmversion = (String) value;
        if (TextUtils.isEmpty(gmversion)) {
            gmversion = "1.0";
        }

        return gmversion;
    }

    /**
     * Writes the same key that getGMMode and getGMVersion read.
     */
    public void setGMOpensslVersion(String value) {
        authMap.put("GMVERSION", value);
    }

    /**
     * @return the Auth ALOGOR
     */
    public String getSSLAlogor() {
        // A missing or empty SSLALGOR reads as "0".
        Object value = get(CONFIG_TYPE_LONGINAUTH, "SSLALGOR");

        String sslalogor = null;
        sslalogor = (String) value;
        if (sslalogor == null || sslalogor.equals("")) {
            return "0";
        }

        return sslalogor;
    }

    public void setSSLAlogor(String value) {
        authMap.put("SSLALGOR", value);
    }

    /**
     * @return the link cipher of openssl lib
     */
    public String getLinkCipher(String key) {
        // Looks up the caller's key in the Conf SSLCipherSuite map; unlike getAuthCipher, it
        // returns null rather than a default.
        String value = null;
        Object cipherObj = get(CONFIG_TYPE_CONF, "SSLCipherSuite");
        if (cipherObj == null) {
            return null;
        }
        if (cipherObj instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, String> cipherMap = (Map<String, String>) cipherObj;
            value = cipherMap.get(key);
        }

        return value;
    }


    public boolean isAclEnable() {
        return false;
    }

    public boolean isIsolationEnable() {
        return false;
    }

    public String getEnginValue(String key) {
        String value = null;
        // Same lookup pattern as getLinkCipher, over the Conf "SSLEigenvalue" map.
        Object cipherObj = get(CONFIG_TYPE_CONF, "SSLEigenvalue");
        if (cipherObj == null) {
            return null;
        }
        if (cipherObj instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, String> cipherMap = (Map<String, String>) cipherObj;
            value = cipherMap.get(key);
        }

        return value;
    }

    public String getConfigEFlag() {
        // A missing EFlag becomes an empty string.
        return (String) get(CONFIG_TYPE_LONGINAUTH, CONFIG_TYPE_EFLAG, "");
    }

    public String getMessageDigest() {
        return (String) get(CONFIG_TYPE_LONGINAUTH, CONFIG_TYPE_MESSAGE_DIGEST, "");
    }

    /**
     * True only when EFlag is non-empty and not "close" and the Extra digest is non-empty.
     * Example: EFlag "x" with an empty Extra gives false.
     */
    public boolean isAntiMITMOpen() {
        String eFlag = getConfigEFlag();
        if (TextUtils.equals(eFlag, CONFIG_EFLAG_CLOSE)) {
            return false;
        }
        String digest = getMessageDigest();
        return !TextUtils.isEmpty(eFlag) && !TextUtils.isEmpty(digest)
                && !TextUtils.equals(eFlag, CONFIG_EFLAG_CLOSE);
    }

    /**
     * @param type operating type
     * @param key  operating key
     * @return if no wrong exists, return the value of the key.If the content of
     * key is non-existent, return null
     */
    @SuppressWarnings("unchecked")
    public Object get(int type, String key) {
        // Auth and module keys are single lookups whose dots are not split; Conf keys are dotted
        // paths into nested maps. Example: "Other.sslctx" reads confMap "Other", then its
        // "sslctx".
        if (null == key) {
            return null;
        }

        Object tempValue = null;

        switch (type) {
            case CONFIG_TYPE_LONGINAUTH:
                if (null != authMap) {
                    tempValue = authMap.get(key);
                }
                break;
            case CONFIG_TYPE_CONF:
                if (null != confMap) {
                    tempValue = confMap;
                    // A blank key returns confMap itself. If a non-map value is reached before the
                    // last segment, the walk stops and that value is returned.
                    if (!key.trim().equals("")) {
                        String[] keyList = key.split("\\.");
                        int keyCount = keyList.length;
                        for (int i = 0; i < keyCount; ++i) {
                            if (!(tempValue instanceof Map<?, ?>)) {
                                break;
                            }
                            tempValue = ((Map<String, Object>) tempValue)
                                    .get(keyList[i]);
                            if (null == tempValue) {
                                break;
                            }
                        }
                    }
                }
                break;
            case CONFIG_TYPE_PHONEMODULE:
                if (null != moduleMap) {
                    tempValue = moduleMap.get(key);
                }
                break;
            default:
                break;
        }

        return tempValue;
    }

    /**
     * @return true if the module map exists but is empty, else false
     */
    public boolean isCrashed() {
        // True when the module map is empty, which holds after construction or after a failed
        // module parse.
        if (moduleMap != null) {
            if (moduleMap.size() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return BugReportUrl return the value of the key named "BugReport"
     */
    public String getBugReportUrl() {
        return (String) moduleMap.get("BugReport");
    }

    /**
     * @return version return the value of the key named "Version"
     */
    public String getVersion() {
        return (String) moduleMap.get("Version");
    }

    /**
     * @return version of int type
     */
    public int getVersionInt() {
        // The version comes from the module map; each distinct string, including null, is
        // converted once and then served from versionIntMap.
        String version = getVersion();

        if (versionIntMap.containsKey(version)) {
            return versionIntMap.get(version);
        } else {
            int versionInt = Common.versionToInt(version);
            versionIntMap.put(version, versionInt);

            return versionInt;
        }
    }

    public boolean sslProtocolSupported() {
        return true;

    }


    public String getSessionId() {
        return GlobalSettingUtils.getTwfid();
    }

    /**
     * @return sslctx
     */
    public String getSslctx() {
        // A blank sslctx is reported as null.
        String sslCtx = (String) get(CONFIG_TYPE_CONF, "Other.sslctx");
        Log.debug("setting", "sslContext:" + sslCtx);

        if (null == sslCtx || sslCtx.trim().length() == 0) {
            return null;
        }

        return sslCtx;
    }

    /**
     * 取sslctx，用于openssl算法中作为random数
     * @return 16Byte的随机数
     */
    public byte[] getRandomBytes() {
        // Converts the hex sslctx to bytes and copies its last 16 bytes. Example: 64 hex
        // characters give 32 bytes, and bytes 16 to 31 are returned. The decoded value must hold
        // at least 16 bytes.
        String sslCtx = (String) get(CONFIG_TYPE_CONF, "Other.sslctx");
        Log.debug("setting", "sslContext:" + sslCtx);

        if (null == sslCtx || sslCtx.trim().length() == 0) {
            return null;
        }

        byte[] bytes = Crypto.hexToByte(sslCtx);
        byte[] ret = new byte[16];
        //取sslctx的后16个byte作为随机数
        System.arraycopy(bytes, bytes.length - 16, ret, ret.length - 16, 16);

        return ret;
    }


    /**
     * Reads the global map, not the twfid store, and turns an empty host into null.
     */
    public String getVpnHost() {
        String host = (String) SettingManager.getInstance()
                .getGlobalValue(SettingManager.KEY_L3VPN_HOST);
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        return host;
    }

    /**
     * Reads the TWFID_HOST key from the global map, not from the twfid store.
     */
    public String getVpnDomain() {
        String host = (String) SettingManager.getInstance().getGlobalValue(
                SettingManager.TWFID_HOST);
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        return host;
    }

    /**
     * 获取VPN直接连接信息
     *
     * @return VPN服务信息
     */
    public VpnInfo getVpnInfo() {
        // Reads realLine from SettingManager's twfid store, which must already be set.
        SettingManager settingManager = SettingManager.getInstance();
        String tempAddr = (String) settingManager
                .get(SettingManager.TWFID_REALLINE);

        if (null == tempAddr) {
            return null;
        }

        // skip the 8-character prefix before the address
        tempAddr = tempAddr.substring(8).trim();
        // The value must have at least 8 characters for the substring above.
        if (tempAddr.equals("")) {
            return null;
        }

        // Splits on ':'. Example: after the prefix, "gw:4433" gives host "gw" and port 4433, while
        // "gw" alone uses DEFAULT_SSL_PORT. A non-numeric port throws NumberFormatException to the
        // caller.
        String[] addrArray = tempAddr.split(":");
        int tempPort = 0;
        if (addrArray.length > 1) {
            tempPort = Integer.parseInt(addrArray[1]);
        } else {
            tempPort = IGeneral.DEFAULT_SSL_PORT;
        }
        tempAddr = addrArray[0];

        return new VpnInfo(tempAddr, tempPort);
    }

    public boolean isPublicUser() {
        // Matches ON ignoring case; a missing value means not public.
        String pubUserStr = (String) get(CONFIG_TYPE_CONF, "Other.isPubUser");
        if (null == pubUserStr) {
            return false;
        }

        return pubUserStr.equalsIgnoreCase(ON);
    }

    /**
     * 是否支持断线重连<br/>
     * 只有在非共享账号下，才能支持断线重连
     *
     * @return 断线重连的会话保留时间，不支持时返回0
     */
    public long getRetainSessionTime() {
        // 是否是公共用户
        String pubUserStr = (String) get(CONFIG_TYPE_CONF, "Other.isPubUser");
        // 账号共享
        String accountType = (String) get(CONFIG_TYPE_CONF,
                "RemoteApp.account_policy");
        // 是否支持断线重连
        String keepTime = (String) get(CONFIG_TYPE_CONF,
                "RemoteApp.session_keeptime");
        // Returns 0 for a public user, for a missing isPubUser, for an account policy that is
        // missing or OFF, or for a missing keep time; otherwise it returns the parsed keep time.
        if (null == pubUserStr || pubUserStr.equals(ON) || null == accountType
                || accountType.equals(OFF) || null == keepTime) {
            return 0;
        }

        try {
            return Long.parseLong(keepTime);
        } catch (NumberFormatException e) {
            Log.error(TAG, e.getMessage());
        }
        return 0;
    }

    public boolean getRappReuse() {
        // A missing rapp_resuse value means reuse is on; otherwise only an exact ON match enables
        // it.
        String rappReuse = (String) get(CONFIG_TYPE_CONF,
                "RemoteApp.rapp_resuse");
        if (null == rappReuse) {
            return true;
        }

        Log.debug(TAG, "rapp_reuse = " + rappReuse);
        return rappReuse.equals(ON);
    }

    /**
     * Bit masks over the RemoteApp.MapClipboard integer: enabled, incoming and outgoing.
     */
    private static final int CLIPBOARD_ENABLED_FLAG = 0x1;
    private static final int CLIPBOARD_INCOMING_FLAG = 0x2;
    private static final int CLIPBOARD_OUTGOING_FLAG = 0x4;


    /**
     * 剪贴板Incoming权限，版本5以下版本不支持<br/>
     * 版本5及以上版本需要同时满足enabled和incoming标志
     *
     * @return 剪贴板Incoming权限
     */
    public boolean isClipboardIncomingEnabled() {
        // Versions below 5 never allow incoming; from 5 on, both the enabled and incoming bits are
        // needed. Example: 3 gives true and 5 gives false. A missing value fails parseInt and ends
        // as false.
        int version = getVersionInt();
        if (version < 5) {
            return false;
        }

        String permissionStr = (String) get(CONFIG_TYPE_CONF,
                "RemoteApp.MapClipboard");
        try {
            int permission = Integer.parseInt(permissionStr);

            return ((permission & CLIPBOARD_ENABLED_FLAG) != 0)
                    && ((permission & CLIPBOARD_INCOMING_FLAG) != 0);
        } catch (NumberFormatException e) {
            Log.warn(TAG, "Invalid clipboard configuration: " + permissionStr);
        }
        return false;
    }

    /**
     * l3vpn 服务是否支持，在android 4.0(SDK 14) 以下的版本l3vpn服务不支持
     */
    public boolean isL3vpnServiceSupported() {
        // Compares the running SDK level against IGeneral.SUPPORT_L3VPN_MIN_SDK.
        if (Build.VERSION.SDK_INT < IGeneral.SUPPORT_L3VPN_MIN_SDK) {
            return false;
        }

        return true;
    }

    /**
     * 剪贴板outgoing权限，版本2以下没有权限限制<br/>
     * 版本2到4只需满足enabled标志，版本5及以上需要同时满足enabled和outgoing标志
     *
     * @return 剪贴板outgoing权限
     */
    public boolean isClipboardOutgoingEnabled() {
        // Below version 2 outgoing is always allowed; versions 2 to 4 need only the enabled bit,
        // and 5 or later need the enabled and outgoing bits. Example: permission 3 gives true at
        // version 3 but false at version 5.
        int version = getVersionInt();
        if (version < 2) {
            return true;
        }

        int permission;
        String permissionStr = (String) get(CONFIG_TYPE_CONF,
                "RemoteApp.MapClipboard");

        try {
            permission = Integer.parseInt(permissionStr);

            if (version < 5) {
                return (permission & CLIPBOARD_ENABLED_FLAG) != 0;
            } else {
                return (permission & CLIPBOARD_ENABLED_FLAG) != 0
                        && (permission & CLIPBOARD_OUTGOING_FLAG) != 0;
            }
        } catch (NumberFormatException e) {
            Log.warn(TAG, "Invalid clipboard configuration: " + permissionStr);
        }
        return false;
    }

    public boolean isVpnLineEnable() {
        // A missing value reads as "0", and only the exact string "1" turns the line on.
        String str = (String) get(CONFIG_TYPE_CONF, "Other.sddn_enable", "0");
        Log.error(TAG, "Other.sddn_enable " + str);
        if (TextUtils.equals(str, "1")) {
            return true;
        }
        return false;
    }

}
