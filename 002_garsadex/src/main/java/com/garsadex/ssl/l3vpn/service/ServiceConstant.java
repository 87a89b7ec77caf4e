package com.garsadex.ssl.l3vpn.service;

/**
 * Codes 4 to 12 give why the tunnel service stopped. 31 and 32 mark a failed start, and 35 asks
 * for a new login.
 */
public class ServiceConstant {
    public final static int  SERVICE_IP_CONFLICT = 4;  /**< IP冲突 */
    public final static int  SERVICE_IP_SHORTAGE = 5;        /**< IP不足 */
    public final static int  SERVICE_IP_KICK = 6;       /**< 被踢 */
    public final static int  SERVICE_IP_OTHER = 7;      /**< 其他原因 */
	public final static int  SERVICE_IP_QUIT = 8;		/**< 退出VPN服务 */
	public final static int  SERVICE_IP_RECV = 9;       /**< client recv error */
	public final static int  SERVICE_IP_RESET = 10;     /**< cancel route by VPN */
	public final static int  SERVICE_IP_RECONNECT = 11;     /**< re connect from upper layer*/
	public final static int  SERVICE_NATIVE_EXIT = 12;  /**< native exit*/

	public final static int  SERVICE_START_FAILED = 31;  /**< start vpn failed */
	public final static int  SERVICE_START_FATAL = 32;  /**< start vpn fatal for command mode */

	public final static int  VPN_SERVICE_RELOGIN = 35;  /**< start vpn fatal for exception */
}
