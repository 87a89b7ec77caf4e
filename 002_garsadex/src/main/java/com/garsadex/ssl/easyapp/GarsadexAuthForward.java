/*
 * Bridges a native VPN engine to an Android app. Thin Java wrappers turn native int codes into
 * booleans or strings, and static callback methods pack native results into Messages posted to a
 * main-looper Handler, which passes them to a weakly held IVpnDelegate. One lazily created
 * instance holds the delegate and a local L3VPN status, while the context, handler and mode flag
 * are static so the static callbacks can reach them. init must run first on the main thread: it
 * creates the handler and picks forwarding (TCP tunnel) or L3VPN mode, and later login, logout and
 * relogin handling branch on that mode.
 */
package com.garsadex.ssl.easyapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.IConstants;
import com.garsadex.ssl.IVpnDelegate;
import com.garsadex.ssl.SFException;
import com.garsadex.ssl.GarsadexAuth;
import com.garsadex.ssl.GarsadexAuthManager;
import com.garsadex.ssl.TicketAuthManager;
import com.garsadex.ssl.common.DeviceIDManger;
import com.garsadex.ssl.common.ErrorCode;
import com.garsadex.ssl.common.Foreground;
import com.garsadex.ssl.common.SFError;
import com.garsadex.ssl.common.VpnCommon;
import com.garsadex.ssl.l3vpn.service.L3vpnController;
import com.garsadex.ssl.l3vpn.service.LogoutTaskState;
import com.garsadex.ssl.l3vpn.service.VpnServiceManager;
import com.garsadex.ssl.l3vpn.service.VpnStatus;
import com.garsadex.ssl.service.setting.ResourceManager;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;

import java.lang.ref.WeakReference;

/**
 * 
 * SSL VPN认证类
 * @see GarsadexAuth
 */
@SuppressLint("NewApi")
public class GarsadexAuthForward implements IConstants
{
	private static final String TAG = GarsadexAuthForward.class.getSimpleName();

	/**
	 * 登录、注销/退出、强制登出认证结果回调消息
	 */
	public static final int MSG_AUTH_RESULT_CALLBACK = 1;
	/**
	 * L3VPN启动结果回调消息
	 */
	public static final int MSG_L3VPN_RESULT_CALLBACK = 2;
	/**
	 * 随机码回调消息
	 */
	public static final int MSG_RND_CODE_CALLBACK = 3;
	/**
	 * 重连认证结果回调消息
	 */
	public static final int MSG_RELOGIN_RESULR_CALLBACK = 4;
	/**
	 * 处理L3VPN重连回调消息
	 */
	public static final int MSG_L3VPN_RELOGIN = 6;
	/**
	 * L3VPN致命错误消息
	 */
	public static final int MSG_L3VPN_FATAL = 7;
	/**
	 * 进入/退出多链路状态变化回调消息
	 */
	public static final int MSG_STATUS_CHANGE_CALLBACK = 8;
	/**
	 * VPN状态回调消息
	 */
	public static final int MSG_VPN_STATUS_CALL_BACK = 9;
	
	/**
	 * 重连失败
	 */
	private static final int RESULT_OTHER_RELOGIN_FAIL = 0;
	/**
	 * 重连成功
	 */
	private static final int RESULT_OTHER_RELOGIN_SUCCESS = 1;
	/**
	 * 重连时，由于网络异常而失败
	 */
	private static final int RESULT_OTHER_RELOGIN_NETWORK_ERROR = 2;
	
	/**
	 * 验证类单例对象
	 */
	protected static GarsadexAuthForward instance = null;
	/**
	 * UI线程Handler，用于传输回调
	 */
	protected static Handler mHandler = null;
	/**
	 * vpn认证类型，只启动基础资源，还是启动所有资源 
	 */
	protected static boolean sL3vpnMode = true;
	/**
	 * App上下文
	 */
	protected static Context mContext = null;
	/**
	 * 认证本地状态
	 * 对应本地自定义状态
	 */
	protected int mL3vpnLocalStatus = 0;
	/**
	 * Held weakly so the singleton does not keep the delegate reachable; readers must handle get()
	 * returning null after collection, and vpnQuit nulls the field itself.
	 */
	protected WeakReference<IVpnDelegate> mDelegate = null;

	/**
	 * push化，获取twfid
	 * 
	 * @return twfid
	 */
	public native String nGetTwfid();

	/**
	 * push化，恢复twfid
	 * 
	 * @param twfid
	 *            twfid
	 */
	public native void nSetTwfid(String twfid);

	/**
	 * 获取登录相关的参数
	 * 
	 * @param key
	 *            参数名称
	 * @return 参数值
	 */
	public native String nGetResultProperty(String key);

	/**
	 * 设置启动TCP隧道模式
	 */
	protected native void nSetTcpMode();

	/**
	 * 启动forward
	 * 
	 * @return 0 成功 -1 失败
	 */
	protected native int nStartForward();

	/**
	 * 获取本地资源
	 * 
	 * @param enable
	 *            标记是否使能，是否强制校验license
	 * @return string
	 */
	protected native String nGetLocalRclist(boolean enable);

	/**
	 * 初始化vpn登录环境
	 * 
	 * @param host
	 *            VPN服务器地址
	 * @param port
	 *            VPN服务器端口
	 * @param l3vpnMode
	 *            vpn模式，1 L3VPN，0 TCP隧道
	 * @param enable
	 *            标记是否使能
	 * @return 0 成功 -1 失败
	 */
	protected native int nVpnInit(long host, int port, int l3vpnMode,
			boolean enable);

	/**
	 * 更新VPN服务器地址信息
	 */
	protected native void nUpdateVpnInfo(long host, int port);

	/**
	 * 设置用户登录参数
	 * 
	 * @param key
	 *            参数名称
	 * @param value
	 *            参数值
	 * @param enable
	 *            标志是否使能，是否只更新参数信息
	 * @return 0 成功 -1 失败
	 */
	protected native int nSetLoginParam(String key, String value,
			boolean enable);

	/**
	 * 登录sslvpn服务器
	 * 
	 * @param accountType
	 *            ACCOUNT_TYPE_PRIVATE或ACCOUNT_TYPE_PUNBLIC
	 * @param enable
	 *            标记是否使能是否多链路认证
	 * @return VPN状态码
	 */
	protected native int nVpnLogin(int accountType, boolean enable);

	/**
	 * 重连服务器
	 * 
	 * @param enable
	 *            是否标记是否使能，是否本地使用
	 * @return VPN运行状态
	 */
	protected native int nVpnRelogin(boolean enable);

	/**
	 * 取消登录操作
	 * 
	 * @param enable
	 *            标记是否使能，是否本地使用
	 * @return 0 成功 -1 失败
	 */
	protected native int nVpnCancelLogin(boolean enable);

	/**
	 * 注销/退出操作
	 * 
	 * @param enable
	 *            是否标记是否使能，是否本地使用
	 * @return 0 成功 非0 失败
	 */
	public native int nVpnLogout(boolean enable);

	/**
	 * 清理Jni中资源
	 * 
	 * @param enable
	 *            标记是否使能，是否本地使用
	 * @return 等于0 操作成功 非0 操作失败
	 */
	protected native int nVpnQuit(boolean enable);

	/**
	 * 查询VPN运行状态
	 * 
	 * @param enable
	 *            标记是否使能，是否强制刷新VPN运行状态
	 * @return VPN运行状态
	 */
	protected native int nVpnQueryStatus(boolean enable);

	/**
	 * 查询本地VPN运行状态
	 * 
	 * @return 本地VPN运行状态
	 */
	protected native int nVpnGetLocalStatus();

	/**
	 * 查询VPN是否在线
	 * 
	 * @param enable
	 *            标记是否使能，是否强制查询VPN在线状态
	 * @return 等于0 VPN在线 等于-10 VPN不在线 非0 查询失败
	 */
	protected native int nVpnQuerySessionStatus(boolean enable);

	/**
	 * 查询硬件ID
	 * 
	 * @param enable
	 *            标记是否使能，是否使用用户提交的硬件信息
	 * @return 硬件ID
	 */
	protected native String nVpnQueryHardID(boolean enable);

	/**
	 * 查询随机码
	 * 
	 * @param enable
	 *            标记是否使能，是否更新随机码
	 * @return 0 成功 非0 失败
	 */
	protected native int nVpnGetRndCode(boolean enable);

	/**
	 * 查询登录后VPN运行错误码
	 * 
	 * @param enable
	 *            标记是否使能，是否更新错误码
	 * @return 登录后VPN运行错误码
	 */
	protected native String nVpnGeterr(boolean enable);

	/**
	 * 查询VPN错误码
	 * 
	 * @return VPN错误码
	 */
	protected native int nVpnGetErrorCode();

	/**
	 * 设置VPN错误码
	 * 
	 * @param errorCode
	 *            错误码
	 * @param enable
	 *            标记是否使能，是否更新错误码
	 */
	protected native void nVpnSetErrorCode(int errorCode, boolean enable);

	/**
	 * 设置VPN运行中的用户化错误码描述
	 * 
	 * @param err
	 *            错误码描述
	 * @param enable
	 *            标记是否使能，是否更新错误码描述
	 */
	protected native void nVpnSeterr(String err, boolean enable);

	/**
	 * 获取VPN认证信息
	 * 
	 * @return VPN认证信息
	 */
	protected native String nVpnGetAuthMessage();

	/**
	 * 查询VPN版本
	 * 
	 * @param enable
	 *            标记是否使能，是否使用最新VPN版本
	 * @return VPN版本描述
	 */
	protected native String nVpnGetVersion(boolean enable);

	/**
	 * 获取ticket信息
	 * 
	 * @param key
	 *            ticket相关Key名称
	 * @return ticket中key对应的信息
	 */
	protected native String nGetTicketInfo(String key);

	/**
	 * 设置认证相关的配置
	 */
	protected native int nSetLoginAuthConf(String key, String value);

	/**
	 * 读取认证相关的配置
	 */
	protected native String nGetLoginAuthConf(String key);
	/**
	 * 获取Sms登录界面的Tips
	 * 
	 * @return 提示信息
	 */
	protected native String nGetSmsPhoneNum();
	
	/**
	 * 获取Sms重发界面的默认窗口倒计时
	 * 
	 * @return 默认窗口倒计时
	 */
	protected native String nGetSmsCountdown();

	/**
	 * 通用SSL VPN接口：设置客户端生成证书的规则
	 * 
	 * @param rules
	 *            规则
	 * @return 等于0 成功 非0 失败
	 */
	private native int nSetCrptFileRule(String rules);

	/**
	 * 通用SSL VPN接口：设置客户端生成证书的规则
	 * 
	 * @param rules
	 *            规则
	 * @return 等于0 成功 非0 失败
	 */
	private native int nSetExCrptFileRule(String rules);

	/**
	 * native hook处理
	 * 
	 * @param sdkVersion
	 *            系统SDK版本
	 * @return 成功则返回0，失败则非0
	 */
	private native int garsadexHook(int sdkVersion);

	/**
	 * 获取公钥
	 * @param certName  证书文件
	 * @param subjectField  公钥字段
	 * @return  公钥字段
	 */
	protected native String getCertSubject(String certName, String subjectField);

	/**
	 * 动态口令认证设置手机标识相关信息
	 * 
	 * @param mobileId
	 *            手机标识
	 * @return 设置结果
	 */
	protected native int setMobileId(String mobileId);

	/**
	 * 请求重新获取短信验证码。若已经超过重新获取的次数，则返回失败
	 * 
	 * @return 设置结果
	 */
	protected native int nRegetSmsCode();

	/**
	 * 获取forward的端口号
	 */
	protected static native int nGetProxyPort();

	private native int hookAndroidJniMethods(int info);
	
	/**
	 * 获取往期emm列表，仅使用第一个受管配置生成的证书
	 * @return   返回往期生成的证书
	 */
	private native String nGetPastAuthEmm();
	/**
     * 获取口令策略，返回Json格式字符串，用户修改口令时使用
     * @return  Json字符串{"min_length":"","max_length":"","policy": ""}
     * min_length（最短长度），max_length（最长长度），policy（2/4/7字位因子数）
     */
	protected native String nGetPasswordPolicy();
	/**
	 * 清除会话
	 */
	protected native void nCleanSession();
	/**
	 * 清除临时认证缓存
	 */
	protected native void nClearAuthProperties();
	/**
	 * 获取USBKey证书挑战值
	 * @return 证书挑战值
	 */
	protected native String nGetChallengeMessage();
	/**
     * 修改密码
     * @param oldPassword 旧密码
     * @param newPassword 新密码
	 * @return  Json字符串{"error_code":"","message": "", "last_seq": "", "last_md5": ""}
	 * error_code、message 成功情况下为空
	 * Last_seq、last_md5为新密码标识，用户可自行进行口令存储
     */
	protected native String nChangePassword(String oldPassword, String newPassword);
	
	/**
	 * 初始化SangforAuthForward对象
	 */
	protected GarsadexAuthForward()
	{
	}

	/**
	 * 获取SangforAuthForward对象
	 * 
	 * @return
	 */
	public static GarsadexAuthForward getInstance()
	{
		// Locking on the class makes concurrent first calls share one instance; vpnRegetSmsCode's
		// worker thread takes the same monitor.
		synchronized (GarsadexAuthForward.class)
		{
			if (instance == null)
			{
				instance = new GarsadexAuthForward();
			}
			return instance;
		}
	}
	
	/**
	 * The stored value replaces what queryVPNLocalStatus reports while the native status is
	 * VPN_STATUS_AUTH_OK in L3VPN mode.
	 */
	public void setL3vpnLocalStatus(int status)
	{
		mL3vpnLocalStatus = status;
	}

	/**
	 * Order matters: the application context and main-looper handler exist before the delegate is
	 * stored and the controller registers, because every later callback goes through mHandler. The
	 * context argument is cast to Activity, so passing any other Context throws
	 * ClassCastException.
	 */
	public void init( Application application, Context context, IVpnDelegate iVpnDelegate, int authMode) throws SFException {
		
		// Calls from other threads are rejected before any state is touched.
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			// 必须在主线程调用SDK接口
			throw new SFException("current thread is not main thread.");
		}
		
		if (iVpnDelegate == null)
		{
			throw new SFException("param error, delegate is null.");
		}
		
		// Only the application context is kept in the static field; the context argument is used
		// just for registration below.
		mContext = application.getApplicationContext();
		
		//init deviceId
		mHandler = new CallbackHandler(Looper.getMainLooper());
		// The device ID is initialised from the context first and only then stored.
		DeviceIDManger.getInstance().initDeviceId(mContext);
		DeviceIDManger.getInstance().stroeDeviceId();

		Foreground.init(application);
			
		setDelegate(iVpnDelegate);
		
		// EASYAPP selects forwarding mode: the flag turns false and the native hook runs for the
		// current SDK level. Any other mode keeps L3VPN and first clears the cached setting
		// objects through destoryObject.
		if (authMode == GarsadexAuth.AUTH_MODULE_EASYAPP)
		{
			sL3vpnMode = false;
			garsadexHook(Build.VERSION.SDK_INT);			
		}else{
			sL3vpnMode = true;
			destoryObject();
		}
		
		// The controller receives the same main-looper handler that native callbacks post to.
		L3vpnController.getInstance().register((Activity) context, mHandler);
	}

	/**
	 * 清除缓存
	 */
	
	public void destoryObject()
	{
		// Drops the cached configuration, setting and resource objects and sets their isAbleWork
		// flags back to true; init calls this only on the L3VPN path.
		SystemConfiguration.destoryObject();

		SettingManager.destoryObject();

		ResourceManager.destoryObject();
		
		SystemConfiguration.isAbleWork = true;

		SettingManager.isAbleWork = true;

		SystemConfiguration.isAbleWork = true;
	}

	/**
	 * A null delegate returns false and leaves the previous delegate in place; otherwise the new
	 * one is wrapped weakly under the instance lock.
	 */
	public boolean setDelegate(IVpnDelegate delegate)
	{
		if(delegate == null)
		{
			return false;
		}

		synchronized(this)
		{
			this.mDelegate = new WeakReference<IVpnDelegate>(delegate);
		}		
		return true;
	}
	/**
	 * Returns null when no delegate was set, when vpnQuit cleared it, or when the referent was
	 * collected, so callers must check.
	 */
	public IVpnDelegate getDelegate()
	{
		IVpnDelegate delegate = null;
		if(this.mDelegate != null)
		{
			synchronized(this)
			{
				delegate = this.mDelegate.get();
			}			
		}
		return delegate;
	}
	
	/**
	 * 初始化vpn登录环境
	 * 
	 * @return true 成功 false 失败
	 */
	public boolean vpnInit(long host, int port, boolean enable)
	{
		// The mode goes to native as 1 for L3VPN and 0 for TCP tunnel, so init must already have
		// chosen it; only a native 0 maps to true.
		int result = nVpnInit(host, port, sL3vpnMode ? 1 : 0, enable);
		return (result == 0) ? true : false;
	}
	/**
	 * 更新VPN服务器地址信息
	 * @param host
	 * @param port
	 */
	public void updateVpnInfo(long host, int port)
	{
		nUpdateVpnInfo(host, port);
	}

	/**
	 * 设置登录参数
	 * 
	 * @param key
	 *            参数名称
	 * @param value
	 *            参数值
	 * @return true 设置成功 false 设置失败
	 */
	public boolean setLoginParam(String key, String value)
	{
		// The native enable flag is passed as false; any nonzero native result becomes false.
		int result = nSetLoginParam(key, value, false);
		return (result == 0) ? true : false;
	}
	

	/**
	 * 设置来自输入框的认证参数，设置到SDK
	 * @param key 参数的key，AUTH_CONF_KEY_***系列常量
	 * @param value  参数的值
	 * @return 成功或失败
	 */
	public boolean setLoginAuthConf(String key, String value)
	{
	    int result = nSetLoginAuthConf(key,value);
	    return (result == 0) ? true : false;
	}
	
	/**
	 * 读取设置到SDK的认证参数
	 * @param key 参数的key，AUTH_CONF_KEY_***系列常量
	 * @return
	 */
	public String getLoginAuthConf(String key)
	{
	    return nGetLoginAuthConf(key);
	}

	/**
	 * 本地取消登录线程
	 * 
	 * @return
	 */
	public boolean vpnCancelLogin()
	{
		// False is passed as the native flag, which the native doc describes as local use.
		int result = nVpnCancelLogin(false);
		return (result == 0) ? true : false;
	}

	/**
	 * 获取嵌入式VPN的当前状态
	 * 
	 * @return 本地VPN状态
	 */
	public int queryVPNLocalStatus()
	{
		// Example: in L3VPN mode after login, native reports VPN_STATUS_AUTH_OK, and the Java-side
		// value is returned instead, such as VPN_TUNNEL_OK set by the handler or
		// VPN_STATUS_INIT_OK after VPN permission was denied. In forwarding mode, or with any
		// other native status, the native value passes through.
		int result = nVpnGetLocalStatus();
		// L3VPN模式下在线时返回本地记录的L3VPN状态
		if (sL3vpnMode && result == IVpnDelegate.VPN_STATUS_AUTH_OK)
		{
			result = mL3vpnLocalStatus;
		}
		return result;
	}

	/**
	 * In L3VPN mode the controller performs the logout and true comes back at once, without
	 * waiting for the outcome. In forwarding mode the native logout runs on the calling thread,
	 * and only 0 counts as success.
	 */
	public boolean vpnLogout()
	{
		if (sL3vpnMode)
		{
			Log.info(TAG,"start l3vpn logout");
			L3vpnController.getInstance().svpnLogout(LogoutTaskState.LogoutType.ACTIVE_LOGOUT);
			return true;
		} else
		{
			Log.info(TAG,"start easyapp logout");
			return (nVpnLogout(true) == 0);
		}
	}

	/**
	 * Clears the static context and handler and the delegate before native teardown. Until init
	 * runs again, vpnCallback and vpnStatusCallback throw NullPointerException and getDelegate
	 * returns null.
	 */
	public boolean vpnQuit()
	{
		mContext = null;
		mDelegate = null;
		mHandler = null;
		return vpnRest();
	}

	/**
	 * 不会清除mContext，mDelegate，mHandler
	 * 
	 * @return true 成功 false 失败
	 */
	public boolean vpnRest()
	{
		// Native cleanup only: unlike vpnQuit, the handler, context and delegate stay in place, so
		// callbacks keep reaching the delegate.
		int ret = nVpnQuit(false);
		return (ret == 0) ? true : false;
	}

	/**
	 * 获取硬件ID
	 * 
	 * @return 硬件ID
	 */
	public String vpnQueryHardID()
	{
		Log.warn(TAG,"=====================vpnQueryHardID======================");
		// Per the native doc, false means user-submitted hardware info is not used;
		// vpnGetHardwareId builds a different ID in Java.
		return nVpnQueryHardID(false);
	}

	/**
	 * 获取随机码，用于登录SSL VPN
	 * 
	 * @return 0成功 其他失败
	 */
	public int vpnGetRndCode()
	{
		// The int is a status (0 for success), not the code itself; random-code bytes reach the
		// delegate only through MSG_RND_CODE_CALLBACK.
		return nVpnGetRndCode(false);
	}

	/**
	 * 获取错误描述
	 * 
	 * @return 返回错误描述
	 */
	public String vpnGeterr()
	{
		return nVpnGeterr(false);
	}

	/**
	 * 返回错误码
	 * 
	 * @return 错误码
	 */
	public int vpnGetErrorCode()
	{
		return nVpnGetErrorCode();
	}

	/**
	 * 获取SVPN版本号
	 * 
	 * @return SVPN的版本号
	 */
	public String vpnGetVersion()
	{
		return nVpnGetVersion(false);
	}

	/**
	 * 认证结果回调，将结果转发到UI线程
	 * 
	 * @param result
	 *            认证结果
	 * @param authType
	 *            认证类型
	 */
	private static void vpnCallback(int result, int authType)
	{
		// Copying the static handler into a local means a concurrent vpnQuit cannot null it
		// between the check and sendMessage.
		Handler handler = mHandler;
		if (handler != null)
		{
			Message message = Message.obtain();

			// The result picks the message kind. Status-changed results go to
			// MSG_STATUS_CHANGE_CALLBACK, RESULT_VPN_OTHER goes to the relogin branch (where arg2
			// is read as a relogin outcome), and everything else becomes an auth result.
			if (result == IVpnDelegate.REAULT_VPN_STATUS_CHANGED)
			{
				message.what = MSG_STATUS_CHANGE_CALLBACK;
			} 
			else if(result == IVpnDelegate.RESULT_VPN_OTHER) 
			{
				message.what = MSG_RELOGIN_RESULR_CALLBACK;
			} 
			else
			{
				message.what = MSG_AUTH_RESULT_CALLBACK;

				// 认证成功后在L3VPN模式下启动L3VPN服务
				if (sL3vpnMode && result == IVpnDelegate.RESULT_VPN_AUTH_SUCCESS && authType == AUTH_TYPE_NONE)
				{
					// Only a plain successful login (AUTH_TYPE_NONE) in L3VPN mode reaches here.
					// The service starts on the calling thread before the message is posted, and a
					// failure rewrites the result so the delegate sees RESULT_VPN_L3VPN_FAIL
					// instead of success.
					if (!dealWithL3vpn())
					{
						result = IVpnDelegate.RESULT_VPN_L3VPN_FAIL;
					}
				}
			}
			message.arg1 = result;
			message.arg2 = authType;
			handler.sendMessage(message);
		} else
		{	
			Log.error(TAG,"handler is null, send login message failed.");
			// A missing handler fails loudly here, whereas reloginCallback and vpnRndCodeCallback
			// only log and drop the result.
			throw new NullPointerException();
		}
	}
	
	/**
	 * Posts the raw status int; the handler converts it with VpnStatus.ValueOf on the main thread
	 * before calling the delegate. Throws if called before init or after vpnQuit.
	 */
	public static void vpnStatusCallback(int status)
	{
		Handler handler = mHandler;
		if(handler == null)
		{
			throw new NullPointerException("handler is null, vpnTunnelStatusCallback failed.");
		}
		
		Message message = Message.obtain();
		message.what = MSG_VPN_STATUS_CALL_BACK;
		message.arg1 = status;
		handler.sendMessage(message);
	}

	/**
	 * 在activity的onActivityResult函数中调用
	 * @param requestCode
	 *             请求码
	 * @param resultCode
	 *             返回码
	 */
	public void onActivityResult(int requestCode, int resultCode)
	{	
		// mDelegate is dereferenced without a null check, so this must run after init and before
		// vpnQuit.
		IVpnDelegate delegate = null;
		synchronized(this)
		{
			delegate = mDelegate.get();
			if(delegate == null)
			{
				Log.info(TAG, "onActivityResult WeakReference get null");
			}
		}	
		
		switch (requestCode) {
		case IVpnDelegate.REQUEST_L3VPNSERVICE:
			// When permission is granted, the local status becomes AUTH_OK and the VPN business
			// starts before the delegate is told about the success.
			if (resultCode == Activity.RESULT_OK) {
				Log.info(TAG, "To grant the right to use VpnService success");
				mL3vpnLocalStatus = IVpnDelegate.VPN_STATUS_AUTH_OK;
				L3vpnController.getInstance().startVPNBusiness();
				// notify login success to delegate
				if (delegate != null)
					delegate.vpnCallback(IVpnDelegate.RESULT_VPN_AUTH_SUCCESS, AUTH_TYPE_NONE);
			} else {
				// When permission is denied, the status falls back to INIT_OK, an active logout
				// starts, and the delegate gets RESULT_VPN_L3VPN_FAIL.
				mL3vpnLocalStatus = IVpnDelegate.VPN_STATUS_INIT_OK;
				Log.info(TAG, "To grant the right to use VpnService failed\uff0c logout...");
				L3vpnController.getInstance().svpnLogout(
						LogoutTaskState.LogoutType.ACTIVE_LOGOUT);
				if (delegate != null)
					delegate.vpnCallback(IVpnDelegate.RESULT_VPN_L3VPN_FAIL, AUTH_TYPE_NONE);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * vpn登录成功后的处理
	 */
	private static boolean dealWithL3vpn()
	{
		// Trace: if initL3VPNService succeeds and the resource list has no L3VPN resource, the TCP
		// forwarding path is used; with L3VPN resources the VPN business starts instead. Any
		// failure also records SF_ERROR_START_L3VPN_FAILED in native, so vpnGetErrorCode and
		// vpnGeterr report it.
		boolean tempResult = false;
		Log.info(TAG,"vpn login success in l3vpn mode");

		tempResult = L3vpnController.getInstance().initL3VPNService();
		if (!tempResult) 
		{
			Log.info(TAG,"init l3vpn info failed");
		} else
		{// init prefer success
			if (!ResourceManager.getInstance().containL3vpnRc())
			{
				tempResult = startTcpService();
			} else
			{
				tempResult = startL3VPNService();
				if (!tempResult)
				{
					Log.info(TAG,"start l3vpn service failed");
				}
			}
		}
		
		// generate error
		if (!tempResult)
		{
			getInstance().nVpnSetErrorCode(ErrorCode.SF_ERROR_START_L3VPN_FAILED.value(), false);
			getInstance().nVpnSeterr(SFError.getErrorDesc(ErrorCode.SF_ERROR_START_L3VPN_FAILED), false);
		}
		
		return tempResult;
	}

	/**
	 * tcp隧道模式
	 */
	private static boolean startTcpService() 
	{
		Log.error(TAG,"startTcpService");
		// Switches the SDK to forwarding mode for the rest of the session. The static flag,
		// GarsadexAuth and the auth manager all change before native is set to TCP mode, hooked
		// and started, so later logout and relogin handling take the forwarding branch.
		sL3vpnMode = false;
		GarsadexAuth.getInstance().changeVpnMode(GarsadexAuth.AUTH_MODULE_EASYAPP);	
		GarsadexAuthManager.getInstance().changeVpnMode(VPN_MODE_EASYAPP);
		
		getInstance().nSetTcpMode();
		getInstance().garsadexHook(Build.VERSION.SDK_INT);
		int result = getInstance().nStartForward();
		return (result == 0) ? true : false;		
	}

	/**
	 * l3vpn模式
	 */
	private static boolean startL3VPNService()
	{
		Log.error(TAG,"startL3VPNService");
		// mContext is null before init and after vpnQuit, and in that case the L3VPN path refuses
		// to start.
		if (mContext == null)
		{
			Log.info(TAG,"context is null, start l3vpn failed");
			return false;
		}
	
		return L3vpnController.getInstance().startVPNBusiness();
	}

	/**
	 * 重连回调
	 * 
	 * @param status
	 *            VPN状态码
	 * @param authType
	 *            重连结果
	 */
	private static void reloginCallback(int status, int authType)
	{
		// Unlike vpnCallback, a missing handler here only logs, and the relogin result is lost.
		Handler handler = mHandler;
		if (handler != null)
		{
			Message msg = Message.obtain();
			msg.what = MSG_RELOGIN_RESULR_CALLBACK;
			msg.arg1 = status;
			msg.arg2 = authType;
			handler.sendMessage(msg);
		} else
		{
			Log.error(TAG,"handler is null, send relogin message failed.");
		}
	}

	/**
	 * 返回随机码
	 * 
	 * @param randcode
	 *            随机码数组
	 */
	@SuppressWarnings("unused")
	private static void vpnRndCodeCallback(byte[] randcode)
	{
		// The byte array travels by reference in msg.obj and is cast back to byte[] in the
		// handler.
		Handler handler = mHandler;
		if (handler != null)
		{
			Message message = Message.obtain();
			message.what = MSG_RND_CODE_CALLBACK;
			message.obj = randcode;
			handler.sendMessage(message);
		} else
		{
			Log.error(TAG,"handler is null, send message failed.");
		}
	}

	/**
	 * 获取ticket信息
	 * 
	 * @return ticket中key对应的信息
	 */
	public String getTicketInfo(String key)
	{
		return nGetTicketInfo(key);
	}

	/**
	 * 通知native重新获取SMS安全码
	 */
	public void vpnRegetSmsCode()
	{	

		// The native request runs on a new thread so the caller is not blocked, and the outcome is
		// posted as an auth result. Native 0 becomes RESULT_VPN_AUTH_SUCCESS with AUTH_TYPE_SMS;
		// any other code becomes RESULT_VPN_AUTH_FAIL with AUTH_TYPE_REACQUIRE_SMS.
		Thread task = new Thread()
		{
			public void run()
			{
				int result = nRegetSmsCode();
				synchronized (GarsadexAuthForward.class)
				{
					if (mHandler != null)
					{
						int tempResult = -1;
						int accountType = -1;

						if (result == 0)
						{
							tempResult = IVpnDelegate.RESULT_VPN_AUTH_SUCCESS;
							accountType = AUTH_TYPE_SMS;
						} else
						{
							tempResult = IVpnDelegate.RESULT_VPN_AUTH_FAIL;
							accountType = AUTH_TYPE_REACQUIRE_SMS;
						}

						Message msg = mHandler.obtainMessage(MSG_AUTH_RESULT_CALLBACK, tempResult, accountType);
						msg.sendToTarget();
					} else
					{
						Log.error(TAG,"handler is null, send message failed.");
					}
				}
			}
		};

		task.start();
	}

	/**
	 * Runs on the main looper and forwards queued results to the delegate; several branches first
	 * update mL3vpnLocalStatus or start a logout.
	 */
	@SuppressLint("HandlerLeak")
	private class CallbackHandler extends Handler
	{
		private final String TAG = "CallbackHandler";

		public CallbackHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			IVpnDelegate delegate = null;
			if(mDelegate != null)
			{
				synchronized(this)
				{
					delegate = mDelegate.get();
				}
			}
	
			if(delegate == null)
			{
				Log.info(TAG, "handleMessage WeakReference get null");		
			}
			
			switch (msg.what)
			{
			// vpn login or logout or force logout result callback
			case MSG_AUTH_RESULT_CALLBACK:

				Log.info(TAG,"vpn result is " + msg.arg1 + ", authType is " + msg.arg2);
				if (delegate != null)
					delegate.vpnCallback(msg.arg1, msg.arg2);
				break;
			// l3vpn result callback
			case MSG_L3VPN_RESULT_CALLBACK:

				// Sets the local status before forwarding. SHOULD_REBOOT resets it to UNSTART,
				// rewrites arg1 to L3VPN_FAIL and logs out; FATAL and FAIL both keep AUTH_OK, with
				// FATAL also logging out; success with arg2 VPN_TUNNEL_OK records the tunnel as
				// up.
				switch (msg.arg1)
				{
				case IVpnDelegate.RESULT_VPN_L3VPN_SHOULD_REBOOT:
					mL3vpnLocalStatus = IVpnDelegate.VPN_STATUS_UNSTART;
					msg.arg1 = IVpnDelegate.RESULT_VPN_L3VPN_FAIL;
					vpnLogout();
					break;
				case IVpnDelegate.RESULT_VPN_L3VPN_FATAL:
					mL3vpnLocalStatus = IVpnDelegate.VPN_STATUS_AUTH_OK;
					vpnLogout();
					break;
				case IVpnDelegate.RESULT_VPN_L3VPN_FAIL:
					mL3vpnLocalStatus = IVpnDelegate.VPN_STATUS_AUTH_OK;
					break;
				case IVpnDelegate.RESULT_VPN_AUTH_SUCCESS:
					if (msg.arg2 == IVpnDelegate.VPN_TUNNEL_OK)
					{
						mL3vpnLocalStatus = IVpnDelegate.VPN_TUNNEL_OK;
					}
					break;
				default:
					break;
				}
				if (delegate != null)
					delegate.vpnCallback(msg.arg1, msg.arg2);
				break;
			// vpn random code
			case MSG_RND_CODE_CALLBACK:

				Log.debug(TAG,"vpn randcode callback, data is " + msg.obj);
				if (delegate != null)
					delegate.vpnRndCodeCallback((byte[]) msg.obj);
				break;

			// relogin callback
			case MSG_RELOGIN_RESULR_CALLBACK:
				// For relogin messages, arg2 holds a RESULT_OTHER_RELOGIN_* outcome rather than an
				// auth type.
				switch (msg.arg2)
				{
					case RESULT_OTHER_RELOGIN_FAIL:
					{
						Log.info(TAG,"reLogin failed!");
						vpnLogout();
						break;
					}
					case RESULT_OTHER_RELOGIN_SUCCESS:
					{
						if (sL3vpnMode)
						{
							Log.info(TAG,"reLogin success, begin init l3vpn service!");
							// If the L3VPN service cannot be initialised after a successful
							// relogin, the break skips starting the service and saving ticket
							// info.
							if (!L3vpnController.getInstance().initL3VPNService())
							{
								Log.info(TAG,"reLogin success, but init l3vpn failed!");
								break; 
							}	
							Log.info(TAG,"init l3vpn service success");
							startL3VPNService();
						} else
						{
							Log.info(TAG,"reLogin success!");
						}
						// Ticket info is saved in both modes once relogin succeeds and any L3VPN
						// setup has passed.
						TicketAuthManager.getInstance().saveTicketInfo(true);
						break;
					}
					case RESULT_OTHER_RELOGIN_NETWORK_ERROR:
					{
						Log.info(TAG,"reLogin have network error, wait for next reLogin!");
						if (sL3vpnMode)
						{
							// A network error does not log out; in L3VPN mode the service manager
							// is marked as shut down while a later relogin is awaited.
							VpnServiceManager.getInstance().setShutDownStatus(true);
						}
						break;
					}
					default:
					{
						break;
					}
				}
				break;
			// l3vpn relogin
			case MSG_L3VPN_RELOGIN:
			    // When the global_auto_login_off setting is true (default false), automatic
			    // relogin is skipped and the session logs out instead.
			    boolean autoLoginOff = (Boolean)SettingManager.getInstance().getGlobalValue("global_auto_login_off", Boolean.valueOf(false));
			    if (!autoLoginOff) {
			        nVpnRelogin(true);
			    } else {
			        vpnLogout();
			    }
				break;
			case MSG_L3VPN_FATAL:
				if (delegate != null)
					delegate.vpnCallback(IVpnDelegate.RESULT_VPN_L3VPN_FATAL, -1);
				break;
			// client status change
			case MSG_STATUS_CHANGE_CALLBACK:
				// Only arg2 is forwarded: vpnCallback puts the authType there, and arg1 always
				// holds the status-changed code.
				GarsadexAuthManager.getInstance().statusChangedCallback(
						msg.arg2);
				break;
			case MSG_VPN_STATUS_CALL_BACK:
				if(delegate != null)
					delegate.vpnStatusCallback(VpnStatus.ValueOf(msg.arg1));
					break;
			default:
				break;
			}
		}
	}

	/**
	 * 获取硬件ID
	 * 
	 * @return 硬件ID
	 */
	protected String vpnGetHardwareId()
	{
		// Builds "hardwareId|mac|model" from the stored context; for example, parts a, b and c
		// give "a|b|c", and string concatenation turns any null part into "null".
		String hardIdStr = "";

		hardIdStr += VpnCommon.getHardwareIdByContext(mContext);

		hardIdStr += ("|" + VpnCommon.getMacAddressByContext(mContext));
		hardIdStr += ("|" + VpnCommon.getModelByContext(mContext));
		Log.info(TAG,"hardid: " + hardIdStr);
		
		return hardIdStr;
	}

	public String vpnGetPastAuthEmm(){
		return nGetPastAuthEmm();
	}

	/**
	 * Returns null before init and after vpnQuit.
	 */
	public Context getContext() {
		return mContext;
	}

}
