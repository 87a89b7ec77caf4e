/*
 * Launch modes for the VPN service, sent as int codes in the start intent. valueOf(int) maps 0 and
 * 1 back to modes and throws for any other value, including -1, the code of LAUNCH_TYPE_LAST.
 */
package com.garsadex.ssl.l3vpn.service;

//SVPN服务启动方式
public enum LaunchMode {
    NET_TYPE_VPN(0),
    NET_TYPE_ISOLATION(1),              //隔离模式
    LAUNCH_TYPE_LAST(-1),

    ;

    private int mValue;

    public int intValue() {
        return mValue;
    }

    public static LaunchMode valueOf(int value) {
        switch (value) {
            case 0:
                return NET_TYPE_VPN;

            case 1:
                return NET_TYPE_ISOLATION;

            default:
                throw new IllegalArgumentException("LaunchMode valueOf failed, invalid value = " + value);
        }
    }

    private LaunchMode(int value) {
        mValue = value;
    }
}
