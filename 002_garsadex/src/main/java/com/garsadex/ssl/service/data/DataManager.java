/*
 * Singleton that sends form requests to portal paths through HttpConnect and returns the body
 * object, or null if the request fails. request turns a relative path into a full URL using the
 * "global_host" setting from SettingManager. It applies the cipher suite from SystemConfiguration;
 * the URL constants are such relative paths. getRclist and getLocalRclist share the static
 * localRclist, and getLocalRclist(true) must run before fetched lists are cached.
 */
package com.garsadex.ssl.service.data;

import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;
import com.garsadex.ssl.service.utils.network.HttpConnect;

import java.util.HashMap;
import java.util.Map;

public class DataManager {
	
    private static DataManager instance = null;
    
    public static final String RC_URL = "/por/rclist.csp?type=cs";
    public static final String CONF_URL = "/por/conf.csp?type=cs";
    public static final String CHANGE_TEL_URL = "/por/changetelnum.csp?type=cs";
    public static final String CHANGE_NOTE_URL = "/por/changepwd.csp?cknote=1&type=cs";
    public static final String CHANGE_PASSWORD_URL = "/por/changepwd.csp?cknote=0&type=cs";
    public static final String SSO_INFO_URL = "/por/perssoinfo.csp?type=cs";
    public static final String SSO_CHANGE_URL = "/por/chgSsoInfo.csp?type=cs";
    
    public static String localRclist = "NOT_SAVE_RCLIST";

    /**
     * Lazily creates the single instance; synchronized so that two threads making the first call
     * cannot each create one.
     */
    public synchronized static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }
    
    private String getVpnAddress() {
        SettingManager manager = SettingManager.getInstance();
        String globalAddress = (String) manager.getGlobalValue("global_host");
        return globalAddress;
    }
    
    public Object getConf() {
        Object object = request(CONF_URL, new HashMap<String, String>());
        return object;
    }
    
    public Object getRclist() {
        String object = (String) request(RC_URL, new HashMap<String, String>());
        // Caching starts only once getLocalRclist(true) has replaced the "NOT_SAVE_RCLIST"
        // sentinel. A failed request keeps the cached list.
        if (object != null && !localRclist.equals("NOT_SAVE_RCLIST")) {
            localRclist = object;
        }
        return object;
    }
    
    /**
     * Passing true switches the sentinel to "SAVE_RCLIST", which lets getRclist start caching;
     * false only reads the current value, which is a sentinel or the last cached list.
     */
    public String getLocalRclist(boolean isNotifyList) {
        if (isNotifyList) {
            localRclist = "SAVE_RCLIST";
        }
        return localRclist;
    }
    
    public Object request(String url, Map<String, String> params) {
        return request(url, params, "POST");
    }
    
    public Object request(String url, Map<String, String> params, String method)
    {
        String vpnAddress = "";
        if (!url.startsWith("https://")) {
            vpnAddress = getVpnAddress();
            // With no host configured this returns an empty string, while a failed request further
            // down returns null.
            if (null == vpnAddress) {
                return "";
            }
            
            // Drops one trailing slash so the path's leading slash does not double: host "h/" plus
            // "/por/conf.csp?type=cs" becomes "h/por/conf.csp?type=cs".
            int index = vpnAddress.lastIndexOf("/");
            if (index == vpnAddress.length() - 1) {
                vpnAddress = vpnAddress.substring(0, vpnAddress.length() - 1);
            }
        }
        
        Object object = null;
        url = vpnAddress + url;
        String type = method.toUpperCase();
        SystemConfiguration conf = SystemConfiguration.getInstance();
        String cipherSuite = conf.getAuthCipher();
        
        try {
            HttpConnect httpConnect = new HttpConnect();
            object = httpConnect.requestStringWithURL(url, params, type, cipherSuite);
        } catch (Exception e) {
            e.printStackTrace();
            object = null;
        }

        return object;
    }
}
