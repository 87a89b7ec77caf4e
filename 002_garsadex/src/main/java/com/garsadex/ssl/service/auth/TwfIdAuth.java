/*
 * Authenticates with a session id: it decrypts the caller's twfid, posts it to the login path on
 * the given server, and returns the raw response text.
 */
package com.garsadex.ssl.service.auth;

import android.os.Bundle;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.rdp.utils.crypto.Crypto;
import com.garsadex.ssl.service.utils.network.HttpConnect;

import java.util.HashMap;
import java.util.Map;

public class TwfIdAuth extends Authentication
{

	private static final String TAG = "TwfidAuth";
	private static final String AUTH_URL = "/por/login_sid.csp";
	

	public TwfIdAuth()
	{
		super(16);
	}

	/*
	 * Return the http response from server.
	 */
	@Override
	protected String doRequestAuth(String address, Bundle args)
	{
		// The suffix comes from the inherited getUrlSuffix and goes after the fixed login path.
		String url = address + AUTH_URL + this.getUrlSuffix();
		Log.debug(TAG, "L3VPN TwfidAuth doRequestAuth URL:" + url);

		Map<String, String> map = new HashMap<String, String>();

		// The bundle holds the twfid encrypted, and only the decrypted value is sent.
		String twfid =  new Crypto("CRYPTO_KEY_PLACEHOLDER").decrypt(args.getString("twfid"));
		map.put("twfid", twfid);
		
		HttpConnect conn = new HttpConnect();
		String data = null;
		try
		{
			data = conn.requestStringWithURL(url, map);
		}
		catch (Exception e)
		{
			// Any request failure is logged, and null is returned instead of a response.
			Log.warn(TAG, "Network exception.", e);
		}
		return data;
	}
}
