/*
 * Holds the process-wide set of localized message strings and switches it between Chinese and
 * English. The static block picks Chinese as soon as the class loads, so a language is chosen
 * before any other use. initStringIfNeeded then follows the device locale once, and
 * initStringsLanguage lets a caller pick by a language string at any time. Each switch records the
 * chosen language and calls the matching init of CnValues or EnValues.
 */
package com.garsadex.ssl.common;

import java.util.Locale;

/**
 * 
 * 存放一些通用需要本地化的信息
 * 
 */
public class Values
{

    /**
     * Single shared instance read by callers, created before the static block runs.
     */
    public static Strings strings = new Strings();
    private static final int LANG_EN_US = 0;
    private static final int LANG_ZH_CN = 1;

    /**
     * Static initializers run in textual order, so this -1 is set before the static block below
     * replaces it with LANG_ZH_CN.
     */
    private static int sCurrentLanguage = -1;
    private static boolean sStringInited = false;

    static
    {
        // Default to prevent NULL pointer exception
        init_zhCN();
    }


    /**
     * Picks the string set matching the default locale, only on the first call.
     */
    public static void initStringIfNeeded() {
        // The flag is set before the locale check, so only the first call ever compares languages.
        if (sStringInited) {
            return;
        }
        sStringInited = true;

        String lang = Locale.getDefault().getLanguage();
         // Example: with locale language "en" and Chinese loaded at startup, the second branch
         // runs init_enUS; a language that is already loaded causes no reload.
         if(lang.equalsIgnoreCase( "zh" ) && sCurrentLanguage != LANG_ZH_CN) {
             init_zhCN();
         } else if (!lang.equalsIgnoreCase("zh") && sCurrentLanguage != LANG_EN_US) {
             init_enUS();
         }
    }

    /**
     * Does not set sStringInited, so a later first call to initStringIfNeeded can still replace
     * this choice with the locale's language. Example: "en_US" selects English; null or "zh_CN"
     * selects Chinese.
     */
    public static void initStringsLanguage(String str) {
        if (null == str) {
            init_zhCN();
        } else if (str.contains("en")) {
            init_enUS();
        } else {
            init_zhCN();
        }
    }
    
    private static void init_zhCN() {
        sCurrentLanguage = LANG_ZH_CN;
        CnValues.init();
    }
    
    private static void init_enUS() {
        sCurrentLanguage = LANG_EN_US;
        EnValues.init();
    }


    /**
     * 
     * 存储国际化信息
     * 
     */
    public static class Strings
    {
        // 周期信息校验
        public String AUTHOR_TIMER_CHECK_ERROR;
        public String AUTHOR_TIMER_CHECK_RANK_ERROR;
        public String AUTHOR_TIMER_CHECK_PARAERROR;
        public String AUTHOR_TIMER_CHECK_NONE;
        public String AUTHOR_TIMER_CHECK_FREIZE;
        public String AUTHOR_TIMER_CHECK_RANDOM;
        public String AUTHOR_TIMER_CHECK_FAKE_NET;
        public String AUTHOR_TIMER_CHECK_UNKONW;

        // 修改密码
        public String CHANGE_PASSWORD_VALUE_EMPTY;
        public String CHANGE_PASSWORD_NEW_PASSWORD_SAME_AS_OLD;
        public String CHANGE_PASSWORD_ILLEGAL;
        public String FORCE_CHANGE_PASSWORD_SUCCESS;
        public String FORCE_CHANGE_PASSWORD_ERROR;

        // 获取的随机因子失败
        public String RAND_CODE_REGET_FAILED;
        public String RAND_CODE_IS_NOT_SET;

        // vpn相关错误，send err str to auth
        public String VPN_INFOS_HAVE_ERROR;
        public String VPN_INIT_FAIL;
        public String VPN_HOST_SHOULD_NOT_BE_EMPTY;
        public String VPN_AUTH_CANCEL;
        public String VPN_DNS_PARSE_FAIL;
        public String VPN_PARAMS_NO_ADDRESS;
        public String VPN_PARAMS_ADDR_OR_PORT;
        public String VPN_NETWORK_CONNECT_FAIL;
        public String VPN_CONFIG_DOWNLOAD_FAILED;

        // 认证相关错误，send err str to auth
        public String AUTH_PASSWORD_VALUE_EMPTY;
        public String AUTH_CERTIFICATE_VALUE_EMPTY;
        public String AUTH_CERTIFICATE_VALUE_ERROR;
        public String AUTH_NOT_MAIN_THREAD;
        public String AUTH_PARAMS_ERROR;
        public String AUTH_VPN_STATUS_ERROR;
        public String AUTH_SESSION_VALUE_EMPTY;
        public String AUTH_SMS_CODE_VALUE_EMPTY;
        public String AUTH_SMS_CODE_VALUE_INVALID;
        public String AUTH_REGET_SMS_CODE_FAILED;
        public String AUTH_RADIUS_CODE_VALUE_EMPTY;
        public String AUTH_TOKEN_VALUE_EMPTY;
        public String AUTH_TICKET_NOT_SUPPORT;
        public String AUTH_FAILED;
        public String AUTH_FAILED_WITH_HINT;
        public String AUTH_TICKET_FAILED;
        public String AUTH_PRE_AUTH_ERROR;
        public String AUTH_NO_SUPPORT_AUTH_TYPE;
        
    }
}
