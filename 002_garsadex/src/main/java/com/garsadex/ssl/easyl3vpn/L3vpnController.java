/*
 * Drives the device-side VPN tunnel on behalf of one registered activity and reports its progress
 * to a handler supplied by the caller. register stores the activity weakly, the handler and the
 * application context; onL3vpn then checks the VPN environment and either starts the service or
 * asks the user for VPN consent. initL3VPNService loads four configuration sets from the
 * authentication results in a fixed order. svpnSericeHandler turns service status codes into
 * messages on the registered handler, and svpnLogout stops the timer and service, logs out
 * remotely, then marks the setting managers unusable. State is shared through the singleton, the
 * static handler and the global "shutdown_state" flag.
 */
package com.garsadex.ssl.easyl3vpn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.l3vpn.service.SvpnServiceManager;
import com.garsadex.ssl.service.setting.ResourceManager;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.timeqry.TimeQryService;
import com.garsadex.ssl.service.utils.network.HttpConnect;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * L3VPN控制类.
 */
public class L3vpnController
{
    /**
     * Appended to the "global_host" value to form the logout URL inside svpnLogout.
     */
    private static final String URL_LOGOUT_STRING = "/por/logout.csp?rnd=0.123456";
    
    private static final String TAG = "L3vpnController";
    
    /**
     * Created lazily by getInstance and reset to null by quit, so the next getInstance builds a
     * fresh controller with its own svpnSericeHandler.
     */
    private static L3vpnController instance = null;
    
	/**
	 * 主动注销类型
	 */
	public static final int ACTIVE_LOGOUT = 1;
	
	/**
	 * L3vpn与主导流程交互消息处理句柄
	 */
	private static Handler mHandler = null;
	
	/**
	 * VpnService注销任务执行器
     */
    private static final ExecutorService VPN_AUTH_TASK_EXECUTOR = Executors.newSingleThreadExecutor();
    
    /**
     * 注册处理类的activity
     */
    private WeakReference<Activity> mActivity = null;
	
	/**
	 * 注册activity的应用上下文
	 */
	private Context mContext = null;

	/**
	 * Returns the shared controller, creating it on the first call or on the first call after
	 * quit.
	 */
	public static L3vpnController getInstance()
	{
	    if (null == instance)
	    {
	        instance = new L3vpnController();
	    }
        
	    return instance;
	}
	
	private L3vpnController()
	{
        
	}
	
	/**
	 * Must run before onL3vpn and before any service status arrives, because those paths read
	 * mActivity, mContext and mHandler. The activity is held weakly so the controller does not
	 * keep it alive. The application context is used for starting and stopping the service.
	 * mHandler is static, so a later register replaces the target handler for every message sent.
	 */
	public void register(Activity activity, Handler handler)
    {
        mActivity = new WeakReference<Activity>(activity);
        mHandler = handler;
        mContext = activity.getApplicationContext();
    }

	/**
	 * 开启L3VPN服务
	 */
	public boolean onL3vpn()
	{
	    // The activity may already have been collected; this returns false without sending any
	    // error message to the handler.
	    Activity activity = mActivity.get();
        if (null == activity)
        {
            Log.info(TAG, "onL3vpn, activity weakReference get null");
            return false;
        }
        // 开启l3vpn时，重置全局shutdown状态量
        SettingManager.getInstance().setGlobalValue("shutdown_state", false);
        
        // 初始化vpnservice
        SvpnServiceManager manager = SvpnServiceManager.getInstance();
        // Hands the service manager the status handler before any start attempt, so failures
        // during the environment check or start reach svpnSericeHandler.
        manager.init(svpnSericeHandler);
        
        // 检查vpnservice运行环境
        StringBuilder errorInfo = new StringBuilder("");
        // On failure checkVpnServiceEnv may write a reason into errorInfo; an empty builder means
        // no detail was given.
        if (manager.checkVpnServiceEnv(errorInfo))
        {
            // 获得Intent
            Intent intent = manager.prepare(mContext);
            // A null intent from prepare means consent is already held, as with Android's
            // VpnService.prepare. The tunnel timer is started before the service itself.
            if (intent == null)
            {
                // 已获得VPN授权，直接开启隧道通讯时间定时器并启动隧道
                TimeQryService.getInstance().start();
                startL3vpnService();
            }
            else
            {
                // 需要用户确认VPN授权，通过startActivityForResult弹出确认对话框
                // 先校验activity的launchMode
                PackageManager pm = activity.getPackageManager();
                ComponentName componentName = activity.getComponentName();
                try
                {
                    // Reads the activity's manifest launchMode; 3 is
                    // ActivityInfo.LAUNCH_SINGLE_INSTANCE, which this method refuses.
                    ActivityInfo aInfo = pm.getActivityInfo(componentName, 0);
                    Log.info(TAG, "Activity launchMode:" + aInfo.launchMode);
                    // 不支持singleInstance模式
                    if (aInfo.launchMode == 3) 
                    {
                        // LAUNCH_SINGLE_INSTANCE
                        Log.info(TAG, "L3VPN startActivityForResult launchMode should not be singleInstance!!!!");
                        return false;
                    }
                }
                catch (Exception e)
                {
                    Log.info(TAG, "get activity launchMode failed.");
                    e.printStackTrace();
                    // Any failure looking up the activity info aborts before the consent dialog is
                    // shown.
                    return false;
                }
                // On this path true means only that the consent dialog was launched; nothing in
                // this method starts the tunnel here.
                activity.startActivityForResult(intent, 1);
            }
            return true;
        }
        else
        {
            // For example, an empty errorInfo sends "onL3vpn, can't support l3vpn", while a reason
            // "x" sends the same text followed by ", x". Only the log receives this text.
            if (errorInfo.toString().equals(""))
            {
                sendErrorMessage("onL3vpn, can't support l3vpn");
            }
            else
            {
                sendErrorMessage("onL3vpn, can't support l3vpn, " + errorInfo.toString());
            }
            return false;
        }
	}
	
	/**
	 * 初始化l3vpnservice配置信息
	 */
	public boolean initL3VPNService()
	{
	    // 初始化l3vpn配置信息
	    if (!initVpnConf())
	    {
	        // The steps run in order and stop at the first failure; steps that already succeeded,
	        // such as the stored twfid and its cookies, are not rolled back.
	        return false;
	    }
	    
	    // 初始化登录认证配置信息
	    if (!initLoginAuthConf())
	    {
	        return false;
	    }
	    
	    // 初始化配置文件信息
	    if (!initConf())
	    {
	        return false;
	    }
	    
	    // 初始化资源配置信息
	    if (!initResource())
	    {
	        return false;
	    }
        return true;
	}
	
	/**
     * 获取并初始化l3vpn所需基本信息
     */
    private boolean initVpnConf()
    {
        SettingManager settings = SettingManager.getInstance();
        
        // l3vpn登录认证用的twfid
        String twfid = GarsadexAuthForward.getInstance().nGetTwfid();
        // An empty twfid aborts before anything is stored or any cookie is set.
        if (TextUtils.isEmpty(twfid))
        {
            Log.info(TAG, "init l3vpn conf failed, twfid is empty");
            return false;
        }
        // 设置twfid，登录后续认证调用
        settings.set("twfid.twfid", twfid);
        
        // 获取设置host
        String globalHost = (String)SettingManager.getInstance().getGlobalValue("global_host");
        // 为host设置twfid cookie
        HttpConnect conn = new HttpConnect();
        // The same twfid is set under both cookie names on the global host so later HttpConnect
        // requests carry the session.
        conn.setCookie(globalHost, "TWFID", twfid);
        conn.setCookie(globalHost, "MOBILETWFID", twfid);
        Log.info(TAG, "init l3vpn twfid success");
        return true;
    }
	
	private boolean initLoginAuthConf()
    {
	    String loginAuthConfXML = GarsadexAuthForward.getInstance().nGetResultProperty("result.loginAuth.key");
	    if (TextUtils.isEmpty(loginAuthConfXML))
        {
            Log.info(TAG, "init l3vpn conf failed, login auth conf is empty");
            return false;
        }
	    // 获取SystemConfiguration对象示例
        SystemConfiguration sysConf = SystemConfiguration.getInstance();
        // parse is called with 2 here and with 3 in initConf; both fill the same
        // SystemConfiguration singleton.
        if (!sysConf.parse(2, loginAuthConfXML))
        {
            Log.info(TAG, "init l3vpn conf failed, login auth conf parse failed");
            return false;
        }
        Log.info(TAG, "init l3vpn login auth conf success");
        return true;
    }
	
	/**
     * 获取并初始化l3vpn配置文件conf.csp内容
     */
    private boolean initConf()
    {
        // 获取基础网络配置信息字符串
        String confXML = GarsadexAuthForward.getInstance().nGetResultProperty("result.conf.key");
        if (TextUtils.isEmpty(confXML))
        {
            Log.info(TAG, "init l3vpn conf failed, conf.csp info is empty");
            return false;
        }
        // 获取SystemConfiguration对象示例
        SystemConfiguration sysConf = SystemConfiguration.getInstance();
        if (!sysConf.parse(3, confXML))
        {
            Log.info(TAG, "init l3vpn conf failed, parse conf.csp info failed");
            return false;
        }
        Log.info(TAG, "init l3vpn conf.csp info success");
        return true;
    }
    
    /**
     * 获取并初始化l3vpn client端资源配置信息
     */
    private boolean initResource()
    {
        // 从认证过程获取资源配置字符串
        String resourceXML = GarsadexAuthForward.getInstance().nGetResultProperty("result.rclist.key");
        if (TextUtils.isEmpty(resourceXML))
        {
            Log.info(TAG, "init l3vpn conf failed, resource info is empty");
            return false;
        }
        
        // 解析资源配置字符串
        ResourceManager resourceManager = ResourceManager.getInstance();
        // A failed parse returns false, so initL3VPNService reports failure as a whole.
        if (!resourceManager.parseRcXml(resourceXML))
        {
            Log.info(TAG, "init l3vpn conf failed, parse resource info failed");
            return false;
        }
        Log.info(TAG, "init l3vpn parse resource info success");
        return true;
    }

	/**
	 * 重启l3vpn服务，进行ip获取和vpn拉起
	 */
	public void startL3vpnService()
	{
	    // 在重新开启之前先关闭l3vpn服务
	    SvpnServiceManager manager = SvpnServiceManager.getInstance();
	    // Always stops before starting, so the method serves both as a first start and as a
	    // restart.
	    manager.stopSvpnSerice(mContext);
	    manager.startSvpnService(mContext);
	}
	
	// 停止l3vpn服务
    private void stopL3vpnService()
    {
        // 子线程中停止服务
        new Thread() {
            
            @Override
            public void run()
            {
                super.run();
                // Runs on a new thread because it is called from svpnSericeHandler's
                // handleMessage, keeping the stop call off the handler's thread.
                SvpnServiceManager manager = SvpnServiceManager.getInstance();
                manager.stopSvpnSerice(mContext);
                return;
            }
        }.start();
    }

    /**
     * 响应快速关闭消息
     */
    public synchronized void respondShutdown()
    {
        // The check and set run under the instance lock, so repeated shutdown messages act only
        // once. onL3vpn resets the flag to false before the next tunnel.
        boolean shutdownState = (Boolean)SettingManager.getInstance().getGlobalValue("shutdown_state", false);
        if (shutdownState)
        {
            return;
        }
        SettingManager.getInstance().setGlobalValue("shutdown_state", true);
        
        // 停止隧道检测定时器
        TimeQryService.getInstance().stop();
        
        SvpnServiceManager manager = SvpnServiceManager.getInstance();
        manager.respondShutdown();
    }
	
	/**
	 * Created with no Looper argument, so it binds to the thread that constructs the controller.
	 * Codes 0, 1, 4 to 7 and 9 become error messages (arg1 -3). Code 11 becomes a normal message
	 * with result 5, 16 a relogin, 8 a shutdown, 15 tunnel OK, and 13 a reboot notice (arg1 -6).
	 * Code 12 is only logged; every other code is logged as ignored.
	 */
	private Handler svpnSericeHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    sendErrorMessage("Init SvpnService failed!");
                    break;
                case 1:
                    sendErrorMessage("Start SvpnService failed!");
                    break;
                case 4:
                    sendErrorMessage("service ip conflict!");
                    break;
                case 5:
                    sendErrorMessage("service ip shortage!");
                    break;
                case 6:
                    sendErrorMessage("service ip kicked!");
                    break;
                case 7:
                    sendErrorMessage("service ip other error!");
                    break;
                case 11:
                    sendNormalMessage(5);
                    break;
                case 16:
                    sendReloginMessage();
                    break;
                case 8:
                    Log.info(TAG, "Receive shutdown command!");
                    respondShutdown();
                    break;
                case 15:
                    sendTunnelOKMessage(100);
                    break;
                case 9:
                    // For code 9 the service is stopped first, then the error is reported.
                    stopL3vpnService();
                    sendErrorMessage("Device Not support service!");
                    break;
                case 13:
                    sendRebootMessage("system VpnService start failed, need reboot your phone!");
                    break;
                case 12:
                    Log.info(TAG, "vpn service stop success.");
                    break;
                default:
                    Log.info(TAG, "Ignore invalid signal! + msg.what = " + msg.what);
                    break;
            }
        }
    };
    
	/**
	 * 主动注销,LogoutType=ACTIVE_LOGOUT时为主动注销
	 */
	public void svpnLogout(final int logoutType)
	{
	    // Any logoutType other than ACTIVE_LOGOUT only logs and runs an empty task.
	    Log.debug(TAG, "svpn logout, logoutType: " + logoutType);
	    
	    AsyncTask<Void, Void, Void> logoutTask = new AsyncTask<Void, Void, Void>(){
            
            private String url = (String)SettingManager.getInstance().getGlobalValue("global_host") + URL_LOGOUT_STRING;
            
            private void doLogout()
            {
                // 停止隧道检测定时器
                TimeQryService.getInstance().stop();
                
                // 关闭l3vpnService服务（仅API 14及以上）
                if (Build.VERSION.SDK_INT >= 14)
                {
                    // 关闭l3vpn服务
                    SvpnServiceManager manager = SvpnServiceManager.getInstance();
                    // Stops the service only when it reports running, so logging out without a
                    // tunnel skips the stop.
                    if(manager.isServiceRun()) {
                        Log.info(TAG, "start stop vpn service.");
                        manager.stopSvpnSerice(mContext);
                    }
                }
                
                // 执行vpn注销
                GarsadexAuthForward.getInstance().nVpnLogout(false);
                
                // 本地执行注销，资源注销，配置为不可用，避免异常请求
                doLocalLogout();
            }
            
            @Override
            protected Void doInBackground(Void... params)
            {
                switch (logoutType) {
                    case ACTIVE_LOGOUT:
                        doLogout();
                        break;

                    default:
                        break;
                }
                return null;
            }
            
        };
        
        // The single-thread executor runs logout tasks one at a time in submission order, never in
        // parallel.
        logoutTask.executeOnExecutor(VPN_AUTH_TASK_EXECUTOR);
	}
	
	public void doLocalLogout()
    {
        Log.debug(TAG, "call logout method.");
        
        SettingManager settingManager = SettingManager.getInstance();
        // The isAbleWork flags below are static, so they affect every user of these classes;
        // nothing here sets them back to true.
        settingManager.set("twfid.logout", true);
        // 资源注销，配置为不可用，避免异常请求
        SystemConfiguration.isAbleWork = false;
        ResourceManager.isAbleWork = false;
        SettingManager.isAbleWork = false;
    }
	
	/**
     * l3vpn主动注销提示通知
     */
    private void sendLogoutMessage()
    {
        Message msg = new Message();
        // Shares what=2 with the other status messages; the receiver tells them apart by arg1 (3
        // here) and arg2 (0x11).
        msg.what = 2;
        msg.arg1 = 3;
        msg.arg2 = 0x11;
        
        Log.info(TAG, "L3vpn send logout message.");
        mHandler.sendMessage(msg);
    }
    
    /**
     * l3vpn网络状态变化提示通知
     * @param currentType 状态变化原因码
     */
    @SuppressLint("HandlerLeak")
    public void sendStatusChangedMessage(int currentType)
    {
        Message msg = new Message();
        // arg2 carries the caller's reason code unchanged.
        msg.what = 8; // 代表l3vpn网络状态变化
        msg.arg1 = 7;
        
        msg.arg2 = currentType;
        
        Log.info(TAG, "L3vpn send status changed message.");
        mHandler.sendMessage(msg);
    }

	/**
	 * 由从主导流程发送过来的消息换成主导消息，由主导model提示界面正常消息
	 * @param result 代表L3vpn处理结果
	 */
	@SuppressLint("HandlerLeak")
	private void sendNormalMessage(int result)
	{
	    Message msg = new Message();
	    // arg1 values seen with what=2 are 5 (service code 11), 2 (tunnel OK), 3 (logout), -3
	    // (error) and -6 (reboot).
	    msg.what = 2;
	    msg.arg1 = result;
	    Log.info(TAG, "L3vpn send normal message. result: " + result);
        mHandler.sendMessage(msg);
	}
	
	/**
     * 由从主导流程发送过来的消息换成主导消息，由主导model提示界面提示系统参数错误，提醒客户重启手机
     * @param str 提示内容
     */
    @SuppressLint("HandlerLeak")
    private void sendRebootMessage(String str)
    {
        Message msg = new Message();
        msg.what = 2;
        // The text is only logged; the handler receives only arg1 -6.
        msg.arg1 = -6;
        
        Log.error(TAG, str);
        mHandler.sendMessage(msg);
    }
	
	/**
	 * 由从主导流程发送过来的消息换成主导消息，由主导model提示界面错误消息
	 * @param str 提示内容
	 */
	@SuppressLint("HandlerLeak")
	private void sendErrorMessage(String str)
	{
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = -3;
        
        // The error text is only logged, so the handler can tell errors apart only by arg1 -3, not
        // by their cause.
        Log.error(TAG, str);
        mHandler.sendMessage(msg);
        
	}

	/**
	 * 由从l3vpn处理流程成功拉起隧道发送过来的消息
	 * 
	 * @param result 处理结果（未使用，固定发送100）
	 */
	public void sendTunnelOKMessage(int result)
	{
	    Message msg = new Message();
	    msg.what = 2;
	    msg.arg1 = 2;
	    // The result argument is ignored, so arg2 is always 100.
	    msg.arg2 = 100;
	    mHandler.sendMessage(msg);
	}
	
    /**
     * 由从主导流程发送过来的消息换成主导消息，通知重新登录
     */
    @SuppressLint("HandlerLeak")
    private void sendReloginMessage()
    {
        Message msg = new Message();
        // Carries no arguments; what=6 alone signals the relogin.
        msg.what = 6; // 重新登录
        Log.info(TAG, "L3vpn send relogin message.");
        mHandler.sendMessage(msg);
    }
    
    public static void quit()
    {
        // Only the instance is cleared; the static mHandler and the logout executor keep their
        // values.
        instance = null;
    }

}
