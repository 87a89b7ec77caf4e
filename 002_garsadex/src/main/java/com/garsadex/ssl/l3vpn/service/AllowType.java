/*
 * Holds an IPv4 host range as two longs produced by IPRcManager.ipToLong. The one-host constructor
 * sets both ends to that host, and a null or empty end is rejected with IllegalArgumentException.
 */
package com.garsadex.ssl.l3vpn.service;

/**
 * 表示允许访问的IP段
 */
public class AllowType {

    public AllowType(String host){
        this(host,host);
    }

    public AllowType(String startHost,String endHost){
        if ((startHost == null || startHost.equals(""))
                || (endHost == null || endHost.equals(""))) {
            throw new IllegalArgumentException("Invalid hostFrom or hostTo");
        }

        hostFrom = IPRcManager.ipToLong(startHost);
        hostTo = IPRcManager.ipToLong(endHost);
    }

    public long hostFrom;
    public long hostTo;
}
