/*
 * Answers a RADIUS challenge step. The user's reply from the Bundle key "challenge" is POSTed as
 * svpn_inputradius to the radius login URL with the configured auth cipher suite, and the raw
 * reply goes to the base parser.
 */
package com.garsadex.ssl.service.auth;

import android.os.Bundle;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.utils.network.HttpConnect;

import java.util.HashMap;
import java.util.Map;

public class ChallengeAuth extends Authentication
{
	private static final String TAG = ChallengeAuth.class.getSimpleName();

	private static final String AUTH_URL = "/por/login_radius.csp";

	public ChallengeAuth()
	{
		super(Authentication.AUTH_RADIUS);
	}

	@Override
	protected String doRequestAuth(String baseUrl, Bundle info)
	{
		final String url = baseUrl + AUTH_URL + getUrlSuffix();
		String recvData = null; // HTTP receive data

		// HTTP message body.
		Map<String, String> params = new HashMap<String, String>();
		params.put("svpn_inputradius", info.getString("challenge"));

		SystemConfiguration conf = SystemConfiguration.getInstance();
		String cipherSuite = conf.getAuthCipher();

		HttpConnect httpConn = new HttpConnect();

		try
		{
			recvData = httpConn.requestStringWithURL(url, params, "POST", cipherSuite);
		} catch (Exception e)
		{
			Log.warn(TAG, "Network exception.", e);
			// A network exception returns null, which authenticate reports as
			// RESULT_NETWORK_ERROR.
			return null;
		}

		return recvData;
	}
}
