/*
 * Handles token login: it posts the Bundle's "token" value as svpn_inputtoken to the login
 * endpoint using the auth cipher suite. It returns the raw response body, or null when the request
 * throws. The superclass receives auth type 7.
 */
package com.garsadex.ssl.service.auth;

import android.os.Bundle;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.utils.network.HttpConnect;

import java.util.HashMap;
import java.util.Map;

public class TokenAuth extends Authentication {
	private static final String TAG = TokenAuth.class.getSimpleName();
	private static final String AUTH_URL = "/por/login_token.csp";

	public TokenAuth() {
		super(7);
	}

	@Override
	protected String doRequestAuth(String url, Bundle data) {
		url = url + AUTH_URL + getUrlSuffix();

		Map<String, String> params = new HashMap<String, String>();
		// A missing "token" key puts a null value into the parameter map.
		params.put("svpn_inputtoken", data.getString("token"));

		SystemConfiguration conf = SystemConfiguration.getInstance();
		String cipherSuite = conf.getAuthCipher();

		HttpConnect conn = new HttpConnect();

		String result = null;
		try {
			result = conn.requestStringWithURL(url, params, "POST", cipherSuite);
		} catch (Exception e) {
			Log.warn(TAG, "Network exception.", e);
			return null;
		}

		return result;
	}

}
