/*
 * Each native call works on a handle, a number from a shared counter that HANDLES maps to a
 * Request, a stream or a weak reference. The setters only record the method, URL, headers, body
 * and timeouts on the Request. The first getter that needs the response sends the request through
 * HttpURLConnection and keeps the code, head, header list and body, and later getters reuse these
 * while the code is not negative. An IOException from sending is rethrown as the SDK's
 * SFException, loaded with the thread's context class loader, through an unchecked generic cast.
 * The cipher, GM version, client certificate and download listener setters have empty bodies.
 * getCookiesNative reads only headers already received, so before a send it gives an empty string.
 */
package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

/**
 * Stand-in for the natives of HttpRequest (the https library, an HTTPS client with national
 * ciphers): handles stand for requests that the JDK's HTTPS client carries out, trusting the
 * server as HttpConnect.TrustAnyTrustManager does. The cipher and client-certificate settings
 * have no JDK counterpart and are kept unused.
 */
@Implements(className = "com.garsadex.ssl.service.https.HttpRequest", isInAndroidSdk = false)
public class ShadowHttpRequest {

    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();

    /** One request and, once sent, its response. */
    private static final class Request {
        final String method;
        final String url;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body;
        int connectTimeout = 30000;
        int readTimeout = 30000;
        boolean followRedirects = true;
        int code = -1;
        String head;
        List<String[]> headerList;
        byte[] response;

        Request(String method, String url) {
            this.method = method;
            this.url = url;
        }
    }

    static long register(Object object) {
        long handle = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(handle, object);
        return handle;
    }

    private static Request request(long ptr) {
        return (Request) HANDLES.get(ptr);
    }

    private static String form(String[] keys, String[] values) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; keys != null && i < keys.length; i++) {
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(keys[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(values[i], StandardCharsets.UTF_8));
        }
        return form.toString();
    }

    /** Sends the request once; later calls read what came back. */
    private static Request send(long ptr) throws IOException {
        Request request = request(ptr);
        if (request.code >= 0) {
            return request;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            Engine.trustAny((HttpsURLConnection) connection);
        }
        try {
            connection.setRequestMethod(request.method);
            connection.setConnectTimeout(request.connectTimeout);
            connection.setReadTimeout(request.readTimeout);
            connection.setInstanceFollowRedirects(request.followRedirects);
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body);
                }
            }
            request.code = connection.getResponseCode();
            StringBuilder head = new StringBuilder();
            List<String[]> headerList = new ArrayList<>();
            head.append(connection.getHeaderField(0)).append("\r\n");
            for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
                head.append(connection.getHeaderFieldKey(i)).append(": ").append(connection.getHeaderField(i)).append("\r\n");
                headerList.add(new String[] {connection.getHeaderFieldKey(i), connection.getHeaderField(i)});
            }
            request.head = head.append("\r\n").toString();
            request.headerList = headerList;
            InputStream in = request.code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            request.response = in == null ? new byte[0] : in.readAllBytes();
            return request;
        } finally {
            connection.disconnect();
        }
    }

    /** The request, sent; a failure is thrown as the native library throws it. */
    private static Request sent(long ptr) {
        try {
            return send(ptr);
        } catch (IOException e) {
            throw sfException(e);
        }
    }

    /** What the native library throws: the SDK's https.SFException. */
    private static RuntimeException sfException(IOException cause) {
        try {
            Class<?> type = Class.forName("com.garsadex.ssl.service.https.SFException", true,
                    Thread.currentThread().getContextClassLoader());
            throw ShadowHttpRequest.<RuntimeException>sneaky(
                    (Throwable) type.getConstructor(String.class).newInstance(String.valueOf(cause.getMessage())));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(cause);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }

    @Implementation
    protected static long createWeakGlobalRefNative(Object obj) {
        return register(new java.lang.ref.WeakReference<>(obj));
    }

    @Implementation
    protected static long getNative(String url, String[] keys, String[] values) {
        String query = form(keys, values);
        return register(new Request("GET", query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query));
    }

    @Implementation
    protected static long postNative(String url, String[] keys, String[] values) {
        Request request = new Request("POST", url);
        if (keys != null) {
            request.body = form(keys, values).getBytes(StandardCharsets.UTF_8);
            request.headers.put("Content-Type", "application/x-www-form-urlencoded");
        }
        return register(request);
    }

    @Implementation
    protected static void setPostBodyNative(long ptr, String str) {
        request(ptr).body = str.getBytes(StandardCharsets.UTF_8);
        request(ptr).headers.put("Content-Type", "application/x-www-form-urlencoded");
    }

    @Implementation
    protected static void setPostDataNative(long ptr, byte[] buffer) {
        request(ptr).body = buffer.clone();
    }

    @Implementation
    protected static String getHeadersNative(long ptr) {
        return sent(ptr).head;
    }

    @Implementation
    protected static String[][] getHeaderListNative(long ptr) {
        return sent(ptr).headerList.toArray(new String[0][]);
    }

    @Implementation
    protected static String getResponseNative(long ptr) {
        return new String(sent(ptr).response, StandardCharsets.UTF_8);
    }

    @Implementation
    protected static long getResponseCodeNative(long ptr) {
        return sent(ptr).code;
    }

    @Implementation
    protected static long getInputStreamNative(long ptr) {
        return register(new ByteArrayInputStream(sent(ptr).response));
    }

    @Implementation
    protected static String getCookiesNative(long ptr) {
        StringBuilder cookies = new StringBuilder();
        Request request = request(ptr);
        for (String[] header : request.headerList == null ? new ArrayList<String[]>() : request.headerList) {
            if (header[0].equalsIgnoreCase("Set-Cookie")) {
                cookies.append(cookies.length() == 0 ? "" : "; ").append(header[1].split(";")[0]);
            }
        }
        return cookies.toString();
    }

    @Implementation
    protected static void setCookiesNative(long ptr, String cookies) {
        request(ptr).headers.put("Cookie", cookies);
    }

    @Implementation
    protected static void setRequestHeaderNative(long ptr, String name, String value) {
        request(ptr).headers.put(name, value);
    }

    @Implementation
    protected static void setFollowRedirectsNative(long ptr, boolean flag) {
        request(ptr).followRedirects = flag;
    }

    @Implementation
    protected static void setConnectTimeoutNative(long ptr, int connTimeOut) {
        request(ptr).connectTimeout = connTimeOut;
    }

    @Implementation
    protected static void setReadTimeoutNative(long ptr, int readTimeOut) {
        request(ptr).readTimeout = readTimeOut;
    }

    @Implementation
    protected static void setKeepAliveNative(long ptr, boolean flag) {
        request(ptr).headers.put("Connection", flag ? "keep-alive" : "close");
    }

    @Implementation
    protected static void setCipherNative(long ptr, String suite) {
    }

    @Implementation
    protected static void setGMVersionNative(long ptr, long version) {
    }

    @Implementation
    protected static void setCertNative(long ptr, String cert, String srand, int crtType) {
    }

    @Implementation
    protected static void setPostFileNative(long ptr, String[] keys, String[] values) {
        request(ptr).body = form(keys, values).getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected static long setDataTargetNative(long ptr, long weakRef, boolean isNull) {
        return isNull ? 0 : register(weakRef);
    }

    @Implementation
    protected static long setDataSourceNative(long ptr, long weakRef, boolean isNull) {
        return isNull ? 0 : register(weakRef);
    }

    @Implementation
    protected static void setDownloadProgressListenerNative(long ptr, long weakRef, boolean isNull) {
    }

    @Implementation
    protected static long setCertificateVerifierNative(long ptr, long weakRef, boolean isNull) {
        return isNull ? 0 : register(weakRef);
    }

    @Implementation
    protected static void destroyObjectNative(long ptr, int type) {
        HANDLES.remove(ptr);
    }
}
