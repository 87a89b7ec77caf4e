/*
 * Handles SMS login. doRequestAuth posts the SMS code. regetSmsCode asks the server to resend it,
 * rescrapes the phone number and countdown from the SMS page, and then parses the server's reply
 * as an integer status. The scraped values sit in the inherited static sAuthPorperty map, so every
 * instance shares them and getPhoneNum and getCountNum can read them statically.
 */
package com.garsadex.ssl.service.auth;

import android.os.Bundle;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.utils.network.HttpConnect;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class SmsAuth extends Authentication {
	private static final String TAG = SmsAuth.class.getSimpleName();
	private static final String AUTH_URL = "/por/login_sms1.csp";
	private static final String REGET_URL = "/por/post_sms.csp";
	private static final String SMS_URL = "/por/login_sms.csp";
	/**
	 * Negative codes are produced locally for a request exception or unparsable reply; other
	 * values are whatever integer the server text holds.
	 */
	public static final int REGET_RET_NETWORK = -1;
	public static final int REGET_RET_INVALID = -2;
	public static final int REGET_RET_OK = 0;
	public static final int REGET_RET_FAILED = 1;
	public static final int REGET_RET_CRITICAL = 2;

	public SmsAuth() {
		super(2);
	}

	@Override
	protected String doRequestAuth(String url, Bundle data) {
		url = url + AUTH_URL + getUrlSuffix();
		String smsCode = data.getString("smsCode");

		Map<String, String> params = new HashMap<String, String>();
		params.put("svpn_inputsms", smsCode);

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

	public int regetSmsCode() {
		String url = getBaseUrl() + REGET_URL + getUrlSuffix();
		String result = null;

		HttpConnect conn = new HttpConnect();
		try {
			result = conn.requestStringWithURL(url, null);
		} catch (Exception e) {
			Log.warn(TAG, "Network exception.", e);
			return REGET_RET_NETWORK;
		}

		// The page refresh runs before the reply is checked and its result is ignored, so if it
		// fails the stored phone number and countdown keep their earlier values.
		setPhoneNumAndCountdown(this);
		
		try {
			// Whitespace is trimmed first, so a reply of " 0\n" parses to REGET_RET_OK.
			return Integer.parseInt(result.trim());
		} catch (NumberFormatException e) {
			return REGET_RET_INVALID;
		}

	}

	/*
	 * Fetches the SMS login page and saves the countdown time and phone number found in it.
	 */
	public static int setPhoneNumAndCountdown(Authentication auth){
		// No getUrlSuffix() is appended here, unlike the other requests.
		String url = auth.getBaseUrl() + SMS_URL;
		InputStream is = null;
		
		HttpConnect conn = new HttpConnect();
		String result=null;
		try {
			result = conn.requestStringWithURL(url, null);
			if(result==null || "".equals(result)){
				// Returns -1 for an empty page, a request exception, an I/O error or a matching
				// line with no quoted value; otherwise 0, even if neither value was found.
				return -1;
			}
		} catch (Exception e) {
			Log.warn(TAG, "Network exception.", e);
			e.printStackTrace();
			return -1;
		} 
		is = new ByteArrayInputStream(result.getBytes());
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
		String line = null;
		try {
			while((line = bufferedReader.readLine())!=null){
				// The value is the text between the first pair of double quotes: var g_DisableTime
				// = "60"; splits into three parts and stores "60".
				if(line.contains("g_DisableTime") && line.contains("var")){
					String[] countDownArray = line.split("\"");
					if(countDownArray.length<2){
						// Returning early keeps values already saved from earlier lines and skips
						// any later ones.
						return -1;
					}
					String countdown = countDownArray[1];
					saveCountNum(countdown);
					
				}else if(line.contains("phone ") && line.contains("var")){
					
					String[] phoneArray = line.split("\"");
					if(phoneArray.length<2){
						return -1;
					}
					String phoneNum = phoneArray[1];
					savePhoneNum(phoneNum);
					
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		
		return 0;
	}
	
	protected static void savePhoneNum(String phoneNum){
		sAuthPorperty.put("AUTH.SMSAUTH.PHONENUM", phoneNum);
	}
	
	/**
	 * Stores the countdown string despite the parameter name.
	 */
	protected static void saveCountNum(String phoneNum){
		sAuthPorperty.put("AUTH.SMSAUTH.COUNTHUM", phoneNum);
	}
	
	public static String getPhoneNum() {
		return sAuthPorperty.get("AUTH.SMSAUTH.PHONENUM");
	}

	
	public static String getCountNum() {
		return sAuthPorperty.get("AUTH.SMSAUTH.COUNTHUM");
	}

}
