/*
 * Holds the settings for bringing up the VPN tunnel: virtual address, MTU, session name, DNS
 * servers, routes, launch mode and per-app allow or deny lists. The fields are public and filled
 * in by callers; toString renders them for logging and isValid checks the required ones.
 */
package com.garsadex.ssl.l3vpn.service;

import android.util.Pair;

import java.util.List;

public class TunConfig {
	
	private static final int MTU = 1400;
	private static final String TAG = "TunnelConfig";
	private static final String VPN_SESSION = "Garsadex SSLVpn";
	
	public String virIp = null;
	public int mtu = MTU;
	public String description = VPN_SESSION;
	public List<String> dnsServer = null;
	public List<Pair<String,String>> routes = null;
	public LaunchMode launchMode = LaunchMode.LAUNCH_TYPE_LAST;
	public List<String> whiteList = null;
	public List<String> blackList = null;
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("virtual ip = " + virIp).append("\n");
		builder.append("mtu = " + mtu).append("\n");
		builder.append("session = " + description).append("\n");
		builder.append("Dns Server:").append("\n");
		for (int i = 0; dnsServer != null && i < dnsServer.size(); i++) {
			builder.append(dnsServer.get(i)).append(",");
		}
		builder.append("\n");
		builder.append("Routes:").append("\n");
		// Each route pair prints as ip:first:second followed by a comma.
		for (int i=0; routes != null && i < routes.size(); i++) {
			Pair<String, String> pair = routes.get(i);
			builder.append("ip:").append(pair.first)
					.append(":").append(pair.second).append(",");
		}
		builder.append("\n");
		// Only the list matching the launch mode is printed, whiteList for NET_TYPE_ISOLATION and
		// blackList for NET_TYPE_VPN; other modes, including the default LAUNCH_TYPE_LAST, print
		// neither.
		if(launchMode == LaunchMode.NET_TYPE_ISOLATION) {
			builder.append("allowedAppliocation:").append("\n");
			for (int i = 0; whiteList != null && i < whiteList.size(); i++) {
				builder.append(whiteList.get(i)).append(",");
			}
		}
		if(launchMode == LaunchMode.NET_TYPE_VPN) {
			builder.append("disallowedAppliocation:").append("\n");
			for (int i = 0; blackList != null && i < blackList.size(); i++) {
				builder.append(blackList.get(i)).append(",");
			}
		}
		return builder.toString();
	}

	// 检查数据是否正确
	public boolean isValid() {
		// dnsServer, whiteList and blackList may stay null, while the address, routes and
		// description must be set.
		if (virIp == null
				|| routes == null
				|| description == null) {
			return false;
		}
		return true;
	}
}
