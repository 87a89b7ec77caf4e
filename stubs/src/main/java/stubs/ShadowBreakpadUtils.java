package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for BreakpadUtils' native init (the crash catcher): it keeps the crash directory and
 * process name it is given.
 */
@Implements(className = "com.garsadex.bugreport.breakpad.BreakpadUtils", isInAndroidSdk = false)
public class ShadowBreakpadUtils {
    private static volatile String sCrashDir;

    @Implementation
    protected static void init(String path, String processName) {
        sCrashDir = path;
    }

    /** The crash directory the catcher was given, or null. */
    public static String crashDir() {
        return sCrashDir;
    }
}
