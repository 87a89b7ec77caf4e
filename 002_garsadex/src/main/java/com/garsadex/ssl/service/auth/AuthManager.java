/*
 * Wraps a native authentication engine behind one shared instance. initAuthInfo checks the base
 * URL and turns optional client tokens into parallel key and value arrays, and startAuth does the
 * same for the credentials of one auth type before handing them to native code. Listeners live in
 * a list that is also the lock for the native listener handle: the first registration creates the
 * handle, and removing the last listener or calling quit destroys it. The dispatch methods turn
 * raw int codes into AuthType and pass each event to every registered listener. encryptWithRSA
 * reads the key and exponent from SystemConfiguration and hands them to native code.
 */
package com.garsadex.ssl.service.auth;

import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.setting.SystemConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * RTVPN统一认证管理类<br/>
 * <br/>
 */
public final class AuthManager
{
    private static final String TAG = "AuthManager";
    // 单例
    private static final AuthManager sAuthManager = new AuthManager();
    
    public static final String AUTH_TICKET_KEY = "auth.ticket.key";
    public static final String AUTH_MOBILEID_KEY = "auth.mobileid.key";
    public static final String AUTH_TWFID_KEY = "auth.twfid.key";
    public static final String AUTH_URL_KEY = "auth.url.key";
    public static final String AUTH_VERSION_KEY = "auth.version.key";


    
    /**
     * Holds the values reported for one authentication step; all fields are public and can be
     * changed after construction.
     */
    public static class AuthResult
    {
        public AuthType currAuth;
        public int error;
        public String notes;
        public String twfid;
        public String time;
        public int ticketEnable;
        public int ticketType;
        public int pwdPolicyMask;
        public String aWorkVer;
        public String aWorkStdVer;
        

        public AuthResult(int auth, int _error, String _notes, String _twfid, String _time,int _ticketEnable, int _ticketType, int _pwdPolicyMask,
                String _aWorkVer, String _aWorkStdVer)
        {
            // AuthType.valueOf throws IllegalArgumentException for a code it does not map, so an
            // unknown auth code fails while the result is being built.
            currAuth = AuthType.valueOf(auth);
            error = _error;
            notes = _notes;
            twfid = _twfid;
            time = _time;
            ticketEnable = _ticketEnable;
            ticketType = _ticketType;
            pwdPolicyMask = _pwdPolicyMask;
            aWorkVer = _aWorkVer;
            aWorkStdVer = _aWorkStdVer;
        }

        @Override
        public String toString()
        {
            // Uses the default locale and leaves out currAuth, error, notes and twfid.
            return String.format(Locale.getDefault(), "\nPwdPolicy:%d \nTime:%s \nTicketEnable:%d \nTicketType:%d \naWorkVer:%s \naWorkStdVer:%s",
                    pwdPolicyMask,
                    time,
                    ticketEnable,
                    ticketType,
                    aWorkVer,
                    aWorkStdVer);
        }
    }

    /**
     * Callbacks run inside the loop over mListener, so registering or unregistering from within a
     * callback changes the list during iteration and throws ConcurrentModificationException.
     */
    public interface AuthResultListener
    {
        void onAuthSuccess(AuthType type, AuthResult result);

        void onShouldNextAuth(AuthType currentType, AuthType nextType);

        void onAuthFailed(AuthType type, int error, String errorMessage);
    }

    /**
     * This list is also the monitor that guards mNativeListenerPtr, so both are changed together.
     */
    private List<AuthResultListener> mListener = new ArrayList<AuthManager.AuthResultListener>();
    /**
     * Zero means no native listener exists; any other value is the handle returned by
     * nativeCreateGlobalListener.
     */
    private long mNativeListenerPtr = 0;

    public static AuthManager getInstance()
    {
        return sAuthManager;
    }

    AuthManager()   //NOPMD
    {
        ;
    }

    /**
     * 初始化认证系统信息
     *
     * @param url
     *            认证根地址
     * @param tokens
     *            客户端参数
     */
    public void initAuthInfo(String url, Map<String, String> tokens)
    {
        // TextUtils.isEmpty rejects both null and "".
        if (TextUtils.isEmpty(url))
        {
            throw new IllegalArgumentException("url cannot be empty");
        }
        if (!url.startsWith("http://") && !url.startsWith("https://"))
        {
            throw new IllegalArgumentException("url must start with https:// or http://.");
        }
        // A null or empty token map sends null arrays to native code instead of empty ones.
        if (tokens != null && !tokens.isEmpty())
        {
            // Index i pairs each key with its value in map iteration order; for {a=1, b=2} in that
            // order, keys become [a, b] and values become [1, 2].
            int N = tokens.size();
            String[] keys = new String[N];
            String[] values = new String[N];
            Set<Map.Entry<String, String>> entrySet = tokens.entrySet();
            int i = 0;
            for (Map.Entry<String, String> entry : entrySet)
            {
                keys[i] = entry.getKey();
                values[i] = entry.getValue();
                i++;
            }
            nativeInitAuthInfo(url, keys, values);
        }
        else
        {
            nativeInitAuthInfo(url, null, null);
        }
    }

    /**
     * 初始化认证系统信息
     *
     * @param url
     *            认证根地址
     */
    public void initAuthInfo(String url)
    {
        initAuthInfo(url, null);
    }

    /**
     * 启动认证
     *
     * @param type
     *            认证类型
     * @param info
     *            认证信息
     */
    public void startAuth(AuthType type, Map<String, String> info)
    {
        // Unlike initAuthInfo, an empty map is rejected here, so every type must pass at least one
        // entry.
        if (info == null || info.size() == 0)
        {
            throw new IllegalArgumentException("info cannot be empty, type = " + type);
        }
        int N = info.size();
        String[] keys = new String[N];
        String[] values = new String[N];

        Set<Map.Entry<String, String>> entrySet = info.entrySet();
        int i = 0;
        for (Map.Entry<String, String> entry : entrySet)
        {
            keys[i] = entry.getKey();
            values[i] = entry.getValue();
            i++;
        }

        // The enum is sent as its numeric code; for example, AUTH_TYPE_SMS becomes 8.
        boolean ret = nativeStartAuth(type.intValue(), keys, values);
        // A false result from native code is logged and turned into an IllegalArgumentException
        // for the caller.
        if (!ret)
        {
            Log.error(TAG, "start auth failed, invalid argumenst, type =" + type);
            throw new IllegalArgumentException("");
        }
    }

    /**
     * 取消认证
     */
    public void cancel()
    {
        nativeCancel();
    }

    /**
     * 退出
     */
    public void quit()
    {
        // Listeners are cleared and the handle is released under the lock, so no dispatch loop can
        // run while they change; nativeQuit is called after the lock is released.
        synchronized (mListener)
        {
            mListener.clear();
            // Resetting the handle to 0 means a later quit or register sees that no native
            // listener exists.
            if (mNativeListenerPtr != 0)
            {
                nativeDestroyGlobalListener(mNativeListenerPtr);
                mNativeListenerPtr = 0;
            }
        }
        nativeQuit();
    }

    /**
     * 注册认证回调
     *
     * @param listener
     *            认证回调
     */
    public void registerAuthListener(AuthResultListener listener)
    {
        synchronized (mListener)
        {
            // A repeated registration is ignored, so each listener gets each event only once.
            if (mListener.contains(listener))
            {
                Log.warn(TAG, "listener:" + listener.toString() + " already register, noting to do.");
            }
            else
            {
                mListener.add(listener);
            }
            // The handle is created lazily when a listener is registered and it does not yet
            // exist, which includes after quit has reset it.
            if (mNativeListenerPtr == 0)
            {
                mNativeListenerPtr = nativeCreateGlobalListener();
            }
        }
    }

    /**
     * 取消注册认证回调
     *
     * @param listener
     *            认证回调
     */
    public void unregisterAuthListener(AuthResultListener listener)
    {
        synchronized (mListener)
        {
            // Removing a listener that is not registered does nothing. Once the list is empty, the
            // handle is destroyed and reset, so the next registration creates a new one.
            mListener.remove(listener);
            if (mListener.size() == 0)
            {
                nativeDestroyGlobalListener(mNativeListenerPtr);
                mNativeListenerPtr = 0;
            }
        }
    }

    /**
     * 分发登陆成功事件
     */
    protected void dispatchAuthSuccess(int auth, AuthResult result)
    {
        // The lock is held for the whole loop. The int code is converted once per listener, so an
        // unmapped code throws on the first listener and no listener receives the event.
        synchronized (mListener)
        {
            for (AuthResultListener listener : mListener)
            {
                if (listener == null)
                {
                    continue;
                }
                listener.onAuthSuccess(AuthType.valueOf(auth), result);
            }
        }
    }

    /**
     * 分发需要下一个认证事件
     */
    protected void dispatchShouldNextAuth(int currAuth, int nextAuth)
    {
        synchronized (mListener)
        {
            for (AuthResultListener listener : mListener)
            {
                if (listener == null)
                {
                    continue;
                }
                // Both codes go through AuthType.valueOf, so either one being unmapped stops
                // delivery.
                listener.onShouldNextAuth(AuthType.valueOf(currAuth), AuthType.valueOf(nextAuth));
            }
        }
    }

    /**
     * 分发登陆失败事件
     */
    protected void dispatchAuthFailed(int auth, int error, String errorMessage)
    {
        synchronized (mListener)
        {
            for (AuthResultListener listener : mListener)
            {
                if (listener == null)
                {
                    continue;
                }
                listener.onAuthFailed(AuthType.valueOf(auth), error, errorMessage);
            }
        }
    }

    private static void dispatchAuthEvent(int event)
    {
    }

    /**
     * These are JNI declarations whose bodies run in native code.
     */
    private native long nativeCreateGlobalListener();

    private native boolean nativeInitAuthInfo(String url, String[] keys, String[] values);

    private native boolean nativeStartAuth(int authType, String[] keys, String[] values);

    private native String nativeGetTwfid();

    private native void nativeQuit();

    private native void nativeCancel();

    private native void nativeDestroyGlobalListener(long ptr);
    
    private native String nativeRSAEncryptWithKeyAndExponet(String data, String flag, String strKey, int exponent);

    public native void nativeUpdateEFlagAndMessageDigest(String eFlag, String messageDigest);
    
    /**
     * RSA加密
     *
     * @param data
     *            原始数据
     * @return 加密数据串
     */
    public String encryptWithRSA(String data)
    {
        SystemConfiguration conf = SystemConfiguration.getInstance();
        String rsaEncryptKey = (String) conf.get(SystemConfiguration.CONFIG_TYPE_LONGINAUTH, "RSA_ENCRYPT_KEY", "");
        String rsaEncryptExp = (String) conf.get(SystemConfiguration.CONFIG_TYPE_LONGINAUTH, "RSA_ENCRYPT_EXP", "");
        // With no key configured, the input is returned as it is, not encrypted.
        if (TextUtils.isEmpty(rsaEncryptKey))
        {
            Log.info(TAG, "encrypt key is empty");
            return data;
        }
        // 获取e标志位，值为close时按空标志位处理
        String eFlag = SystemConfiguration.getInstance().getConfigEFlag();

        // A flag of exactly "close" is sent as an empty flag; TextUtils.equals also accepts a null
        // flag without throwing.
        if (TextUtils.equals(eFlag, "close"))
        {
            Log.info(TAG, "flag is close");
            eFlag = "";
        }
        // An empty exponent falls back to 65537, while "3" gives 3; a non-numeric value throws
        // NumberFormatException.
        int exp = TextUtils.isEmpty(rsaEncryptExp) ? 65537 : Integer.parseInt(rsaEncryptExp);
        
        return nativeRSAEncryptWithKeyAndExponet(data, eFlag, rsaEncryptKey, exp);
    }
}
