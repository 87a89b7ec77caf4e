/*
 * Performs certificate login. An inner helper reads the TWFID cookie, takes the certificate file
 * name and password from the Bundle, and lets the native certHttpRequst call the cert login URL.
 * The raw HTTP text goes through HttpHeadReader, and the resulting XML returns to the base
 * authenticate for parsing. A null at any stage becomes a network error there.
 */
package com.garsadex.ssl.service.auth;

import android.os.Bundle;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.utils.network.HttpConnect;
import com.garsadex.ssl.service.utils.network.HttpHeadReader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * 证书认证方式
 */
public class CertAuth extends Authentication
{
	private static final String TAG = CertAuth.class.getSimpleName();

	private static final String AUTH_URL = "/por/login_cert.csp";

	/**
	 * constructor
	 */
	public CertAuth()
	{
		super(Authentication.AUTH_CERT);
	}

	/**
	 * 发送证书认证
	 */
	@Override
	protected String doRequestAuth(String baseUrl, Bundle info)
	{
		// A new helper is created per call and holds no fields of its own. As an inner class it
		// reaches getUrlSuffix and AUTH_URL.
		return new CertAuth22().doRequestAuth(baseUrl, info);
	}

	private class CertAuth22
	{
		public String doRequestAuth(String baseUrl, Bundle info)
		{
			HttpConnect httpConn = new HttpConnect();
			String cookies = httpConn.getCookie(baseUrl, "TWFID");
			// With no session cookie an empty string is sent; otherwise the value is sent as
			// "TWFID=value".
			if (cookies == null)
			{
				cookies = "";
			} else
			{
				cookies = "TWFID=" + cookies;
			}

			// The caller must set "fileName" and "certPasswd"; a missing key yields null, which is
			// passed unchanged to the native call.
			String fileName = info.getString("fileName");
			String password = info.getString("certPasswd");

			final String url = baseUrl + AUTH_URL + getUrlSuffix();
			String httpString = null;

			Log.debug("SESSION", url);

			httpString = certHttpRequst(url, cookies, fileName, password);

			// The native method signals failure with null.
			if (httpString == null)
			{
				Log.error(TAG, "JNI doCertAuth failed!");
				return null;
			}

			try
			{
				HttpHeadReader httpReader = new HttpHeadReader();
				String xmlData = httpReader.parseHttpHeader(httpString);
				// A null from the header reader and an IOException both give null, so authenticate
				// sets RESULT_NETWORK_ERROR.
				if (xmlData != null)
				{
					return xmlData;
				} else
				{
					Log.error(TAG, "Parse HTTP header failed!");
					return null;
				}
			} catch (IOException e)
			{
				Log.error(TAG, "Parse HTTP header failed!");
				return null;
			}
		}

		private String parseHttpHeader(String httpString) throws IOException
		{
			BufferedReader stringReader = new BufferedReader(new StringReader(httpString));
			String line;
			int respondCode = 0;
			String rawCookie = null;

			while ((line = stringReader.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith("HTTP/1.1"))
				{
					String[] tok = line.split("\\s+");
					respondCode = Integer.parseInt(tok[1]);
				} else if (line.startsWith("Set-Cookie: "))
				{
					String[] tok = line.split(": ");
					rawCookie = tok[1];
				} else if (line.equals(""))
				{
					break;
				}
			}

			if (respondCode != 200)
			{
				Log.error(TAG, "HTTPS request failed, respond code: " + respondCode);
				return null;
			}

			// Parse cookie
			if (rawCookie != null)
			{
				HttpConnect httpConn = new HttpConnect();
				// the attributes after the cookie pair (path, domain...) are no cookies
				String cookieParts[] = { rawCookie.split(";\\s*")[0] };
				String url = (String) SettingManager.getInstance().getGlobalValue("global_host");
				for (String part : cookieParts)
				{
					String[] tok = part.split("=");
					if (tok.length == 2)
					{
						Log.debug(TAG, "Set cookie: key=" + tok[0]);
						httpConn.setCookie(url, tok[0], tok[1]);
					}
				}
			}

			StringBuilder sBuffer = new StringBuilder();
			char[] buf = new char[2048];
			int ret;

			while ((ret = stringReader.read(buf, 0, 2048)) != -1)
			{
				sBuffer.append(buf, 0, ret);
			}

			return sBuffer.toString();
		}

		private native String certHttpRequst(String url, String cookie, String filename, String password);
	}

	@SuppressWarnings("unused")
	private SSLContext getSSLContext(String fileName)
	{
		try
		{
			FileInputStream fis = new FileInputStream(fileName);
			KeyStore kks = KeyStore.getInstance("PKCS12");
			kks.load(fis, "".toCharArray());
			fis.close();

			KeyManagerFactory km = KeyManagerFactory.getInstance("X509");
			km.init(kks, "".toCharArray());
			SSLContext sc = SSLContext.getInstance("TLS");
			// Default trust managers verify the server certificate.
			sc.init(km.getKeyManagers(), null, new SecureRandom());

			return sc;
		} catch (Exception e)
		{
			Log.error(TAG, "Cannot generate SSL context.", e);
			return null;
		}
	}
}
