package com.garsadex.ssl;

import com.garsadex.ssl.l3vpn.service.VpnStatus;

/**
 * Extends IConstants, so delegates see the auth types alongside these codes. The string constants
 * are the propName keys for IGarsadexAuth.setLoginParam.
 */
public interface IVpnDelegate extends IConstants {
    //
    // 登录参数 -- 配置信息
    //

    // 登录参数，VPN 原始地址
    public static final String VPN_ORI_HOST     = "Vpn.orignal.host";

    // 登录参数，密码认证 用户名密码
    public static final String PASSWORD_AUTH_USERNAME = "NamePasswordAuth.name";
    public static final String PASSWORD_AUTH_PASSWORD = "NamePasswordAuth.password";
    // 修改密码，新密码
    public static final String PASSWORD_AUTH_PASSWORD_NEW = "NamePasswordAuth.password.new";

    // 登录参数，硬件 id 认证，硬件 id 字符串
    public static final String HARDID_AUTH_HARDID = "HardIdAuth.harid";

    // 登录参数，证书认证
    public static final String CERT_PASSWORD = "CertAuth.Certs.PassWord";
    /**
     * Paired with CERT_PASSWORD, the password for this P12 file.
     */
    public static final String CERT_P12_FILE_NAME = "CertAuth.Certs.P12File";

    // 登录参数，短信认证，验证码
    public static final String SMS_AUTH_CODE  = "Message.Auth.Code";

    //图形验证码
    public static final String GET_RND_IMAGE = "FirstAuth.RNDIMG";
    /**
     * Pairs with GET_RND_IMAGE: that key fetches the image and this key carries the typed-in code.
     */
    public static final String SET_RND_CODE_STR = "NamePasswordAuth.svpn_rand_code";

    // 登录参数，连接服务器超时时间
    public static final String AUTH_CONNECT_TIME_OUT = "Auth.Connect.timeout";
    // 登录参数, 关闭自动重连Key
    public static final String AUTO_LOGIN_OFF_KEY = "GarsadexSdk.AutoLogin.Off.Key";

    // 登录参数，token 认证，token 客户端附带证书 p12 文件的密码
    public static final String TOKEN_AUTH_CODE = "Token.Auth.Code";

    // DINGTALK认证需要的参数
    public static final String DINGTALK_AUTH_CODE = "DingTalk.Auth.Code";

    // 登录参数，一次性密码认证
    public static final String CODE_AUTH_CODE = "CodeAuth.code";

    // 登录参数，挑战认证通信消息
    public static final String CHALLENGE_AUTH_MSG   = "Challenge.Auth.Msg";
    // 登录参数，挑战认证通信回复
    public static final String CHALLENGE_AUTH_REPLY   = "Challenge.Auth.Reply";
    //
    // twf 认证参数
    //

    //TWF手机动态令牌认证
    public static final String TWF_AUTH_TWFID = "TwfidAuth.twfid";

    //手机标志, 设备语言 ; 默认值为 0; 0:中文 1:英文
    public static final String AUTH_DEVICE_LANGUAGE   = "Auth.Device.language";

    //登录参数 TICKET 认证
    public static final String KEY_AUTH_TICKET = "auth.ticket.key";

    //登录参数 TICKET 认证true则ticket认证，false不进行ticket认证
    public static final String KEY_AUTH_TICKETENABLE = "auth.ticketEnable.key";

    //
    // vpn 建立信息
    //
    public static final String SSL_CIPHER_SUITE = "SSLCipherSuite"; // 密码套件
    public static final String GM_VERSION = "GMVERSION";
    public static final String SSL_ALGOR = "SSLALGOR";// 算法算法
    /**
     * getChallengeMessage usually returns this field.
     */
    public static final String EXTRA = "Extra";

    // user login callback result :void vpnCallback(int vpnResult, int authType)
    //
    // vpn 认证错误信息返回码，小于 0 代表错误
    // NOTE： 错误返回码定义规范：正常结果的前一位作为该错误的返回码
    /** 授权错误*/
    public static final int RESULT_VPN_AUTHOR_CHECK_FAILED = -7;
    /** 需要重连设置*/
    public static final int RESULT_VPN_L3VPN_SHOULD_REBOOT = -6;
    /** 需要重新认证*/
    public static final int RESULT_VPN_L3VPN_RELOGIN       = -5;
    /** L3VPN 因致命错误, 需要关闭*/
    public static final int RESULT_VPN_L3VPN_FATAL         = -4;
    /** L3VPN 网络不可用*/
    public static final int RESULT_VPN_L3VPN_FAIL          = -3;
    /** L3VPN 初始化 失败*/
    public static final int RESULT_VPN_INIT_FAIL           = -2;
    /** 认证失败*/
    public static final int RESULT_VPN_AUTH_FAIL           = -1;

    /** 暂时没有结果*/
    public static final int RESULT_VPN_NONE                =  0;
    /** L3VPN 初始化成功*/
    public static final int RESULT_VPN_INIT_SUCCESS        =  1;
    /** 认证成功*/
    public static final int RESULT_VPN_AUTH_SUCCESS        =  2;
    /** 退出登录成功*/
    public static final int RESULT_VPN_AUTH_LOGOUT         =  3;
    /** 取消登录成功*/
    public static final int RESULT_VPN_AUTH_CANCEL         =  4;
    /** L3VPN 连接成功*/
    public static final int RESULT_VPN_L3VPN_SUCCESS       =  5;
    /** 其他类型*/
    public static final int RESULT_VPN_OTHER               =  6;
    /** VPN 状态改变 */
    public static final int REAULT_VPN_STATUS_CHANGED      =  7;

    /**
     * Relogin values overlap. VPN_START_RELOGIN, VPN_RELOGIN_FAILED and VPN_OTHER_RELOGIN_FAIL are
     * all 0, and VPN_END_RELOGIN equals VPN_RELOGIN_TYPE_TICKET at 1. A value alone does not say
     * which one was meant, so read it together with the callback type.
     */
    public static final int VPN_START_RELOGIN = 0; // 开始重连
    public static final int VPN_RELOGIN_TYPE_TICKET = 1; // 开始重连（1：TICKET认证相关）
    public static final int VPN_RELOGIN_TYPE_PASSWORD = 2; // 开始重连（2：免密码认证相关）
    public static final int VPN_END_RELOGIN = 1; // 结束重连
    /**
     * Relogin success is -1, unlike the RESULT_* codes, where a negative value means an error.
     */
    public static final int VPN_RELOGIN_SUCCESS = -1; // 重连成功
    public static final int VPN_RELOGIN_FAILED = 0; // 重连失败

    /**
     * 100 lies outside the VPN_STATUS_* range (-1 to 13), so it cannot be mistaken for a status.
     */
    public static final int VPN_TUNNEL_OK = 100; //隧道建立完成

    /**
     * Status values run from -1 to 13. Only -1 means the module was never initialised; any other
     * value is a real status.
     */
    public static final int VPN_STATUS_QUERY_NOT_INIT = -1;//vpn模块未初始化,status无效
    public static final int VPN_STATUS_UNSTART = 0;        //未启动
    public static final int VPN_STATUS_INITING = 1;        //正在初始化
    public static final int VPN_STATUS_INIT_OK = 2;        //初始化结束
    public static final int VPN_STATUS_LOGINING = 3;       //正在登录
    public static final int VPN_STATUS_RELOGIN = 4;        //重连中
    public static final int VPN_STATUS_AUTH_OK = 5;        //认证成功
    public static final int VPN_STATUS_EXITING = 6;        //正在退出
    public static final int VPN_STATUS_ERR_THREAD = 7;     //初始化线程错误
    public static final int VPN_STATUS_LOGOUT = 8;         //已经注销
    public static final int VPN_STATUS_TIME_OUT = 9;       //连接超时
    public static final int VPN_STATUS_QUERY_ERR = 10;     //模块异常?
    public static final int VPN_STATUS_CANCELING = 11;     //正在取消
    public static final int VPN_STATUS_ONLINE = 12;        //在线
    public static final int VPN_STATUS_OFFLINE = 13;       //离线

    public static final int VPN_OTHER_RELOGIN_FAIL = 0; // 重连失败

    /**
     * Request codes that tell the two onActivityResult cases apart, so the two must stay
     * different.
     */
    public static final int REQUEST_L3VPNSERVICE = 1;
    public static final int REQUEST_CERT_PATH = 2;


    void vpnCallback(int vpnResult, int authType);

    void vpnStatusCallback(VpnStatus status);

    void vpnRndCodeCallback(byte[] rndImg);
}
