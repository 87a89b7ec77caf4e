/*
 * Reads and closes body streams kept in ShadowHttpRequest's handle map; reading a handle already
 * removed throws IOException.
 */
package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the natives of HttpInputStream (the https library): reads the response body that
 * ShadowHttpRequest received.
 */
@Implements(className = "com.garsadex.ssl.service.https.HttpInputStream", isInAndroidSdk = false)
public class ShadowHttpInputStream {

    @Implementation
    protected static int readNative(long ptr, byte[] buffer, int offset, int length) throws IOException {
        InputStream body = (InputStream) ShadowHttpRequest.HANDLES.get(ptr);
        if (body == null) {
            throw new IOException("stream closed");
        }
        return body.read(buffer, offset, length);
    }

    @Implementation
    protected static void closeNative(long ptr) {
        ShadowHttpRequest.HANDLES.remove(ptr);
    }
}
