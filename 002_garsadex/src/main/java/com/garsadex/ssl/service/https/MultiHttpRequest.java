package com.garsadex.ssl.service.https;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import com.garsadex.bugreport.logger.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * <P>Purpose: A HttpRequest dispatcher class for several urls, with timeouts, cipher and other configs.</P>
 * Eg.
 * <pre>{@code
 *
 * MultiHttpRequest request = MultiHttpRequest.get(urls);
 *
 * request.setConnectTimeout(connectTimeout)
 *        .setReadTimeout(readTimeout)
 *        .setCipher(cipher)
 *        .setResultCallback(new ResultCallback())
 *        .execute();
 *
 * private class ResultCallback implements MultiHttpRequest.ResultCallback {
 *
 *      public int onResultCallback(String url, int errCode, HttpResponse response) {
 *          // Do your Business
 *      }
 * }
 * }</pre>
 *
 */

public final class MultiHttpRequest implements Closeable {

    private static final String TAG = "MultiHttpRequest";

    /// 是否关闭对象检测
    private static final boolean TRACE_CLOSE = true;

    /// native 对象类型
    private static final int NATIVE_MULTI_HTTP_REQUEST = 1; // MultiHttpRequestRef
    private static final int NATIVE_WEAK_REF = 2;           // Java Weak Global Ref

    /// 该对象的弱引用
    private final long mNativeWeakSelfPtr;
    private final long mNativePtr; /* MultiHttpRequestRef */

    private ResultCallback mResultCallback;


    private boolean mClosed = false;

    private Throwable mStackTrace;

    /**
     * Create a MultiHttpRequest with a GET methods
     *
     * @param urls request urls
     */
    public static MultiHttpRequest get(List<String> urls) {

        // Every factory rejects null or empty lists and null elements before any native object
        // exists, so a bad argument allocates nothing.
        if (urls == null || urls.isEmpty() || urls.contains(null)) {
            throw new IllegalArgumentException("urls cannot be empty or null or contains null");
        }

        // toArray fills the pre-sized array in list order, so the native side gets the urls in the
        // caller's order.
        String[] dst = new String[urls.size()];
        long ptr = getNative(urls.toArray(dst));
        return new MultiHttpRequest(ptr);
    }


    /**
     * Create a MultiHttpRequest with a POST methods
     *
     * @param urls  request urls
     */
    public static MultiHttpRequest post(List<String> urls) {

        if (urls == null || urls.isEmpty() || urls.contains(null)) {
            throw new IllegalArgumentException("urls cannot be null or empty or contains null");
        }

        String[] dst = new String[urls.size()];
        long ptr = postNative(urls.toArray(dst));
        return new MultiHttpRequest(ptr);
    }

    /**
     * Create several requests, one for each url with the method at the same index.
     *
     * @param urls    request urls
     * @param methods request methods
     */
    public static MultiHttpRequest createRequests(List<String> urls, List<String> methods) {

        if (urls == null || methods == null || urls.isEmpty() || methods.isEmpty() || urls.contains(null) || methods.contains(null)) {
            throw new IllegalArgumentException("urls and methods cannot be null or empty or contains null");
        }

        // Urls and methods are paired by index. For example, 3 urls with 2 methods throw here.
        if (urls.size() != methods.size()) {
            throw new IllegalArgumentException("urls.size() MUST be same as methods.size()");
        }

        String[] urlDts = new String[urls.size()];
        String[] methodDts = new String[methods.size()];
        long ptr = createRequestsNative(urls.toArray(urlDts), methods.toArray(methodDts));
        return new MultiHttpRequest(ptr);

    }

    /**
     * Set the Connect timeout for this HttpRequest
     *
     * @param timeout Connect timeout
     * @return The current object
     */
    public MultiHttpRequest setConnectTimeout(int timeout) {
        ensureNotClosed();
        setConnectTimeoutNative(mNativePtr, timeout);
        return this;
    }

    /**
     * Set the read timeout for this HttpRequest
     *
     * @param timeout read timeout
     * @return The current object
     */
    public MultiHttpRequest setReadTimeout(int timeout) {
        ensureNotClosed();
        setReadTimeoutNative(mNativePtr, timeout);
        return this;
    }

    /**
     * Set the alternate cipher list.
     * <p>
     * A null cipher is set as Empty
     *
     * @param cipher alter cipher
     * @return The current object
     */
    public MultiHttpRequest setCipher(String cipher) {
        ensureNotClosed();
        // The native side always receives a non-null string; null and "" are treated the same.
        cipher = cipher == null ? "" : cipher;
        setCipherNative(mNativePtr, cipher);
        return this;
    }

    /**
     * Set the alternate gm version.
     *
     * @param gm_version gm_version
     * @return The current object
     */
    public MultiHttpRequest setGMVersion(long gm_version) {
        ensureNotClosed();
        setGMVersionNative(mNativePtr, gm_version);
        return this;
    }

    // 由 native 回调，将该次请求的结果传回 Java 层
    private int dispatchResultCallback(String url, int code, long responsePtr) {
        // Called from native once per request result. It returns -1 if no callback is set,
        // otherwise whatever the callback returns. A zero response handle reaches the callback as
        // a null response.
        if (mResultCallback == null) {
            Log.error(TAG, "mResultCallback not exist");
            return -1;
        }
        HttpResponse response = responsePtr != 0 ? new HttpResponse(responsePtr) : null;
        return mResultCallback.onResultCallback(url, code, response);
    }

    /**
     * 设置结果回调，传 null 则清除回调
     */
    public MultiHttpRequest setResultCallback(ResultCallback resultCallback) {
        ensureNotClosed();
        mResultCallback = resultCallback;
        // The weak self reference lets native code call dispatchResultCallback without keeping
        // this object reachable. The flag is true only when the callback is being cleared.
        setResultCallbackNative(mNativePtr, mNativeWeakSelfPtr, resultCallback == null);
        return this;
    }

    /**
     * 执行任务。
     */
    public int execute() throws IOException {
        // Every native call goes through ensureNotClosed first, because mNativePtr keeps its value
        // after close frees it.
        ensureNotClosed();
        return executeNative(mNativePtr);
    }

    /**
     * 关闭后不可操作！！！
     */
    @Override
    public void close() throws IOException {
        // A second close does nothing.
        if (mClosed) {
            return;
        }
        // The object is marked closed before the handles are freed, so no later call can pass a
        // freed pointer to native code.
        mClosed = true;
        mStackTrace = null;

        destroyObjectNative(mNativeWeakSelfPtr, NATIVE_WEAK_REF);
        destroyObjectNative(mNativePtr, NATIVE_MULTI_HTTP_REQUEST);
    }

    /**
     * An instance that was never closed is closed here, and its creation stack is logged. close
     * nulls mStackTrace, so a closed instance logs nothing.
     */
    @Override
    protected void finalize() throws Throwable {
        if (!mClosed) {
            Log.warn(TAG, "MultiHttpRequest instance not closed, create by ", mStackTrace);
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

    private static <T> T checkNotNull(T object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
        return object;
    }

    private MultiHttpRequest(long ptr) {
        // The Throwable records where this instance was created, for the warning in finalize.
        if (TRACE_CLOSE) {
            mStackTrace = new Throwable();
        }
        // Each instance owns two native handles, the request from the factory and this weak
        // reference. close releases both.
        mNativeWeakSelfPtr = createWeakGlobalRefNative(this);
        mNativePtr = ptr;
    }

    private static native long createWeakGlobalRefNative(Object obj);

    private static native long getNative(String[] urls);

    private static native long postNative(String[] urls);

    private static native long createRequestsNative(String[] urls, String[] methods);

    private static native void setConnectTimeoutNative(long ptr, int connectTimeout);

    private static native void setReadTimeoutNative(long ptr, int soTimeout);

    private static native void setCipherNative(long ptr, String cipher);

    private static native void setGMVersionNative(long ptr, long gm_version);

    private static native void setResultCallbackNative(long ptr, long weakSelfPtr, boolean clear);

    private static native int executeNative(long ptr) throws IOException;

    private static native void destroyObjectNative(long ptr, int category);

    /**
     * 用于接收请求结果 回调
     */
    public interface ResultCallback {
        /**
         * The response is null when native code supplies no response handle.
         */
        int onResultCallback(String url, int code, HttpResponse response);
    }

}
