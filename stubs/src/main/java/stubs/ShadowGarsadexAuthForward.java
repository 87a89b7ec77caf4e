/*
 * Robolectric sends each native method of the imitated class to the methods here. Most of them
 * pass the call to the Engine object that Engine.get returns for the real instance, and the rest
 * return fixed values such as 0 or a version string, or do nothing. The static helpers call and
 * callStatic run a declared method by reflection, private ones included, and rethrow its failure
 * as IllegalStateException with the unwrapped cause. The other shadows use call for upcalls into
 * the real object. The @Resetter passes Robolectric's reset between tests to Engine.reset.
 */
package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the natives of GarsadexAuthForward (the auth_forward library): a Robolectric shadow
 * that hands each native to the Engine stand-in.
 */
@Implements(className = "com.garsadex.ssl.easyapp.GarsadexAuthForward", isInAndroidSdk = false)
public class ShadowGarsadexAuthForward {

    @RealObject
    private Object realObject;

    private Engine engine() {
        return Engine.get(realObject);
    }

    /** Calls a static method of the SDK's class className, loaded by loader. */
    static Object callStatic(ClassLoader loader, String className, String method, Class<?>[] types, Object[] args) {
        try {
            return call(Class.forName(className, true, loader), null, method, types, args);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a method that type declares (private ones too) on target, null for a static one: an upcall. */
    static Object call(Class<?> type, Object target, String method, Class<?>[] types, Object... args) {
        try {
            java.lang.reflect.Method declared = type.getDeclaredMethod(method, types);
            declared.setAccessible(true);
            return declared.invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException(type.getName() + "." + method + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Resetter
    public static void reset() {
        Engine.reset();
    }

    @Implementation
    protected String nGetTwfid() {
        return engine().session();
    }

    @Implementation
    protected void nSetTwfid(String twfid) {
        engine().setSession(twfid);
    }

    @Implementation
    protected String nGetResultProperty(String key) {
        return engine().result(key);
    }

    @Implementation
    protected void nSetTcpMode() {
    }

    @Implementation
    protected int nStartForward() {
        return 0;
    }

    @Implementation
    protected String nGetLocalRclist(boolean enable) {
        return engine().result("result.rclist.key");
    }

    @Implementation
    protected int nVpnInit(long host, int port, int l3vpnMode, boolean enable) {
        return engine().init(host, port);
    }

    @Implementation
    protected void nUpdateVpnInfo(long host, int port) {
        engine().updateVpnInfo(host, port);
    }

    @Implementation
    protected int nSetLoginParam(String key, String value, boolean enable) {
        return engine().setLoginParam(key, value);
    }

    @Implementation
    protected int nVpnLogin(int accountType, boolean enable) {
        return engine().login(accountType);
    }

    @Implementation
    protected int nVpnRelogin(boolean enable) {
        return engine().relogin();
    }

    @Implementation
    protected int nVpnCancelLogin(boolean enable) {
        return 0;
    }

    @Implementation
    protected int nVpnLogout(boolean enable) {
        return engine().logout();
    }

    @Implementation
    protected int nVpnQuit(boolean enable) {
        return engine().quit();
    }

    @Implementation
    protected int nVpnQueryStatus(boolean enable) {
        return engine().status();
    }

    @Implementation
    protected int nVpnGetLocalStatus() {
        return engine().status();
    }

    @Implementation
    protected int nVpnQuerySessionStatus(boolean enable) {
        return engine().session() != null ? 0 : -10;
    }

    @Implementation
    protected String nVpnQueryHardID(boolean enable) {
        return engine().mobileId();
    }

    @Implementation
    protected int nVpnGetRndCode(boolean enable) {
        return engine().randCode();
    }

    @Implementation
    protected String nVpnGeterr(boolean enable) {
        return engine().error();
    }

    @Implementation
    protected int nVpnGetErrorCode() {
        return engine().errorCode();
    }

    @Implementation
    protected void nVpnSetErrorCode(int errorCode, boolean enable) {
        engine().setErrorCode(errorCode);
    }

    @Implementation
    protected void nVpnSeterr(String err, boolean enable) {
        engine().setError(err);
    }

    @Implementation
    protected String nVpnGetAuthMessage() {
        return engine().error();
    }

    @Implementation
    protected String nVpnGetVersion(boolean enable) {
        return "stand-in engine 1.0";
    }

    @Implementation
    protected String nGetTicketInfo(String key) {
        return engine().ticketInfo(key);
    }

    @Implementation
    protected int nSetLoginAuthConf(String key, String value) {
        engine().authConf().put(key, value);
        return 0;
    }

    @Implementation
    protected String nGetLoginAuthConf(String key) {
        return engine().authConf().get(key);
    }

    @Implementation
    protected String nGetSmsPhoneNum() {
        return engine().step("phone");
    }

    @Implementation
    protected String nGetSmsCountdown() {
        return engine().step("countdown");
    }

    @Implementation
    protected int nSetCrptFileRule(String rules) {
        return 0;
    }

    @Implementation
    protected int nSetExCrptFileRule(String rules) {
        return 0;
    }

    @Implementation
    protected int garsadexHook(int sdkVersion) {
        return 0;
    }

    @Implementation
    protected String getCertSubject(String certName, String password) {
        return Engine.certSubject(certName, password);
    }

    @Implementation
    protected int setMobileId(String mobileId) {
        engine().setMobileId(mobileId);
        return 0;
    }

    @Implementation
    protected int nRegetSmsCode() {
        return engine().resendSms();
    }

    @Implementation
    protected static int nGetProxyPort() {
        return 0;
    }

    @Implementation
    protected int hookAndroidJniMethods(int info) {
        return 0;
    }

    @Implementation
    protected String nGetPastAuthEmm() {
        return engine().emm();
    }

    @Implementation
    protected String nGetPasswordPolicy() {
        return engine().step("policy");
    }

    @Implementation
    protected void nCleanSession() {
        engine().cleanSession();
    }

    @Implementation
    protected void nClearAuthProperties() {
        engine().clearAuthProperties();
    }

    @Implementation
    protected String nGetChallengeMessage() {
        return engine().step("challenge");
    }

    @Implementation
    protected String nChangePassword(String oldPassword, String newPassword) {
        return engine().changePassword(oldPassword, newPassword);
    }
}
