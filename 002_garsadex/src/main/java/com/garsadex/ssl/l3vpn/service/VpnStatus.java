/*
 * Tunnel states, each carrying a fixed int code; intValue gives the code and ValueOf maps a code
 * back, so the two must be kept in step when a state is added.
 */
package com.garsadex.ssl.l3vpn.service;

//L3VPN隧道状态
public enum VpnStatus {
    VPN_STATUS_NONE(0),
    VPN_STATUS_CONNECTED(1),
    VPN_STATUS_RECONNECTING(2),
    VPN_STATUS_DISCONNECTED(3),

    /**
     * The lone semicolon ends the constant list so that the field and methods below can follow.
     */
    ;

    private int mValue;

    public int intValue() {
        return mValue;
    }

    /**
     * Inverse of intValue; any other value gives VPN_STATUS_NONE.
     */
    public static VpnStatus ValueOf(int value) {
        // For example ValueOf(0), ValueOf(4) or ValueOf(-1) all fall to the default branch.
        switch (value) {
            case 1:
                return VPN_STATUS_CONNECTED;

            case 2:
                return VPN_STATUS_RECONNECTING;

            case 3:
                return VPN_STATUS_DISCONNECTED;

            default:
                return VPN_STATUS_NONE;
        }
    }

    private VpnStatus(int value) {
        mValue = value;
    }
}
