package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for DeviceIDManger's native storeDeviceId: the engine keeps the device's ids for its
 * requests.
 */
@Implements(className = "com.garsadex.ssl.common.DeviceIDManger", isInAndroidSdk = false)
public class ShadowDeviceIDManger {
    static volatile String[] sDeviceIds;

    @Implementation
    protected int storeDeviceId(String mac, String mobile, String name) {
        sDeviceIds = new String[] {mac, mobile, name};
        return 0;
    }
}
