/*
 * Constants shared by IGarsadexAuth and IVpnDelegate, which both inherit them. They cover the VPN
 * mode, the connect timeout default, the authentication type codes and small enums for status, log
 * level, mode, device language and SDK mode.
 */
package com.garsadex.ssl;

public interface IConstants {
    int VPN_MODE_EASYAPP = 1;          //easy app equal to ssl mode
    int VPN_MODE_L3VPN   = 2;
    int AUTH_CONNECT_DEFAULT_TIME_OUT = 30;

    /**
     * This sentinel lies far outside every real auth type value, so it cannot be mistaken for one.
     */
    int AUTH_TYPE_INIT                      = -1000;
    int AUTH_TYPE_FAIL                      = -1;   	// FirstAuth fail, AuthLogin失败
    int AUTH_TYPE_CERTIFICATE               = 0;	    // 证书认证
    int AUTH_TYPE_PASSWORD                  = 1;		// 用户名密码认证
    int AUTH_TYPE_SMS                       = 2;		// 短信认证，第一次获取短信验证码 （1此为首次获取短信验证码）
    int AUTH_TYPE_SMS1                      = 3;		// 短信认证，第一次获取短信验证码 （1此为再次获取短信验证码）
    /**
     * Shares the value 3 with AUTH_TYPE_SMS1, so code that receives 3 cannot tell these two apart.
     */
    int AUTH_TYPE_REACQUIRE_SMS             = 3;		// 短信认证，重新获取短信验证码
    int AUTH_TYPE_HARDID                    = 4;		// 硬盘id认证，采集硬盘id
    int AUTH_TYPE_RADIUS                    = 6;  	// radius认证
    int AUTH_TYPE_TOKEN                     = 7;      // 令牌认证
    int AUTH_TYPE_HARDID_AUTH               = 8;
    int AUTH_TYPE_HARDID_COLLECT            = 9;
    int AUTH_AUTHORIZATION                  = 10;     // 授权
    int AUTH_TYPE_CODE                      = 11;     // 一次性密码
    int AUTH_TYPE_TWFID                     = 16; 	// 手机登录的标记
    /**
     * Shares the value 16 with AUTH_TYPE_TWFID, so either name matches the same code.
     */
    int AUTH_TYPE_SESSION                   = 16;     // SESSION 认证
    int AUTH_TYPE_NONE                      = 17;     // 不需要认证
    int AUTH_TYPE_RENEW_PASSWORD            = 18;    // 重置密码
    int AUTH_TYPE_RENEW_PASSWORD_WITH_OLDPASSWORD = 20;	//带密码的重置密码
    int AUTH_TYPE_RAND_CODE                 = 22; // 认证需要第一个参数为随机码
    int AUTH_TYPE_TICKET                    = 2048; //ticket认证

    /**
     * NetworkChangeManager compares GarsadexAuthManager.queryStatus() against VPNONLINE before it
     * restarts L3VPN.
     */
    enum VPNStatus{
        VPNOFFLINE, VPNRECONNECTED, VPNONLINE
    }

    /**
     * for easy app loglevel
     */
    enum LogLevel {
        INFO, WARN, ERROR, FATAL;
    }

    /**
     * This enum exists alongside the int VPN_MODE_* constants. NetworkChangeManager compares
     * getVpnMode() against the int form.
     */
    enum VPNMode{
        EASYAPP, L3VPN;
    }

    enum DeviceLanguage{
        CHINESE, ENGLISH;
    }

    enum SdkMode{
        COMMON, BYPASS;
    }
}
