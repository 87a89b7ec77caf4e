package com.garsadex.ssl;

import android.app.Application;
import android.content.Context;

/**
 * Extends IConstants, so the AUTH_TYPE_* values taken by vpnLogin are in scope for implementers.
 * Login input goes through setLoginParam, using the key names defined in IVpnDelegate. vpnInit
 * takes the host as a long, which NetworkChangeManager builds with VpnCommon.ipToLong.
 */
public interface IGarsadexAuth extends IConstants {

    /**
     * 初始化 vpn
     *
     * @Name GarsadexAuth.init
     */
    void init(Application application, Context context, IVpnDelegate delegate, int priority) throws SFException;

    Context getContext();
    /**
     * vpnInit Api
     *
     * @Name GarsadexAuth.vpninit
     */
    boolean vpnInit(long host, int port);

    /**
     * 设置登录参数
     *
     * @param propName  参数名
     * @param propValue 参数值
     */
    boolean setLoginParam(String propName, String propValue);

    /**
     * vpnLogin
     *
     * @Name GarsadexAuth.vpnlogin
     */
    boolean vpnLogin(int authType);

    /**
     * vpnLogout Api
     *
     * @Name GarsadexAuth.vpnlogout
     */
    boolean vpnLogout();

    /**
     * vpnLogoutInTime Api
     *
     * @Name GarsadexAuth.vpnlogoutintime
     */
    boolean vpnLogoutInTime();

    /**
     * vpnCancelLogin Api
     *
     * @Name GarsadexAuth.vpnlogout
     */
    boolean vpnCancelLogin();

    /**
     * vpnQuit Api
     *
     * @Name GarsadexAuth.vpnquit
     */
    boolean vpnQuit();

    /***
     * 启动L3VPN VPN channel
     *
     * @Name GarsadexAuth.vpnL3vpnStart
     * @return true start success, false start fail
     */
    boolean vpnL3vpnStart();

    /**
     * vpnGeterr api
     *
     * @Name GarsadexAuth.vpngeterr
     */
    String vpnGeterr();

    /**
     * vpnGetErrCode api
     *
     * @Name GarsadexAuth.getErrorCode
     */
    int vpnGetErrorCode();

    /**
     * vpnSeterr api
     *
     * @Name GarsadexAuth.vpnseterr
     */
    void vpnSeterr(String errStr);

    /**
     * vpnGetSDKVersion api
     *
     * @Name GarsadexAuth.vpngetsdkversion
     */
    String vpnGetSdkVersion();

    /**
     * 查询状态
     *
     * @Name GarsadexAuth.vpnQueryStatus
     */
    int vpnQueryStatus();

    /**
     * 查询状态
     *
     * @Name GarsadexAuth.queryVpnStatus
     */
    int queryVpnStatus();

    /**
     * vpnGetRndCode api
     *
     * @Name GarsadexAuth.vpngetrndcode
     */
    int vpnGetRndCode();

    /**
     * onActivityResult callback
     */
    void onActivityResult(int requestCode, int resultCode);

    /**
     * set IVpnDelegate
     */
    boolean setDelegate(IVpnDelegate delegate);


    /**
     * get IVpnDelegate
     */
    IVpnDelegate getDelegate();

    /**
     * 获取短信认证子类型数字
     **/
    String getSmsPhoneNum();

    /**
     * 获取短信验证码过期时间
     **/
    String getSmsCountDown();

    /**
     * 获取twfid
     * @return 上一次成功登录的twfid
     */
    String getTwfid();

    /**
     * 获取上次成功认证地址信息
     * @return pastAuthAddr；获取L3VPN host
     */
    String getPastAuthEmm();

    /**
     * 获取RClist
     * @param favoriteonly 是否获取收藏列表
     */
    String getLocalRclist(boolean favoriteonly);
    /**
     * Takes a certificate file path together with its password and returns the subject as a
     * string.
     */
    String vpnGetCertSubject(String certPath, String certPass);

    /**
     * 获取密码策略
     */
    String getPasswordPolicy();

    /**
     *   获取挑战认证消息
     *   @return 一般返回extra字段
     */
    String getChallengeMessage();


    /**
     * The outcome comes back as a ChangePasswordResult with a success flag and a message string,
     * not as an exception.
     */
    ChangePasswordResult changePassword(String oddPwd, String newPwd);

    /*
     *功能：重新获取短信验证码 对应 AUTH_TYPE_REACQUIRE_SMS
     *返回值：400:参数错误
     *三代：0:登录结果重新获得 1:ACTION_GETSMSCODE  2验证码重新获得 3:ACTION_REGETSMSCODE  1和3是一样的
     *四代：0:登录结果重新获得 1:程序认证结果  2:验证码重新获得 3:ACTION_REGETSMSCODE  1和3是不一样
     */
    int vpnRegetSmsCodeBlock();

    void clearSession();
}
