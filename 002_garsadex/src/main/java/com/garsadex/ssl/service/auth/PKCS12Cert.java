/*
 * Wraps a PKCS#12 certificate file through a native library. The constructors only record the
 * source path, its password and the context. save() has native code copy the certificate to a new
 * path under a new password, then reads the subject from the source file. That subject is what
 * getSubject() and getCertUserName() return. getCryptKey() is static and reads the context from
 * the most recently built instance.
 */
package com.garsadex.ssl.service.auth;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.garsadex.bugreport.logger.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

public class PKCS12Cert {

	static {
		// Runs once when the class is initialised, before any native method is called; dumpCert
		// and getCertSubject are resolved from this library, and a missing library raises
		// UnsatisfiedLinkError at that point.
		System.loadLibrary("pkcs12cert");
	}

	private static final String TAG = PKCS12Cert.class.getSimpleName();

	/**
	 * Static, so every constructor overwrites it for the whole class; getCryptKey depends on it,
	 * so at least one instance must be created before that call or it fails on a null context.
	 */
	private static Context mContext;
	private KeyStore mKeyStore;
	/**
	 * Source path and password are kept only so save() can hand them to the native calls.
	 */
	private String mOriPath;
	private String mOriPwd;
	private String mUserName;

	/**
	 * Class-wide charset settings, changed only through setCertCharset; the defaults describe an
	 * external CA using UTF-8.
	 */
	private static boolean msIsInternalCA = false;
	private static String msCertCharset = "UTF-8";

	private Map<String, String> mSubjectMap = null;

	public static class X509Exception extends Exception {

	}

	/** Certificate already exists. */
	public static class CertExistException extends Exception {

	}

	public PKCS12Cert(Context context, File certFilePath)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException, X509Exception {
		// Delegates with an empty password for certificates that have none.
		this(context, certFilePath, "");
	}

	public PKCS12Cert(Context context, File certFilePath, String password)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException, X509Exception {
		// The file is not opened here; only its absolute path is stored, so a missing or
		// unreadable file is not noticed until save runs.
		mContext = context;
		mOriPath = certFilePath.getAbsolutePath();
		mOriPwd = password;
	}

	public void save(File certSavePath) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		// Writes the copy with an empty password.
		save(certSavePath, "");
	}

	public void save(File certSavePath, String password)
			throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException {
		String workPath = certSavePath.getAbsolutePath();
		// Only a native return of exactly 1 counts as failure; any other value is taken as
		// success.
		int ret = dumpCert(mOriPath, workPath, mOriPwd, password);

		if (ret == 1)
			throw new IOException();

		// The subject comes from the original file with the original password, not from the saved
		// copy, and mUserName stays null until save completes.
		mUserName = getCertSubject(mOriPath, mOriPwd);
		Log.info(TAG, "Stored PKCS12 certificate: " + certSavePath.getName());
	}

	/**
	 * Returns the same value as getCertUserName; null before a successful save.
	 */
	public String getSubject() {
		return this.mUserName;
	}

	public String getCertUserName() {
		return this.mUserName;
	}

	public Map<String, String> getSubjectMap() {
		return null;
	}

	private static Map<String, String> parseRFC1779(String subject) {

		StringBuilder sb = new StringBuilder(64);
		char[] chars = subject.toCharArray();
		final Map<String, String> map = new HashMap<String, String>();
		boolean inQuoteMode = false;

		try {
			int idx = 0;

			while (idx < chars.length) {

				// parse key field
				sb.setLength(0);

				String key = null;

				while (idx < chars.length) {

					char ch = chars[idx++];

					if (ch == '=') {
						key = sb.toString().trim();
						break;
					}

					sb.append(ch);
				}

				if (key == null || key.equals("")) {
					break;
				}

				// parse value field
				{

					sb.setLength(0);

					boolean endOfValue = false;
					inQuoteMode = false;

					while (idx < chars.length && !endOfValue) {

						char ch = chars[idx++];

						switch (ch) {
						case '"':
							inQuoteMode = !inQuoteMode;
							Log.debug(TAG, "inQuoteMode = " + inQuoteMode);
							break;
						case ',':
						case ';':
							if (!inQuoteMode) {
								endOfValue = true;
								break;
							}
							sb.append(ch);
							break;
						case '\\': // jump '\'
							ch = chars[idx++];
							sb.append(ch);
							break;
						case '#':
							if (!inQuoteMode) {
								ch = chars[idx++];
								String tmpStr = new String() + ch
										+ chars[idx++];

								sb.append((char) Integer.parseInt(tmpStr, 16));
								break;
							}
						default:
							sb.append(ch);
							break;
						}
					}

					String ret = transcodeValue(sb.toString());

					map.put(key, ret);
					Log.debug(TAG,
							String.format("Parse => key:%s, value:%s", key, ret));
				}
			}
		} catch (Exception e) {
			Log.error(TAG, String.format("Invalid RFC1779 string: %s", subject),
					e);
			return null;
		}
		return map;
	}

	private static String transcodeValue(String val) {

		try {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

				if (msIsInternalCA) {
					return new String(val.getBytes("ISO-8859-1"), "UTF-8");
				} else {
					if (msCertCharset.equals("UTF-8")) {
						return val;
					}

					return new String(val.getBytes("ISO-8859-1"), msCertCharset);
				}

			} else {
				return new String(val.getBytes(), msCertCharset);
			}

		} catch (UnsupportedEncodingException ex) {
			Log.warn(TAG, String.format(
					"Unreconized charset: %s (val: %s)\n", msCertCharset, val),
					ex);
		}
		return val;
	}

	public static void setCertCharset(String certCharset, boolean isInternalCA) {
		// An internal CA forces UTF-8 and ignores the argument: ("GBK", true) stores UTF-8, while
		// ("GBK", false) stores GBK.
		msIsInternalCA = isInternalCA;
		msCertCharset = isInternalCA ? "UTF-8" : certCharset;
		Log.info(TAG, String.format("Certificate charset: %s (%s)",
				msCertCharset, msIsInternalCA ? "Internal CA" : "External CA"));
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static String getCryptKey() {
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();

		try {
			// Hashes the device ID's bytes in the platform default charset and writes each byte as
			// two uppercase hex digits, giving 32 characters; for example, byte 0x0A appends "0A".
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] md5value = md.digest(deviceId.getBytes());
			StringBuilder sBuilder = new StringBuilder(32);
			// write out md5 value
			for (byte b : md5value) {
				sBuilder.append(String.format("%02X", b));
			}
			deviceId = sBuilder.toString();
		} catch (NoSuchAlgorithmException e) {
			if (deviceId == null || deviceId.isEmpty()) {
				Log.info(TAG, "Can't generate device's hardware ID.", e);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The fixed fallback means the method never returns null or an empty string.
		if (deviceId == null || deviceId.isEmpty()) {
			deviceId = "sangforsslnetwork";
		}
		return deviceId;
	}

	private native int dumpCert(String srcPath, String dstPath,
			String srcPassword, String dstPassword);

	private native String getCertSubject(String certPath, String password);

}
