/*
 * Runs one authentication step against the gateway named by the "global_host" setting. create
 * picks a subclass by type code, and authenticate has that subclass send its request through
 * doRequestAuth. The XML reply is then parsed into the result, message, current and next auth
 * type, SMS validity and challenge text. These fields stay on the instance, so the getters reflect
 * the last reply and only mean something after authenticate. preAuthenticate fetches the login
 * policy beforehand, cancel sends a logout, and subclasses can read extra reply fields by
 * overriding parseSubResult.
 */
package com.garsadex.ssl.service.auth;

import android.os.Bundle;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.GarsadexAuth;
import com.garsadex.ssl.common.DeviceIDManger;
import com.garsadex.ssl.easyl3vpn.AuthController;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.utils.network.HttpConnect;
import com.garsadex.ssl.service.utils.xml.XmlReader;

import java.util.HashMap;
import java.util.Map;

/**
 * 认证基类
 */
public abstract class Authentication
{
	// define return value
	public static final int RESULT_NETWORK_ERROR = -1;
	public static final int RESULT_FAILED = 0;
	public static final int RESULT_OK = 1;
	public static final int RESULT_NEXT = 2;
	public static final int RESULT_TIMEOUT = 3;
	public static final int RESULT_INVALID_FORMAT = -2;

	public static final int AUTH_DUMMY = -1;
	public static final int AUTH_CERT = 0;
	public static final int AUTH_PASSWORD = 1;
	public static final int AUTH_SMS = 2;
	public static final int AUTH_REGET_SMS = 3;
	public static final int AUTH_HARDWARE_ID = 4;
	public static final int AUTH_USBKEY = 5;
	public static final int AUTH_RADIUS = 6;
	public static final int AUTH_TOKEN = 7;
	public static final int AUTH_HARDID_AUTH = 8;
	public static final int AUTH_HARDID_COLLECT = 9;
	public static final int AUTH_AUTHORIZATION = 10;
	public static final int AUTH_TWFID = 16;
	public static final int AUTH_SHARED = 19;
	public static final int AUTH_NONE = 20;

	/**
	 * Codes without a case here, such as AUTH_REGET_SMS, AUTH_HARDWARE_ID, AUTH_USBKEY,
	 * AUTH_SHARED, AUTH_NONE or any unknown value, return null, so callers must check the result
	 * before use.
	 */
	public static Authentication create(int authType)
	{
		Authentication authImpl;
		switch (authType)
		{
		case AUTH_DUMMY:
			authImpl = new EmptyAuth();
			break;
		case AUTH_CERT:
			authImpl = new CertAuth();
			break;
		case AUTH_PASSWORD:
			authImpl = new PasswordAuth();
			break;
		case AUTH_RADIUS:
			authImpl = new ChallengeAuth();
			break;
		case AUTH_TWFID:
			authImpl = new TwfIdAuth();
			break;
		case AUTH_SMS:
			authImpl = new SmsAuth();
			break;
		case AUTH_TOKEN:
			authImpl = new TokenAuth();
			break;
		case AUTH_AUTHORIZATION:
			authImpl = new AuthorAuth();
			break;
		default:
			authImpl = null;
			break;
		}

		return authImpl;
	}

	private static final String TAG = Authentication.class.getSimpleName();

	private static final String PRE_AUTH_URL = "/por/login_auth.csp";
	private static final String LOGOUT_URL = "/por/logout.csp";

	public static final String AUTH_PORP_PHOME_NUM = "AUTH.SMSAUTH.PHONENUM";
	public static final String AUTH_PROP_COUNT_NUM = "AUTH.SMSAUTH.COUNTHUM";

	/**
	 * Static, so every instance and subclass shares it and its entries outlive a single
	 * authentication step.
	 */
	protected static HashMap<String, String> sAuthPorperty = new HashMap<String, String>();

	protected String mAuthUrl;

	protected int mAuthType;
	protected int mResult;
	protected String mMessage;

	protected int mNextAuthType;
	protected boolean mSmsStillValid;
	protected String mChallenge;

	protected boolean mInternalCA;
	protected String mCertCharset;

	public Authentication(int authType)
	{
		// Read once at construction, and every URL below is built from this field.
		mAuthUrl = (String) SettingManager.getInstance().getGlobalValue("global_host");
		mAuthType = authType;
	}

	public final String getBaseUrl()
	{
		return mAuthUrl;
	}

	public final int getAuthType()
	{
		// AUTH_HARDWARE_ID is replaced on read by AuthController's HardIdAuthType and written
		// back, so later calls return the stored value.
		if (mAuthType == AUTH_HARDWARE_ID)
		{
			mAuthType = AuthController.getInstance().HardIdAuthType;
		}
		return mAuthType;
	}

	public final int getResult()
	{
		return mResult;
	}

	public final String getMessage()
	{
		return mMessage;
	}

	public final void setMessage(String msg)
	{
		mMessage = msg;
	}

	public final int getNextAuthType()
	{
		return mNextAuthType;
	}

	public final boolean getSmsStillValid()
	{
		return mSmsStillValid;
	}

	public final String getChallengeMessage()
	{
		return mChallenge;
	}

	public final boolean isInternalCA()
	{
		return mInternalCA;
	}

	public final String getCertCharset()
	{
		return mCertCharset;
	}

	/**
	 * 客户端获取认证策略，常见如是否不显示登录页面，直接自动登录，是否使用图形验证码等
	 * 
	 * @return 认证策略
	 */
	public final Bundle preAuthenticate()
	{
		Bundle info = new Bundle();
		// Returns null on an empty reply, a network exception or a policy that SystemConfiguration
		// fails to parse, so a caller can tell "no policy" apart from a Bundle whose flags are all
		// false.
		final String url = mAuthUrl + PRE_AUTH_URL;
		Map<String, String> params = new HashMap<String, String>();
		HttpConnect httpConn = new HttpConnect();
		String recvData = null;
		params.put("mobileid", DeviceIDManger.getInstance().getMobileId());
		try
		{
			Log.debug(TAG, "login_auth url=" + url);
			recvData = httpConn.requestStringWithURL(url, params, "GET", "");
			if (recvData == null || recvData.equals(""))
			{
				return null;
			}
			Log.debug(TAG, "login_auth xml=\r\n" + recvData);
		} catch (Exception e)
		{
			Log.warn(TAG, "preAuthenticate Network exception.", e);
			return null;
		}

		SystemConfiguration sysConf = SystemConfiguration.getInstance();
		// Section 2 holds the login policy. Each flag defaults to "0", and only the exact string
		// "1" becomes true, so a missing key reads as false.
		if (!sysConf.parse(2, recvData))
		{
			return null;
		} else
		{
			String enableAutoLogin = (String) sysConf.get(2, "enableautologin", "0");
			String enableSavepwd = (String) sysConf.get(2, "enablesavepwd", "0");
			String rndImg = (String) sysConf.get(2, "RndImg", "0");
			String anonymous = (String) sysConf.get(2, "Anonymous", "0");
			String forceAnonymous = (String) sysConf.get(2, "Deny_normal_user", "0");

			String isExternalCA = (String) sysConf.get(2, "enablethirdpartycert", "0");
			String certCharset = (String) sysConf.get(2, "certcodetype", "UTF-8");

			// The second argument is true when enablethirdpartycert is "0", which is also its
			// default. The charset defaults to UTF-8 when certcodetype is absent.
			PKCS12Cert.setCertCharset(certCharset, isExternalCA.equals("0"));

			info.putBoolean("enableautologin", enableAutoLogin.equals("1"));
			info.putBoolean("enablesavepwd", enableSavepwd.equals("1"));
			info.putBoolean("RndImg", rndImg.equals("1"));
			info.putBoolean("Anonymous", anonymous.equals("1"));
			info.putBoolean("forceAnonymous", forceAnonymous.equals("1"));
		}

		return info;
	}

	/**
	 * 认证方法
	 */
	public int authenticate(Bundle info)
	{
		// Send authentication request, get a response string.
		String recvData = doRequestAuth(mAuthUrl, info);

		// Get return data from server.
		if (recvData == null)
		{
			// parseResult is skipped, so the next auth type, message and other fields keep
			// whatever the previous reply set, and the SMS check below sees that older value.
			mResult = RESULT_NETWORK_ERROR;
		} else
		{
			parseResult(recvData);
		}

		// When the server asks for an SMS step next, SmsAuth.setPhoneNumAndCountdown is handed
		// this instance before the result is returned.
		int nextAuthType = getNextAuthType();
		if ((nextAuthType == Authentication.AUTH_SMS) || (nextAuthType == Authentication.AUTH_REGET_SMS))
		{
			SmsAuth.setPhoneNumAndCountdown(this);
		}

		return mResult;
	}

	public final void cancel()
	{
		// The logout reply is ignored and network errors are only logged, so cancel never reports
		// failure.
		final String url = mAuthUrl + LOGOUT_URL;
		HttpConnect httpConn = new HttpConnect();
		try
		{
			httpConn.requestStringWithURL(url, null);
		} catch (Exception e)
		{
			Log.warn(TAG, "Network exception.", e);
		}

		return;
	}

	/**
	 * Must return the raw reply text, or null on failure, which authenticate turns into
	 * RESULT_NETWORK_ERROR.
	 */
	protected abstract String doRequestAuth(String baseUrl, Bundle info);

	protected void parseResult(String xml)
	{
		Log.info(TAG, "xml: " + xml);

		try
		{
			@SuppressWarnings("unchecked")
			Map<String, Object> authResult = (Map<String, Object>) XmlReader.parse(xml);
			if (authResult == null)
			{
				throw new InvalidFormatException();
			}

			// Only the "Auth" dictionary is read. If it is missing, or Result is missing or not
			// numeric, the catch blocks set RESULT_INVALID_FORMAT, because Integer.parseInt(null)
			// also throws NumberFormatException.
			authResult = (Map<String, Object>) authResult.get("Auth");
			if (authResult == null)
			{
				throw new InvalidFormatException();
			}

			// 1. get result
			mResult = Integer.parseInt((String) authResult.get("Result"));
			// 2. get message
			if (authResult.containsKey("Note"))
			{
				mMessage = (String) authResult.get("Note");
				Log.debug(TAG, "errorCodeString: " + mMessage);
			} else
			{
				// Set to an empty string rather than left over from an earlier reply.
				mMessage = "";
			}
			// 3. get current auth type
			if (authResult.containsKey("CurAuth"))
			{
				mAuthType = Integer.parseInt((String) authResult.get("CurAuth"));
			}
			// Reset before reading, so a reply without NextAuth yields -1 (the AUTH_DUMMY value).
			// SmsIsStillValid and ChallengeMsg get no such reset and keep their old values when
			// absent.
			mNextAuthType = -1;
			// 4. get next auth type
			if (authResult.containsKey("NextAuth"))
			{
				mNextAuthType = Integer.parseInt((String) authResult.get("NextAuth"));
			}

			if (authResult.containsKey("SmsIsStillValid"))
			{
				mSmsStillValid = authResult.get("SmsIsStillValid").equals("1");
			}

			if (authResult.containsKey("ChallengeMsg"))
			{
				mChallenge = (String) authResult.get("ChallengeMsg");
			}

			Log.info(TAG, "CUR_AUTH_TYPE = " + mAuthType + "| NEXT_AUTH_TYPE " + mNextAuthType);

			// Reached only when every base field parsed without an exception. The subclass hook
			// gets the raw XML and may overwrite mResult and mMessage.
			parseSubResult(xml);

		} catch (NumberFormatException e)
		{
			Log.warn(TAG, "Invalid result field.", e);
			mResult = RESULT_INVALID_FORMAT;
		} catch (InvalidFormatException e)
		{
			Log.warn(TAG, "Invalid result field.", e);
			mResult = RESULT_INVALID_FORMAT;
		}

		return;
	}

	protected void parseSubResult(String xml)
	{
		return;
	}

	protected final String getUrlSuffix()
	{
		// With mobile ID m and SDK version v this gives
		// "?type=cs&dev=android-phone&emm=sdk&mobileid=m&ver=v", which subclasses append after
		// their path.
		String formatString = "?type=cs&dev=android-phone&emm=sdk&mobileid=%s&ver=%s";
		String mobileid = DeviceIDManger.getInstance().getMobileId();
		String ver = GarsadexAuth.getInstance().vpnGetSdkVersion();
		return String.format(formatString, mobileid, ver);
	}

	protected static String getAuthPorperty(String key)
	{
		return sAuthPorperty.get(key);
	}

	/**
	 * Lets a missing dictionary share the RESULT_INVALID_FORMAT branch with a bad number.
	 */
	private class InvalidFormatException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public InvalidFormatException()
		{
			super();
		}
	}
}
