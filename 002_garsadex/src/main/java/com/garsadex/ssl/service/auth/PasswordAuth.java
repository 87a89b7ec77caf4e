/*
 * Handles password login. doRequestAuth posts the user name, the password and the picture-code
 * answer taken from the Bundle, and returns the raw response or null on a network failure.
 * getChecksumByteArray downloads the picture-code image and getChecksumDrawable decodes it. The
 * code typed from that image is sent as graphicChecksum.
 */
package com.garsadex.ssl.service.auth;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.utils.network.HttpConnect;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Auth Type:1 Password Authentication.
 */
public class PasswordAuth extends Authentication {
	private static final String TAG = "PasswordAuth";
	private static final String AUTH_URL = "/por/login_psw.csp";
	private static final String CHECKSUM_URL = "/por/rand_code.csp";

	public PasswordAuth() {
		super(1);
	}

	@Override
	protected String doRequestAuth(String baseUrl, Bundle data) {
		// Builds on the baseUrl argument, whereas the image fetch uses getBaseUrl().
		String url = baseUrl + AUTH_URL + getUrlSuffix();
		String userName = data.getString("userName");
		String password = data.getString("password");
		// Missing Bundle keys yield null values, which are still placed in the parameter map.
		String graphicChecksum = data.getString("graphicChecksum");

		Map<String, String> params = new HashMap<String, String>();
		params.put("svpn_name", userName);
		params.put("svpn_password", password);
		params.put("svpn_rand_code", graphicChecksum);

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

	public Drawable getChecksumDrawable() {
		byte[] checksumData = getChecksumByteArray();
		if (checksumData == null)
			return null;
		ByteArrayInputStream stream = new ByteArrayInputStream(checksumData);
		// Drawable.createFromStream returns null if the bytes are not a decodable image.
		return Drawable.createFromStream(stream, "rand_code");
	}

	public byte[] getChecksumByteArray() {
		String url = getBaseUrl() + CHECKSUM_URL + getUrlSuffix();

		HttpConnect conn = new HttpConnect();

		byte[] stream = null;
		try {
			// A plain GET with no cipher suite argument, unlike the login POST.
			stream = conn.requestWithURL(url, null, "GET");
		} catch (Exception e) {
			Log.warn(TAG, "Network exception.", e);
			return null;
		}

		if (stream != null)
			return stream;
		else
			return null;
	}

}
