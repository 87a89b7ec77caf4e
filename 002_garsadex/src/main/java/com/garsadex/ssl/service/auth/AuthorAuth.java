/*
 * Sends authorization checks to the gateway. Each request is a plist holding the mobile ID,
 * current rank, user name, device name and a random code; it is encrypted natively and POSTed with
 * the configured auth cipher suite. doRequestAuth serves the normal authenticate step, whose reply
 * carries an encrypted AuthInfo that parseSubResult decrypts. timerCheck sends the same request to
 * the check URL and decrypts the whole reply, and both paths end in parseAuthInfoResult.
 */
package com.garsadex.ssl.service.auth;

import android.os.Bundle;
import android.text.TextUtils;

import com.garsadex.ssl.common.DeviceIDManger;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.utils.logger.Log;
import com.garsadex.ssl.service.utils.xml.XmlReader;

import java.util.HashMap;
import java.util.Map;

/**
 * 授权认证
 */
public final class AuthorAuth extends Authentication
{
	public static final String TAG = "AuthorizationAuth";

	public static final String AUTH_URL = "/por/emm_auth.csp";
	public static final String AUTHOR_CHECK_URL = "/por/check_emm.csp";
	public static final String KEY_VER = "2";
	private static final String AUTHOR_REQ_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<plist version=\"1.0\">\n" + "<dict>\n" + "<key>mobileid</key>\n" + "<string>%s</string>\n"
			+ "<key>auth_rank</key>\n" + "<integer>%d</integer>\n" + "<key>user_name</key>\n"
			+ "<string>%s</string>\n" + "<key>dev_name</key>\n" + "<string>%s</string>\n" + "<key>random</key>\n"
			+ "<integer>%d</integer>\n" + "</dict></plist>";

	@Override
	protected String doRequestAuth(String baseUrl, Bundle info)
	{
		final String url = baseUrl + AUTH_URL + getUrlSuffix();
		String recvData = null;
		Map<String, String> params = new HashMap<String, String>();
		params.put("key_ver", KEY_VER);

		String reqxml = formatAuthorReqXml();
		// Rebuilt on every call; formatAuthorReqXml records the random and rank it put into this
		// request.
		String enCryptoReqXml = AuthNativesManager.getInstance().nEncryptoData(reqxml);
		params.put("auth_info", enCryptoReqXml);

		SystemConfiguration conf = SystemConfiguration.getInstance();
		String cipherSuite = conf.getAuthCipher();

		try
		{
			// On an exception null is returned, which the base authenticate reports as
			// RESULT_NETWORK_ERROR.
			recvData = AuthNativesManager.getInstance().nRequetAuthorCheck(url, params, "POST", cipherSuite);
		} catch (Exception e)
		{
			Log.warn(TAG, "Network exception.", e);
		}

		return recvData;
	}

	public AuthorManager.AuthorResult timerCheck()
	{
		final String url = getBaseUrl() + AUTHOR_CHECK_URL + getUrlSuffix();
		String recvData = null;

		Map<String, String> params = new HashMap<String, String>();
		params.put("key_ver", KEY_VER);

		String reqxml = formatAuthorReqXml();
		String enCryptoReqXml = AuthNativesManager.getInstance().nEncryptoData(reqxml);
		params.put("auth_info", enCryptoReqXml);

		SystemConfiguration conf = SystemConfiguration.getInstance();
		String cipherSuite = conf.getAuthCipher();

		try
		{
			recvData = AuthNativesManager.getInstance().nRequetAuthorCheck(url, params, "POST", cipherSuite);
		} catch (Exception e)
		{
			Log.warn(TAG, "Network exception.", e);
			// A network failure gives ret -4 with interval and rank -1. Unlike the parse path, it
			// leaves the result held by AuthorManager unchanged.
			return new AuthorManager.AuthorResult(-4, -1, -1);
		}

		// Get return data from server.
		String deCtyptoAuthInfo = AuthNativesManager.getInstance().nDecryptoData(recvData);

		AuthorManager.AuthorResult authorResult = parseAuthInfoResult(deCtyptoAuthInfo);

		return authorResult;
	}

	@Override
	protected void parseSubResult(String xml)
	{
		try
		{
			@SuppressWarnings("unchecked")
			Map<String, Object> authResult = (Map<String, Object>) XmlReader.parse(xml);
			checkNullThrow(authResult);
			authResult = (Map<String, Object>) authResult.get("Auth");
			checkNullThrow(authResult);

			String authinfo = (String) authResult.get("AuthInfo");
			String deCtyptoAuthInfo = "";

			if (!TextUtils.isEmpty(authinfo))
			{
				deCtyptoAuthInfo = AuthNativesManager.getInstance().nDecryptoData(authinfo);
			}

			AuthorManager.AuthorResult authorResult = parseAuthInfoResult(deCtyptoAuthInfo);

			// Only a negative ret overrides the base parse, setting RESULT_FAILED and a message
			// looked up from the code. Exceptions are only logged and leave the base result as it
			// was.
			if (authorResult.mRet < 0)
			{
				mResult = RESULT_FAILED;
				mMessage = AuthorManager.getInstance().getAuthorErrorString(authorResult.mRet);
			}
		} catch (Exception e)
		{
			Log.error(TAG, e.getMessage());
		}
	}

	public AuthorManager.AuthorResult parseAuthInfoResult(String authInfoResult)
	{
		// Any exception, such as a missing field or a node that is not a dictionary, resets ret to
		// -3. Values parsed before the failure keep them, so a valid ret and interval with no rank
		// give (-3, interval, -1).
		int ret = -3, interval = -1, rank = -1, random = 0;// Invalid number;

		try
		{
			@SuppressWarnings("unchecked")
			Map<String, Object> authMap = (Map<String, Object>) XmlReader.parse(authInfoResult);

			checkNullThrow(authMap);

			Map<String, Object> authReslutMap = (Map<String, Object>) authMap.get("auth");

			checkNullThrow(authReslutMap);

			// 1. get result
			ret = Integer.parseInt((String) authReslutMap.get("ret"));
			// 2. get interval
			// 3. get current auth rank.
			// 4. get random num.
			interval = Integer.parseInt((String) authReslutMap.get("interval"));
			rank = Integer.parseInt((String) authReslutMap.get("rank"));
			random = Integer.parseInt((String) authReslutMap.get("random"));

			// The value returned by doParamCheck, given the echoed random and rank, replaces the
			// server's ret.
			ret = AuthorManager.getInstance().doParamCheck(new AuthorManager.ParamCheck(random, rank), ret);

		} catch (Exception e)
		{
			ret = -3;
			Log.error(TAG, e.getMessage());
		}

		AuthorManager.AuthorResult rAuthorResult = new AuthorManager.AuthorResult(ret, interval, rank);

		// Stored on every call, failures included.
		AuthorManager.getInstance().setAuthorizationResult(rAuthorResult);

		return rAuthorResult;
	}

	private String formatAuthorReqXml()
	{
		String mobileId = DeviceIDManger.getInstance().getMobileId();
		int rank = AuthorManager.getInstance().getAuthorRank();
		String userName = AuthorManager.getInstance().mAuthorUserName;
		String deviceName = DeviceIDManger.getInstance().getDeviceName();
		int random = DeviceIDManger.getInstance().getRandCode();

		// String.format would print a null user name as the text "null".
		if (userName == null)
		{
			userName = "";
		}

		String reqXml = String.format(AUTHOR_REQ_XML, mobileId, rank, userName, deviceName, random);

		// Each request overwrites the previously recorded random and rank pair.
		AuthorManager.getInstance().mParamCheck.setCheckInfo(random, rank);

		return reqXml;
	}

	private static class ObjectNullException extends Exception
	{
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Turns a missing XML node into an exception that the callers' catch blocks handle like a
	 * parse error.
	 */
	private void checkNullThrow(Object object) throws ObjectNullException
	{
		if (object == null)
		{
			throw new ObjectNullException();
		}
	}

	public AuthorAuth()
	{
		super(AUTH_AUTHORIZATION);
	}
}
