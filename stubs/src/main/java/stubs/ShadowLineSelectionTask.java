package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Stand-in for the line selector (natives of LineSelectionTask): it parses the input URL, resolves
 * its host, connects to host:port and reports the line it reached, or why none was reached, with
 * the codes of LineSelectionTask.ErrorCode.
 */
@Implements(className = "com.garsadex.ssl.service.line.LineSelectionTask", isInAndroidSdk = false)
public class ShadowLineSelectionTask {
    private static final int URL_EMPTY = -1, NOT_CONN = -2, ADDR_FORMAT_ERROR = -4, NAME_RESOLVING_FAILED = -6;
    private static final int MULTI_LINE = 2;
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;

    @RealObject
    private Object realObject;

    private String mInput;
    private volatile Socket mSocket;

    @Implementation
    protected long createSelectorNative(String input) {
        mInput = input;
        return 1;
    }

    @Implementation
    protected boolean performLineSelectionNative(long nativeSelector) {
        if (mInput == null || mInput.trim().isEmpty()) {
            dispatch("dispatchSelectLineFailed", URL_EMPTY);
            return true;
        }
        String address = mInput.contains("://") ? mInput : "https://" + mInput;
        URL url;
        try {
            url = new URL(address);
        } catch (MalformedURLException e) {
            dispatch("dispatchSelectLineFailed", ADDR_FORMAT_ERROR);
            return true;
        }
        if (url.getHost().isEmpty()) {
            dispatch("dispatchSelectLineFailed", ADDR_FORMAT_ERROR);
            return true;
        }
        int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
        InetAddress ip;
        try {
            ip = InetAddress.getByName(url.getHost());
        } catch (UnknownHostException e) {
            dispatch("dispatchSelectLineFailed", NAME_RESOLVING_FAILED);
            return true;
        }
        try (Socket socket = new Socket()) {
            mSocket = socket;
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MILLIS);
        } catch (IOException e) {
            dispatch("dispatchSelectLineFailed", NOT_CONN);
            return true;
        }
        String ipUrl = "https://" + ip.getHostAddress() + ":" + port;
        dispatch("dispatchSelectLineSuccess", mInput, ipUrl, MULTI_LINE, new String[] {mInput});
        return true;
    }

    @Implementation
    protected void cancelSelectorNative(long nativeSelector) {
        Socket socket = mSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // the selection ends either way
            }
        }
    }

    @Implementation
    protected void destroySelectorNative(long nativeSelector) {
        mSocket = null;
    }

    private void dispatch(String method, Object... args) {
        Class<?>[] types = method.equals("dispatchSelectLineFailed") ? new Class<?>[] {int.class}
                : new Class<?>[] {String.class, String.class, int.class, String[].class};
        ShadowGarsadexAuthForward.call(realObject.getClass(), realObject, method, types, args);
    }
}
