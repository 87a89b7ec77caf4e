package com.garsadex.ssl.service.utils.network;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.https.CertType;
import com.garsadex.ssl.service.https.CertificateVerifier;
import com.garsadex.ssl.service.https.FileInfo;
import com.garsadex.ssl.service.https.HttpRequest;
import com.garsadex.ssl.service.https.SFException;
import com.garsadex.ssl.service.https.SSLSession;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Holds the settings for each request, while cookies are held in a static list shared by all
 * instances. Configuration values are read once, in the constructor.
 */
public class HttpConnect
{
    /**
     * 可信任的证书管理器
     *
     */
    public static class TrustAnyTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException {
        }

        @Override
        public void checkServerTrusted( X509Certificate[] chain, String authType ) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[] {};
        }
    }

    /**
     * 可信任的HostName校验器
     *
     */
    public static class TrustAnyHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify( String hostname, javax.net.ssl.SSLSession session ) {
            return true;
        }
    }

    /**
     * Log标签
     */
    private static final String TAG = "HttpConnect"; //$NON-NLS-1$
    /**
     * Passed unchanged to HttpRequest.setConnectTimeout. setTimeOut keeps this value above zero.
     */
    private int timeOut = 30;
    private boolean isUseCache = true;
    private boolean isDoOutput = true;
    /**
     * One value per header name. Keys are case-sensitive, so "connection" and "Connection" would
     * be two separate entries.
     */
    private Map<String, String> headMap = new HashMap<String, String>();
    private int responseCode = -1;
    protected SSLContext sslContext = null;
    private File uploadFile = null;

    private boolean isAddDevParam = true;

    /**
     * Static, so every instance and initializeCookies read and change the same list. A cookie
     * matches only on an exact lowercase host; path and parent domains are never considered.
     */
    private static List<BasicClientCookie> cookieList = new ArrayList<BasicClientCookie>();

    private static int BUFFER = 4096;
    private static byte[] B_ARRAY = new byte[BUFFER];

    /**
     * When true, each request installs a CertificateVerifier that compares the session's message
     * digest with the one stored in SystemConfiguration.
     */
    private boolean mAntiMITMEnable = false;
    /**
     * 国密模式版本，0表示不启用
     */
    private long mGmVersion = 0;
    /**
     * https连接的加密方式
     */
    private String mCipher = null;
    private List<BasicClientCookie> mCookieList;
    /**
     * Passed to HttpRequest.setKeepAlive on each request. No method shown here changes it.
     */
    private boolean mIsKeepLive = true;

    /**
     * Below Gingerbread, setting http.keepAlive to false changes a process-wide system property,
     * so it affects every connection, not just this instance. The last three lines take a snapshot
     * of the configuration, so later configuration changes do not reach this instance's defaults.
     */
    public HttpConnect() {
        addRequestHeader("User-Agent", "Mozilla/5.0 (Linux; U; Google; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            System.setProperty("http.keepAlive", "false");
            addRequestHeader("connection", "close");
        } else {
            addRequestHeader("connection", "keep-alive");
        }
        this.sslContext = null;
        this.mAntiMITMEnable = SystemConfiguration.getInstance().isAntiMITMOpen();
        this.mGmVersion = SystemConfiguration.getInstance().getGMMode();
        this.mCipher = SystemConfiguration.getInstance().getAuthCipher();
    }

    /**
     * A cookie whose name is "path", in any case, is dropped. No duplicate check is made, so
     * adding the same name and domain twice keeps both, and lookups then find the earlier one.
     */
    public void addCookie(BasicClientCookie cookie) {
        if (cookie.getName().equalsIgnoreCase("path")) {
            return;
        }

        cookieList.add(cookie);
    }

    public void delCookie(BasicClientCookie cookie) {
        cookieList.remove(cookie);
    }

    public List<BasicClientCookie> getAllCookie() {
        return cookieList;
    }

    public String getCookie(String src, String name) {
        if (null == src || null == name) {
            return ""; //$NON-NLS-1$
        }

        URL url = null;
        try {
            url = new URL(src);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return ""; //$NON-NLS-1$
        }
        String domain = url.getHost().toLowerCase();

        String cookieString = ""; //$NON-NLS-1$

        for (BasicClientCookie cookie : cookieList) {
            if (cookie.getDomain().equals(domain) && cookie.getName().equals(name)) {
                cookieString = cookie.getValue();
                break;
            }
        }

        return cookieString;
    }

    public void setCookie(String src, String name, String value) {
        if (null == src || null == name) {
            return;
        }

        if (!src.startsWith("https://") && !src.startsWith("http://")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            src = String.format(Locale.getDefault(), "https://%s", src); //$NON-NLS-1$
        }

        BasicClientCookie cookie = null;
        URL url = null;
        try {
            url = new URL(src);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }

        for (BasicClientCookie tmpCookie : cookieList) {
            if (tmpCookie.getName().equals(name) && tmpCookie.getDomain().equals(url.getHost().toLowerCase())) {
                tmpCookie.setValue(value);
                cookie = tmpCookie;
                break;
            }
        }

        if (null == cookie) {
            cookie = new BasicClientCookie(name, value);
            cookie.setDomain(url.getHost().toLowerCase());
            addCookie(cookie);
        }

    }

    /**
     * Clears the shared list, which removes every cookie for all instances, not just this one.
     */
    public static void initializeCookies() {
        cookieList.clear();
    }

    /**
     * 功能描述：设置SSLContext， 如果为null 将会对连接不做HTTPS验证。
     *
     * @param sslContext
     */
    public void setSSLContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    /**
     * 功能描述：设置超时时间。 默认是30.
     */
    public void setTimeOut(int time) {
        // Zero or negative values are ignored, and the previous timeout stays in place.
        if (time <= 0) {
            return;
        }
        this.timeOut = time;
    }

    public void setDoOutput(boolean isDoOutput) {
        this.isDoOutput = isDoOutput;
    }

    public void setUseCache(boolean isUseCache) {
        this.isUseCache = isUseCache;
    }

    public void setAddDevParam(boolean isAddDevParam) {
        this.isAddDevParam = isAddDevParam;
    }

    public void setUploadFile(File file) {
        uploadFile = file;
    }

    public int getTimeOut() {
        return this.timeOut;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void addRequestHeader(String key, String value) {
        if (null == key) {
            return;
        }
        // HashMap.put would replace the value anyway, so after this step the map holds exactly one
        // entry for the key.
        if (headMap.containsKey(key)) {
            headMap.remove(key);
        }
        headMap.put(key, value);
    }

    /**
     * setRequestProperty replaces any existing value for each stored header. The Cookie header is
     * then added on top from the shared list, so it is always based on the connection's own URL.
     */
    private void applyRequestHeader(HttpURLConnection httpConn) {
        if (null == httpConn) {
            return;
        }
        Set<String> keys = headMap.keySet();
        for (String key : keys) {
            String value = headMap.get(key);
            httpConn.setRequestProperty(key, value);
        }

        applyCookieHeader(httpConn);
    }

    private void applyCookieHeader(HttpURLConnection httpConn) {
        String src = httpConn.getURL().toString();
        String cookies = makeCookiesString(src);
        if (cookies.length() > 0) {
            httpConn.addRequestProperty("Cookie", cookies); //$NON-NLS-1$
        }
    }

    /**
     * Joins name=value pairs with ";" and no space, using every cookie whose domain equals the
     * lowercase host. For example, cookies a=1 and b=2 for host "h" give "a=1;b=2". Returns "" for
     * a null or malformed URL and when no cookie matches.
     */
    private String makeCookiesString(String src) {
        if(src == null) {
            return "";
        }
        URL url = null;
        try {
            url = new URL(src);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return ""; //$NON-NLS-1$
        }
        String domain = url.getHost().toLowerCase();

        StringBuilder sb = new StringBuilder();
        for (BasicClientCookie cookie : cookieList) {
            if (cookie.getDomain().equals(domain)) {
                if (sb.length() > 0) {
                    sb.append(";"); //$NON-NLS-1$
                }
                sb.append(cookie.getName());
                sb.append("="); //$NON-NLS-1$
                sb.append(cookie.getValue());

            }
        }
        return sb.toString();
    }

    /**
     * Each Set-Cookie entry keeps only the text before its first ";". After splitting on "=", an
     * entry is used only when there are exactly two parts. So "k=" (split drops the trailing empty
     * part, leaving one) and "k=a=b" (three parts) are both skipped.
     */
    private void readResponseHeader(HttpURLConnection httpConn) {
        if (null == httpConn) {
            return;
        }
        Map<String, List<String>> fields = httpConn.getHeaderFields();
        List<String> cookies = fields.get("set-cookie"); //$NON-NLS-1$
        String name = null;
        String value = null;

        if (null == cookies) {
            return;
        }
        for (String cookieString : cookies) {
            String cookieParam = cookieString.split(";")[0]; //$NON-NLS-1$
            String[] simgleCookie = cookieParam.split("="); //$NON-NLS-1$
            boolean isFind = false;

            if (simgleCookie.length == 2) {
                name = simgleCookie[0];
                value = simgleCookie[1];
                BasicClientCookie cookie = null;
                for (BasicClientCookie tmpCookie : cookieList) {
                    if (tmpCookie.getName().equals(name)
                            && tmpCookie.getDomain().equals(httpConn.getURL().getHost().toLowerCase())) {
                        // A value of "deleted", in any case, removes the matching stored cookie.
                        // Any other value overwrites the stored value in place.
                        if (value.toLowerCase().equals("deleted")) { //$NON-NLS-1$
                            delCookie(tmpCookie);
                            isFind = true;
                        } else {
                            tmpCookie.setValue(value);
                            cookie = tmpCookie;
                            isFind = true;
                        }
                        // The break is needed because delCookie changes the list during the
                        // for-each loop. Another iteration after a removal would throw
                        // ConcurrentModificationException.
                        break;
                    }
                }
                if (!isFind) {
                    cookie = new BasicClientCookie(name, value);
                    cookie.setDomain(httpConn.getURL().getHost().toLowerCase());
                    addCookie(cookie);
                    // The TWFID copy happens only when MOBILETWFID is added as a new cookie.
                    // Updating an existing MOBILETWFID leaves TWFID as it was.
                    if (name != null && name.equals("MOBILETWFID")) { //$NON-NLS-1$
                        updateTwfidWithMobileTwfid(value);
                    }
                }
            }
        }
    }

    private void updateTwfidWithMobileTwfid(String twfid) {
        String src = (String) SettingManager.getInstance().getGlobalValue("global_host"); //$NON-NLS-1$
        setCookie(src, "TWFID", twfid); //$NON-NLS-1$
    }

    @SuppressWarnings("unused")
    private String getDomainFromURL(String URL) {
        if (null == URL) {
            return null;
        }
        String[] stringList = URL.split("//"); //$NON-NLS-1$
        if (stringList.length <= 1) {
            return null;
        }

        return stringList[1].split("/")[0].split(":")[0]; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * @param map
     * @return StringBuilder
     */
    protected static StringBuilder makeStringBuilder(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        if (null != map) {
            Set<String> keys = map.keySet();
            for (String key : keys) {
                if (sb.length() != 0) {
                    sb.append("&"); //$NON-NLS-1$
                }
                sb.append(key);
                sb.append("="); //$NON-NLS-1$
                if (null == map.get(key)) {
                    sb.append(""); //$NON-NLS-1$
                } else {
                    sb.append(URLEncoder.encode(map.get(key)));
                }
            }
        }

        return sb;
    }

    /**
     * 对字符串进行URL编码
     *
     * @param map
     * @return Map
     */
    protected static Map<String, String> makeUrlEncodeMap(Map<String, String> map) {
        // Encodes values the same way as makeStringBuilder but returns them as a new map for
        // multipart fields. Null values become "" and keys are copied unchanged.
        HashMap<String, String> result = new HashMap<String, String>();

        if (null != map) {
            Set<String> keys = map.keySet();
            for (String key : keys) {

                if (null == map.get(key)) {
                    result.put(key, ""); //$NON-NLS-1$
                } else {
                    result.put(key, URLEncoder.encode(map.get(key)));
                }
            }
        }

        return result;
    }

    /**
     * 功能描述：生成HttpConn， 子类可以在此方法中向HttpConn中添加必要的信息。
     */
    protected HttpURLConnection makeHttpConn(String url, String method, int timeOut, boolean isDoOutput, boolean isUseCache, boolean isHttps) throws Exception {
        // Returns null for a null or empty URL instead of throwing. isHttps must match the URL's
        // scheme, because the cast to HttpsURLConnection fails for a plain http connection.
        if (url == null || url.length() == 0) {
            return null;
        }

        HttpURLConnection httpConn = null;

        if (isHttps) {
            httpConn = (HttpsURLConnection) (new URL(url)).openConnection();
            SSLContext context = this.sslContext;
            if (null == context) {
                // 当 sslContext为空时，表示不验证证书和主机名，信任所有证书
                TrustManager trustManager = new TrustAnyTrustManager();
                context = SSLContext.getInstance("TLS"); //$NON-NLS-1$
                context.init(null, new TrustManager[] { trustManager }, new SecureRandom());
                ((HttpsURLConnection) httpConn).setHostnameVerifier(new TrustAnyHostnameVerifier());
            }
            ((HttpsURLConnection) httpConn).setSSLSocketFactory(context.getSocketFactory());
        } else {
            httpConn = (HttpURLConnection) (new URL(url)).openConnection();
        }

        httpConn.setRequestMethod(method);
        httpConn.setDoOutput(isDoOutput);
        httpConn.setUseCaches(isUseCache);
        httpConn.setConnectTimeout(timeOut);
        httpConn.setReadTimeout(timeOut);
        // Connections from this method do not follow redirects themselves, unlike the HttpRequest
        // path, which calls setFollowRedirects(true).
        httpConn.setInstanceFollowRedirects(false);

        return httpConn;
    }

    /**
     * POST方式 向url上传参数，返回上传的response结果
     *
     * @param url
     * @param params
     * @return String
     * @throws SFException
     */
    public String requestStringWithURL(String url, Map<String, String> params) throws SFException {
        // A POST with no cipher and GM version 0. Zero means setGMVersion is never called on the
        // request.
        return requestStringWithURL(url, params, "POST", null, 0); //$NON-NLS-1$
    }

    /**
     * @param url
     * @param params
     * @param type
     * @return String
     * @throws SFException
     */
    public String requestStringWithURL(String url, Map<String, String> params, String type) throws SFException {
        return requestStringWithURL(url, params, type, null, 0);
    }

    /**
     * @param url
     * @param params
     * @param type
     * @param cipher
     * @return String
     * @throws SFException
     */
    public String requestStringWithURL(String url, Map<String, String> params, String type, String cipher) throws SFException {
        // Reads the GM mode again on each call instead of using the mGmVersion snapshot from the
        // constructor.
        long gmVersion = SystemConfiguration.getInstance().getGMMode();
        return requestStringWithURL(url, params, type, cipher, gmVersion);
    }

    /**
     * @param url
     * @param params
     * @param type
     * @param cipher
     * @return String
     * @throws SFException
     */
    @SuppressLint("NewApi")
    public String requestStringWithURL(String url, Map<String, String> params, String type, String cipher, long gmVersion) throws SFException {
        // Delegates with no client certificate file, so the main method takes its file == null
        // branch.
        return requestStringWithURL(url, params, type, null, null, CertType.CERT_TYPE_NONE, cipher, gmVersion, null);
    }

    /**
     * 加密socket管架构下的访问，支持双证书
     * @param url
     * @param params
     * @param type
     * @param file
     * @param psw
     * @param certType
     * @param cipher
     * @param gmVersion
     * @param algor
     * @return
     * @throws SFException
     */
    public String requestStringWithURL(String url, Map<String, String> params, String type, String file, String psw, CertType certType, String cipher, long gmVersion, String algor)
            throws SFException {
        // Creates a Throwable that is never thrown, only to log the current call stack, so the
        // caller that passed an empty URL can be found.
        if(TextUtils.isEmpty(url)) {
            Throwable tr = new Throwable();
            final String stackTrace = Log.getExceptionContent(tr);
            Log.warn(TAG, "url is empty,stacktrace:%s", stackTrace); //$NON-NLS-1$
            throw new SFException("Url is empty.");
        }
        String src = url;

        if (!isHttpAddr(src) && !isHttpsAddr(src)) {
            src = "http://" + src; //$NON-NLS-1$
        }

        // The language comes from global_language and defaults to "zh_CN". addParam always appends
        // both dev and language.
        if (isAddDevParam) {
            String language = (String) SettingManager.getInstance().getGlobalValue("global_language", "zh_CN"); //$NON-NLS-1$ //$NON-NLS-2$
            src = this.addParam(src, "dev", "android-phone", language); //$NON-NLS-1$ //$NON-NLS-2$
        }

        HttpRequest request = null;
        String strRet = null;
        try {
            // The type comparison is case-sensitive, so only "POST" and "GET" are accepted; "post"
            // throws SFException. type must be non-null.
            if (type.equals("POST")) { //$NON-NLS-1$
                if (uploadFile == null) { // 参数上传
                    request = HttpRequest.post(src);
                    request.setPostBody(makeStringBuilder(params).toString());
                } else { // 文件上传
                    // For an upload, the params become URL-encoded form fields. The file is sent
                    // with a description string made of user name, VPN host and device model, each
                    // defaulting to "unknown" where the settings allow.
                    request = HttpRequest.post(src, makeUrlEncodeMap(params));
                    String userName = (String) SettingManager.getInstance().get("settings.userName", "unknown"); // $NON-NLS-1$
                    String vpn = (String) SettingManager.getInstance().getGlobalValue("global_host", "unknown"); // $NON-NLS-1$
                    String mobileInfo = android.os.Build.MODEL;

                    request.setPostFile(new FileInfo(uploadFile, String.format(Locale.getDefault(), "user=%s&vpn=%s&mobile=%s", userName, //$NON-NLS-1$
                        vpn, mobileInfo)));
                }
            } else if (type.equals("GET")) { //$NON-NLS-1$
                request = HttpRequest.get(src, params);
            } else {
                throw new SFException("invalid http type!");
            }
            // Without a client certificate file, the caller's cipher is used as given, and the
            // anti-MITM digest check applies when it is enabled.
            if (file == null) {
                // use CERT_TYPE_NONE
                request.setCipher(cipher);
                if (this.mAntiMITMEnable) {
                    request.setCertificateVerifier(new CertificateVerifier() {
                        @Override
                        public boolean verify(SSLSession session) {
                            return TextUtils.equals(SystemConfiguration.getInstance().getMessageDigest(), session.getMessageDigest());
                        }
                    });
                }
            } else {
                // With a GM certificate, algor must be non-null. "2" keeps the caller's cipher;
                // any other value forces the fixed SM2/SM4/SM3 cipher list.
                if (certType == CertType.CERT_TYPE_GM) {
                    if (algor.equals("2")) {
                        request.setCipher(cipher);
                    } else {
                        request.setCipher("ECDHE-SM2-SM4-SM3:ECC-SM2-SM4-SM3");
                    }
                } else if (certType == CertType.CERT_TYPE_BUS) {
                    // For this certificate type no cipher is set, so HttpRequest chooses it.
                    Log.info(TAG, "auto negotiate cipher!");
                } else {
                    Log.info(TAG, "invalid certType");
                }
                request.setCert(file, psw, certType);
            }
            if (gmVersion != 0) {
                request.setGMVersion(gmVersion);
            }
            // Cookies are chosen by the host of src, which the dev and language parameters added
            // earlier do not change.
            String cookies = makeCookiesString(src);
            if(!TextUtils.isEmpty(cookies)) {
                request.setCookies(cookies);
            }

            request.setKeepAlive(mIsKeepLive);
            request.setFollowRedirects(true);
            request.setConnectTimeout(timeOut);
            // Any status other than 200 throws, including 204 and other 2xx codes.
            long status = request.getResponseCode();

            if (status != HttpURLConnection.HTTP_OK) {
                Log.warn(TAG, "http request responsecode error!!"); //$NON-NLS-1$
                throw new SFException("Http connection failed, the response code is " + status);
            }

            /* 从header里读取返回的cookie */
            String header = request.getHeaders();
            // The raw response header text is passed to HttpHeadReader, built with this instance,
            // before the body is read.
            HttpHeadReader headReader = new HttpHeadReader(this);
            headReader.parseHttpHeaderN(header);

            strRet = request.getResponse();
            return strRet;

        } catch (SFException e) {
            throw e;
        } catch (IOException e) {
            throw new SFException(e.getMessage());
        } finally {
            IOUtils.closeQuietly(request);
        }
    }

    /**
     * @param url
     * @param params
     * @param type
     * @param cipher
     * @return
     * @throws SFException
     */
    public byte[] requestBytesWithURL(String url, Map<String, String> params, String type, String cipher) throws SFException {
        // Uses the GM version saved by the constructor, not a fresh read like the four-argument
        // requestStringWithURL.
        return requestWithURL(url, params, type, cipher, this.mGmVersion);
    }

    /**
     * @param url
     * @param params
     * @param type
     * @param cipher
     * @return
     * @throws SFException
     */
    public byte[] requestWithURL(String url, Map<String, String> params, String type, String cipher, long gmVersion) throws SFException {
        // Follows the same steps as requestStringWithURL, except that there is no
        // client-certificate branch: the cipher is always set directly and the body is returned as
        // raw bytes.
        if(TextUtils.isEmpty(url)) {
            Throwable tr = new Throwable();
            final String stackTrace = Log.getExceptionContent(tr);
            Log.warn(TAG, "url is empty,stacktrace:%s", stackTrace); //$NON-NLS-1$
            throw new SFException("MdmNetWork -> Url is empty.");
        }
        String src = url;

        if (!isHttpAddr(src) && !isHttpsAddr(src)) {
            src = "http://" + src; //$NON-NLS-1$
        }

        if (isAddDevParam) {
            String language = (String) SettingManager.getInstance().getGlobalValue("global_language", "zh_CN"); //$NON-NLS-1$ //$NON-NLS-2$
            src = addParam(src, "dev", "android-phone", language); //$NON-NLS-1$ //$NON-NLS-2$
        }

        byte[] byteRet = null;
        HttpRequest request = null;
        try {

            if (type.equals("POST")) { //$NON-NLS-1$
                if (uploadFile == null) { // 参数上传
                    request = HttpRequest.post(src);
                    request.setPostBody(makeStringBuilder(params).toString());
                } else { // 文件上传
                    request = HttpRequest.post(src, makeUrlEncodeMap(params));
                    String userName = (String) SettingManager.getInstance().get("settings.userName", "unknown"); // $NON-NLS-1$
                    String vpn = (String) SettingManager.getInstance().getGlobalValue("global_host", "unknown"); // $NON-NLS-1$
                    String mobileInfo = android.os.Build.MODEL;

                    request.setPostFile(new FileInfo(uploadFile, String.format(Locale.getDefault(), "user=%s&vpn=%s&mobile=%s", userName, //$NON-NLS-1$
                            vpn, mobileInfo)));
                }
            } else if (type.equals("GET")) { //$NON-NLS-1$
                request = HttpRequest.get(src, params);
            } else {
                throw new SFException("invalid http type!");
            }

            request.setCipher(cipher);
            if (this.mAntiMITMEnable) {
                request.setCertificateVerifier(new CertificateVerifier() {
                    @Override
                    public boolean verify(SSLSession session) {
                        return TextUtils.equals(SystemConfiguration.getInstance().getMessageDigest(), session.getMessageDigest());
                    }
                    });
                }

            if (gmVersion != 0) {
                request.setGMVersion(gmVersion);
            }
            String cookies = makeCookiesString(src);
            if(!TextUtils.isEmpty(cookies)) {
                request.setCookies(cookies);
            }

            request.setKeepAlive(mIsKeepLive);
            request.setFollowRedirects(true);
            request.setConnectTimeout(timeOut);
            long status = request.getResponseCode();

            if (status != HttpURLConnection.HTTP_OK) {
                Log.warn(TAG, "http request responsecode error!!"); //$NON-NLS-1$
                throw new SFException("Http connection failed, the response code is " + status);
            }

            /* 从header里读取返回的cookie */
            String header = request.getHeaders();
            HttpHeadReader headReader = new HttpHeadReader();
            headReader.parseHttpHeaderN(header);

            // Reads the whole response body into memory before returning it.
            byteRet = HttpConnect.readStream(request.getInputStream());
            return byteRet;
        } catch (SFException e) {
            throw e;
        } catch (IOException e) {
            throw new SFException(e.getMessage());
        } finally {
            IOUtils.closeQuietly(request);
        }
    }

    /**
     * @param url
     * @param params
     * @param type
     * @return
     * @throws SFException
     */
    public byte[] requestWithURL(String url, Map<String, String> params, String type) throws SFException {
        // Uses the cipher and GM version saved by the constructor.
        return requestWithURL(url, params, type, mCipher, this.mGmVersion);
    }

    /**
     * 向URL中添加参数
     *
     * @param url
     * @param name
     * @param value
     * @param language
     * @return String
     */
    private static String addParam(String url, String name, String value, String language) {
        // Chooses the separator from the URL's current form. "h/p" becomes
        // "h/p?dev=android-phone&language=zh_CN", "h/p?a=1" gets "&", and a URL ending in "?" or
        // "&" gets no separator. name, value and language are not encoded.
        String match;
        if (url.contains("?")) { //$NON-NLS-1$
            if (url.endsWith("?") || url.endsWith("&")) { //$NON-NLS-1$ //$NON-NLS-2$
                match = ""; //$NON-NLS-1$
            } else {
                match = "&"; //$NON-NLS-1$
            }
        } else {
            match = "?"; //$NON-NLS-1$
        }

        return String.format("%s%s%s=%s&language=%s", url, match, name, value, language); //$NON-NLS-1$
    }

    /**
     * 读取InputStream的全部内容到字节数组中
     *
     * @param stream
     * @return byte[]
     * @throws IOException
     */
    private static byte[] readStream(InputStream stream) throws IOException {
        // Copies 4096-byte chunks until read returns -1. A read of 0 bytes simply loops again, and
        // the whole stream ends up in one byte array.
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        int inRead = 0;
        byte[] buff = new byte[4096];
        BufferedInputStream inStream = null;
        try {
            inStream = new BufferedInputStream(stream);
            while ((inRead = inStream.read(buff, 0, 4096)) >= 0) {
                response.write(buff, 0, inRead);
            }
        } catch (FileNotFoundException e) {
            Log.warn("network", "read input stream fail:FileNotFoundException.", e);
            throw e;
        } catch (IOException e) {
            Log.warn("network", "read input stream fail:IOException.", e);
            throw e;
        }

        if (inStream != null)
            inStream.close();
        return response.toByteArray();
    }

    public static boolean isHttpsAddr(String addr) {
        if (0 == addr.toLowerCase().indexOf("https://")) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

    public static boolean isHttpAddr(String addr) {
        if (0 == addr.toLowerCase().indexOf("http://")) { //$NON-NLS-1$
            return true;
        }
        return false;
    }
}
