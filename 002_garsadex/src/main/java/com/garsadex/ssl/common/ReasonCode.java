/*
 * Lists reasons for VPN status changes, each with a fixed integer code, and maps codes back to
 * constants.
 */
package com.garsadex.ssl.common;

/**
 * VPN 状态变更原因
 */

public enum ReasonCode {
    STATUS_LOGIN_SUCCESS(0x01), // 登录成功
    STATUS_RELOGIN_SUCCESS(0x02), // 重新登录成功
    STATUS_USER_LOGOUT(0x03), // 用户注销
    STATUS_NETWORK_ERROR(0x04), // 网络错误
    STATUS_VPNINFO_ERROR(0x05), // VPN 信息错误
    STATUS_SERVICE_SHUTDOWN(0x06), // vpn 服务关闭
    STATUS_SESSION_CHANGED(0x07), // session 变更
    STATUS_TUNNEL_RECONNECTED(0X08),  // tunnel重连成功
    STATUS_OTHER(0x00); // 其他

    /**
     * The constructor overwrites this for every constant, so the 0 default never shows.
     */
    private int value = 0;

    ReasonCode(int value) {
        this.value = value;
    }

    /**
     * This overloads Enum.valueOf(String) by parameter type. 0x00 and any code outside 0x01..0x08,
     * e.g. 0x09 or -1, return STATUS_OTHER, so valueOf(x.value()) gives back x for every constant.
     */
    public static ReasonCode valueOf(int value) {
        switch (value) {
            case 0x00:
                return STATUS_OTHER;
            case 0x01:
                return STATUS_LOGIN_SUCCESS;
            case 0x02:
                return STATUS_RELOGIN_SUCCESS;
            case 0x03:
                return STATUS_USER_LOGOUT;
            case 0x04:
                return STATUS_NETWORK_ERROR;
            case 0x05:
                return STATUS_VPNINFO_ERROR;
            case 0x06:
                return STATUS_SERVICE_SHUTDOWN;
            case 0x07:
                return STATUS_SESSION_CHANGED;
            case 0x08:
                return STATUS_TUNNEL_RECONNECTED;
            default:
                return STATUS_OTHER;
        }
    }

    /**
     * get the value
     *
     * @return The corresponding value
     */
    public int value() {
        return this.value;
    }
}
