/*
 * Declares an empty public class with no members or behavior.
 */
package com.dalradex.vpn;

public class VpnConst {
}
