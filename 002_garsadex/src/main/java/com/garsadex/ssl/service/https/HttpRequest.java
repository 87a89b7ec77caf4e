/*
 * Wraps a native HTTP request handle behind a chainable Java API. The static get and post
 * factories flatten parameters into parallel arrays and create the native request. Setters then
 * configure body, certificate, cookies, timeouts and callbacks, and getters such as getResponse,
 * getHeaders and getInputStream read the result. Callback objects are kept in fields read by the
 * private dispatch methods, and their native setters receive a weak global reference to this
 * object. Every public instance method checks that the object is not closed; close frees the
 * native objects once, and finalize closes and warns if the caller never did.
 */
package com.garsadex.ssl.service.https;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;

import java.io.Closeable;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个HTTP请求对象，支持以下功能：
 * 1.支持方法链，可以连续设置请求的参数
 * 2.支持GET/POST请求
 * 3.支持设置证书及国密标准号
 * 4.用户可以通过DataSource提供上传数据
 * 5.提供的DataTarget接口允许用户在回调函数中直接消费下载数据
 * 6.可以通过设置Cookie、证书验证等功能来进一步管理HTTP请求。
 */
public final class HttpRequest implements Closeable {

    public static final int DEFAULT_CONNECT_TIME = 10;
    public static final int DEFAULT_READ_WRITE_TIME = 15;

    /**
     * HTTP动词GET
     *
     * @param url url
     * @return HttpRequest对象
     */
    public static HttpRequest get(String url) {
        return get(url, null);
    }

    /**
     * HTTP动词GET
     *
     * @param url    url
     * @param param URL参数
     * @return HttpRequest对象
     */
    public static HttpRequest get(String url, Map<String, String> param) {
        // A null or empty url is rejected before any native call.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url cannot be empty");
        }

        long ptr = 0;
        // With no parameters the native side receives null arrays instead of empty ones.
        if (param == null || param.isEmpty()) {
            ptr = getNative(url, null, null);
        } else {
            int count = param.size();
            String[] keys = new String[count];
            String[] values = new String[count];

            int i = 0;
            // Copies entries into index-aligned key and value arrays, sending a null value as an
            // empty string. Example: {"a":"1","b":null} becomes keys {a, b} and values {"1", ""}
            // in map iteration order.
            for (Map.Entry<String, String> e : param.entrySet()) {
                keys[i] = e.getKey();
                values[i] = e.getValue();
                if (values[i] == null) {
                    values[i] = "";
                }
                ++i;
            }

            ptr = getNative(url, keys, values);
        }
        return new HttpRequest(ptr);
    }

    /**
     * HTTP动词POST
     *
     * @param url  url
     * @return HttpRequest对象
     */
    public static HttpRequest post(String url) {
        return post(url, null);
    }

    /**
     * HTTP动词POST
     *
     * @param url    url
     * @param param URL参数
     * @return HttpRequest对象
     */
    public static  HttpRequest post(String url, Map<String, String> param) {
        // Same flattening as get, but creates a native POST request.
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url cannot be empty");
        }

        long ptr = 0;
        if (param == null || param.isEmpty()) {
            ptr = postNative(url, null, null);
        } else {
            int count = param.size();
            String[] keys = new String[count];
            String[] values = new String[count];

            int i = 0;
            for (Map.Entry<String, String> e : param.entrySet()) {
                keys[i] = e.getKey();
                values[i] = e.getValue();
                if (values[i] == null) {
                    values[i] = "";
                }
                ++i;
            }

            ptr = postNative(url, keys, values);
        }
        return new HttpRequest(ptr);
    }

    /**
     * 设置POST请求的Body值
     *
     * @param str POST请求的Body值
     * @return HttpRequest对象
     */
    public HttpRequest setPostBody(String str) {
        ensureNotClosed();
        // A null body is sent as an empty string.
        str = str != null ? str : "";
        setPostBodyNative(mNativePtr, str);
        return this;
    }

    /**
     * 设置上传文件
     *
     * @param fileInfo 文件信息
     * @return HttpRequest对象
     */
    public HttpRequest setPostFile(FileInfo fileInfo) {
        // The null check runs before the closed check, so a null argument throws
        // NullPointerException even on a closed request.
        checkNotNull(fileInfo, "fileInfo cannot be null");
        ensureNotClosed();
        String[][] kvs = fileInfo.toArrays();
        // kvs[0] holds the keys and kvs[1] the values, kept index-aligned by FileInfo.toArrays.
        setPostFileNative(mNativePtr, kvs[0], kvs[1]);
        return this;
    }

    /**
     * 设置与url关联的数据
     *
     * @param buffer 与url关联的数据buffer
     * @return HttpRequest对象
     */
    public HttpRequest setPostData(byte[] buffer) {
        // A null buffer throws NullPointerException before the closed check.
        checkNotNull(buffer, "data cannot be null");
        ensureNotClosed();
        setPostDataNative(mNativePtr, buffer);
        return this;
    }

    /**
     * Forwards the total download size to the registered DataTarget; with none registered it only
     * logs an error.
     */
    private void dispatchDataTargetSetSize(int totalSize) {
        if (mDataTarget != null) {
            mDataTarget.setSize(totalSize);
        } else {
            Log.error(TAG, "DataTarget not exist");
        }
    }

    /**
     * DataTarget对象重置DataTarget操作
     */
    private void dispatchDataTargetReset() {
        // Asks the registered DataTarget to reset; with none registered it only logs.
        if (mDataTarget != null) {
            mDataTarget.reset();
        } else {
            Log.error(TAG, "DataTarget not exist");
        }
    }

    /**
     * 将回调buffer交给DataTarget处理
     *
     * @param buffer 交换的回调buffer
     * @return DataTarget.onWrite的返回值，DataTarget不存在时返回-1
     * @throws SFException 自定义异常SFException
     */
    private int dispatchDataTargetOnWrite(ByteBuffer buffer) throws SFException {
        // An SFException thrown by the target's onWrite propagates to this method's caller.
        if (mDataTarget != null) {
            return mDataTarget.onWrite(buffer);
        } else {
            Log.error(TAG, "DataTarget not exist");
            return -1;
        }
    }

    /**
     * 设置与url关联的数据对象
     * @param dataTarget 与url关联的数据对象
     */
    public HttpRequest setDataTarget(DataTarget dataTarget) {
        ensureNotClosed();
        // Passes the weak self reference and whether the target is null, and gets back a native
        // wrapper pointer; for a non-null target, 0 means failure.
        long ptr = setDataTargetNative(mNativePtr, mNativeWeakSelfPtr, dataTarget == null);
        // On failure the previous target and its native wrapper stay in place, because nothing has
        // been replaced yet.
        if (dataTarget != null && ptr == 0) {
            Log.error(TAG, "setDataTargetNative failed");
            return this;
        }
        mDataTarget = dataTarget;
        // The old wrapper is freed only after the new pointer is obtained, so the request holds at
        // most one DataTarget wrapper at a time.
        if (mNativeDataTargetPtr != 0) {
            destroyObjectNative(mNativeDataTargetPtr, NATIVE_DATA_TARGET);
        }
        mNativeDataTargetPtr = ptr;
        return this;
    }

    /**
     * 获取Header
     *
     * @return Header
     * @throws SFException 自定义异常
     */
    public String getHeaders() throws SFException {
        ensureNotClosed();
        return getHeadersNative(mNativePtr);
    }

    /**
     * 获取Header列表
     *
     * @return Header列表
     * @throws SFException 自定义异常
     */
    public Map<String, List<String>> getHeaderList() throws SFException {
        ensureNotClosed();
        String[][] result = getHeaderListNative(mNativePtr);
        // A null result from native is passed on as null rather than as an empty map.
        if (result == null) {
            return null;
        }
        Map<String, List<String>> header = new HashMap<String, List<String>>(result.length);
        for (String[] array : result) {
            // Each row is a header name followed by its values. Example:
            // {"Set-Cookie","a=1","b=2"} maps Set-Cookie to [a=1, b=2], and a later row with the
            // same name replaces the earlier one.
            String key = array[0];
            // The list is a fixed-size view backed by the row array, so values cannot be added or
            // removed through it.
            List<String> values = Arrays.asList(array).subList(1, array.length);
            header.put(key, values);
        }
        return header;
    }

    /**
     * 获取响应
     *
     * @return http response
     * @throws SFException 自定义异常
     */
    public String getResponse() throws SFException {
        ensureNotClosed();
        return getResponseNative(mNativePtr);
    }

    /**
     * 获取响应状态码
     *
     * @return 响应状态码
     * @throws SFException 自定义异常
     */
    public long getResponseCode() throws SFException {
        ensureNotClosed();
        return getResponseCodeNative(mNativePtr);
    }

    /**
     * 返回下载数据的字节流对象
     *
     * @return InputStream 下载数据的字节流对象
     */
    public InputStream getInputStream() throws SFException {
        ensureNotClosed();
        // The stream is created once and reused, so repeated calls return the same object.
        if (mInputStream != null) {
            return mInputStream;
        }

        long ptr = getInputStreamNative(mNativePtr);
        // A 0 pointer throws and caches nothing, so a later call asks the native side again.
        if (ptr == 0) {
            throw new SFException("getInputStreamNative failed");
        }

        mInputStream = new HttpInputStream(ptr);
        return mInputStream;
    }

    /**
     * Returns the upload size from the registered DataSource, or -1 after logging an error when
     * none is set.
     */
    private int dispatchDataSourceGetSize() {
        if (mDataSource != null) {
            return mDataSource.getSize();
        } else {
            Log.error(TAG, "DataSource not exist");
            return -1;
        }
    }

    /**
     * 将回调buffer交给DataSource填充
     *
     * @param buffer 交换的回调buffer
     * @return DataSource.onRead的返回值，DataSource不存在时返回-1
     * @throws SFException 自定义异常SFException
     */
    private int dispatchDataSourceOnRead(ByteBuffer buffer) throws SFException {
        // Lets the DataSource fill the buffer and returns its count, or -1 when none is set; an
        // SFException from onRead propagates.
        if (mDataSource != null) {
            return mDataSource.onRead(buffer);
        } else {
            Log.error(TAG, "DataSource not exist");
            return -1;
        }
    }

    /**
     * 设置与url关联的数据对象
     *
     * @param dataSource 与url关联的数据对象
     * @return HttpRequest对象
     */
    public HttpRequest setDataSource(DataSource dataSource) {
        ensureNotClosed();
        // Same ownership pattern as setDataTarget: a failed native call for a non-null source
        // changes nothing; otherwise the old native wrapper is freed and replaced.
        long ptr = setDataSourceNative(mNativePtr, mNativeWeakSelfPtr, dataSource == null);
        if (dataSource != null && ptr == 0) {
            Log.error(TAG, "setDataSourceNative failed");
            return this;
        }
        mDataSource = dataSource;
        if (mNativeDataSourcePtr != 0) {
            destroyObjectNative(mNativeDataSourcePtr, NATIVE_DATA_SOURCE);
        }
        mNativeDataSourcePtr = ptr;
        return this;
    }

    /**
     * 设置证书
     *
     * @param cert 证书内容
     * @param pwd  证书密码
     * @param type 证书类型，为null时使用CERT_TYPE_BUS
     * @return HttpRequest对象
     */
    public HttpRequest setCert(String cert, String pwd, CertType type) {
        // cert is required. A null password becomes an empty string and a null type becomes
        // CERT_TYPE_BUS, so the native side receives 0.
        checkNotNull(cert, "cert cannot be null");
        ensureNotClosed();
        pwd = pwd != null ? pwd : "";
        type = type != null ? type : CertType.CERT_TYPE_BUS;
        setCertNative(mNativePtr, cert, pwd, type.intValue());
        return this;
    }

    /**
     * 获取cookie
     *
     * @return cookie字符串
     */
    public String getCookies() {
        ensureNotClosed();
        return getCookiesNative(mNativePtr);
    }

    /**
     * 设置cookie
     *
     * @param cookie cookie字符串
     * @return HttpRequest对象
     */
    public HttpRequest setCookies(String cookie) {
        ensureNotClosed();
        // A null cookie string is sent as an empty string.
        cookie = cookie != null ? cookie : "";
        setCookiesNative(mNativePtr, cookie);
        return this;
    }

    /**
     * 设置cookie
     *
     * @param cookies cookie键值对
     * @return HttpRequest对象
     */
    public HttpRequest setCookies(Map<String, String> cookies) {
        ensureNotClosed();
        StringBuilder builder = new StringBuilder("");
        // Builds "k1=v1;k2=v2" in map iteration order. A null or empty map sends an empty string,
        // and a null value is appended as the text "null".
        if (cookies != null && !cookies.isEmpty()) {
            for (Map.Entry<String, String> e : cookies.entrySet()) {
                builder.append(e.getKey()).append('=');
                builder.append(e.getValue());
                builder.append(';');
            }
            // 去掉最后一个分号
            builder.deleteCharAt(builder.length() - 1);
        }
        setCookiesNative(mNativePtr, builder.toString());
        return this;
    }

    /**
     * 设置是否启用HTTP长连接(HTTP connection reuse)
     *
     * @param flag true - 开启， false - 关闭
     * @return HttpRequest对象
     */
    public HttpRequest setKeepAlive(boolean flag) {
        ensureNotClosed();
        setKeepAliveNative(mNativePtr, flag);
        return this;
    }

    /**
     * 设置所使用的密码套件
     *
     * @param suite 包含密码套件名称字符串
     * @return HttpRequest对象
     */
    public HttpRequest setCipher(String suite) {
        ensureNotClosed();
        // A null suite is sent as an empty string.
        suite = suite != null ? suite : "";
        setCipherNative(mNativePtr, suite);
        return this;
    }

    /**
     * 设置GMSSL标准号
     *
     * @param version GMSSL标准号
     * @return HttpRequest对象
     */
    public HttpRequest setGMVersion(long version) {
        ensureNotClosed();
        setGMVersionNative(mNativePtr, version);
        return this;
    }

    /**
     * 设置请求是否自动跳转
     *
     * @param flag true - 开启， false - 关闭
     * @return HttpRequest对象
     */
    public HttpRequest setFollowRedirects(boolean flag) {
        ensureNotClosed();
        setFollowRedirectsNative(mNativePtr, flag);
        return this;
    }

    /**
     * 设置连接超时时间
     *
     * @param connectTime 连接超时时间
     * @return HttpRequest对象
     */
    public HttpRequest setConnectTimeout(int connectTime) {
        ensureNotClosed();
        setConnectTimeoutNative(mNativePtr, connectTime);
        return this;
    }

    /**
     * 设置读写超时时间
     *
     * @param readWriteTime 读写超时时间
     * @return HttpRequest对象
     */
    public HttpRequest setReadTimeout(int readWriteTime) {
        ensureNotClosed();
        setReadTimeoutNative(mNativePtr, readWriteTime);
        return this;
    }

    /**
     * 设置服务器证书校验函数
     * @param verifier 服务器证书校验函数
     */
    public HttpRequest setCertificateVerifier(CertificateVerifier verifier) {
        ensureNotClosed();
        // Same pattern as setDataTarget: if the native call fails for a non-null verifier, the old
        // verifier and wrapper are kept.
        long ptr = setCertificateVerifierNative(mNativePtr, mNativeWeakSelfPtr, verifier == null);
        if (verifier != null && ptr == 0) {
            Log.error(TAG, "setCertificateVerifierNative failed");
            return this;
        }
        mVerifier = verifier;
        if (mNativeCertVerifyPtr != 0) {
            destroyObjectNative(mNativeCertVerifyPtr, NATIVE_CERT_VERIFY);
        }
        mNativeCertVerifyPtr = ptr;
        return this;
    }

    private boolean dispatchCertificateVerifier(SSLSession session) {
        // A null session is replaced by a new SSLSession, so the verifier always receives a
        // non-null argument.
        if (session == null) {
            return mVerifier.verify(new SSLSession());
        }

        return mVerifier.verify(session);
    }

    /**
     * 透传设置request header属性
     * @param name 请求Header属性名
     * @param value 请求Header属性值
     * @return HttpRequest对象
     */
    public HttpRequest setRequestHeader(String name, String value) {
        // name is required, and a null value is sent as an empty string.
        checkNotNull(name, "name cannot be null");
        ensureNotClosed();
        value = value != null ? value : "";
        setRequestHeaderNative(mNativePtr, name, value);
        return this;
    }

    /**
     * 设置下载进度监听器
     * @param listener 下载进度监听器
     * @return HttpRequest对象
     */
    public HttpRequest setDownloadProgressListener(DownloadProgressListener listener) {
        ensureNotClosed();
        // Unlike the other callback setters, the listener is stored before the native call, and no
        // wrapper pointer is returned or kept.
        mDownloadProgressListener = listener;
        setDownloadProgressListenerNative(mNativePtr, mNativeWeakSelfPtr, listener == null);
        return this;
    }

    // DownloadProgressListener.onProgressUpdated回调
    private int dispatchProgressUpdated(long total, long now) {
        // Returns the listener's result, or -1 after logging an error when none is set.
        if (mDownloadProgressListener != null) {
            return mDownloadProgressListener.onProgressUpdated(total, now);
        } else {
            Log.error(TAG, "mDownloadProgressListener not exist");
            return -1;
        }
    }

    @Override
    public void close() throws SFException {
        // A second close does nothing.
        if (mClosed) {
            return;
        }
        // The flag is set before the native frees, and the creation trace is dropped because
        // finalize no longer needs it.
        mClosed = true;
        mStackTrace = null;
        // Pointers are passed even when never set and still 0; the type code tells
        // destroyObjectNative what kind of object each one is.
        destroyObjectNative(mNativeWeakSelfPtr, NATIVE_WEAK_REF);
        destroyObjectNative(mNativeDataSourcePtr, NATIVE_DATA_SOURCE);
        destroyObjectNative(mNativeDataTargetPtr, NATIVE_DATA_TARGET);
        destroyObjectNative(mNativePtr, NATIVE_HTTP_REQUEST);
        destroyObjectNative(mNativeCertVerifyPtr, NATIVE_CERT_VERIFY);
    }

    @Override
    protected void finalize() throws Throwable {
        // Reached only when close was never called; logs the stack captured in the constructor,
        // then frees the native objects.
        if (!mClosed) {
            Log.warn(TAG, "HttpRequest instance not closed, create by ", mStackTrace);
            close();
        }
        super.finalize();
    }

    private void ensureNotClosed() {
        if (mClosed) {
            throw new IllegalStateException("invoke method on a closed object");
        }
    }

    private void ensureNotOnMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException();
        }
    }

    /**
     * Returns its argument so it can be used inline; the hint becomes the exception message.
     */
    private static <T> T checkNotNull(T obj, String hint) {
        if (obj == null) {
            throw new NullPointerException(hint);
        }
        return obj;
    }

    private HttpRequest(long ptr) {
        // Records where the request was created, for the warning logged by finalize.
        mStackTrace = new Throwable();
        // The weak global reference to this object that the callback setters pass to native code.
        mNativeWeakSelfPtr = createWeakGlobalRefNative(this);
        mNativePtr = ptr;
    }

    /**
     * Set once in the constructor and freed first in close.
     */
    private final long mNativeWeakSelfPtr;
    /**
     * Native request handle from getNative or postNative; every native call on this request takes
     * it as its first argument.
     */
    private final long mNativePtr;
    /**
     * Native callback wrapper pointers; 0 until the matching setter stores one, and replaced on
     * each later call.
     */
    private long mNativeDataSourcePtr;
    private long mNativeDataTargetPtr;
    private CertificateVerifier mVerifier;
    private long mNativeCertVerifyPtr;
    private HttpInputStream mInputStream;
    private DownloadProgressListener mDownloadProgressListener;
    private DataTarget mDataTarget;
    private DataSource mDataSource;
    /**
     * Set only by close and checked by ensureNotClosed.
     */
    private boolean mClosed = false;
    private Throwable mStackTrace;

    private static final String TAG = "HttpRequest";
    private static final boolean TRACE_CLOSE = true;
    /**
     * Type codes passed with each pointer to destroyObjectNative in close and in the callback
     * setters.
     */
    private static final int NATIVE_HTTP_REQUEST = 1;
    private static final int NATIVE_DATA_SOURCE = 2;
    private static final int NATIVE_DATA_TARGET = 3;
    private static final int NATIVE_WEAK_REF = 4;
    private static final int NATIVE_CERT_VERIFY = 5;


    /**
     * 数据接收对象
     */
    public interface DataTarget {
        /**
         * 设置下载数据一共有多大
         *
         * @param totalSize 下载数据总大小
         */
        void setSize(int totalSize);

        /**
         * 重置DataTarget
         */
        void reset();

        /**
         * 用户从该函数接收httpbody数据
         *
         * @param byteBuffer 接收数据的缓冲区
         */
        int onWrite(ByteBuffer byteBuffer) throws SFException;
    }

    /**
     * 发送数据数据源对象
     */
    public interface DataSource {
        /**
         * 要发送数据有多大
         *
         * @return 发送数据的大小（Byte）
         */
        int getSize();

        /**
         * 用户向该函数提供httpbody数据
         *
         * @param byteBuffer 发送数据的缓冲区
         * @throws SFException 自定义异常
         */
        int onRead(ByteBuffer byteBuffer) throws SFException;
    }

    /**
     * 下载进度更新回调函数接口
     */
    public interface DownloadProgressListener {
        /**
         * 获取下载进度更新
         *
         * @param total 总大小（byte）
         * @param now   当前下载进度（byte）
         */
        int onProgressUpdated(long total, long now);
    }

    private static native long createWeakGlobalRefNative(Object obj);

    /**
     * Returns the request handle stored by the private constructor; keys and values are
     * index-aligned or both null.
     */
    private static native long getNative(String url, String[] keys, String[] values);

    private static native long postNative(String url, String[] keys, String[] values);

    private static native void setPostBodyNative(long ptr, String str);

    private static native void setPostFileNative(long ptr, String[] keys, String[] values);

    private static native void setPostDataNative(long ptr, byte[] buffer);

    /**
     * Returns the wrapper pointer; the Java caller treats 0 as failure when a target is given.
     */
    private static native long setDataTargetNative(long ptr, long weakRef, boolean isNull);

    private static native String getHeadersNative(long ptr) throws SFException;

    private static native String[][] getHeaderListNative(long ptr) throws SFException;

    private static native String getResponseNative(long ptr) throws SFException;

    private static native long getResponseCodeNative(long ptr) throws SFException;

    private static native long getInputStreamNative(long ptr) throws SFException;

    private static native long setDataSourceNative(long ptr, long weakRef, boolean isNull);

    /**
     * srand receives the password from setCert and crtType the CertType integer value.
     */
    private static native void setCertNative(long ptr, String cert, String srand, int crtType);

    private static native String getCookiesNative(long ptr);

    private static native void setCookiesNative(long ptr, String cookies);

    private static native void setKeepAliveNative(long ptr, boolean flag);

    private static native void setCipherNative(long ptr, String suite);

    private static native void setGMVersionNative(long ptr, long version);

    private static native void setFollowRedirectsNative(long ptr, boolean flag);

    private static native void setConnectTimeoutNative(long ptr, int connTimeOut);

    private static native void setReadTimeoutNative(long ptr, int readTimeOut);

    private static native void setRequestHeaderNative(long ptr, String name, String value);

    private static native void setDownloadProgressListenerNative(long ptr, long weakRef, boolean isNull);

    private static native long setCertificateVerifierNative(long ptr, long weakRef, boolean isNull);

    /**
     * Frees the native object at ptr according to the given type code.
     */
    private static native void destroyObjectNative(long ptr, int type);
}
