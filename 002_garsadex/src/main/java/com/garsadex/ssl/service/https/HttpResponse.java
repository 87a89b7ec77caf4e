/*
 * Reads results from a native response handle given to the package-private constructor, and each
 * getter calls straight into native code with that handle. getInputStream wraps the native stream
 * pointer once and reuses it. When the native side returns 0 it gives null, whereas
 * HttpRequest.getInputStream throws.
 */
package com.garsadex.ssl.service.https;

import java.io.InputStream;

public class HttpResponse {

    private HttpInputStream mInputStream;

    HttpResponse(long ptr) {
        mNativePtr = ptr;
    }

    public long getResponseCode() {
        return getResponseCodeNative(mNativePtr);
    }

    /**
     * 获取http响应头
     *
     * @return Response中包含的信息
     */
    public String getHeaders() {
        return getHeadersNative(mNativePtr);
    }

    /**
     * 获取response结果
     *
     * @return response结果
     */
    public String getResponse() {
        return getResponseNative(mNativePtr);
    }

    /**
     * 返回下载数据的字节流对象
     *
     * @return InputStream 下载数据的字节流对象
     */
    public InputStream getInputStream() {
        // Only a successful stream is cached, so after a 0 pointer the next call asks the native
        // side again.
        if (mInputStream == null) {
            long ptr = getInputStreamNative(mNativePtr);
            if (ptr == 0) {
                return null;
            }

            mInputStream = new HttpInputStream(ptr);
        }

        return mInputStream;
    }

    private static native long getResponseCodeNative(long ptr);

    private static native String getHeadersNative(long ptr);

    private static native String getResponseNative(long ptr);

    private static native long getInputStreamNative(long ptr);

    private final long mNativePtr;

    private static final String TAG = "HttpResponse";
}
