/*
 * Registers with the base init interface but does no startup work.
 */
package com.dalradex.vpn;

import android.app.Application;

import com.dalradex.base.ext.IBaseInit;

public class VpnSdkInit implements IBaseInit {

    public static final String INIT_TAG = " com.dalradex.vpn.VpnSdkInit";

    @Override
    public boolean onInitLow(Application app) {
        // Both init hooks ignore the app and return false.
        return false;
    }

    @Override
    public boolean onInitSpeed(Application app) {
        return false;
    }
}
