/*
 * Result of one line selection: the chosen URL, a line type code, an address string and the
 * candidate URLs; toString leaves out the candidates.
 */
package com.garsadex.ssl.service.line;

import java.util.Locale;

public class LineResult {

    public int lineType;

    public String vpnAddress;

    public String selectUrl;

    public String[] candidate;

    public LineResult(String selectUrl, int lineType, String vpnAddress, String[] candidate) {
        this.lineType = lineType;
        this.selectUrl = selectUrl;
        this.vpnAddress = vpnAddress;
        this.candidate = candidate;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "selectUrl:%s, lineType:%d, vpnAddress:%s",
                selectUrl, lineType, vpnAddress);
    }
}
