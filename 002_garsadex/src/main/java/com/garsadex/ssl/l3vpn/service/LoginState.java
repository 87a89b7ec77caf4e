/*
 * Login states for the VPN service, sent as int codes in the start intent. valueOf(int) maps 0 and
 * 1 back to states and throws for any other value, including -1, the code of LOGIN_STATE_LAST.
 */
package com.garsadex.ssl.l3vpn.service;

//SVPN登录状态
public enum LoginState {
    LOGIN_STATE_ONLINE(0),
    LOGIN_STATE_OFFLINE(1),
    LOGIN_STATE_LAST(-1),

    ;

    private int mValue;

    public int intValue() {
        return mValue;
    }

    public static LoginState valueOf(int value) {
        switch (value) {
            case 0:
                return LOGIN_STATE_ONLINE;

            case 1:
                return LOGIN_STATE_OFFLINE;

            default:
                throw new IllegalArgumentException("LaunchMode valueOf failed, invalid value = " + value);
        }
    }

    private LoginState(int value) {
        mValue = value;
    }
}
