/*
 * Groups the service's constants in one interface. They cover version strings and their integer
 * codes, version-check results, time-query timings and keys, broadcast and service action names,
 * HTTP and authentication strings, page-scanning regular expressions and assorted type codes.
 * Every field is a compile-time constant, so javac copies the values into the classes that use
 * them. Those classes need recompiling after a value changes.
 */
package com.garsadex.ssl.service.utils;

/**
 * 通用常量，请根据分类添加
 */
public interface IGeneral {
    /**
     * API level 21 is Android 5.0.
     */
    public static final int ANDROID_5_0_VERSION_INT = 21;

    // 语言环境常量
    public static final String CN_LANGUAGE = "zh_CN";
    /**
     * These locale tags use an underscore, the form that Locale.toString produces, not the
     * hyphenated BCP 47 form.
     */
    public static final String EN_LANGUAGE = "en_US";
    /**
     * Each version string pairs with the VPN_VERINT_ constant that has the same suffix.
     * Common.versionToInt maps one to the other by exact string match, so both lists must change
     * together.
     */
    public static final String VPN_VERSION_521 = "5.2.1.0";
    public static final String VPN_VERSION_53 = "5.3.0.0";
    public static final String VPN_VERSION_55 = "5.5.0.0";
    public static final String VPN_VERSION_56 = "5.6.0.0";
    public static final String VPN_VERSION_58 = "5.8.0.0";
    public static final String VPN_VERSION_60 = "6.0.0.0";
    public static final String VPN_VERSION_60_VDI_10 = "6.0.1.0";
    public static final String VPN_VERSION_60_VDI_20 = "6.0.2.0";
    public static final String VPN_VERSION_62_VDI_20 = "6.2.2.0";
    public static final int VPN_VERINT_521 = 1;
    public static final int VPN_VERINT_53 = 2;
    public static final int VPN_VERINT_55 = 3;
    public static final int VPN_VERINT_56 = 4;
    public static final int VPN_VERINT_58 = 5;
    public static final int VPN_VERINT_60 = 6;
    public static final int VPN_VERINT_60_VDI_10 = 7;
    public static final int VPN_VERINT_60_VDI_20 = 8;
    public static final int VPN_VERINT_62_VDI_20 = 9;

    /**
     * 版本常量
     */
    // 当前版本
    public static final String CURRENT_VERSION = VPN_VERSION_62_VDI_20;
    public static final int CURRENT_VERSION_INT = VPN_VERINT_62_VDI_20;

    public static final String SUPPORT_VERSION_MIN = VPN_VERSION_521;
    // L3VPN最低版本
    public static final String SUPPORT_L3VPN_MIN = VPN_VERSION_58;
    public static final int SUPPORT_L3VPN_MIN_INT = VPN_VERINT_58;
    public static final int SUPPORT_L3VPN_MIN_SDK = 14;

    /**
     * Common.updateVersion returns NONE when local is not behind service, and UPDATE when local is
     * behind or when local or minimum is missing. It returns INVALID when service is missing or
     * below the minimum.
     */
    public static final int VERSION_NONE = 1;
    public static final int VERSION_UPDATE = 2;
    public static final int VERSION_INVALID = 3;
    public static final int VERSION_FAIL = 4;

    public static final String INSTALL_TIME_KEY = "install_key";

    /**
     * 默认端口号
     */
    public static final int DEFAULT_SSL_PORT = 443;

    /**
     * 时间查询的休眠时间
     */
    public static final int TIMEQRY_SLEEP = 30 * 1000;
    public static final int TIMEQRY_MINI_SLEEP = 1000;

    /**
     * 重连时间查询的等待时间
     */
    public static final int RE_CONN_TIMEQRY_TIME = 5 * 1000;

    /**
     * 时间查询中断相关次数
     */
    public static final int TIMEQRY_INTERRUPT_TIME = 1;
    public static final int TIMEQRY_INTERRUPT_SHOULD_OFFLINE_TIMES = 3;

    /**
     * 向服务器发送连接请求的超时时间
     */
    public static final int CONN_SERVICE_TIMEOUT = 8 * 1000;

    /**
     * 时间查询状态类型：online：(正常在线) offline：(非正常离线)
     */
    public static final int TIMEQRY_STATIE_ONLINE = 1;
    public static final int TIMEQRY_STATIE_OFFLINE = 2;
    public static final String TIMEQRY_NOTIFY_TYPE = "msgType";
    /**
     * Both TWFID keys hold "twfId", so in one map either name reads the same entry.
     */
    public static final String TIMEQRY_NOTIFY_TWFID = "twfId";
    public static final String TIMEQRY_PARAM_TWFID = "twfId";
    public static final String TIMEQRY_PARAM_IPADDR = "ipAddr";
    public static final String TIMEQRY_PARAM_PORT = "serPort";

    /**
     * Activity取消标识
     */
    public static final String ACTIVITY_INTENT_CANCEL = "Activity-Cancel";

    /**
     * 线路最大超时时间(10s)
     */
    public static final int LINE_CONN_SERVICE_TIMEOUT = 10 * 1000;

    /**
     * 选线
     */
    public static final int CHOOSE_LINE_SLEEP = 1000;

    /**
     * 服务地址
     */
    public static final String SERVICE_ADDR = "www.vpn-vendor.example";

    /**
     * Log 标识
     */
    public static final String LOG_TAG_PPTP = "PPTP";

    public static final String LOG_TAG_STRANG = "EasyConn";
    public static final String LOG_TAG_NETWORK = "network";
    public static final String LOG_TAG_AUTH = "auth";
    public static final String LOG_TAG_RESOURCE = "resource";
    public static final String LOG_TAG_SETTING = "setting";
    public static final String LOG_TAG_TIMEQRY = "TimeQry";
    public static final String LOG_TAG_STATE = "serviceStatus";

    /**
     * 广播Action
     */

    /**
     * OOM广播
     */
    public static final String BROADCAST_ACTION_OOM = "android_oom";


    public static final String SERVICE_ACTION_L3VPN = "com.garsadex.ssl.l3vpn.service.EasyappSvpnService";

    /**
     * 时间查询相关广播Action
     */
    public static final String BROADCAST_ACTION_TIMEQRY = "com.garsadex.vpn";
    /**
     * BROADCAST_ACTION_TIMEQRY_MSG and ACTION_TIMEQRY_CONNECTED share the value 1, so the value
     * alone cannot tell them apart.
     */
    public static final int BROADCAST_ACTION_TIMEQRY_MSG = 1;
    public static final int ACTION_TIMEQRY_CONNECTED = 1;
    public static final int ACTION_TIMEQRY_DISCONNECTED = 2;
    public static final int ACTION_TIMEQRY_SHUTDOWN = 3;
    public static final int ACTION_TIMEQRY_UPDATE = 4;

    // 服务Action
    public static final String ACTION_PREFIX = "com.garsadex.ssl.vpn.sdk.action.";
    /**
     * Concatenating two constants still yields a compile-time constant: the prefix followed by
     * ACTION_TIMEQRY.
     */
    public static final String SERVICE_ACTION_TIMEQRY = ACTION_PREFIX + "ACTION_TIMEQRY";
    /**
     * This is the platform permission that Android requires on a VpnService declaration.
     */
    public static final String SERVICE_VPNSERVICE_PERMISSION = "android.permission.BIND_VPN_SERVICE";

    /**
     * 有线接入状态改变广播
     */
    public static final String ETHERNET_STATE_CHANGED_ACTION = "android.net.ethernet.ETHERNET_STATE_CHANGED";
    public static final String EXTRA_ETHERNET_STATE = "ethernet_state";
    public static final int ETHER_STATE_DISCONNECTED = 0;
    public static final int ETHER_STATE_CONNECTING = 1;
    public static final int ETHER_STATE_CONNECTED = 2;

    // ----------------------------------------http----------------

    /**
     * HTTP请求类型
     */
    public static final String HTTP_TYPE_POST = "POST";
    public static final String HTTP_TYPE_GET = "GET";

    /**
     * Scheme prefixes include the colon and both slashes, so a host is appended directly.
     */
    public static final String PROTO_HTTP_HEAD = "http://";
    public static final String PROTO_HTTPS_HEAD = "https://";

    public static final String HTTP_HEAD_USER_AGENT = "User-Agent";
    public static final String HTTP_HEAD_COOKIE = "Cookie";
    public static final String HTTP_HEAD_CONTENT = "Content-Type";
    public static final String HTTP_HEAD_CHARSET = "ACCEPT-CHARSET";

    //OpenSSL版本，国密批次标记
    public static final String OPENSSL_GMv1_0 = "1.0";
    /**
     * Each OpenSSL version string has a mode value: GMv1_1 pairs with 1 and GMv1_0 with 0, both as
     * longs.
     */
    public static final String OPENSSL_GMv1_1 = "1.1";
    public static final long SSL_MODE_GMv1_1 = 1;
    public static final long SSL_MODE_GMv1_0 = 0;
    //国密算法
    public static final String SSL_ALGOR_GM = "2";


    /**
     * Lower case, unlike the other header names; HTTP header names are case-insensitive, so this
     * matches Set-Cookie only under a case-insensitive compare.
     */
    public static final String HTTP_HEAD_RES_COOKIE = "set-cookie";

    public static final String USER_AGENT_VALUE_DEFAULT = "Mozilla/5.0 (Linux; U; Google; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

    public static final int HTTP_READ_LENGTH = 4096;

    // HTTP错误码
    public static final int HTTP_KEEPALIVE_ERR_SDK = 9;
    public static final int HTTP_CERT_ERR_SDK = 10;
    public static final int HTTP_CONN_ERR_SDK = 7;

    /**
     * 认证相关
     */
    // 认证类型
    public static final int AUTH_TYPE_CERT = 0;
    /**
     * Authentication type codes run from 0 to 7 without gaps, then jump to 16 for TWFID.
     */
    public static final int AUTH_TYPE_PWD = 1;
    public static final int AUTH_TYPE_SMS = 2;
    public static final int AUTH_TYPE_REGETSMS = 3;
    public static final int AUTH_TYPE_HID = 4;
    public static final int AUTH_TYPE_USBKEY = 5;
    public static final int AUTH_TYPE_RADIUS = 6;
    public static final int AUTH_TYPE_TOKEN = 7;
    public static final int AUTH_TYPE_TWFID = 16;

    // 认证结果
    public static final int AUTH_RESULT_FAIL = 0;
    public static final int AUTH_RESULT_SUCCESS = 1;
    public static final int AUTH_RESULT_SUCCESS_NEXT = 2;
    public static final int AUTH_RESULT_SESSION_TIMEOUT = 3;

    /**
     * 认证相关参数
     */
    public static final String COOKIE_TWFID_STRING = "TWFID";
    public static final String COOKIE_MBTWFID_STRING = "MOBILETWFID";

    public static final String POST_TOKEN_STRING = "svpn_inputtoken";
    public static final String POST_RADIUS_STRING = "svpn_inputradius";
    public static final String POST_HIDCODE_STRING = "hid";
    public static final String POST_SMSCODE_STRING = "svpn_inputsms";
    public static final String POST_USERNAME_STRING = "svpn_name";
    public static final String POST_PWD_STRING = "svpn_password";
    public static final String POST_CODE_STRING = "svpn_rand_code";

    /**
     * These regular expressions are Java string literals, so \\ stands for one backslash. In TAG1,
     * group 2 captures the text between the single quotes after window.location=, and group 1 any
     * whitespace before it.
     */
    public static final String WEBAGENT_SINGLE_TAG1 = "<script>setTimeout\\(\"window.location=(\\s*)'([^']+)'";
    /**
     * Group 2 captures the url= value up to the closing double quote of content; the delay before
     * it must be one or more digits.
     */
    public static final String WEBAGENT_SINGLE_TAG2 = "<meta http-equiv=\"refresh\" content=\"\\d+;url=(\\s*)([^\"]+)\">";
    /**
     * In this and the next two patterns, group 3 captures the double-quoted string assigned to the
     * named variable, and groups 1 and 2 take optional whitespace around =.
     */
    public static final String WEBAGENT_SINGLE_TAG3 = "var links(\\s*)=(\\s*)\"([^\"]+)\"";
    public static final String WEBAGENT_IMG_TAG3 = "var imglinks(\\s*)=(\\s*)\"([^\"]+)\"";
    public static final String WEBAGENT_IMGACTIVE_TAG3 = "var test_url(\\s*)=(\\s*)\"([^\"]+)\"";

    /**
     * Has no regex metacharacters, so it works both as a plain substring and as a pattern.
     */
    public static final String MULTILINE_INDEX_TAG1 = "function win_location";
    /**
     * Here, in MULTILINE_INDEX_TAG3 and in MULTILINE_IMG_TAG, group 1 captures the text between
     * the double quotes.
     */
    public static final String MULTILINE_INDEX_TAG2 = "win_location\\(\"([^\"]+)\"";
    public static final String MULTILINE_INDEX_TAG3 = "requestOnHttp\\(\"([^\"]+)\"";
    public static final String MULTILINE_IMG_TAG = "<img src=\"([^\"]+)\"";
    /**
     * Greedy group 1 takes everything before the last "/por", so "a/b/por/c/por" gives
     * "a/b/por/c".
     */
    public static final String GET_HTTPS_ADDR = "((.)+)/por";

    public static final int LINE_ERROR_CODE_URL_EMPTY = -1;
    public static final int LINE_ERROR_CODE_NOT_CONN = -2;
    public static final int LINE_ERROR_CODE_NOT_ADDR = -3;

    public static final int HIGH_LIGHT_ITEM_COLOR = 0x3f000000;

    public static final int TABLET_MIN_VERSION = 11;
    public static final String PHONE_DEV = "android-phone";
    public static final String TABLET_DEV = "android-tablet";

    /**
     * 时间查询调用接口失败时，sleep一段时间
     */
    public static final int TIMEQRY_ERROR_SLEEP = 5000;

    /**
     * 公共有损压缩执行类型
     */
    public static final int LOSSY_TYPE_NONE = 0;
    public static final int LOSSY_TYPE_JPEG = 1;

    /**
     * 公共合并类型
     */
    public static final int MERGE_TYPE_NONE = 0;
    public static final int MERGE_TYPE_FORCED = 1;
    public static final int MERGE_TYPE_ADAPTIVE = 2;

    /**
     * Handshake使用的加密套件
     */
    public static final String BUSINESS_CIPHER_SUITE = "RC4-SHA";
    /**
     * Both suite names hold the same string, so code that picks either one gets the same value.
     */
    public static final String NATION_CIPHER_SUITE = "RC4-SHA";

    /**
     * SSLVPN类型
     */
    public static final int VERSION_TYPE_SSL = 1;
    public static final int VERSION_TYPE_VSP = 2;
    public static final int VERSION_TYPE_VDI = 3;

    // http状态码
    public static final int HTTP_OK = 200;
    /**
     * Standard HTTP status codes: 200 OK, 301 Moved Permanently and 302 Found, a temporary
     * redirect.
     */
    public static final int HTTP_MOVED_PERM = 301;
    public static final int HTTP_MOVED_TEMP = 302;


}
