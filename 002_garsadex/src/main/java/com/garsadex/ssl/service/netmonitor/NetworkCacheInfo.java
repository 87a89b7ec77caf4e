/*
 * Holds line-selection data for one host, with one InfoBlock for Wi-Fi and one for mobile, each
 * recording line, network info, candidate and time as strings. The KEY_ constants give names for
 * the host, the two network blocks and the four block fields. Setters return this so a whole
 * record can be built in one chained expression.
 */
package com.garsadex.ssl.service.netmonitor;

import java.util.Locale;

/**
 * 线路自适应 Host 线路信息
 */
public class NetworkCacheInfo {

    public final static String KEY_HOST = "Host";

    public final static String KEY_WIFI = "WiFi";

    public final static String KEY_MOBILE = "Mobile";

    public final static String KEY_INFO = "Info";

    public final static String KEY_LINE = "Line";

    public final static String KEY_TIME = "Time";

    public final static String KEY_CANDIDATE = "Candidate";

    private String host;

    private InfoBlock wifiInfo;

    private InfoBlock mobileInfo;

    public InfoBlock getWifiInfo() {
        return wifiInfo;
    }

    /**
     * Returning this lets calls chain, e.g. new
     * NetworkCacheInfo().setHost(h).setWifiInfo(w).setMobileInfo(m).
     */
    public NetworkCacheInfo setWifiInfo(InfoBlock wifiInfo) {
        this.wifiInfo = wifiInfo;
        return this;
    }

    public InfoBlock getMobileInfo() {
        return mobileInfo;
    }

    public NetworkCacheInfo setMobileInfo(InfoBlock mobileInfo) {
        this.mobileInfo = mobileInfo;
        return this;
    }

    public String getHost() {
        return host;
    }

    public NetworkCacheInfo setHost(String host) {
        this.host = host;
        return this;
    }

    public static class InfoBlock {

        public String line;
        public String networkInfo;
        public String candidate;
        public String time;

        /**
         * Empty strings rather than null keep the word null out of toString and let callers
         * compare fields without null checks.
         */
        public InfoBlock() {
            this.line = "";
            this.networkInfo = "";
            this.candidate = "";
            this.time = "";
        }

        /**
         * Stores the arguments as given, so null arguments stay null, unlike with the no-argument
         * constructor.
         */
        public InfoBlock(final String line, final String netInfo, final String candidate, final String time) {
            this.line = line;
            this.networkInfo = netInfo;
            this.candidate = candidate;
            this.time = time;
        }

        @Override
        public String toString() {
            // The %s pattern only passes the joined text through, giving for example "Line:a,
            // networkInfo:b, candidate:c, time:d".
            return String.format(
                    Locale.getDefault(),
                    "%s",
                    KEY_LINE + ":" + line + ", networkInfo:" + networkInfo + ", candidate:" + candidate + ", time:" + time
            );
        }
    }
}
