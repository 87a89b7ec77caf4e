/*
 * Imitates the SDK's native sign-in engine as one process-wide instance, which get creates and
 * reset drops. It keeps login parameters and POSTs them form-encoded over HTTPS to the host and
 * port that init or updateVpnInfo set, then parses each reply as Java properties. From those
 * replies it records the status, session, ticket, pending step and error for the natives to read
 * back. Network work runs on daemon threads. Each outcome is reported by calling
 * GarsadexAuthForward's static callbacks through reflection on the class loader of the forward
 * object that created the engine. init must run before any request, because the host is set there.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the SDK's sign-in engine (the native auth_forward library): it keeps the login
 * parameters, talks to the gateway over HTTPS, keeps the session and the local status, and reports
 * back through GarsadexAuthForward's static callbacks. ShadowGarsadexAuthForward hands the natives
 * here.
 */
public final class Engine {

    private static final String FORWARD = "com.garsadex.ssl.easyapp.GarsadexAuthForward";

    /** IVpnDelegate's VPN_STATUS_* values. */
    static final int STATUS_UNSTART = 0, STATUS_INITING = 1, STATUS_INIT_OK = 2, STATUS_LOGINING = 3,
            STATUS_AUTH_OK = 5, STATUS_LOGOUT = 8;

    private static Engine sInstance;

    private final ClassLoader mLoader;
    private final Map<String, String> mParams = new HashMap<>();
    private final Map<String, String> mResults = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<String, String> mAuthConf = new HashMap<>();
    private volatile String mHost;
    private volatile int mPort;
    private volatile int mStatus = STATUS_UNSTART;
    private volatile String mSession;
    private volatile String mUser;
    private volatile String mPending;
    private volatile int mErrorCode;
    private volatile String mError;
    private volatile Properties mStep = new Properties();
    private volatile String mTicket;
    private volatile String mEmm;
    private volatile String mMobileId;
    /** The last first-factor login, for relogin. */
    private volatile Map<String, String> mLastLogin;

    private Engine(ClassLoader loader) {
        mLoader = loader;
    }

    static synchronized Engine get(Object forward) {
        if (sInstance == null) {
            sInstance = new Engine(forward.getClass().getClassLoader());
        }
        return sInstance;
    }

    static synchronized Engine peek() {
        return sInstance;
    }

    static synchronized void reset() {
        sInstance = null;
    }

    // ---- what the natives do ----

    int init(long host, int port) {
        updateVpnInfo(host, port);
        mStatus = STATUS_INITING;
        background(() -> {
            try {
                mResults.put("result.loginAuth.key", request("/por/login_auth.csp", form(mParams)));
                mStatus = STATUS_INIT_OK;
                callback("vpnCallback", 1, 0);
            } catch (IOException e) {
                mStatus = STATUS_UNSTART;
                fail("SF_ERROR_CONNECT_VPN_FAILED", e.toString());
                callback("vpnCallback", -2, 0);
            }
        });
        return 0;
    }

    void updateVpnInfo(long host, int port) {
        mHost = ((host >> 24) & 0xFF) + "." + ((host >> 16) & 0xFF) + "." + ((host >> 8) & 0xFF) + "." + (host & 0xFF);
        mPort = port;
    }

    int setLoginParam(String key, String value) {
        synchronized (mParams) {
            if (value == null) {
                mParams.remove(key);
            } else {
                mParams.put(key, value);
            }
        }
        return 0;
    }

    int login(final int type) {
        mStatus = STATUS_LOGINING;
        final Map<String, String> params;
        synchronized (mParams) {
            params = new HashMap<>(mParams);
        }
        background(() -> {
            try {
                params.put("type", String.valueOf(type));
                if (type == Gateway.CERTIFICATE) {
                    String subject = certSubject(params.get("CertAuth.Certs.P12File"), params.get("CertAuth.Certs.PassWord"));
                    if (subject == null) {
                        mStatus = STATUS_INIT_OK;
                        fail("SF_ERROR_CERTIFICATE_INVALID", strings("AUTH_CERTIFICATE_VALUE_ERROR"));
                        callback("vpnCallback", -1, type);
                        return;
                    }
                    params.put("CertAuth.subject", subject);
                }
                if (mPending != null) {
                    params.put("pending", mPending);
                }
                answer(type, params, load(request("/por/login.csp", form(params))));
            } catch (IOException e) {
                mStatus = STATUS_INIT_OK;
                fail("SF_ERROR_CONNECT_VPN_FAILED", strings("VPN_NETWORK_CONNECT_FAIL"));
                callback("vpnCallback", -1, type);
            }
        });
        return 0;
    }

    /** Acts on the gateway's answer to a login step. */
    private void answer(int type, Map<String, String> params, Properties reply) throws IOException {
        switch (reply.getProperty("result", "")) {
            case "ok":
                mPending = null;
                mSession = reply.getProperty("session");
                mUser = reply.getProperty("user");
                mTicket = reply.getProperty("ticket");
                mEmm = reply.getProperty("emm");
                fetchResults();
                if (!params.containsKey("pending")) {
                    mLastLogin = params;
                }
                mStatus = STATUS_AUTH_OK;
                callback("vpnCallback", 2, 17);
                checkAuthorization();
                break;
            case "next": {
                mPending = reply.getProperty("pending", mPending);
                mStep = reply;
                int next = Integer.parseInt(reply.getProperty("next"));
                if (next == Gateway.RAND_CODE) {
                    randCode();
                }
                callback("vpnCallback", 2, next);
                break;
            }
            default: {
                mStatus = STATUS_INIT_OK;
                String message = reply.getProperty("message", "");
                if (type == Gateway.TICKET) {
                    message = strings("AUTH_TICKET_FAILED") + ": " + message;
                } else if ((type == Gateway.RENEW || type == Gateway.RENEW_WITH_OLD)
                        && "SF_ERROR_CHPWD_SAFE_POLICY".equals(reply.getProperty("error"))) {
                    message = strings("FORCE_CHANGE_PASSWORD_ERROR") + ": " + message;
                }
                fail(reply.getProperty("error", "SF_ERROR_OTHER_ERROR"), message);
                callback("vpnCallback", -1, type);
            }
        }
    }

    /** Signs in again with the last first factor; answers through reloginCallback (0 failed, 1 done, 2 network). */
    int relogin() {
        final Map<String, String> last = mLastLogin;
        background(() -> {
            if (last == null) {
                callback("reloginCallback", mStatus, 0);
                return;
            }
            try {
                Map<String, String> params = new HashMap<>(last);
                if (mSession != null) {
                    params.put("type", String.valueOf(Gateway.SESSION));
                    params.put("TwfidAuth.twfid", mSession);
                }
                Properties reply = load(request("/por/login.csp", form(params)));
                if (!"ok".equals(reply.getProperty("result")) && mSession != null) {
                    reply = load(request("/por/login.csp", form(last)));
                }
                if ("ok".equals(reply.getProperty("result"))) {
                    mSession = reply.getProperty("session");
                    mTicket = reply.getProperty("ticket", mTicket);
                    fetchResults();
                    mStatus = STATUS_AUTH_OK;
                    callback("reloginCallback", mStatus, 1);
                } else {
                    mSession = null;
                    callback("reloginCallback", mStatus, 0);
                }
            } catch (IOException e) {
                callback("reloginCallback", mStatus, 2);
            }
        });
        return 0;
    }

    /** The session's configuration and resource list, as the SDK reads them after a login. */
    private void fetchResults() throws IOException {
        mResults.put("result.conf.key", request("/por/conf.csp", "twfid=" + mSession));
        mResults.put("result.rclist.key", request("/por/rclist.csp", "twfid=" + mSession));
    }

    /** After a login: has the SDK check the device's authorization (AuthNativesManager upcall). */
    private void checkAuthorization() {
        String natives = "com.garsadex.ssl.service.auth.AuthNativesManager";
        Object manager = ShadowGarsadexAuthForward.callStatic(mLoader, natives, "getInstance", new Class<?>[0], new Object[0]);
        ShadowGarsadexAuthForward.call(manager.getClass(), manager, "checkIsAuthorizationed", new Class<?>[0]);
    }

    /** Asks the gateway whether this device is authorized; null when it can't be reached. */
    Properties authorization() {
        try {
            return load(request("/por/author.csp", "twfid=" + mSession));
        } catch (IOException e) {
            return null;
        }
    }

    String emm() {
        return mEmm;
    }

    int logout() {
        final String session = mSession;
        mSession = null;
        mStatus = STATUS_LOGOUT;
        background(() -> {
            if (session != null) {
                try {
                    request("/por/logout.csp", "twfid=" + session);
                } catch (IOException e) {
                    // the gateway ends the session on its own once unreachable
                }
            }
            callback("vpnCallback", 3, 0);
        });
        return 0;
    }

    int quit() {
        mSession = null;
        mPending = null;
        mStatus = STATUS_UNSTART;
        synchronized (mParams) {
            mParams.clear();
        }
        return 0;
    }

    void cleanSession() {
        mSession = null;
        mPending = null;
        mStatus = STATUS_UNSTART;
    }

    void clearAuthProperties() {
        synchronized (mParams) {
            mParams.clear();
        }
        mPending = null;
    }

    int randCode() {
        background(() -> {
            try {
                HttpURLConnection connection = open("/por/rand_code.csp", "name="
                        + URLEncoder.encode(param("NamePasswordAuth.name"), StandardCharsets.UTF_8));
                try (InputStream in = connection.getInputStream()) {
                    byte[] image = in.readAllBytes();
                    ShadowGarsadexAuthForward.callStatic(mLoader, FORWARD, "vpnRndCodeCallback",
                            new Class<?>[] {byte[].class}, new Object[] {image});
                }
            } catch (IOException e) {
                fail("SF_ERROR_CONNECT_VPN_FAILED", strings("RAND_CODE_REGET_FAILED"));
            }
        });
        return 0;
    }

    int resendSms() {
        try {
            Properties reply = load(request("/por/sms.csp", "pending=" + mPending + "&" + form(mParams)));
            if (!"ok".equals(reply.getProperty("result"))) {
                fail(reply.getProperty("error"), reply.getProperty("message"));
                return -1;
            }
            mStep.setProperty("phone", reply.getProperty("phone"));
            mStep.setProperty("countdown", reply.getProperty("countdown"));
            return 0;
        } catch (IOException e) {
            fail("SF_ERROR_CONNECT_VPN_FAILED", strings("AUTH_REGET_SMS_CODE_FAILED"));
            return -1;
        }
    }

    String changePassword(String oldPassword, String newPassword) {
        try {
            Properties reply = load(request("/por/changepwd.csp", "twfid=" + mSession + "&old="
                    + URLEncoder.encode(oldPassword, StandardCharsets.UTF_8) + "&new="
                    + URLEncoder.encode(newPassword, StandardCharsets.UTF_8) + "&" + form(mParams)));
            return "ok".equals(reply.getProperty("result")) ? "修改密码成功" : reply.getProperty("message", "");
        } catch (IOException e) {
            return strings("VPN_NETWORK_CONNECT_FAIL");
        }
    }

    // ---- state the natives read ----

    String session() {
        return mSession;
    }

    void setSession(String session) {
        mSession = session;
    }

    int status() {
        return mStatus;
    }

    String result(String key) {
        return mResults.get(key);
    }

    String error() {
        return mError;
    }

    int errorCode() {
        return mErrorCode;
    }

    void setError(String error) {
        mError = error;
    }

    void setErrorCode(int code) {
        mErrorCode = code;
    }

    String step(String key) {
        return mStep.getProperty(key);
    }

    String ticketInfo(String key) {
        if ("auth.ticket.key".equals(key)) {
            return mTicket;
        }
        if ("auth.ticketEnable.key".equals(key)) {
            return mTicket == null ? "0" : "1";
        }
        return null;
    }

    Map<String, String> authConf() {
        return mAuthConf;
    }

    void setMobileId(String mobileId) {
        mMobileId = mobileId;
    }

    String mobileId() {
        return mMobileId;
    }

    String param(String key) {
        synchronized (mParams) {
            String value = mParams.get(key);
            return value == null ? "" : value;
        }
    }

    // ---- helpers ----

    /** The certificate's subject CN, or null when the file or its password is wrong. */
    static String certSubject(String path, String password) {
        if (path == null || password == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password.toCharArray());
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                java.security.cert.Certificate cert = store.getCertificate(aliases.nextElement());
                if (cert instanceof X509Certificate) {
                    for (Rdn rdn : new LdapName(((X509Certificate) cert).getSubjectX500Principal().getName()).getRdns()) {
                        if ("CN".equalsIgnoreCase(rdn.getType())) {
                            return rdn.getValue().toString();
                        }
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private void fail(String errorCodeName, String message) {
        mError = message;
        try {
            Class<?> errorCode = Class.forName("com.garsadex.ssl.common.ErrorCode", true, mLoader);
            Object constant = Enum.valueOf(errorCode.asSubclass(Enum.class), errorCodeName);
            mErrorCode = (Integer) errorCode.getMethod("value").invoke(constant);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            mErrorCode = 0;
        }
    }

    /** An SDK message in the language set (Values.strings). */
    private String strings(String name) {
        try {
            Class<?> values = Class.forName("com.garsadex.ssl.common.Values", true, mLoader);
            Object strings = values.getField("strings").get(null);
            Field field = strings.getClass().getField(name);
            return (String) field.get(strings);
        } catch (ReflectiveOperationException e) {
            return name;
        }
    }

    private void callback(String method, int a, int b) {
        ShadowGarsadexAuthForward.callStatic(mLoader, FORWARD, method, new Class<?>[] {int.class, int.class},
                new Object[] {a, b});
    }

    private static void background(Runnable work) {
        Thread thread = new Thread(work, "engine");
        thread.setDaemon(true);
        thread.start();
    }

    private static String form(Map<String, String> params) {
        StringBuilder form = new StringBuilder();
        synchronized (params) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                form.append(form.length() == 0 ? "" : "&")
                        .append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            }
        }
        return form.toString();
    }

    private static Properties load(String text) throws IOException {
        Properties properties = new Properties();
        properties.load(new StringReader(text));
        return properties;
    }

    private int timeoutMillis() {
        try {
            return Integer.parseInt(param("Auth.Connect.timeout")) * 1000;
        } catch (NumberFormatException e) {
            return 30000;
        }
    }

    /** POSTs body to the gateway and returns its reply. */
    String request(String path, String body) throws IOException {
        HttpURLConnection connection = open(path, body);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            in.transferTo(reply);
            return reply.toString(StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String path, String body) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https", mHost, mPort, path).openConnection();
        trustAny(connection);
        connection.setConnectTimeout(timeoutMillis());
        connection.setReadTimeout(timeoutMillis());
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    /** The engine trusts the gateway's self-signed key, as the SDK's HttpConnect does. */
    private static final SSLContext TRUST_ANY;

    /** Lets connection reach the gateway, whose key is self-signed. */
    static void trustAny(HttpsURLConnection connection) {
        connection.setSSLSocketFactory(TRUST_ANY.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
    }

    static {
        try {
            TRUST_ANY = SSLContext.getInstance("TLS", "SunJSSE");
            TRUST_ANY.init(null, new TrustManager[] {new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
