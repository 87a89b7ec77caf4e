/*
 * Holds the data for ticket-based login: the VPN address, the ticket code and whether ticket login
 * is enabled. The values are kept in memory and can be persisted in the private ticketInfo
 * preferences, with the code encrypted by VpnCommon. saveTicketInfo fills the fields from
 * GarsadexAuthForward and the global_url setting. ticketAuthAvailable loads them from preferences
 * on first use and reports whether a ticket login can be tried. clearTicketInfo wipes both copies.
 */
package com.garsadex.ssl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.common.VpnCommon;
import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.service.setting.SettingManager;

public class TicketAuthManager {
    private static final String TAG = "TicketAuthManager";
    /**
     * These are the stored preference file and key names. Renaming one leaves values already saved
     * under the old name unread.
     */
    private static final String TICKET_SP_NAME = "ticketInfo";
    private static final String TICKET_VPN_ADDRESS = "ticketVpnAddress";
    private static final String TICKET_CODE = "ticketCode";
    private static final String TICKET_ENABLE = "ticketEnable";
    private static final String CIPHER_SUITE = "sslCipherSuite";
    private static final String GM_VERSION = "gmVersion";
    private static final String SSL_ALGOR = "sslALgor";

    private Context mContext = null;
    /**
     * False means the fields have not been loaded yet, so ticketAuthAvailable calls init.
     */
    private boolean mInited = false;
    private String mVpnAddress = null;
    private String mTicketCode = null;
    private boolean mTicketEnable = false;

    private TicketAuthManager() {
    }

    /**
     * The JVM initialises this holder once, on the first getInstance call, and does so
     * thread-safely.
     */
    private static class SingletonHodler {
        public final static TicketAuthManager INSTANCE = new TicketAuthManager();
    }

    public static TicketAuthManager getInstance() {
        return SingletonHodler.INSTANCE;
    }

    public String getVpnAddress() {
        return mVpnAddress;
    }

    public String getTicketCode() {
        return mTicketCode;
    }

    public boolean isTicketEnable() {
        return mTicketEnable;
    }

    public void init(Context context) {
        // Marked as loaded before reading, so ticketAuthAvailable calls init only once until
        // clearTicketInfo runs. saveTicketInfo marks the fields loaded too.
        mInited = true;
        // The application context is kept so the singleton does not hold on to an Activity.
        mContext = context.getApplicationContext();
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(TICKET_SP_NAME, Context.MODE_PRIVATE);
        mVpnAddress = sharedPreferences.getString(TICKET_VPN_ADDRESS, "");
        mTicketEnable = sharedPreferences.getBoolean(TICKET_ENABLE, false);
        String ticketCode = sharedPreferences.getString(TICKET_CODE, "");
        // With no stored code, mTicketCode is left unchanged, which is null after construction or
        // clearTicketInfo.
        if (!TextUtils.isEmpty(ticketCode)) {
            mTicketCode = VpnCommon.decryptInfo(ticketCode, mContext);
        }
    }

    /**
     * Resetting the fields makes the next ticketAuthAvailable reload them. commit writes the
     * cleared preferences synchronously. If no context has been set yet, only memory is cleared.
     */
    public void clearTicketInfo() {
        mInited = false;
        mTicketEnable = false;
        mVpnAddress = null;
        mTicketCode = null;
        if (mContext != null) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(TICKET_SP_NAME, Context.MODE_PRIVATE);
            sharedPreferences.edit().clear().commit();
        }
    }

    public void saveTicketInfo(boolean isPersistence) {
        Log.info(TAG, "save ticket info");
        mTicketCode = GarsadexAuthForward.getInstance().getTicketInfo("auth.ticket.key");
        String ticketEnable =  "";
        ticketEnable = GarsadexAuthForward.getInstance().getTicketInfo("auth.ticketEnable.key");

        mVpnAddress = (String) SettingManager.getInstance().getGlobalValue("global_url");
        // Only the exact string "1" enables ticket login. Null or any other value disables it.
        mTicketEnable = "1".equals(ticketEnable);
        // The in-memory fields are updated, and count as loaded, even when nothing is persisted.
        mInited = true;
        if (!isPersistence) {
            return;
        }

        // Falls back to the GarsadexAuthForward context. If that is also null, nothing is stored.
        if (mContext == null) {
            mContext = GarsadexAuthForward.getInstance().getContext();
        }

        if (mContext != null) {
            SharedPreferences.Editor spEditor = mContext.getSharedPreferences(TICKET_SP_NAME, Context.MODE_PRIVATE).edit();
            // Only the ticket code is encrypted. The address and the enable flag are stored as
            // plain values, and apply writes them in the background.
            String encryptTicket = VpnCommon.encryptInfo(mTicketCode, mContext);
            spEditor.putString(TICKET_VPN_ADDRESS, mVpnAddress);
            spEditor.putBoolean(TICKET_ENABLE, mTicketEnable);
            spEditor.putString(TICKET_CODE, encryptTicket);
            spEditor.apply();
        }
    }

    /**
     * All three checks must pass to return true. For example, a stored address and code with the
     * flag off returns false, and an empty address or code is also logged as an error.
     */
    public boolean ticketAuthAvailable(Context context) {
        if (!mInited) {
            init(context);
        }
        if (TextUtils.isEmpty(mVpnAddress)) {
            Log.error(TAG, "VpnAddress is empty");
            return false;
        }

        if (TextUtils.isEmpty(mTicketCode)) {
            Log.error(TAG, "mTicketCode is empty");
            return false;
        }

        return mTicketEnable;
    }
}
