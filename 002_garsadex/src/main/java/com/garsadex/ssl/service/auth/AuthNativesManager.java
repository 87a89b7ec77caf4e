/*
 * Connects Java to a native module for authorization checks and certificate key files. The
 * instance is built lazily by a holder class on the first getInstance call. Its constructor passes
 * the app files directory and the client rank from AuthorManager to native init, then sets up the
 * key files. reInitCertPublicKeyFile runs that key setup again only when either of two key files
 * is missing. The other Java methods pass native results on to AuthorManager.
 */
package com.garsadex.ssl.service.auth;

import android.content.Context;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.GarsadexAuth;

import java.io.File;
import java.util.Map;

/**
 * Singleton whose constructor sets up native state from the app files directory and the client
 * rank. GarsadexAuth must already hold a context, because a null context throws
 * NullPointerException on first getInstance().
 */
public final class AuthNativesManager {

    private static final String TAG = "AuthNativesManager";
    /**
     * Kept so that reInitCertPublicKeyFile can find the files directory after construction.
     */
    private Context mAppContext;

    public void init() {
    }

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so the
     * constructor and its native setup run exactly once even when first calls happen at the same
     * time.
     */
    private static final class SingletonHolder {
        private static final AuthNativesManager INSTANCE = new AuthNativesManager();
    }

    public static final AuthNativesManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private AuthNativesManager() {
        mAppContext = GarsadexAuth.getInstance().getContext();
        String workDir = mAppContext.getFilesDir().getAbsolutePath();
        int mClientRank = AuthorManager.getInstance().getClientRank();
        // The native module is given the work directory and rank before the key file setup runs.
        nAuthNativesManagerInit(workDir, mClientRank);
        nInitCertPublicKeyFile();
    }

    public void reInitCertPublicKeyFile() {
        if (mAppContext == null) {
            Log.error(TAG, "reInitCertPublicKeyFile invoked failed!Context is null!");
            return;
        }
        final File publicSvpnKeyFile = new File(mAppContext.getFilesDir(), "emm_pubkey_svpn.enc.key");
        final File publicSxfFile = new File(mAppContext.getFilesDir(), "emm_pubkey_sxf.key");
        boolean isSvpnFileExists = publicSvpnKeyFile.exists();
        boolean isSxfFileExists = publicSxfFile.exists();
        // Setup runs again if either file is absent; for example, if the first file exists and the
        // second does not, it runs. When both exist, the method does nothing.
        if (!isSvpnFileExists || !isSxfFileExists) {
            Log.warn(TAG, "publicSvpnKeyFile or publicSxfFile not exits! nInitCertPublicKeyFile execute!");
            nInitCertPublicKeyFile();
        }
    }

    public native boolean nAuthNativesManagerInit(String workdir, int clientRank);

    public native boolean nInitCertPublicKeyFile();

    public native String nEncryptoData(String data);

    public native String nDecryptoData(String data);

    public native String nEncryptoMobileId(String data);

    public native String nRequetAuthorCheck(String ip, Map<String, String> certData, String system , String isWarmTip);

    public native String nRequetAuthorCheck();

    /**
     * The result is always stored. processCheckResult runs only when isRenew is true, and only
     * after the result is stored.
     */
    public void setAuthorResult(int dayLeft, int errCode, int clientRank, boolean isRenew) {
        AuthorManager.getInstance()
                .setAuthorizationResult(dayLeft, errCode, clientRank);
        if (isRenew) {
            AuthorManager.getInstance().processCheckResult();
        }
    }

    public boolean updateKey() {
        return AuthorManager.getInstance().updateSvpnEncKey();
    }

    public void checkIsAuthorizationed() {
        AuthorManager.getInstance().checkIsAuthorizationed();
    }
}
