/*
 * Android VPN service that hands itself and one Builder to the SvpnServiceManager singleton,
 * starts the manager for each non-null start intent, and stops it when the system revokes VPN
 * permission.
 */
package com.garsadex.ssl.l3vpn.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.net.VpnService;

import com.garsadex.ssl.service.utils.logger.Log;

@SuppressLint(value = { "NewApi" })
public class SvpnService extends VpnService {

    private final static String TAG = SvpnService.class.getSimpleName();

    @SuppressLint("NewApi")
    private Builder mBuilder = new Builder();

    public SvpnService() {
        super();
    }

    public void onCreate() {
        super.onCreate();
    }

    @Override
    @SuppressLint("NewApi")
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The system delivers a null intent when it recreates a sticky service, and no manager
        // start is attempted then.
        if (intent == null) {
            Log.warn(TAG, "warn onStartCommand intent is null.");
            return Service.START_NOT_STICKY;
        }

        SvpnServiceManager svpnServiceManager = SvpnServiceManager.getInstance();
        // Must run before start() so the manager has this service and builder.
        svpnServiceManager.setVpnServiceInfo(this, mBuilder);
        try {
            svpnServiceManager.start();
            return Service.START_STICKY;
        } catch (ServiceException e) {
            e.printStackTrace();
            return Service.START_NOT_STICKY;
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onRevoke() {
        super.onRevoke();
        SvpnServiceManager svpnServiceManager = SvpnServiceManager.getInstance();

        try {
            svpnServiceManager.stop();
        } catch (ServiceException e) {
            // A failed stop is reported to the user through the manager.
            svpnServiceManager.notifyUser(e.error(), e.toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
