/*
 * Builds IPv4 route lists for a VPN from resource records fetched through ResourceManager, and
 * answers whether a host, port and protocol fall inside those resources. getRcRoutes reads the
 * L3VPN and TCP records, turns each "ips" entry's host_from/host_to into a range, and refills the
 * shared mRcList cache with every record that gave at least one usable range. Both route getters
 * and getL3vpnResources call it first; isL3vpnResouces only reads the cache, so it sees what the
 * last refresh left. Routes are pairs of dotted-quad strings compared through ipToLong.
 */
package com.garsadex.ssl.l3vpn.service;

import android.text.TextUtils;
import android.util.Pair;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.setting.ResourceManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class IPRcManager {
	
	private static final String TAG = "IPRcManager";
	
	private static final String DINGTALK_ROUTE = "1.1.1.1";
	static final int PROTO_ALL = -1;
	static final int PROTO_TCP = 0;
	static final int PROTO_UDP = 1;
	static final int PROTO_ICMP = 2;
	
	private ResourceManager mRcManager = null;  
	/**
	 * Holds whole resource records, not routes, from the last getRcRoutes call; it is cleared and
	 * rebuilt on each call.
	 */
	private ArrayList<Map<String, Object>> mRcList = null;
	
	/**
	 * Created when the class loads, so ResourceManager.getInstance() runs at that point.
	 */
	private static IPRcManager sInstance = new IPRcManager();
	public static IPRcManager getInstance() {
		return sInstance;
	}
	private IPRcManager() {  
		mRcManager = ResourceManager.getInstance();
		mRcList = new ArrayList<Map<String, Object>>();
	}
	
	/**
	 * 获取线路路由
	 * 
	 * @param ipList 指定主机
	 * @return 1.0.0.1-252.255.255.255 除去127.0.0.0/8和指定主机后的路由
	 */
	public List<Pair<String, String>> getLineRoutes(List<String> ipList) {
		
		// The returned routes are discarded; the call only refreshes mRcList.
		getRcRoutes();
		
		List<Pair<String, String>> rclist = new ArrayList<Pair<String, String>>();
		
		rclist.add(new Pair<String, String>("1.0.0.1","252.255.255.255"));
		
		rclist = removeSection(rclist, "127.0.0.0", "127.255.255.255");
		
		if (ipList != null) {
			// Sorts the caller's list in place; removeHosts needs ascending order because it moves
			// its start past each removed host in turn. Strings that are not dotted quads make
			// ipToLong throw.
			Collections.sort(ipList, new Comparator<String>() {
				@Override
				public int compare(String host1, String host2) {
					if (ipToLong(host1) < ipToLong(host2)) {
						return -1;
					} else if (ipToLong(host1) == ipToLong(host2)) {
						return 0;
					} else {
						return 1;
					}
				}
            });
			
			rclist = removeHosts(rclist, ipList);
		}
		
		printRclist(rclist);
		
		return rclist;
	}
	
	/**
	 * 获取vpn接口的路由
	 * 
	 * @param ipList 指定的主机
	 * @return 资源路由（含{@link #DINGTALK_ROUTE}），去掉指定主机
	 */
	public List<Pair<String, String>> getVpnRoutes(List<String> ipList) {
		
		List<Pair<String, String>> rclist = getRcRoutes();
		if (rclist == null) return null;

		// combineRclist only merges neighbours, so the list must first be ordered by start
		// address.
		rclist = sortRclist(rclist);
		rclist = combineRclist(rclist);
		
		if (ipList != null) {
        Collections.sort(ipList, new Comparator<String>() {
			public int compare(String host1, String host2) {
				if (ipToLong(host1) < ipToLong(host2)) {
					return -1;
				} else if (ipToLong(host1) == ipToLong(host2)) {
					return 0;
				} else {
					return 1;
				}
			}
		});
		rclist = removeHosts(rclist, ipList);
		}
		
		return rclist;
	}
	
	/**
	 * 
	 * @return 获取资源的路由表
	 */
	private List<Pair<String, String>> getRcRoutes() {
		
		// Clearing first means records from an earlier fetch that are no longer returned drop out
		// of the cache.
		mRcList.clear();
		
		List<Map<String, Object>> rclist = new ArrayList<Map<String, Object>>();
        
		// get the L3VPN resources
		ArrayList<Map<String, Object>> retRcs = mRcManager.getResouceByType(ResourceManager.RESOURCE_TPYE_L3VPN);
        if (retRcs!=null && retRcs.size()>0) {
        	rclist.addAll(retRcs);
        }
        
        // get the TCP resources
        retRcs = mRcManager.getResouceByType(ResourceManager.RESOURCE_TPYE_TCP);
         if (retRcs!=null && retRcs.size()>0) {
        	 rclist.addAll(retRcs);
        }
        
        // format resources
        ArrayList<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        
        // add the route of Dingtalk first
        result.add(new Pair<String, String>(DINGTALK_ROUTE, DINGTALK_ROUTE));
        
        for (int i=0; i<rclist.size(); ++i) {
        	Map<String, Object> rcItem = rclist.get(i);
        	if (rcItem == null) {
        		continue;
        	}
        	
        	Object ips = rcItem.get("ips");
        	if (ips==null || !(ips instanceof List)) {
        		continue;
        	}
        	
        	@SuppressWarnings("unchecked")
			List<Object> ipslist = (List<Object>)rcItem.get("ips");
        	for (int j=0; j<ipslist.size(); ++j) {
        		@SuppressWarnings("unchecked")
				Map<String, String> item = (Map<String, String>)ipslist.get(j);
        		if (item == null) {
        			continue;
        		}
        		
        		String from = getHostFromUrl(item.get("host_from"));
        		String to = getHostFromUrl(item.get("host_to"));
        		
        		// Pairs whose ends yield no host are dropped, from both the routes and mRcList. A row
        		// is kept once, however many of its pairs are usable.
        		if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(to))	{
        			if (!mRcList.contains(rcItem)) {
        				mRcList.add(rcItem);
        			}
        			result.add(new Pair<String, String>(from, to));
        		}
        	}
        }

        return result;
	}
	
	
	/**
	 * 
	 * @return 获取l3vpn的资源列表
	 */
	public List<ResType> getL3vpnResources() {
		// Refreshes mRcList, so the result reflects the current resources.
		getRcRoutes();        

		if (mRcList.size() == 0) {
			Log.info(TAG, "getL3vpnResources mRcList.size=0");
			return Collections.emptyList();
		}

		List<ResType> resTypeLists = new ArrayList<ResType>();

		for (int i = 0; i < mRcList.size(); ++i) {
			Map<String, Object> rcItem = mRcList.get(i);
			@SuppressWarnings("unchecked")
			List<Map<String, String>> ipsList = (List<Map<String, String>>) rcItem
					.get("ips");
			@SuppressWarnings("unchecked")
			List<Map<String, String>> portsList = (List<Map<String, String>>) rcItem
					.get("ports");
			if (ipsList == null || portsList == null) {
				continue;
			}

			String proStr = (String) rcItem.get("proto");
			if (TextUtils.isEmpty(proStr)) {
				continue;
			}

			int protocol = PROTO_TCP;
			boolean ipall = false;
			// A non-numeric "proto" throws NumberFormatException and ends the whole call.
			protocol = Integer.parseInt(proStr);
			String allIpFlag = (String) rcItem.get("svc");
			// A "vipall" record covers every protocol, whatever its "proto" value says.
			if (allIpFlag!=null && allIpFlag.equals("vipall")) {
				ipall = true;
				protocol = PROTO_ALL;
			}

			// Hosts and ports are paired by index, so a record whose two lists differ in length is
			// skipped entirely.
			if (ipsList.size() != portsList.size()) {
				continue;
			}

			List<ResType> resTypeList = new ArrayList<ResType>();

			for (int j = 0; j < ipsList.size(); ++j) {
				Map<String, String> ipPairs = ipsList.get(j);
				Map<String, String> portPairs = portsList.get(j);

				String host_from = getHostFromUrl(ipPairs.get("host_from"));
				String host_to = getHostFromUrl(ipPairs.get("host_to"));
				// getHostFromUrl gives null when neither end yields a recognised host shape; that
				// pair is skipped.
				if (host_from == null || host_to == null) {
					continue;
				}

				String port_from = portPairs.get("port_from");
				String port_to = portPairs.get("port_to");

				ResType resType = new ResType(host_from, host_to, protocol,
						port_from, port_to);
				resTypeList.add(resType);
			}

			resTypeLists.addAll(resTypeList);
		}

		return resTypeLists;
	}
	
	/**
	 * 判断给定的host是否是资源列表中的
	 * @param host ip地址
	 * @param port 资源的端口, <0代表不用判断端口
	 * @param type 协议类型,code值(0/1/2)
	 * @return 是否属于资源列表
	 */
	public boolean isL3vpnResouces(String host, int port, int type) {
		
		// Reads the cache without refreshing it; before any getter has run the list is empty and
		// the answer is false.
		for (int i=0; i<mRcList.size(); ++i) {
			Map<String, Object> rcItem = mRcList.get(i);
			@SuppressWarnings("unchecked")
			List<Map<String, String>> ipsList = (List<Map<String, String>>)rcItem.get("ips");
			@SuppressWarnings("unchecked")
			List<Map<String, String>> portsList = (List<Map<String, String>>)rcItem.get("ports");
			if (ipsList==null || portsList==null) {
				continue;
			}
			
			String proStr = (String)rcItem.get("proto");
			if (TextUtils.isEmpty(proStr)) {
				continue;
			}
			
			int protocal = PROTO_TCP;
			boolean ipall = false;
			protocal = Integer.parseInt(proStr);
			String allIpFlag = (String)rcItem.get("svc");
	        if (allIpFlag!=null && allIpFlag.equals("vipall")) {
	        	ipall = true;
	        }
		
	        // A record is skipped for protocol only when it is not "vipall", a port is being
	        // checked and its protocol is specific and differs. For example, a UDP record (1) is
	        // skipped for a TCP query (0) on port 80, but not when port is -1.
	        if ( !ipall && port>=0 && protocal!=PROTO_ALL && protocal!=type ) {
	        	continue;
	        }
			
	        if (ipsList.size() != portsList.size()) {
	        	continue;
	        }
	        
			for (int j=0; j<ipsList.size(); ++j) {
				Map<String, String> ipPairs = ipsList.get(j);
				Map<String, String> portPairs = portsList.get(j);
				
				String host_from = getHostFromUrl(ipPairs.get("host_from"));
				String host_to = getHostFromUrl(ipPairs.get("host_to"));
				if (host_from==null || host_to==null) {
					continue;
				}
				
				String port_from = portPairs.get("port_from");
				String port_to = portPairs.get("port_to");

				// check ip address first
				if ( ipToLong(host_from) <= ipToLong(host) && ipToLong(host_to) >= ipToLong(host) ) {
					
					if (ipall || port<0) {
						return true;
					} else {

						// ICMP has no port, so an address match alone is enough.
						if (type == PROTO_ICMP) {
							return true;
						}
						
						// Port bounds are stored as strings and compared inclusively.
						int port_from_int = Integer.parseInt(port_from);
						int port_to_int = Integer.parseInt(port_to);
						if ( port_from_int<=port && port_to_int>=port ) {
							return true;
						}
					}
				}	
			}
		}
		
		return false;
	}
	
	/**
	 * 对资源按照第一个ip进行排序
	 * @param rclist 资源列表
	 * @return 排序后的资源列表
	 */
	private List<Pair<String, String>> sortRclist(List<Pair<String, String>> rclist) {
		
		// Sorts in place by start address, then by end address.
		Collections.sort(rclist, new Comparator<Pair<String, String>>() {
			@Override
			public int compare(Pair<String, String> object1, Pair<String, String> object2) {
				String from1 = object1.first;
				String to1 = object1.second;
				String from2 = object2.first;
				String to2 = object2.second;
				
				long value1 = ipToLong(from1);
				long value2 = ipToLong(from2);
				long value3 = ipToLong(to1);
				long value4 = ipToLong(to2);
				
				if (value1==value2 && value3==value4) {
					return 0; 
				} else if (value1 < value2) {
					return -1;
				} else if (value1 > value2) {
					return 1;
				} else {
					return ipToLong(to1)<ipToLong(to2) ? -1 : 1;
				}
			}
		});
		
		return rclist;
	}
	
	/**
	 * 已经排序的资源列表整合
	 * @param rclist 排序好的列表
	 * @return 整合后的列表
	 */
	private List<Pair<String, String>> combineRclist(List<Pair<String, String>> rclist) {
		List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
		for (int i=0; i<rclist.size(); ++i) {
			Pair<String, String> obj1 = rclist.get(i);
			String start = obj1.first;
			String end = obj1.second;
			
			for (int j=i+1; j<rclist.size(); ++j) {
				Pair<String, String> obj2 = rclist.get(j);
				String from = obj2.first;
				String to = obj2.second;
				
				if (ipToLong(end) < ipToLong(from)) {
					// Steps back one so the outer loop's ++i resumes at the range that broke the
					// run.
					i = j - 1;
					break;
				} else {
					if (ipToLong(end) < ipToLong(to)) {
						end = to;
					}
				}
				
				// Marks range j as consumed, so the outer loop does not revisit it.
				i = j;
			}
			
			result.add(new Pair<String, String>(start, end));
		}
		return result;
	}
	
	/**
	 * 把路由rclist上的removeIps主机去掉
	 * @param rclist resources
	 * @param removeIps removeIps
	 * @return 减去removeIps的路由
	 */
	private List<Pair<String, String>> removeHosts(List<Pair<String, String>> rclist, List<String> removeIps) {
		List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
		for (int i=0; i<rclist.size(); ++i) {
			Pair<String, String> pair = rclist.get(i);
			String start = pair.first;
			String end = pair.second;
			
			for (int j=0; j<removeIps.size(); ++j) {
				if (ipToLong(start) <= ipToLong(removeIps.get(j)) && ipToLong(end) >= ipToLong(removeIps.get(j))) {
					if (ipToLong(start) <= ipToLong(removeIps.get(j)) - 1L) {
						result.add(new Pair<String, String>(start, makeIpStr(ipToLong(removeIps.get(j))-1)));
					}
					
					start = makeIpStr(ipToLong(removeIps.get(j))+1);
				}
			}
			
			// Drops the empty remainder when the last removed host was the range's end.
			if (ipToLong(start) <= ipToLong(end)) {
				result.add(new Pair<String, String>(start, end));
			}
		}
		
		return result;
	}
	
	/**
	 * 从路由rclist中去掉start-end的ip段
	 * @param rclist resources
	 * @param start ip start
	 * @param end ip end
	 * @return 去掉start-end段后的路由
	 */
	private List<Pair<String, String>> removeSection(List<Pair<String, String>> rclist, String start, String end) {
		List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
		boolean flag = true;
		
		int i = 0;
		for (; i<rclist.size() && flag; ++i) {
			Pair<String, String> pair = rclist.get(i);
			String from = pair.first;
			String to = pair.second;
			
			// (from-to) <--> (start-end)
			
			if ( ipToLong(from)<=ipToLong(start) && ipToLong(to)>=ipToLong(start) ) {

				// The range ends inside the section, so only the part below start survives.
				if ( ipToLong(to)<=ipToLong(end) && ipToLong(start)-1 >= ipToLong(from) ){
					result.add(new Pair<String, String>(from, makeIpStr(ipToLong(start)-1)));
				}
				
				// The range covers the whole section, so the parts on both sides survive.
				if (ipToLong(to) > ipToLong(end)) {

					if (ipToLong(start)-1 >= ipToLong(from)) {
						result.add(new Pair<String, String>(from, makeIpStr(ipToLong(start)-1)));
					}
					
					if (ipToLong(end)+1 <= ipToLong(to)) {
						result.add(new Pair<String, String>(makeIpStr(ipToLong(end)+1), to));
						flag = false;
					}
					
				}
			}
			
			else if ( ipToLong(from)>=ipToLong(start) && ipToLong(to)<=ipToLong(end) ) {
				// lies entirely inside the section: drop it
			}
			
			else if ( ipToLong(to)>=ipToLong(end) && ipToLong(from)<=ipToLong(end) ){

				if ( ipToLong(end)+1 <= ipToLong(to)) {
					result.add(new Pair<String, String >(makeIpStr(ipToLong(end)+1), to));
				}
				
				flag = false;
			}
			
			else {
			// The range lies wholly outside the section and is kept as is.
			result.add(new Pair<String, String>(from, to));
			}
		}
		
		// i already points past the last examined range, because ++i ran before the flag test
		// failed.
		for (; i < rclist.size(); i++) {
			Pair<String, String> pair = rclist.get(i);
			result.add(pair);
		}
		
		return result; 
	}
	
	
	/**
	 * 把ip地址或域名去掉协议和端口号，获取主机ip地址或域名
	 * @param hostStr hostStr
	 * @return ip地址或域名
	 * 
	 * 241.3.3.5
	 * 
	 * 241.3.3.5/24
	 * 241.3.3.5/255.255.255.0
	 * 
	 * host(:端口号（http://host:port）)
	 * 
	 * protocol://host(:端口号)/path
	 * 
	 * \\241.3.3.5
	 * \\241.3.3.5\file
	 */
	private String getHostFromUrl(String hostStr) {
		if (hostStr ==null){
		 return null;
		}
		 
		String host = null;
		if (hostStr.indexOf("://") != -1) {  
			try {  
				host = (new URI(hostStr)).getHost(); 
			} catch (URISyntaxException e) {  
			}
			
		} else {  
			if (hostStr.indexOf(":")!=-1 || hostStr.indexOf("/")!=-1) {  
				String[] tmp_array = hostStr.split("[:/]");  
				host = tmp_array[0];  
			} else {  
				if (hostStr.indexOf("\\\\")!=-1) {  
					int pos1 = hostStr.indexOf("\\\\");  
					int pos2 = hostStr.indexOf("\\", pos1+2);  
					if (pos2!=-1) {  
						host = hostStr.substring(pos1+2, pos2);  
					} else {  
						host = hostStr.substring(pos1+2);  
					}  
	        	} else {
		        	// Accepts four groups of one to three digits; values above 255 are not
		        	// rejected.
		        	if (hostStr.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}")) {
		            	host = hostStr;  
		        	}
	        	}
	    	}
		}
		return host;
	}
	
	/**
	 * ip转换为long
	 * @param ipstr Ip
	 * @return long
	 *
	 */
	static public long ipToLong(String ipstr) {
		String[] byteStr = ipstr.split("\\.");
		if (byteStr.length!=4) {
			throw new IllegalArgumentException ("Invalid ip str, ip = " + ipstr);
		} else {

			long result = 0;
		for (int i=0; i<byteStr.length; i++) {
			result <<= 8;
			result += Integer.parseInt(byteStr[i]);
		}
		return result;
		}
	}

	/**
	 * 把long转换为ip字符串，a.b.c.d
	 * @param host int ip addr
	 * @return string of ip addr
	 */
	static public String makeIpStr(long host) {
		
		String ipstr = new String();
		ipstr += ( (host>>24) & 0xff );
		ipstr += ( "." );
		ipstr += ( (host>>16) & 0xff );
		ipstr += ( "." );
		ipstr += ( (host>>8) & 0xff );
		ipstr += ( "." );
		ipstr += ( (host) & 0xff );
		
		return ipstr;
	}
	
	private void printRclist(List<Pair<String, String>> rclist) {
		for (int i=0; i<rclist.size(); ++i) {
			Pair<String, String> pair = rclist.get(i);
			Log.info(TAG, "route: from = "+pair.first+", to = "+pair.second);
		}
		// The lone "." marks the end of one route list in the log.
		Log.info(TAG, ".");
	}
	
	private void printResTypeList(List<ResType> resTypeList) {
		
		for(int i=0; i<resTypeList.size(); i++) {
			ResType resType = resTypeList.get(i);
			Log.info(TAG, "host: from = " + resType.hostFrom + ", to = " + resType.hostTo +
					", port: from" + resType.portStart + ", to" + resType.portEnd +
					", protocol: " + resType.protocol);
		}
	}
}
