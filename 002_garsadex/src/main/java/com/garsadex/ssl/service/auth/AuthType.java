/*
 * Maps authentication methods to fixed integer codes that are passed to native code; intValue
 * gives the code and valueOf(int) maps a code back. Most codes are powers of two (1, 2, 8, 16, 32,
 * 512, 2048), alongside 0 for anonymous and 100 for twfid.
 */
package com.garsadex.ssl.service.auth;

/**
 * RTVPN认证类型<br/>
 * <br/>
 */
public enum AuthType {
    /**
     * 匿名认证,无需AuthParam参数
     */
    AUTH_TYPE_NONE(0),
    /**
     * 密码认证
     *
     * {@code AuthParam}必填以下内容({key,value}):
     *<ol><li>user: 用户名</li>
     *   <li>pwd: 密码</li>
     *   <li>vcode(可选):  验证码图片识别内容</li>
     *   <li>vcodeType: 验证码图片识别类型</li>
     *   <li>vid: 验证码图片id</li></ol>
     */
    AUTH_TYPE_LOCAL_PASS(1),
    /**
     * 证书认证
     */
    AUTH_TYPE_CERT(2),
    /**
     * 短信认证<br/>
     * {@code AuthParam}必填以下内容({key,value}):
     * <ol><li>user: 用户名</li>
     *  <li>pwd: 验证码</li></ol>
     */
    AUTH_TYPE_SMS(8),
    /**
     * HID认证
     */
    AUTH_TYPE_HID(16),
    /**
     * Soft token认证
     */
    AUTH_TYPE_TOKEN(32),
    /**
     * 企业移动办公认证
     */
    AUTH_TYPE_EMM(512),
    /**
     * 票据认证
     */
    AUTH_TYPE_TICKET(2048),
    /**
     * 认证信息传递twfid
     *
     * {@code AuthParam}中必填以下内容({key, value})
     * <ol><li>twfid: sslvpn服务返回的twfid</li>
     * </ol>
     */
    AUTH_TYPE_TWFID(100);

    /**
     * Set only in the constructor and has no setter, so each constant keeps its code.
     */
    private int mValue;
    
    /**
     * 获取int值
     * @return 返回int值
     */
    public int intValue()
    {
        return mValue;
    }
    
    /**
     * Overloads the enum's built-in valueOf(String). Codes are listed case by case because they do
     * not follow declaration order; for example, AUTH_TYPE_SMS is fourth but has code 8. A new
     * constant needs a new case here, or its code will throw.
     */
    public static AuthType valueOf(int value) {
        AuthType type = null;

        switch (value) {
            case 0:
                type = AuthType.AUTH_TYPE_NONE;
                break;
            case 1:
                type = AuthType.AUTH_TYPE_LOCAL_PASS;
                break;
            case 2:
                type = AuthType.AUTH_TYPE_CERT;
                break;
            case 8:
                type = AuthType.AUTH_TYPE_SMS;
                break;
            case 16:
                type = AuthType.AUTH_TYPE_HID;
                break;
            case 32:
                type = AuthType.AUTH_TYPE_TOKEN;
                break;
            case 512:
                type = AuthType.AUTH_TYPE_EMM;
                break;
            case 2048:
                type = AuthType.AUTH_TYPE_TICKET;
                break;
            case 100:
                type = AuthType.AUTH_TYPE_TWFID;
                break;
            // Any code not listed above, such as 4 or 64, throws.
            default:
                throw new IllegalArgumentException("AuthType valueOf failed, invalid value = " + value);
        }
        return type;
    }

    AuthType(int value)
    {
        mValue = value;
    }
}
