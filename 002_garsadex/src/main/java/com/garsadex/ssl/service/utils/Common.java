/*
 * Static helpers for locale checks, a process-wide visit flag, an assertion that is always on, app
 * restart, dotted version comparison, UTF-8 byte counting and string encryption through Crypto.
 * isLanguageChange keeps the last seen language and country in static fields, so its answer
 * depends on earlier calls. hasVisit and setVisit share one static flag. updateVersion first
 * checks the service version against the minimum with suportMinVersion, then compares local
 * against service. Both comparisons read dot-separated segments as integers through toInt.
 */
package com.garsadex.ssl.service.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.rdp.utils.crypto.Crypto;
import com.garsadex.ssl.service.setting.ResourceManager;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Locale;

public class Common {
    @SuppressWarnings("serial")
    public static class AssertionFailed extends Error {
        public AssertionFailed(String msg) {
            super(msg);
        }
    }

    private final static String TAG = Common.class.getSimpleName();

    /**
     * Locale seen by the previous isLanguageChange call; both stay null until the first call,
     * which can therefore never report a change.
     */
    private static String language = null;
    private static String country = null;
    /**
     * Sticky: once set to true, nothing in this class sets it back to false.
     */
    private static boolean languageChange = false;
    private static boolean hasVisit = false;

    /**
     * 表示程序的标志位hasVisit
     */
    public static boolean hasVisit() {
        return hasVisit;
    }

    /**
     * 设置表示程序的标志位hasVisit
     */
    public static void setVisit(boolean visit) {
        hasVisit = visit;
    }

    /**
     * Throws whenever cond is false, whether or not JVM assertions are enabled.
     */
    public static void ASSERT(boolean cond, String msg) {
        if (!cond) {
            throw new AssertionFailed(msg);
        }
    }

    public static boolean isChinese() {
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        // Both parts must match Locale.CHINA, so language zh with country TW returns false.
        return (language.equals(Locale.CHINA.getLanguage()) && country
                .equals(Locale.CHINA.getCountry()));
    }

    /**
     * 检测客户端语言是否发生变化
     *
     * @return 发生变化(true),未发生变化(false)
     */
    public static boolean isLanguageChange() {
        String currentLanguage = Locale.getDefault().getLanguage();
        String currentCountry = Locale.getDefault().getCountry();

        // Compares against the previous call's values before overwriting them. For example, en_US
        // then zh_CN sets the flag, and every later call returns true, even after switching back
        // to en_US.
        if (languageChange
                || (null != language && !language.equals(currentLanguage))
                || (null != country && !country.equals(currentCountry))) {
            languageChange = true;
        }

        language = currentLanguage;
        country = currentCountry;

        return languageChange;
    }

    /**
     * 重新启动EC
     *
     * @param context 当前Activity
     * @param cls     需要启动的Activity
     */
    public static void restartThinEC(Context context, Class<?> cls) {
        Intent it = new Intent(context, cls);
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(it);
        // Ends the process right after the start request is handed over, so code after this call
        // in the caller never runs.
        System.exit(0);
    }

    public static boolean settingIsAbleWork() {
        return SettingManager.isAbleWork && ResourceManager.isAbleWork
                && SystemConfiguration.isAbleWork;
    }

    /**
     * 判断字符串是否为空
     */
    public static boolean StringIsEmpty(String str) {
        if (null == str) {
            return true;
        }
        // A leading NUL counts as empty, so "\0abc" returns true; a string of spaces does not.
        if (str.isEmpty() || ('\0') == str.charAt(0)) {
            return true;
        }

        return false;
    }

    /**
     * 字符串转换为数字
     */
    public static int toInt(String string) {
        if (null == string) {
            return 0;
        }

        // Non-digit characters are skipped, and only the first character decides the sign. "1a2"
        // gives 12, "-3" gives -3, "3-" gives 3 and "" gives 0. Digit runs past int range wrap
        // around.
        char[] ch = string.toCharArray();
        int version = 0;

        for (int i = 0; i < ch.length; i++) {
            if (ch[i] >= ('0') && ch[i] <= '9') {
                version *= 10;
                version += (ch[i] - '0');
            }
        }

        if (ch.length > 0 && ('-') == ch[0]) {
            version = 0 - version;
        }

        return version;
    }

    /**
     * 判断service版本是否支持最低版本
     */
    private static boolean suportMinVersion(String[] service, String[] suportMin) {
        if ((null == service) || (null == suportMin)) {
            return false;
        }

        int minSingle;
        int serviceSingle;

        // Walks the shared segments in order, and the first unequal pair decides; service 6.0
        // against minimum 5.8 returns true at the first segment.
        int minLen = (service.length > suportMin.length) ? suportMin.length
                : service.length;

        for (int i = 0; i < minLen; i++) {
            minSingle = toInt(suportMin[i]);
            serviceSingle = toInt(service[i]);

            if (serviceSingle > minSingle) {
                return true;
            } else if (serviceSingle < minSingle) {
                return false;
            }

        }

        if (suportMin.length > service.length) {
            return false;
        }

        return true;
    }

    /**
     * 检查版本信息
     */
    public static int updateVersion(String localVersion, String minVersion,
                                    String serviceVersion) {
        // A missing local or minimum version is checked before the service version, so three nulls
        // give VERSION_UPDATE.
        if ((null == localVersion) || localVersion.equals("")
                || (null == minVersion) || minVersion.equals("")) {
            return IGeneral.VERSION_UPDATE;
        }

        if ((null == serviceVersion) || serviceVersion.equals("")) {
            return IGeneral.VERSION_INVALID;
        }

        // split takes a regex, hence the escaped dot; "6..1" yields an empty middle segment that
        // toInt reads as 0.
        String[] local = localVersion.split("\\.");
        String[] service = serviceVersion.split("\\.");
        String[] suportMin = minVersion.split("\\.");

        int localSingle = 0;
        int serviceSingle = 0;

        // A service version below the minimum is invalid, whatever the local version is.
        if (!suportMinVersion(service, suportMin)) {
            return IGeneral.VERSION_INVALID;
        }

        int minLen = (service.length > local.length) ? local.length
                : service.length;

        for (int i = 0; i < minLen; i++) {
            localSingle = toInt(local[i]);
            serviceSingle = toInt(service[i]);

            if (localSingle > serviceSingle) {
                return IGeneral.VERSION_NONE;
            } else if (localSingle < serviceSingle) {
                return IGeneral.VERSION_UPDATE;
            }
        }

        // With an equal prefix, extra service segments mean an update even when they are zero:
        // local 6.2 against service 6.2.0 gives VERSION_UPDATE.
        if (service.length > local.length) {
            return IGeneral.VERSION_UPDATE;
        }

        return IGeneral.VERSION_NONE;
    }

    /**
     * 版本号字符串转换成数字
     *
     * @param version 版本号
     * @return 版本数字
     */
    public static int versionToInt(String version) {
        // Only an exact string match maps; "6.2.2" gives 0, and a null version throws
        // NullPointerException from equals.
        if (version.equals(IGeneral.VPN_VERSION_62_VDI_20)) {
            return IGeneral.VPN_VERINT_62_VDI_20;
        } else if (version.equals(IGeneral.VPN_VERSION_60_VDI_20)) {
            return IGeneral.VPN_VERINT_60_VDI_20;
        } else if (version.equals(IGeneral.VPN_VERSION_60_VDI_10)) {
            return IGeneral.VPN_VERINT_60_VDI_10;
        } else if (version.equals(IGeneral.VPN_VERSION_60)) {
            return IGeneral.VPN_VERINT_60;
        } else if (version.equals(IGeneral.VPN_VERSION_58)) {
            return IGeneral.VPN_VERINT_58;
        } else if (version.equals(IGeneral.VPN_VERSION_56)) {
            return IGeneral.VPN_VERINT_56;
        } else if (version.equals(IGeneral.VPN_VERSION_55)) {
            return IGeneral.VPN_VERINT_55;
        } else if (version.equals(IGeneral.VPN_VERSION_53)) {
            return IGeneral.VPN_VERINT_53;
        } else if (version.equals(IGeneral.VPN_VERSION_521)) {
            return IGeneral.VPN_VERINT_521;
        }

        return 0;
    }

    /**
     * 获取字符串长度
     */
    public static int mbStringLength(String s) {
        // Sums UTF-8 byte counts per code point, so "a" followed by "中" gives 1 + 3 = 4.
        int totalLength = 0;

        for (int i = 0; i < s.length(); i++) {
            int charCode = s.codePointAt(i);

            if (charCode <= 0x7F) {
                totalLength += 1;
            } else if (0x80 <= charCode && charCode <= 0x7FF) {
                // 窄字符，一个字符两个字节
                totalLength += 2;
            } else if (0x800 <= charCode && charCode <= 0xFFFF) {
                // 宽字符，一个字符三个字节
                totalLength += 3;
            } else if (charCode > 0xFFFF) {
                // 四字节字符，占两个char，跳过低位代理
                totalLength += 4;
                // At a high surrogate, codePointAt returns the full code point, so this skips the
                // low half; a lone surrogate falls in the three-byte branch.
                i++;
            }
        }

        return totalLength;
    }

    /**
     * 加密方法
     */
    public static byte[] encrypt(String str, String key) {
        // Null or empty input gives the same empty array as a failure further down.
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(key)) {
            return new byte[0];
        }

        try {
            // getBytes uses the platform default charset, and decrypt's toString uses that same
            // default.
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                    str.getBytes());
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            Crypto crypto = new Crypto(key);

            crypto.encrypt(byteArrayInputStream, byteArrayOutputStream);

            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            Log.error(TAG, "encrypt fail", e);
            return new byte[0];
        }

    }

    /**
     * 解密方法
     */
    public static String decrypt(byte[] data, String key) {
        // Unlike encrypt, there is no empty-input check; any exception, including from null
        // arguments, ends in an empty string.
        try {
            Crypto crypto = new Crypto(key);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                    data);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            crypto.decrypt(byteArrayInputStream, byteArrayOutputStream);
            return byteArrayOutputStream.toString();
        } catch (Exception e) {
            Log.error(TAG, "decrypt fail", e);
            return "";
        }
    }

}
