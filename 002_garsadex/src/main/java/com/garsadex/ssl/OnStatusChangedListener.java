package com.garsadex.ssl;

/**
 * Told on the main thread when the VPN status changes.
 */
public interface OnStatusChangedListener {

    void onStatusCallback(IConstants.VPNStatus vpnStatus, StatusChangedReason reason);
}
