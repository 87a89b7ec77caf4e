/*
 * Callback for VPN status changes with error codes, and permission revocation.
 */
package com.garsadex.ssl.l3vpn.service;

public interface IVpnStatusChangedListener {

    void onVpnStatusChanged(VpnStatus vpnStatus, int errCode);

    void onPermissionRevoke();
}
