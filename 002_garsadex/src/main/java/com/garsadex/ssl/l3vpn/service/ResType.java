/*
 * Holds one resource rule as numeric bounds, with host addresses converted to longs and port
 * strings parsed to ints.
 */
package com.garsadex.ssl.l3vpn.service;

public class ResType {
	
	public long hostFrom;
	public long hostTo;
	public int protocol;
	public int portStart;
	public int portEnd;

	public ResType(String hostFrom, String hostTo, int protocol, String portStart, String portEnd) {
		this.hostFrom = IPRcManager.ipToLong(hostFrom);
		this.hostTo = IPRcManager.ipToLong(hostTo);
		this.protocol = protocol;
		// A non-numeric port string throws NumberFormatException.
		this.portStart = Integer.parseInt(portStart);
		this.portEnd = Integer.parseInt(portEnd);

	}
}
