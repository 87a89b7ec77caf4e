package com.garsadex.ssl.service.https;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a response, read from the native stream handle that HttpRequest or HttpResponse hands
 * over.
 */
public class HttpInputStream extends InputStream {

    private final long mNativePtr;

    HttpInputStream(long ptr) {
        mNativePtr = ptr;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
    }

    /**
     * @return the number of bytes read, or -1 at the end of the body
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        return readNative(mNativePtr, buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        closeNative(mNativePtr);
    }

    private static native int readNative(long ptr, byte[] buffer, int offset, int length) throws IOException;

    private static native void closeNative(long ptr);
}
