package com.garsadex.ssl.service.netmonitor;

/**
 * The current network: its type (0 mobile, 1 Wi-Fi) and the check info that tells one network of
 * that type from another.
 */
public class NetworkBean {
    public final int networkType;
    public final String networkInfo;

    public NetworkBean(int networkType, String networkInfo) {
        this.networkType = networkType;
        this.networkInfo = networkInfo;
    }
}
