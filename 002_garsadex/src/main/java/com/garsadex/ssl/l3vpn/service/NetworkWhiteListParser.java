/*
 * Builds the VPN's network whitelist from the "EMM" section of the system configuration, turning
 * the host string of each resolved rule into AllowType entries. getNetWorkWhiteList walks the
 * "NetworkWhiteList" map and hands each rule's host to handleHost, which accepts a single address,
 * a "from~to" range or a "domain:ip,ip" list. The shared instance keeps two lists, whitelist
 * entries and domain-to-address maps, which each getNetWorkWhiteList call clears and refills, so
 * callers always get the same list objects back. getIp2Dns reruns the whole parse before returning
 * the domain maps.
 */
package com.garsadex.ssl.l3vpn.service;

import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.setting.ResourceManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetworkWhiteListParser {
	
	private static final String TAG = "NetworkWhiteListParser";
	private SystemConfiguration sysConf;
	private final static String IS_RESOLVED = "1";
	private List<AllowType> netWorkWhiteLists;//地址段
	private List<Map<String, Object>> ip2Dns; //ipOrDomain:ip,ip....
	
	private NetworkWhiteListParser(){
		sysConf = SystemConfiguration.getInstance();
		netWorkWhiteLists = new ArrayList<AllowType>();
		ip2Dns = new ArrayList<Map<String,Object>>();
	}
	
	private static class InstanceHolder{
		static final NetworkWhiteListParser INSTANCE = new NetworkWhiteListParser();
	}
	
	public static NetworkWhiteListParser getInstance(){
		return  InstanceHolder.INSTANCE;
	}

	@SuppressWarnings({"unchecked","rawtypes"})
	public List<AllowType> getNetWorkWhiteList(){
		// Clearing first makes a repeat call rebuild rather than append, and it also empties any
		// list returned by an earlier call.
		netWorkWhiteLists.clear();
		ip2Dns.clear();
		HashMap<String, Object> emm = (HashMap)sysConf.get(SystemConfiguration.CONFIG_TYPE_CONF, "EMM");
		// Returns null rather than an empty list when the EMM section or its NetworkWhiteList map
		// is absent, after both lists have already been cleared.
		if (null == emm) {
			return null;
		}
		HashMap networkWhitelistMap = null;  
		networkWhitelistMap =  (HashMap)emm.get("NetworkWhiteList");

		if (null == networkWhitelistMap) { 
			return null; 
		}

		Set<Map.Entry<String, Object>> entries = networkWhitelistMap.entrySet();
		Iterator<Map.Entry<String,Object>> iterator = entries.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> next = iterator.next();
			if (null == next.getKey()) {
				continue;
			}
			else if(next.getKey().equals("rule")) {
				ArrayList<HashMap<String, Object>> value = new ArrayList<HashMap<String, Object>>();
				Object obj = next.getValue();
				if (obj instanceof Map) {
					value.add((HashMap<String, Object>)obj);
				} else if(obj instanceof List){
					value.addAll((ArrayList<HashMap<String,Object>>)obj);
				} else {
					// A rule value that is neither a map nor a list stops the whole scan, so any
					// entries still to come are skipped.
					break;
				}
				int size = value.size();
				for(int i = 0; i < size; i++){
					HashMap<String, Object> rule = value.get(i);
					String host = (String)rule.get("host");
					String isResolved = (String)rule.get("is_resolved");
					//为空检查
					if (!TextUtils.isEmpty(isResolved) && IS_RESOLVED.equals(isResolved)) {
						List<AllowType> allowType = handleHost(host);
						netWorkWhiteLists.addAll(allowType);
					} else {
						Log.debug(TAG, "Server resolves DNS(whitelist) failed, host is %s", host);
					}
				}
			}
		}
		return netWorkWhiteLists;
	}

	/**
	 * such as 1.1.1.1~2.2.2.2, host.example
	 */
	public List<AllowType> handleHost(String host) {
		//将html解码
		String ipStr = ResourceManager.ResourceHandler.htmlDecode(host);
		List<AllowType> allowTypes = new ArrayList<AllowType>();
		if (ipStr.equals("")) {
			return allowTypes;
		}
		//处理%会造成的错误
		ipStr = ipStr.replaceAll("%([^\\d]|$)", "%25$1");
		//去除前后空格
		ipStr = ipStr.trim();
		if (ipStr.equals("")) {
			return allowTypes;
		}
		//域名会含有":"
		int index = ipStr.indexOf(":");
		if (index == -1) {// 不含域名
			int temp = ipStr.indexOf("~");
			if (temp == -1) {
				AllowType allowType = new AllowType(ipStr);
				allowTypes.add(allowType);
			} else {
				String[] ips = ipStr.split("~");
				int len = ips.length;
				// not valid format,must have char ~
				if (len != 2) {
					Log.info(TAG, "ip resource is invalid! do not contain char ~");
					return allowTypes;
				}
				for (int i = 0; i < len; i++) {
					ips[i] = ips[i].trim();
				}
				AllowType allowType = new AllowType(ips[0], ips[1]);
				allowTypes.add(allowType);
			}
		} else { // 含有域名
			// such as host.example : 1.1.1.1,2.2.2.2,...

			String[] domainIPs = ipStr.split(":");
			// Any host with more than one colon is rejected here.
			if (domainIPs.length != 2) {
				Log.info(TAG, "invalid format for domain ips!");
				return allowTypes;
			}
			String domain = domainIPs[0];
			HashMap<String, Object> temp = new HashMap<String, Object>();
			List<String> ipListTemp = new ArrayList<String>();
			
			ipStr = domainIPs[1];
			String[] ips = ipStr.split(",");
			int size = ips.length;
			for (int i = 0; i < size; i++) {
				ips[i] = ips[i].trim();
				AllowType allowType = new AllowType(ips[i]);
				allowTypes.add(allowType);
				ipListTemp.add(ips[i]);
			}
			temp.put(domain, ipListTemp);
			// Each domain gets its own one-key map, so a repeated domain adds repeated maps.
			ip2Dns.add(temp);
		}
		return allowTypes;
	}
	
	public List<Map<String, Object>> getIp2Dns(){
		getNetWorkWhiteList();
		return ip2Dns;
	}
}
