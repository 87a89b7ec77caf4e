/*
 * Maps an ErrorCode value to a fixed Chinese message for display or logging. getErrorDesc is a
 * static, stateless lookup. A switch sets the message for a matched constant, and any constant
 * without its own case keeps the default text, so a non-null code always yields a non-null string.
 */
package com.garsadex.ssl.common;

/**
 * 错误码查询
 * 
 */
public class SFError
{
    /**
     * Nothing is cached or shared here, so it can be called from any thread. A constant added to
     * ErrorCode needs its own case below, otherwise it quietly yields the generic unknown-error
     * text.
     */
    public static String getErrorDesc(ErrorCode errorCode)
    {
        // Default result, meaning unknown error; it is returned whenever no case matches, since
        // the switch has no default branch.
        String errorDesc = "未知错误";
        // Switching on a null enum reference throws NullPointerException before any case is tried,
        // so callers must pass a non-null code.
        switch(errorCode)
        {
        case SF_ERROR_VPN_NOT_LOGIN:
            errorDesc = "VPN未登录";
            break;
        case SF_ERROR_FORWARD_FAILED:
            errorDesc = "转发线程启动失败";
            break;
        case SF_ERROR_SELECT_LINE_FAILED:
            errorDesc = "VPN选路失败";
            break;
        case SF_ERROR_NET_INVALID:
            errorDesc = "当前网络不可用";
            break;
        case SF_ERROR_START_L3VPN_FAILED:
            errorDesc = "启动L3VPN失败";
            break;
        // The text tells the user to log out before logging in again, because the stored login
        // state does not allow a new login.
        case SF_ERROR_STATUS_ERROR:
            errorDesc = "登录VPN状态错误，注销后再进行登录";
            break;
        case SF_ERROR_AUTH_INIT_ERROR:
            errorDesc = "VPN初始化失败";
            break;
        case SF_ERROR_NOT_SAME_USER:
            errorDesc = "登录失败，前一认证与当前认证非同一用户";
            break;
        case SF_ERROR_SERVER_BUSY:
            errorDesc = "操作失败，可能服务器太忙";
            break;
        case SF_ERROR_AUTH_COMBINATION_INVALID:
            errorDesc = "不支持此种认证组合方式";
            break;
        // Licence and group limits are reported separately: this one means the whole system has
        // reached its licensed user count, the next only the caller's user group online limit.
        case SF_ERROR_LICENSED_USER_LIMIT:
            errorDesc = "系统已到达最大授权用户限制";
            break;
        case SF_ERROR_GROUP_USER_LIMIT:
            errorDesc = "您所在用户组已达到最大在线用户限制";
            break;
        case SF_ERROR_AUTH_TYPE_DISABLE:
            errorDesc = "未启用此认证，访问被拒绝";
            break;
        case SF_ERROR_TICKET_AUTH_DISABLE:
            errorDesc = "免密认证不可用";
            break;
        case SF_ERROR_TIME_DENY:
            errorDesc = "非允许时间段，禁止登录";
            break;
        // Plain credential failure; the two WORD_VERIFICATION cases further down report the same
        // kind of failure once a graphic check code has been turned on.
        case SF_ERROR_PASSWOR_INVALID:
            errorDesc = "用户名或者密码错误";
            break;
        case SF_ERROR_USER_EXPIRE:
            errorDesc = "用户已过期";
            break;
        case SF_ERROR_USER_DISABLE:
            errorDesc = "用户被禁用";
            break;
        case SF_ERROR_USER_TIMEOUT:
            errorDesc = "用户已超时或注销";
            break;
        case SF_ERROR_CHARACTERS_INCORRECT:
            errorDesc = "校验码错误或校验码已过期";
            break;
        // Account and IP lockouts are distinct: one locks the user after repeated guessing, the
        // other locks the source IP address.
        case SF_ERROR_ACCOUNT_LOCKED:
            errorDesc = "用户尝试暴破登录，已被系统锁定";
            break;
        case SF_ERROR_IP_LOCKED:
            errorDesc = "ip地址尝试暴破登录，已被系统锁定";
            break;
        case SF_ERROR_AUTH_PARAM_EMPTY:
            errorDesc = "认证参数为空";
            break;
        case SF_ERROR_AUTH_TYPE_INVALID:
            errorDesc = "用的方法与当前认证方式不一致";
            break;
        case SF_ERROR_AUTH_TYPE_UNSPPORT:
            errorDesc = "不支持此认证类型";
            break;
        // The certificate cases from here to the type lookup failure cover validity, revocation,
        // time window, encoding, signature and presence checks.
        case SF_ERROR_CERTIFICATE_INVALID:
            errorDesc = "证书不合法";
            break;
        case SF_ERROR_CERTIFICATE_AUTH_DISABLE:
            errorDesc = "证书认证被禁用";
            break;
        case SF_ERROR_CERTIFICATE_REVOKED:
            errorDesc = "证书已经被撤消";
            break;
        case SF_ERROR_CERTIFICATE_EXPIRE:
            errorDesc = "证书已经过期";
            break;
        case SF_ERROR_CERTIFICATE_NOT_EFFECT:
            errorDesc = "证书还未生效";
            break;
        case SF_ERROR_CERTIFICATE_CODE_ERR:
            errorDesc = "证书编码设置有误，请联系管理员";
            break;
        case SF_ERROR_CERTIFICATE_SIGN_INVALID:
            errorDesc = "证书签名无效";
            break;
        case SF_ERROR_CERTIFICATE_NOT_EXIST:
            errorDesc = "证书不存在";
            break;
        case SF_ERROR_CERTIFICATE_TYPE_ERROR:
            errorDesc = "证书类型获取失败";
            break;
        case SF_ERROR_USER_NEED_WORD_VERIFICATION:
            errorDesc = "用户名或密码错误，启用图形校验码";
            break;
        case SF_ERROR_IP_NEED_WORD_VERIFICATION:
            errorDesc = "ip地址尝试暴破登录，启用图形校验码";
            break;
        case SF_ERROR_CHALLENGE_FAILED:
            errorDesc = "挑战认证失败";
            break;
        case SF_ERROR_CHALLENGE_TIMEOUT:
            errorDesc = "radius挑战超时";
            break;
        // Token, SMS and phone-number cases cover second-factor login; the two phone cases
        // separate a user with no number on file from a submitted number that does not match.
        case SF_ERROR_TOKEN_PASSWORD_INCORRECT:
            errorDesc = "动态令牌密码错误";
            break;
        case SF_ERROR_SEND_SMS_MESSAGE:
            errorDesc = "发送短信失败";
            break;
        case SF_ERROR_SMS_PASSWORD_INVALID:
            errorDesc = "短信验证码错误";
            break;
        case SF_ERROR_NOT_SET_PHONE_NUMBER:
            errorDesc = "用户未设置手机号码，无法进行短信认证";
            break;
        case SF_ERROR_PHONE_NUMBER_INCORRECT:
            errorDesc = "提交的手机号码错误，无法进行短信认证";
            break;
        case SF_ERROR_EMM_NOT_AUTHORZATION:
            errorDesc = "EMM授权不通过，请联系管理员更新授权";
            break;
        case SF_ERROR_EMM_DEVICE_LIMIT:
            errorDesc = "EMM授权达到最大数";
            break;
        case SF_ERROR_EMM_DEVICE_FROZEN:
            errorDesc = "EMM授权被冻结";
            break;
        // Hardware-ID cases cover verification, pending approval, input and limit errors, and
        // update failure; the last one reports a terminal still awaiting administrator approval.
        case SF_ERROR_HID_VERIFY_FAILED:
            errorDesc = "硬件特征码验证失败";
            break;
        case SF_ERROR_HID_EXIST_NOTPASSED:
            errorDesc = "存在未审批的硬件特征码,等待管理员审批";
            break;
        case SF_ERROR_HID_INVALID:
            errorDesc = "用户超时或硬件特征码无效输入";
            break;
        case SF_ERROR_HID_LIMIT:
            errorDesc = "硬件特征数达到最大值";
            break;
        case SF_ERROR_HID_UPDATE_FAILED:
            errorDesc = "更新硬件特征码失败";
            break;
        case SF_ERROR_HID_GROUP_LIMIT:
            errorDesc = "硬件特征码达到组用户最大限制";
            break;
        case SF_ERROR_HID_SN_LIMIT:
            errorDesc = "硬件特征码达到授权限制";
            break;
        case SF_ERROR_HID_FAILED:
            errorDesc = "当前终端未经过硬件特征码验证，请等待管理员审批";
            break;    
        case SF_ERROR_NO_EXTERNAL_SERVER:
            errorDesc = "没有对应的外部认证服务器，认证失败";
            break;
        // Connection and address cases distinguish an unreachable server, an empty VPN address, a
        // malformed one and a failed name lookup.
        case SF_ERROR_CONNECT_VPN_FAILED:
            errorDesc = "连接VPN服务器错误，请检查网络";
            break;
        case SF_ERROR_URL_INVALID:
            errorDesc = "VPN地址为空";
            break;
        case SF_ERROR_ADDRESS_FORMAT:
            errorDesc = "VPN地址格式有误";
            break;
        case SF_ERROR_DOMAN_RESOLVE_FAILED:
            errorDesc = "域名解析失败";
            break;
        case SF_ERROR_CRACKED_PHONE:
            errorDesc = "越狱手机禁止登录";
            break;
        case SF_ERROR_BUILD_REQUEST:
            errorDesc = "请求参数错误";
            break;
        case SF_ERROR_SESSION_INVALID:
            errorDesc = "session无效";
            break;
        case SF_ERROR_HID_GET_ERROR:
            errorDesc = "读取硬件特征码失败";
            break;
        // The CHPWD cases belong to the change-password flow; this timeout has a shorter text than
        // the login-side user timeout case.
        case SF_ERROR_CHPWD_TIMEOUT:
        	errorDesc = "用户超时";
        	break;
        case SF_ERROR_CHPWD_FAILED:
        	errorDesc = "修改密码请求错误";
        	break;
        case SF_ERROR_NEW_PASSWORD_SAME_AS_OLD:
        	errorDesc = "新密码与原密码不能相同";
        	break;
        case SF_ERROR_CHPWD_NO_PERMISSION:
        	errorDesc = "不属于本地密码认证用户";
        	break;
        case SF_ERROR_CHPWD_GETINFO_FAIL:
        	errorDesc = "获取用户信息失败";
        	break;
        case SF_ERROR_CHPWD_WRONG_PWD:
        	errorDesc = "密码输入错误";
        	break;
        case SF_ERROR_CHPWD_SAFE_POLICY:
        	errorDesc = "不符合密码策略";
        	break;
        case SF_ERROR_OUT_OF_MEMORY:
            errorDesc = "内存不足";
            break;
        }
        
        return errorDesc;
    }
}
