package com.dalradex.vpn.test;

/**
 * Host and port are not final, so code can reassign them at runtime.
 */
public class Const {

    // VPN 外网IP地址
    public static String VPN_HOST = "203.0.113.10";
    // VPN 外网端口号
    public static int VPN_PORT = 443;
    //VPN账号
    public static final String VPN_USER_NAME = "demo_user";
    //VPN密码
    public static final String VPN_USER_PWD = "YOUR_VPN_PASSWORD";
}
