/*
 * Runs a VPN client's login flow as a process-wide singleton that the UI drives through a
 * registered Handler. Each do*Auth method packs its inputs into a Bundle and runs an
 * Authentication object on an AsyncTask. A shared ConditionVariable lets one AuthTask or
 * CancelTask work at a time. Each result goes through processAuthResult, which reports failure,
 * downloads configuration and reports success, or starts the next step the server asked for. UI
 * notifications travel as Messages whose what field is 1, 3, 4 or 6. register should run first,
 * because callbacks are dropped without a handler and hardware ID auth uses the stored context.
 */
package com.garsadex.ssl.easyl3vpn;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.l3vpn.service.SvpnServiceManager;
import com.garsadex.ssl.service.auth.Authentication;
import com.garsadex.ssl.service.auth.AuthorManager;
import com.garsadex.ssl.service.auth.HardIdAuth;
import com.garsadex.ssl.service.auth.PasswordAuth;
import com.garsadex.ssl.service.auth.SmsAuth;
import com.garsadex.ssl.service.data.DataManager;
import com.garsadex.ssl.service.setting.ResourceManager;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.utils.network.HttpConnect;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 認証管理クラス。
 * 
 */
public class AuthController {
	private static final String TAG = AuthController.class.getSimpleName();
	/**
	 * svpnLogout and svpnLogoutInTime compare only against ACTIVE_LOGOUT; any other value,
	 * including this one or the 3 sent by mTimeQryHandler, takes the non-active path.
	 */
	public static final int L3VPN_LOGOUT = 0;
	public static final int ACTIVE_LOGOUT = 1;
	/**
	 * Appended to the global_host setting to build the URL that both logout methods post to.
	 */
	private static final String URL_LOGOUT_STRING = "/por/logout.csp?rnd=0.123456";
	private final int TIMER_QUERY_RECONN = 3;

	// シングルトン対応
	private static AuthController instance = null;
	/**
	 * Synchronized so that concurrent first calls create a single instance; after quit() the next
	 * call builds a new one with a fresh lock and no handler.
	 */
	public static synchronized AuthController getInstance()
	{
		if (instance == null) {
			instance = new AuthController();
		}
		return instance;
	}

	// コンストラクター
	private AuthController() {
		// The lock starts open so the first task passes block() at once; each task closes it while
		// working and reopens it when done.
		mAuthLock = new ConditionVariable(true);
		// -1 means no earlier step; showAuthInterface checks it for types 0, 1 and 7, and
		// CancelTask resets it.
		mLastAuthType = -1;
	}

	/**
	 * The Authentication a task is working on; set after the lock is taken and nulled before it is
	 * released.
	 */
	private Authentication mAuth; // 認証オブジェクト

	private ConditionVariable mAuthLock = null; // 認証ロック
	private AsyncTask<Bundle, Void, Authentication> mTask = null; // タスク
	private int mLastAuthType; // 前回の認証タイプ
	/**
	 * Set by sendSuccessMessage: true after a relogin succeeds, false after a normal success; read
	 * through isReLoging.
	 */
	private boolean mIsReloging = false; // 再ログイン
	/**
	 * Tells CancelTask whether to report a cancel; doPreAuth runs the same task without setting
	 * it, so that run ends silently on success.
	 */
	private boolean mIsCancel = false; // キャンセルフラグ
	private Handler mCallbackHandler = null; // コールバックハンドラー
	private Context mContext = null; // コンテキスト
	/**
	 * Overwritten by each doHardIdAuth call: 4 for the boolean overload, otherwise the forced
	 * type.
	 */
	public int HardIdAuthType = 4; // ハードウェアIDの認証タイプ

	/**
	 * 初期化時、ユーザーインターフェースからコールバックのハンドラーを設定し、アプリケーションコンテキストを設定する。
	 * 
	 * @param context
	 * @param handler
	 */
	public void register(Context context, Handler handler)
	{
		// The application context is kept, so the long-lived singleton holds no Activity;
		// HardIdAuth and the VPN service stop calls use it.
		mContext = context.getApplicationContext();
		mCallbackHandler = handler;
	}

	/**
	 * 認証する。
	 * 
	 * @param auth 認証オブジェクト
	 * @param params 認証パラメータ
	 */
	private void doAuth(Authentication auth, Bundle params)
	{
		// A new AuthTask is built on each call because an AsyncTask instance can execute only
		// once.
		mTask = new AuthTask(auth);
		mTask.execute(params);
	}

	/**
	 * キャンセルフラグを設定し、非同期でCancelTaskを実行して、認証をキャンセルまたはログアウトする。
	 * 
	 */
	public void doCancelAuth()
	{
		// Setting the flag before the task starts makes its onPostExecute send the cancel message.
		mIsCancel = true;
		new CancelTask().execute();
	}

	/**
	 * ユーザー名／パスワード認証を行う。
	 * 
	 * @param userName ユーザー名
	 * @param password パスワード
	 * @param checksum グラフィック認証文字列
	 */
	public void doPasswordAuth(String userName, String password, String checksum)
	{
		Bundle params = new Bundle();
		params.putString("userName", userName);
		params.putString("password", password);
		params.putString("graphicChecksum", checksum);
		// Type 1 is the same type that doGetRndCode casts to PasswordAuth.
		doAuth(Authentication.create(1), params);
	}

	/**
	 * ユーザー名／パスワード認証を行う再ログイン。
	 * 
	 * @param userName ユーザー名
	 * @param password パスワード
	 * @param checksum グラフィック認証文字列
	 */
	public void doPasswordAuthRelogin(String userName, String password, String checksum)
	{
		// 再ログイン処理を開始する
		reloginCallback(0, -1);

		// すでに、複数回の承認を行う場合
		if (GarsadexL3vpnAuth.isMultiAuth) {
			// 複数認証フラグをリセットする。
			GarsadexL3vpnAuth.isMultiAuth = false;
			// With the multi-auth flag set, the relogin ends at once with status 1 and result 0,
			// the pair a failed relogin sends, and no task runs.
			reloginCallback(1, 0);
		} else {
			// 認証オブジェクトを作成し、認証を実行する
			Bundle params = new Bundle();
			params.putString("userName", userName);
			params.putString("password", password);
			params.putString("graphicChecksum", checksum);
			// AuthTask reads this flag and passes it to processAuthResult, so failures go to
			// reloginCallback and success restarts the VPN service instead of posting vpnCallback.
			params.putBoolean("relogin",true);
			doAuth(Authentication.create(1), params);
		}
	}

	/**
	 * 証明書による認証を行う。
	 * 
	 * @param certName 証明書名
	 * @param certPasswd パスワード
	 */
	public void doCertAuth(String certName, String certPasswd)
	{
		Bundle params = new Bundle();
		params.putString("fileName", certName);
		params.putString("certPasswd", certPasswd);
		doAuth(Authentication.create(0), params);
	}

	/**
	 * ショートメッセージの確認コードを検証する。
	 * 
	 * @param smsCode ショートメッセージの確認コード
	 */
	public void doSmsAuth(String smsCode)
	{
		// A null code throws here; an empty one is reported through sendFailedMessage without
		// starting a task.
		if (smsCode.length() == 0) {
			sendFailedMessage("SmsCode is empty.");
			return;
		}

		// matches needs the whole string to be six digits: "123456" passes, "12345" and "12a456"
		// fail.
		if (smsCode.matches("\\d{6}") == false) {
			sendFailedMessage("SmsCode is invalid.");
			return;
		}

		Bundle params = new Bundle();
		params.putString("smsCode", smsCode);
		doAuth(Authentication.create(2), params);
	}

	/**
	 * ワンタイムパスワード認証を行う。
	 * 
	 * @param token パスワード
	 */
	public void doTokenAuth(String token) {
		Bundle params = new Bundle();
		params.putString("token", token);
		doAuth(Authentication.create(7), params);
	}

	/**
	 * 質問メッセージ認証を行う。
	 * 
	 * @param challenge メッセージの内容
	 */
	public void doChallengeAuth(String challenge) {
		Bundle params = new Bundle();
		params.putString("challenge", challenge);
		doAuth(Authentication.create(6), params);
	}

	/**
	 * ハードウェアIDの収集を開始する。 - 失敗した場合
	 * 
	 * @param failedAndCollect 収集失敗
	 */
	public void doHardIdAuth(boolean failedAndCollect) {
		HardIdAuthType = 4;
		// Called with true from processHardwareIdCollect after a failed type-4 auth, and with
		// false when the server names type 4 as the next step.
		doAuth(new HardIdAuth(mContext, failedAndCollect), new Bundle());
	}

	/**
	 * ハードウェアIDの収集を開始する。 - 強制的
	 * 
	 * @param forceHardIdAuthType 権限タイプ
	 */
	public void doHardIdAuth(int forceHardIdAuthType) {
		HardIdAuthType = forceHardIdAuthType;
		// showAuthInterface uses this overload for next types 8 and 9.
		doAuth(new HardIdAuth(mContext, forceHardIdAuthType), new Bundle());
	}

	/**
	 * 認可を行う。
	 *
	 */
	private void doAuthorizationAuth() {
		Bundle params = new Bundle();
		doAuth(Authentication.create(10), params);
	}

	public void doTwfIdAuth(String twfid)
	{
		Bundle params = new Bundle();
		params.putString("twfid", twfid);
		doAuth(Authentication.create(16), params);
	}

	/**
	 * ショートメッセージの確認コードを再送信する。
	 */
	public void doRegetSms() {
		// The SmsAuth is made with the task; regetSmsCode runs off the main thread and 0 means
		// success.
		AsyncTask<Void, Void, Integer> regetTask = new AsyncTask<Void, Void, Integer>() {
			private SmsAuth mAuth = new SmsAuth();

			@Override
			protected Integer doInBackground(Void... params) {
				return mAuth.regetSmsCode();
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result == 0) {
					// Posts (2, 2), the same callback that showAuthInterface sends when the server
					// first asks for the SMS step.
					sendSuccessMessage(2, false);
				} else {
					sendRegetSmsFailedMessage();
				}
			}

		};

		regetTask.execute();
	}

	/**
	 * セキュリティポリシー処理をする。
	 * 
	 * @param auth 認証オブジェクト
	 */
	private boolean processPasswordPolicy(Authentication auth) {
		String message = auth.getMessage();
		// 修改密码
		Pattern p = Pattern.compile("Location=https://(.*)/por/perinfo.csp\\?pwp_errorcode=(\\d+)");
		Matcher matcher = p.matcher(message);
		if (matcher.find())
		{
			// If the login parameters hold a new password, a change is tried; return code 0
			// rewrites the message ("login password changed") and counts as success.
			String newPasswd = GarsadexL3vpnAuth.getInstance().getLoginParam(
					"NamePasswordAuth.password.new", "");
			int errorChange = 0;
			if (!newPasswd.equals("")) {
				errorChange = GarsadexL3vpnAuth.getInstance().changePassword();
				Log.info(TAG, "errorChange = " + errorChange);
				if (errorChange == 0)
				{
					auth.setMessage("登录密码修改成功");
					return true;
				}
			}

			// Otherwise the message is rebuilt with the error code, the minimum length from conf
			// section 3 ("0" with no conf), and the change result (0 if no change was tried).
			String errorCodeStr = matcher.group(2);
			Object confStr = DataManager.getInstance().getConf();
			String minLenStr = "0";
			if (confStr != null) {
				SystemConfiguration configInstance = SystemConfiguration
						.getInstance();
				configInstance.parse(3, (String) confStr);
				minLenStr = (String) configInstance.get(3,
						"Other.psw_minlen");
			} else {
				minLenStr = "0";
			}
			// The text says the password breaks the server's password policy, followed by
			// key=value fields.
			String msg = "登录密码不符合VPN服务端密码安全策略 psw_errorCode="
					+ errorCodeStr + " psw_minLen="
					+ minLenStr + " psw_changeCode="
					+ errorChange;
			Log.info(TAG, msg);
			auth.setMessage(msg);
			// 以下は、デバッグ用のログ出力のみ。
			Pattern p2 = Pattern.compile("(\\w+)=\"*((?<=\")[^\"]+(?=\")|([^\\s]+))\"*");

			Matcher m = p2.matcher(msg);
			while (m.find())
			{
				Log.info(TAG, "PasswordPolicy " + m.group(1) + "=" + m.group(2));
			}
			// Policy failure returns false whether or not a change was attempted.
			return false;
		}
		return false;
	}


	/**
	 *
	 * 认证结果处理函数，并且按照不同验证结果选择不同消息返回界面。
	 *
	 * @param auth
	 *            - Authentication 对象。
	 */
	private void processAuthResult(Authentication auth, boolean isRelogin)
	{

		// Runs on the AuthTask worker thread, so all UI effects go through Handler messages. A
		// type-4 result with hardware ID type 1 and every type-9 result go to the collect
		// handlers; other type-4 results fall through to the switch.
		if (auth.getAuthType() == 4)
		{
			HardIdAuth hidAuth = (HardIdAuth) auth;
			if (hidAuth.getHardIdAuthType() == 1)
			{
				processHardIdCollectResult(hidAuth);
				return;
			}
		}
		else if (auth.getAuthType() == 9)
		{
			HardIdAuth hidAuth = (HardIdAuth) auth;
			processForceHardIdCollectResult(hidAuth);
			return;
		}

		// Result codes: 0 failed, 1 succeeded, 2 continue with another step, -1 network error; any
		// other value records an error and cancels.
		switch (auth.getResult())
		{
		// A policy message goes to processPasswordPolicy, a failed type-4 auth starts hardware ID
		// collection in failedAndCollect mode, and anything else is reported as failure.
		case 0:
		{
			// 认证失败。
			if (auth.getMessage().contains("pwp_errorcode="))
			{
				// 是否满足服务器密码安全性策略。
				if (!processPasswordPolicy(auth))
				{

					sendFailedMessage(
							"Auth failed, authType: " + auth.getAuthType() + " msg: " + auth.getMessage(),
							isRelogin);
				}
				else
				{
					// 密码修改成功，按认证成功处理。
					sendSuccessMessage(17, isRelogin);
					// A successful password change counts as login success: sendSuccessMessage(17)
					// downloads configuration before the authorization check.
					AuthorManager.getInstance().checkIsAuthorizationed();
				}
			}
			else if (!processHardwareIdCollect(auth))
			{
				// 不是硬件id采集
				sendFailedMessage("Auth failed, authType: " + auth.getAuthType() + " msg: " + auth.getMessage(),
						isRelogin);
			}
		}
		return;
		case 1:
		{
			// 认证成功，进行下载扩展配置信息。
			sendSuccessMessage(17, isRelogin);

			// 开始执行授权操作
			AuthorManager.getInstance().checkIsAuthorizationed();
		}
		return;
		// The finished step's type is stored before dispatch, so showAuthInterface sees that a
		// step came before.
		case 2:
		{
			// 继续认证，根据返回的认证类型显示下一个认证界面。
			mLastAuthType = auth.getAuthType();

			showAuthInterface(auth.getNextAuthType());
		}
		return;
		case -1:
		{
			sendFailedMessage("Auth getResult Network error (timeout). authType: " + auth.getAuthType(),
					isRelogin);
		}
		return;
		default:
		{
			// 认证结果没有定义。
			GarsadexL3vpnAuth.getInstance().vpnSeterr("have no result."+ auth.getResult());
			// doCancelAuth sets mIsCancel, so the UI gets a cancel message after the pre-auth
			// refresh.
			doCancelAuth();
		}
		}
		return;
	}

	/**
	 * 成功状态后，显示下一个认证接口。
	 * @param authType - 认证类型id。
	 *
	 */
	private void showAuthInterface(int authType)
	{
		// Types 0, 1 and 7 notify the UI only when mLastAuthType is set. Types 2 and 6 always
		// notify. Types 4, 8, 9 and 10 start a new task directly, type 3 does nothing, and unknown
		// types fail.
		switch (authType)
		{
		case 0:
		{
			if (mLastAuthType != -1)
			{
				sendSuccessMessage(authType, false);
			}
		}
		break;
		case 1:
		{
			if (mLastAuthType != -1)
			{
				sendSuccessMessage(authType, false);
			}
		}
		break;
		case 7:
		{
			if (mLastAuthType != -1)
			{
				sendSuccessMessage(authType, false);
			}
		}
		break;
		case 2:
		{
			sendSuccessMessage(authType, false);
		}
		break;
		case 6:
		{
			sendSuccessMessage(authType, false);
		}
		break;
		case 4:
		{
			AuthController.this.doHardIdAuth(false);
		}
		break;
		case 10:
		{
			AuthController.this.doAuthorizationAuth();
		}
		break;
		case 9:
		{
			AuthController.this.doHardIdAuth(9);
		}
		break;
		case 8:
		{
			AuthController.this.doHardIdAuth(8);
		}
		break;
		case 3:
		break;
		default:
		{
			// For example, a next type of 5 posts (-1, -1) and records this text.
			sendFailedMessage("No support auth type. type: " + authType);
			break;
		}
		}
		return;
	}

	/**
	 * 向Handler发送认证失败消息。
	 *
	 * @param err
	 *            - 发送的错误消息。
	 */
	private void sendFailedMessage(String err)
	{
		// Records the error text first, then posts what=1 with arg1 -1 and arg2 -1.
		GarsadexL3vpnAuth.getInstance().vpnSeterr(err);
		vpnCallback(-1, -1);
	}

	/**
	 * 向Handler发送认证失败消息。
	 */
	private void sendFailedMessage(String err, boolean isRelogin)
	{
		// During a relogin the error text is not recorded; the UI gets only relogin status 1 with
		// result 0.
		if (isRelogin)
		{
			reloginCallback(1, 0);
		}
		else
		{
			GarsadexL3vpnAuth.getInstance().vpnSeterr(err);
			vpnCallback(-1, -1);
		}
	}

	/**
	 * 向Handler发送取消消息。
	 */
	private void sendCancelMessage()
	{
		// Cancel is (4, 17), logout (3, 17) and SMS resend failure (-1, 3), all as what=1
		// messages.
		vpnCallback(4, 17);
	}

	/**
	 * 向Handler发送验证码失败消息。
	 */
	private void sendRegetSmsFailedMessage()
	{
		GarsadexL3vpnAuth.getInstance().vpnSeterr("Reget Sms Code failed.");
		vpnCallback(-1, 3);
	}

	/**
	 * 向Handler发送注销消息.
	 */
	private void sendLogoutMessage()
	{
		vpnCallback(3, 17);
	}

	/**
	 *
	 * 认证成功处理,进行扩展配置下载。
	 *
	 * @param authType
	 *            - 验证类型的ID。
	 */
	private void sendSuccessMessage(int authType, boolean isRelogin)
	{
		// 认证成功，进行下载扩展配置信息。
		if (authType == 17)
		{
			// 进行全局配置信息下载。
			if (!isRelogin)
			{
				// On a normal login, a configuration failure is reported as an ordinary failure
				// and the success callback is skipped.
				if (!downloadConf())
				{
					sendFailedMessage("Down load config failed.");
					return;
				}
			}
			else
			{
				if (!downloadConf())
				{
					// On a relogin, a configuration failure triggers a full active logout instead;
					// on success the TWFID is refreshed.
					svpnLogout(ACTIVE_LOGOUT);
					return;
				}

				// TWFIDを更新する。
				updateTwfid();
			}
		}

		// Posts (2, authType), e.g. (2, 17) after the final success or (2, 6) when a challenge
		// step is next.
		if (!isRelogin)
		{
			mIsReloging = false;
			vpnCallback(2, authType);
		}
		else
		{
			// A relogin success restarts the VPN on SDK 14 and above, stopping the service first
			// if it runs, then posts relogin (1, -1); -1 tells success apart from failure's 0.
			mIsReloging = true;
			// Android 4.0以上の場合
			if(Build.VERSION.SDK_INT>=14)
			{
				// VPNサービスが実行中の場合
				SvpnServiceManager manager = SvpnServiceManager.getInstance();
				if (manager.isServiceRun())
				{
					// VPN中止
					manager.stopSvpnSerice(mContext);
				}
				// VPN再スタート
				L3vpnController.getInstance().onL3vpn();
			}
			reloginCallback(1, -1);
		}
	}

	/**
	 * 下载扩展配置文件。
	 */
	public boolean downloadConf()
	{
		// Success needs both the conf text and the resource list to parse; if either is missing or
		// fails, the result is false.
		boolean success = false;
		Object confStr = DataManager.getInstance().getConf();
		if (confStr != null)
		{
			Log.debug(TAG, "getConf() != null");
			success = SystemConfiguration.getInstance().parse(
					3, (String)confStr);
		}

		if (success)
		{
			// Reset so that a missing resource list still gives false after the conf parsed.
			success = false;
			Object rcStr = DataManager.getInstance().getRclist();
			if (rcStr != null)
			{

				Log.debug(TAG, "getRclist() != null");
				ResourceManager resourceManager = ResourceManager.getInstance();
				success = resourceManager.parseRcXml((String) rcStr);

			}
		}
		else
		{
			Log.warn(TAG, "Down load conf.csp fail.");
		}

		// Runs whatever the result: stores the current host and that host's TWFID cookie in
		// settings.
		SettingManager settings = SettingManager.getInstance();
		String realLine = (String) settings.getGlobalValue("global_host");
		settings.set("twfid.realLine", realLine);
		String twfid = new HttpConnect().getCookie(realLine, "TWFID");
		settings.set("twfid.twfid", twfid);

		return success;
	}

	/**
	 *
	 * 更新twfid。
	 *
	 * @return true
	 */
	public boolean updateTwfid()
	{
		SettingManager settings = SettingManager.getInstance();
		String realLine = (String) settings.getGlobalValue("global_host");
		settings.set("twfid.realLine", realLine);
		String twfid = new HttpConnect().getCookie(realLine, "TWFID");
		settings.set("twfid.twfid", twfid);

		Log.info(TAG, "realLine =====" + realLine);
		Log.error(TAG, "switch twfid.");

		// Always true, whatever the cookie lookup returned.
		return true;
	}

	/**
	 *
	 * 通知Handler更新界面消息。
	 *
	 * @param result
	 *            - 返回的状态。
	 * @param authType
	 *            - 认证类型或错误类型。
	 */
	private void vpnCallback(int result, int authType)
	{
		// Without a registered handler the message is dropped silently.
		if (mCallbackHandler != null)
		{
			Message msg = Message.obtain();
			msg.what = 1;
			msg.arg1 = result;
			msg.arg2 = authType;

			mCallbackHandler.sendMessage(msg);
		}
	}

	/**
	 * what=3 carries in obj the checksum bytes fetched by doGetRndCode.
	 */
	private void vpnRndCodeCallback(byte[] obj)
	{
		if (mCallbackHandler != null)
		{
			Message msg = Message.obtain();
			msg.what = 3;
			msg.obj = obj;

			mCallbackHandler.sendMessage(msg);
		}
	}

	/**
	 * what=4 reports relogin progress: (0, -1) on start, (1, -1) on success, (1, 0) on failure.
	 */
	private void reloginCallback(int status, int result)
	{
		if (mCallbackHandler != null)
		{
			Message msg = Message.obtain();
			msg.what = 4;
			msg.arg1 = status;
			msg.arg2 = result;

			mCallbackHandler.sendMessage(msg);
		}
	}

	/**
	 * 身份验证任务。
	 *
	 */
	private class AuthTask extends AsyncTask<Bundle, Void, Authentication> {

		private Authentication mAuthObj; // 认证对象。

		private boolean mRelogin = false; // 是否重登陆。

		public AuthTask(Authentication auth)
		{
			mAuthObj = auth;
		}
		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected Authentication doInBackground(final Bundle... params)
		{
			Log.info(TAG, "Authentication task executed.");
			// 此处需要等待初次的预认证完成才能进行验证登录
			mAuthLock.block(); // 阻塞
			mAuthLock.close(); // 关闭锁

			Log.debug(TAG,
					String.format("Authentication task started. (type: %d)",
							mAuthObj.getAuthType()));

			mAuth = mAuthObj;
			// getBoolean gives false when the key is absent, so only doPasswordAuthRelogin marks a
			// relogin.
			mRelogin = params[0].getBoolean("relogin");

			// authenticate runs on its own thread so this task can check for cancellation every 50
			// ms; the loop ends on cancel but does not stop that thread.
			Thread thread = new Thread()
			{

				@Override
				public void run()
				{
					mAuthObj.authenticate(params[0]);
				}
			};

			thread.start();
			while (thread.isAlive() && !this.isCancelled())
			{
				try
				{
					thread.join(50);
				}
				catch (InterruptedException e)
				{
				}
			}

			Authentication result = null; // 结果。
			// A cancelled task passes null as its result.
			if (this.isCancelled())
			{
				// 取消登录。
				Log.info(TAG, "Authentication cancelled.");
			}
			else
			{
				Log.info(TAG, "Authentication done.");
				result = mAuthObj;
			}

			// The lock is released before processAuthResult because that method can call doAuth or
			// doCancelAuth, whose tasks need the lock.
			mAuth = null;
			mAuthLock.open(); // 打开锁
			processAuthResult(result, mRelogin);

			return result;
		}

		@Override
		protected void onPostExecute(Authentication result)
		{
		}

		@Override
		protected void onCancelled()
		{
			// Cancelling the AsyncTask runs doCancelAuth, so the UI later gets the cancel message.
			doCancelAuth();
		}
	}

	/**
	 *
	 * 停止认证任务。
	 *
	 */
	private class CancelTask extends AsyncTask<Void, Void, Bundle>
	{
		@Override
		protected void onPreExecute()
		{
			// 重置上次认证类型。
			mLastAuthType = -1;
		}

		@Override
		protected Bundle doInBackground(Void... params)
		{
			Log.info(TAG, "Cancel/Logout task executed.");
			// 阻塞验证过程。
			mAuthLock.block();
			mAuthLock.close();

			Log.info(TAG, "Cancel/Logout task started.");
			// 创建无效类型的认证对象。
			mAuth = Authentication.create(-1);
			mAuth.cancel(); // 停止登录行为。
			Bundle result = mAuth.preAuthenticate();

			Log.info(TAG, "Cancel/Logout done.");

			mAuth = null; // 清空指向。
			mAuthLock.open(); // 打开验证过程。
			return result;
		}

		@Override
		protected void onPostExecute(Bundle result)
		{
			// 检测返回结果是否成功。
			if (result == null)
			{
				// The flag is cleared on every path so that a later doPreAuth does not report a
				// cancel.
				sendFailedMessage("preAuth error.");
				mIsCancel = false;
				return;
			}
			Log.debug(TAG, "Cancel/Logout task succeed.");
			if (mIsCancel)
			{
				sendCancelMessage();
			}
			mIsCancel = false;
		}
	}

	/**
	 * ハードウェアID認証の場合、ハードウェアIDの収集を開始する。
	 * 
	 * @param auth
	 */
	private boolean processHardwareIdCollect(Authentication auth) {
		// Only type 4 starts a collection, with failedAndCollect true; other types return false so
		// the caller reports failure.
		if (auth.getAuthType() == 4) {
			doHardIdAuth(true);
			return true;
		}
		return false;
	}

	/**
	 * ハードウェアID収集の結果を処理する。
	 * 
	 * @param auth
	 */
	private void processHardIdCollectResult(HardIdAuth auth) {

		// The assert is checked only when assertions are enabled.
		assert (auth.getHardIdAuthType() == 1);
		Log.info(TAG, "Collect Hard ID.");
		// In failedAndCollect mode results -1 to 8 fail and 9 goes to the success check; otherwise
		// -1, 4 and 5 fail and 0 to 3 and 9 go to the success check.
		if (auth.isFailedAndCollect()) {
			int result = auth.getResult();
			switch (result) {
			case -1:
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8: {
				String info = "";
				// The bounds check keeps -1 or an index past the table from throwing; such results
				// get empty info.
				if (result >= 0
						&& result < HardIdAuth.HIDRET_ERROR_INFO.length)
					info = HardIdAuth.HIDRET_ERROR_INFO[result];
				sendFailedMessage("processHardIdCollectResult cancel. status:"
						+ result + " " + info);
				break;
			}
			case 9: {
				// Even a success result is checked for a password-policy message before success is
				// reported.
				if (auth.getMessage().contains("pwp_errorcode=")) {
					if (processPasswordPolicy(auth)) {
						sendSuccessMessage(17, false);
					} else {
						sendFailedMessage(
								"Auth failed, authType: " + auth.getAuthType() + " msg: " + auth.getMessage(),
								false);
					}
				} else {
					// 验证成功
					sendSuccessMessage(17, false);
				}
				break;
			}
			// Unknown results are only logged, and the UI gets no message.
			default:
				Log.warn(TAG, "processHardIdCollectResult unknown status.");
				break;
			}
		} else {
			int result = auth.getResult();
			switch (result) {
			case -1:
			case 4:
			case 5: {
				String info = "";
				if (result >= 0
						&& result < HardIdAuth.HIDRET_ERROR_INFO.length)
					info = HardIdAuth.HIDRET_ERROR_INFO[result];
				sendFailedMessage("processHardIdCollectResult cancel. status:"
						+ result + " " + info);
				break;
			}
			case 0:
			case 1:
			case 2:
			case 3:
			case 9: {
				if (auth.getMessage().contains("pwp_errorcode=")) {
					if (processPasswordPolicy(auth)) {
						sendSuccessMessage(17, false);
					} else {
						sendFailedMessage(
								"Auth failed, authType: " + auth.getAuthType() + " msg: " + auth.getMessage(),
								false);
					}
				} else {
					// 验证成功
					sendSuccessMessage(17, false);
				}
				break;
			}
			default:
				Log.warn(TAG, "processHardIdCollectResult unknown status.");
				break;
			}
		}
	}

	/**
	 * 強制ハードウェアID収集の結果を処理する。
	 * 
	 * @param auth
	 */
	private void processForceHardIdCollectResult(HardIdAuth auth) {
		assert (auth.getHardIdAuthType() == 1);
		Log.info(TAG, "Force Collect Hard ID.");
		int result = auth.getResult();
		// -1, 0, 1, 2, 4 and 5 fail without a table lookup; 3 and 9 go to the password-policy
		// check.
		switch (result) {
		case -1:
		case 0:
		case 1:
		case 2:
		case 4:
		case 5:{
			sendFailedMessage("processHardIdCollectResult cancel. HardId Collects Result Code:" + result);
			break;
		}

		case 3:
		case 9: {
			if (auth.getMessage().contains("pwp_errorcode=")) {
				if (processPasswordPolicy(auth)) {
					sendSuccessMessage(17, false);
				} else {
					sendFailedMessage("Auth failed, authType: " + auth.getAuthType() + " msg: " + auth.getMessage(),
							false);
				}
			} else {
				// 验证成功
				sendSuccessMessage(17, false);
			}
			break;
		}
		default:
			Log.warn(TAG, "processHardIdCollectResult unknown status.");
			break;
		}
	}

	/**
	 * VPNサービスからログアウトする。
	 * 
	 * @param logoutType
	 *            1：ユーザーがアクティブにログアウト　それ以外：ログアウト後に再ログインを通知する。
	 */
	public void svpnLogout(int logoutType) {
		Log.debug(TAG, "svpn logout, isActive " + logoutType);
		// サーバ通知を実行し、最後にコールバックを行う。
		GarsadexL3vpnAuth.getInstance().vpnSetStatus(6);
		AsyncTask<Void, Void, Integer> logoutTask = new AsyncTask<Void, Void, Integer>() {
			// ログアウトURL。
			private String url = ((String) SettingManager.getInstance()
					.getGlobalValue("global_host"))
					+ URL_LOGOUT_STRING;

			// Stops the VPN service, posts the logout, sets the local logout flags, then posts (3,
			// 17).
			private void doLogout()
			{
				// Android 4.0以上の場合は、VPNサービスを中止します。
				if (Build.VERSION.SDK_INT >= 14)
				{
					SvpnServiceManager manager = SvpnServiceManager
							.getInstance();
					if (manager.isServiceRun())
					{
						manager.stopSvpnSerice(mContext);
					}
				}
				// A failed request is only logged, so the local logout and the callback still
				// happen.
				HttpConnect connect = new HttpConnect();
				try
				{
					// ログアウトURLリクエストを実行する
					connect.requestStringWithURL(url, null, "POST");
				}
				catch (Exception e)
				{
					Log.warn(TAG,
							String.format("request service exception:%s"
									, url));
				}

				// ログアウト処理をする
				doLocalLogout();
				// コールバックのログアウト通知を実行する。
				sendLogoutMessage();
			}

			// Posts the logout but leaves the service and local flags alone; it then sends what=6
			// with no arguments.
			private void doRelogin() {
				HttpConnect connect = new HttpConnect();
				try {
					// ログアウトURLリクエストを実行する
					connect.requestStringWithURL(url, null, "POST");
				} catch (Exception e) {
					Log.warn(TAG,
							String.format("request service exception:%s", url));
				}

				if (mCallbackHandler != null) {
					Message msg;
					msg = Message.obtain();
					msg.what = 6;
					mCallbackHandler.sendMessage(msg);
				}
			}

			@Override
			protected Integer doInBackground(Void... arg0) {
				if (logoutType == ACTIVE_LOGOUT) {
					doLogout();
				} else {
					doRelogin();
				}
				return null;
			}
		};

		logoutTask.execute();

		// Only logs; it runs right after the task is queued, not after the task finishes.
		getInstance().unBindTimeQueryService();
	}

	/**
	 * Like svpnLogout but sends no server request and sets no status; non-active types do nothing
	 * in the task.
	 */
	public void svpnLogoutInTime(int logoutType) {
		Log.debug(TAG, "svpn logout, isActive " + logoutType);
		AsyncTask<Void, Void, Integer> logoutTask = new AsyncTask<Void, Void, Integer>() {
			// ログアウトURL。
			private String url = ((String) SettingManager.getInstance()
					.getGlobalValue("global_host"))
					+ URL_LOGOUT_STRING;

			private void doLogout()
			{
				// Android 4.0以上の場合は、VPNサービスを中止します。
				if (Build.VERSION.SDK_INT >= 14)
				{
					SvpnServiceManager manager = SvpnServiceManager
							.getInstance();
					if (manager.isServiceRun())
					{
						manager.stopSvpnSerice(mContext);
					}
				}

				// ログアウト処理をする
				doLocalLogout();
				// コールバックのログアウト通知を実行する。
				sendLogoutMessage();
			}


			@Override
			protected Integer doInBackground(Void... arg0) {
				if (logoutType == ACTIVE_LOGOUT) {
					doLogout();
				}
				return null;
			}
		};

		logoutTask.execute();

		getInstance().unBindTimeQueryService();
	}

	/**
	 * ローカルのログアウトを実行する。
	 * 
	 */
	public void doLocalLogout() {
		// Sets twfid.logout and clears the isAbleWork flags of three classes; destoryObject sets
		// those flags back to true.
		Log.debug(TAG, "call logout method.");
		// ログアウトフラグを設定する
		SettingManager settingManager = SettingManager.getInstance();
		settingManager.set("twfid.logout", true);
		// Configクラス作業フラグ
		SystemConfiguration.isAbleWork = false;
		// リソースクラス作業フラグ
		ResourceManager.isAbleWork = false;
		// SettingManaggerクラス作業フラグ
		SettingManager.isAbleWork = false;
	}

	/**
	 * 事前承認の実行 事前承認の結果が存在しない場合、現在の承認要求が無効な状態を設定し、VPNクライアントが事前承認情報を再度取得する。
	 * 
	 */
	public void doPreAuth() {
		Log.debug(TAG, "Pre-authentication result missing, requesting for a new one.");
		// Runs CancelTask without setting mIsCancel, so the UI hears only of a failure (a null
		// pre-auth result).
		new CancelTask().execute();
	}

	/**
	 * 認証コントローラー・インスタンスを閉じる
	 */
	public static void quit() {
		// Later getInstance calls build a new controller, while references to the old one still
		// work on their own lock and handler.
		instance = null;
	}

	/**
	 * 設定クラス・リソースクラス・設定管理クラスの参照を破棄する。
	 */
	public void destoryObject() {
		SystemConfiguration.destoryObject();
		SettingManager.destoryObject();
		ResourceManager.destoryObject();

		SystemConfiguration.isAbleWork = true;
		SettingManager.isAbleWork = true;
		ResourceManager.isAbleWork = true;
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the singleton. For
	 * what 1: arg1 1 runs a non-active svpnLogout(3), 3 posts (12, 17), 4 posts (13, 17), and
	 * other values are ignored.
	 */
	private Handler mTimeQryHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what)
			{
			case 1:
				switch (msg.arg1) {
				case 1:
					svpnLogout(3);
					break;
				case 3:
					vpnCallback(12, 17);
					break;
				case 4:
					vpnCallback(13, 17);
					break;
				}
				break;
			}
		}

	};

	public void unBindTimeQueryService()
	{
		Log.debug(TAG, "unBindTimeQueryService.");
	}

	public int doGetRndCode()
	{
		// A background thread makes a type-1 auth, casts it to PasswordAuth, fetches the checksum
		// bytes and sends them as a what=3 message.
		Thread downloadRndCodeThread = new Thread(new Runnable() {

			@Override
			public void run() {
				Authentication auth = Authentication.create(1);
				PasswordAuth pwdAuth = (PasswordAuth) auth;
				byte[] rndCodeBytes = pwdAuth.getChecksumByteArray();

				vpnRndCodeCallback(rndCodeBytes);
			}
		});

		downloadRndCodeThread.start();
		// Returns 1 at once; the bytes arrive later through the handler.
		return 1;
	}

	public boolean isReLoging(){
		return mIsReloging;
	}

}
