/*
 * Parses an rc.xml resource document into indexed maps held by one shared instance, and answers
 * lookups against those maps. parseRcXml clears all state under the instance lock, parses the text
 * with XmlReader and keeps only its "Resource" subtree. It then runs handleRc, handleGrp and
 * handleEasyLink in that order. handleRc normalizes each resource's addresses through
 * ResourceHandler.handle, using the DNS name map, and filterRc drops resources that should not be
 * shown. handleGrp lists only groups that received a visible resource, and handleEasyLink indexes
 * single sign-on entries by resource id. The getters return the live collections, and the
 * global-web and L3VPN flags are set as a side effect of this pass.
 */
package com.garsadex.ssl.service.setting;

import android.os.Environment;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.utils.xml.XmlReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ResourceManager {
  private static final String TAG = "ResourceManager";
  public static boolean isAbleWork = true;
  private static ResourceManager instance = null;
  /**
   * Type codes are compared with the resource's "type" attribute after it is parsed with
   * Integer.parseInt.
   */
  public static final int RESOURCE_TPYE_WEB = 0;
  public static final int RESOURCE_TPYE_TCP = 1;
  public static final int RESOURCE_TPYE_L3VPN = 2;
  public static final int FAVORITE_LIMIT = 64;
  public static final int HISTORY_LIMIT = 10;
  /**
   * Service names are matched case-insensitively: the resource's svc and these constants are both
   * lowercased before comparison.
   */
  public static final String RC_SVC_RDESKTOP = "Terminal Service";
  public static final String RC_SVC_REMOTEAPP = "REMOTEAPP";
  public static final String RC_SVC_SHAREDESK = "SHAREDESK";
  public static final String RC_SVC_VIRTUALDESK = "VIRTUALDESK";
  /**
   * Compared directly with the lowercased svc in filterRc, which works because this constant is
   * already lowercase.
   */
  public static final String RC_SVR_ALLIP = "vipall";
  /*
   * 原始数据
   */
  Map<String, Object>mOriginalData;
  /*
   * 资源分组
   */
  // <grpId, Grp>
  Map<String, Map<String, Object>> mGrpMap;
  /**
   * Holds only groups that have at least one visible resource in mRcGrpMap, in the order they
   * appear in the document; mGrpMap keeps every group.
   */
  ArrayList<Map<String, Object>> mGrpList;

  // 资源
  // <grpId, list<rc>>
  Map<String, ArrayList<Map<String, Object>>> mRcGrpMap;

  // <rcid, rc>
  Map<String, Map<String, Object>> mRcMap;

  // 单点登录信息
  // <rcid, easylink>
  Map<String, Map<String, Object>> mEasyLinkMap;
  /**
   * Reused map of DNS name to IP address, cleared and refilled on each getDNSRcIpMap call.
   */
  Map<String, Object> mDnsRcMap = null;
  /**
   * Both maps are rebuilt on every filterRc call, which means once per resource.
   */
  Map<String, Boolean> mSdRcIdMap = null;
  Map<String, Boolean> mFileLockRcIdList = null;

  // 全局Rc标识
  private boolean mHasGlobalWebRc = false;
  /**
   * Set by filterRc when an L3VPN resource is met and the L3VPN service is supported, even if that
   * resource is hidden.
   */
  private boolean mHaveL3vpnRc = false;

  // 收藏夹和我的最近访问
  private ArrayList<Map<String, Object>> mFavoriteList;
  private ArrayList<Map<String, Object>> mHistoryList;
  /**
   * Keyed by resource id and consulted by isFavorite.
   */
  private Map<String, Map<String, Object>> mFavoriteMap;
  /**
   * Filled by handleRc only with resources that passed filterRc.
   */
  private Map<String, Map<String, Object>> mVisibleRcs; // 非全局资源

  /**
   * Read from settings at each parse.
   */
  private String mUserName;

  /**
   * All collections start empty, so the getters return empty collections rather than null before
   * the first parse.
   */
  private ResourceManager() {
    mGrpList = new ArrayList<Map<String, Object>>();
    mGrpMap = new HashMap<String, Map<String, Object>>();
    mRcGrpMap = new HashMap<String, ArrayList<Map<String, Object>>>();
    mRcMap = new HashMap<String, Map<String, Object>>();
    mEasyLinkMap = new HashMap<String, Map<String, Object>>();
    mOriginalData = new HashMap<String, Object>();
    mFavoriteList = new ArrayList<Map<String, Object>>();
    mHistoryList = new ArrayList<Map<String, Object>>();
    mFavoriteMap = new HashMap<String, Map<String, Object>>();
    mVisibleRcs = new HashMap<String, Map<String, Object>>();
  }

  /**
   * Lazily creates the single instance; the class lock prevents two threads from each creating
   * one.
   */
  public static synchronized ResourceManager getInstance() {
    if (null == instance) {
      instance = new ResourceManager();
    }
    return instance;
  }

  /**
   * Only clears the data; the instance is kept, so a later getInstance returns the same object.
   */
  public static synchronized void destoryObject() {
    if (instance != null) {
      instance.cleanData();
    }
  }

  /**
   * Writes the string's bytes in the platform default charset to a file at the root of external
   * storage, overwriting any existing file; failures are printed, not thrown.
   */
  public void saveToSDCard(String name, String content) {
    FileOutputStream fos = null;
    try {
      File file = new File(Environment.getExternalStorageDirectory(), name);
      fos = new FileOutputStream(file);
      fos.write(content.getBytes());
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

  }

  /**
   *
   * @param data :rc.xml格式数据
   * @return true:解析成功；false:解析失败
   */
  public boolean parseRcXml(String data) {
    // A null or empty input returns false before any locking and leaves the previously parsed data
    // in place.
    if (null != data && data.length() > 0) {
      synchronized (this) {
        // Clearing first means a failed parse leaves empty state rather than stale resources.
        cleanData();
        this.mOriginalData = XmlReader.parse(data);
        // An unparsable document leaves an empty map so that later getters do not meet null.
        if (null == mOriginalData) {
          this.mOriginalData = new HashMap<String, Object>();
          return false;
        }

        // If there is no "Resource" element this becomes null, and each handle step and getDnsInfo
        // then return early.
        this.mOriginalData = (Map<String, Object>) this.mOriginalData.get("Resource");
        mUserName = SettingManager.getInstance().getString("settings.userName", null);

        // The order is required: handleGrp reads mRcGrpMap, which handleRc fills.
        handleRc();
        handleGrp();
        handleEasyLink();

        return true;
      }

    }
    return false;
  }

  /**
   *
   * @param gpId :分组ID
   * @return 根据分组id获取资源分组
   */
  public Map<String, Object> getGroupByID(String gpId) {
    if (null == gpId) {
      return null;
    }

    return mGrpMap.get(gpId);
  }

  /**
   *
   * @return  获取资源分组列表
   */
  public ArrayList<Map<String, Object>> getGroups() {
    return mGrpList;
  }

  /**
   *
   * @param rcid : 资源Id
   * @return 获取资源单点登录信息
   */
  public Map<String, Object> getEasyLink(String rcid) {
    return mEasyLinkMap.get(rcid);
  }

  /**
   *
   * @param gpId :资源分组ID
   * @return 根据分组ID获取资源列表
   */
  public ArrayList<Map<String, Object>> getRcsByGroupID(String gpId) {
    // Only a null id yields an empty list; an unknown group id yields null from the map lookup.
    if (null == gpId || null == mRcGrpMap) {
      return new ArrayList<Map<String, Object>>();
    } else {
      return mRcGrpMap.get(gpId);
    }
  }

  /**
   *
   * @param rcId : 资源ID
   * @return  根据资源id获取资源
   */
  public Map<String, Object> getRcByID(String rcId) {
    if (null == rcId || null == mRcMap) {
      return null;
    }
    return this.mRcMap.get(rcId);
  }

  /**
   *
   * @return 获取所有的DNS信息
   */
  public Map<String, String> getDnsInfo() {
    // Returns the raw "Dns" subtree only when it parsed as a map; an empty element, which parses
    // as text, yields null.
    if (null == this.mOriginalData) {
      return null;
    }
    Object dnsMap = this.mOriginalData.get("Dns");
    if (null == dnsMap) {
      return null;
    } else {
      if (!(dnsMap instanceof Map)) {
        return null;
      }
      return (Map<String, String>) dnsMap;
    }
  }

  /**
   *
   * @return 获取默认的资源
   */
  public Map<String, Object> getDefaultWebRc() {
    if (null == this.mOriginalData) {
      return null;
    }
    // An absent or text-only "Other" element means there is no default.
    Object otherDic = this.mOriginalData.get("Other");
    if (otherDic == null || otherDic instanceof String) {
      return null;
    }
    // 全局Rc
    String defRcId = (String) ((Map) otherDic).get("defaultRcId");
    // Only a positive id that names a web resource counts: for example, defaultRcId "12" with
    // resource 12 of type "0" returns that resource, while type "1" returns null.
    if (Integer.parseInt(defRcId) > 0) {
      Map<String, Object> rc = this.getRcByID(defRcId);
      if (rc != null) {

        int rcType = Integer.parseInt((String) rc.get("type"));

        if (RESOURCE_TPYE_WEB == rcType) {
          return rc;
        }
      }
    }
    return null;
  }

  /**
   *
   * @param rcType :0-web;1-tcp;2-l3rc;
   * @return 获取指定类型的资源
   */
  public ArrayList<Map<String, Object>> getResouceByType(int rcType) {

    // Scans mRcMap, so hidden and global resources are included, and the result order follows
    // HashMap iteration.
    ArrayList<Map<String, Object>> retRcs = new ArrayList<Map<String, Object>>();
    Set<String> keySet = mRcMap.keySet();
    java.util.Iterator<?> iter = keySet.iterator();
    while (iter.hasNext()) {
      Object key = iter.next();
      Map<String, Object> rc = mRcMap.get (key);
      if (Integer.parseInt((String) rc.get("type")) == rcType) {
        retRcs.add(rc);
      }
    }
    return retRcs;
  }

  public boolean containGlobalWebRc() {
    // Set by handleRc when isAllWebRc matches a resource.
    return this.mHasGlobalWebRc;
  }

  public boolean containL3vpnRc() {
    return this.mHaveL3vpnRc;
  }


  public ArrayList<Map<String, Object>> getFavorites() {
    return mFavoriteList;
  }

  public ArrayList<Map<String, Object>> getHistory() {
    return mHistoryList;
  }

  public boolean isFavorite(Map<String, Object> rc) {
    // Membership is by the resource's "id" value.
    return this.mFavoriteMap.containsKey(rc.get("id"));
  }

  private void cleanListMapData(ArrayList<Map<String, Object>> list) {
    if (list == null) {
      return;
    }
    list.clear();
  }

  private void cleanMapListData(Map<String, ArrayList<Map<String, Object>>> map) {
    if (map == null) {
      return;
    }
    map.clear();
  }

  private void cleanMapMapData(Map<String, Map<String, Object>> map) {
    if (map == null) {
      return;
    }
    map.clear();
  }

  /**
   * Clears whatever map mOriginalData currently references and resets both flags; the DNS, SD and
   * file-lock caches are left alone because their getters rebuild them on each use.
   */
  private void cleanData() {
    mHaveL3vpnRc = false;
    mHasGlobalWebRc = false;
    if (mOriginalData != null) {
      mOriginalData.clear();
    }
    cleanMapListData(mRcGrpMap);
    cleanMapMapData(mGrpMap);
    cleanMapMapData(mRcMap);
    cleanMapMapData(mEasyLinkMap);
    cleanMapMapData(mFavoriteMap);
    cleanMapMapData(mVisibleRcs);


    cleanListMapData(mGrpList);
    cleanListMapData(mFavoriteList);
    cleanListMapData(mHistoryList);

  }

  private void handleRc() {
    if (null == mOriginalData)
      return;
      Log.error(TAG, "handleRc");
    // An empty Rcs element parses as a string, so that case is treated as having no resources.
    Object rcsMap = mOriginalData.get("Rcs");

    if (null == rcsMap || rcsMap instanceof String) {
      return;
    }

    Object tempRcList = ((Map<String, Object>) rcsMap).get("Rc");
    if (null == tempRcList) {
      return;
    }

    ArrayList<Map<String, Object>> originalRcList = new ArrayList<Map<String, Object>> ();
    // 如果只有一个资源，Rc对应的直接就是一个map
    if (tempRcList instanceof ArrayList) {
      originalRcList = (ArrayList) tempRcList;
    } else if (tempRcList instanceof Map) {
      originalRcList.add((Map<String, Object>) tempRcList);
    }

    // Built once before the loop and shared by every resource's address resolution.
    Map<String, Object> dnsIpMap = getDNSRcIpMap();
    for (int i = 0; i < originalRcList.size(); i++) {
      Map<String, Object> rc = originalRcList.get(i);

      // 资源预处理
      ResourceHandler.handle(rc, dnsIpMap);

      // handle changes rc in place and its return value is not used; when it gives up it adds no
      // "ips", so such a resource is later hidden by the "ips" check in filterRc, except for L3VPN
      // resources when L3VPN is supported, which filterRc accepts earlier.
      String rcid = (String) rc.get("id");
      // Every resource is indexed here before filtering, so getRcByID and getResouceByType also
      // see hidden ones.
      this.mRcMap.put(rcid, rc);

      // The global web resource goes only into mRcMap and is never grouped or made visible.
      if (ResourceHandler.isAllWebRc(rc)) {
        this.mHasGlobalWebRc = true;
      } else {
        // 种种限制将不显示的资源过滤出去
        if (filterRc(rc)) {
          continue;
        }
        // 构建<资源分组ID, 资源列表>索引
        String grpid = (String) rc.get("rc_grp_id");
        // Resources are appended in document order within each group, and a group's list is
        // created on its first visible resource.
        ArrayList<Map<String, Object>> rcs = mRcGrpMap.get(grpid);
        if (rcs == null) {
          rcs = new ArrayList<Map<String, Object>>();
          mRcGrpMap.put(grpid, rcs);
        }
        rcs.add(rc);

        // 非全局资源索引
        this.mVisibleRcs.put(rcid, rc);
      }

    }
  }

  private void handleGrp() {
    if (null == mOriginalData) {
      return;
    }
    mGrpList.clear();

    Object rcGroupsMap = mOriginalData.get("RcGroups");

    if (null == rcGroupsMap || rcGroupsMap instanceof String) {
      return;
    }

    ArrayList<Map<String, Object>> originalGrpList =
        new ArrayList<Map<String, Object>> ();
    Object tempGpList =
        ((Map<String, Object>) rcGroupsMap).get("Group");

    if (null == tempGpList) {
      return;
    }

    // As with resources, a single group parses as a map rather than a list.
    if (tempGpList instanceof ArrayList) {
      originalGrpList = (ArrayList) tempGpList;
    } else if (tempGpList instanceof Map) {
      originalGrpList.add((Map<String, Object>) tempGpList);
    }

    /*
     * 遍历资源分组，将无资源的分组过滤掉
     */
    for (int i = 0; i < originalGrpList.size(); i++) {
      Map<String, Object> grpItem = originalGrpList.get(i);
      String grpid = (String) grpItem.get("id");
      // 构建<资源分组ID, 资源组>索引
      mGrpMap.put(grpid, grpItem);
      // Groups without visible resources stay in mGrpMap for getGroupByID but are left out of the
      // displayed list.
      if (mRcGrpMap.get(grpid) != null) {
        // 构建资源分组列表
        mGrpList.add(grpItem);
      }
    }

  }

  private void handleEasyLink() {
    if (null == mOriginalData) {
      return;
    }

    Object elMap = mOriginalData.get("Easylink");

    if (null == elMap || elMap instanceof String) {
      return;
    }

    Object elRc = ((Map<String, Object>) elMap).get("ElnkRc");

    if (null == elRc || elRc instanceof String) {
      return;
    }

    ArrayList<Map<String, Object>> elRcList =
        new ArrayList<Map<String, Object>> ();
    if (elRc instanceof ArrayList) {
      elRcList = (ArrayList) elRc;
    } else if (elRc instanceof Map) {
      elRcList.add((Map<String, Object>) elRc);
    }

    Iterator<Map<String, Object>> iter = elRcList.iterator();
    while (iter.hasNext()) {
      Map<String, Object> e = iter.next();
      // Easylink entries use the key "Id" with a capital I, unlike resources; if an id appears
      // twice, the later entry replaces the earlier one.
      String rcid = (String) e.get("Id");

      // 单点登录
      this.mEasyLinkMap.put(rcid, e);

    }
  }
  /**
   * Returns true when the resource must be hidden. The checks run in a fixed order and the first
   * match decides. For example, attr "5" has bit 4 set, so it is hidden by the first check and
   * never reaches the bit-1 branch. attr "1" passes the first check but is caught by the second,
   * which also flags L3VPN when the type is 2 and the service is supported.
   */
  private boolean filterRc(Map<String, Object> rc) {

    Map<String, Boolean> sdRcIdMap = getSDRcList();
    Map<String, Boolean> fileLockRcIdMap = getFileLockRcList();

    int rcType = Integer.parseInt((String) rc.get("type"));
    int attr = Integer.parseInt((String) rc.get("attr"));
    // svc is lowercased once so that every later comparison uses lowercase constants.
    String svc = rc.get("svc").toString().toLowerCase();
    String rcid = (String) rc.get("id");

    SystemConfiguration conf = SystemConfiguration.getInstance();
    boolean isSupported = conf.isL3vpnServiceSupported();
    /*
     * 隐藏通知
     */
    if ((attr & 0xc) != 0) {
      return true;
    }

    /*
     * 隐藏所有资源
     */
    if ((attr & 1) != 0) {
      if (isSupported && RESOURCE_TPYE_L3VPN == rcType) {
        mHaveL3vpnRc = true;
      }
      return true;
    }

    /*
     * L3VPN资源
     */
    if (svc.equals(RC_SVR_ALLIP) && (!isSupported)) {
      return true;
    }

    /*
     *  Side Detection
     */
    if (null != sdRcIdMap) {
      if (sdRcIdMap.get(rcid) != null) {
        return true;
      }
    }

    if (null != fileLockRcIdMap) {
      if (fileLockRcIdMap.get(rcid) != null) {
        return true;
      }
    }

    /*
     * web资源过滤
     */
    if (RESOURCE_TPYE_WEB == rcType) {
      // 共享资源,暂时先根据svc过滤
      if (svc.equals("fileshare")) {
        return true;
      }
      // Http,Https
      if ((!svc.equals("http"))
          && (!svc.equals("https"))) {
        String disguise = rc.get("enable_disguise").toString();
        if (disguise.equals(SystemConfiguration.ON)) {
          return true;
        }
      }

    }
    // With L3VPN supported, an L3VPN resource is accepted here and skips the TCP and "ips" checks.
    // Without support it stays visible only if the pptp_grpolicy setting is ON, and it then falls
    // through to the "ips" check.
    if (RESOURCE_TPYE_L3VPN == rcType) {
      if (isSupported) {
        mHaveL3vpnRc = true;
        return false;
      } else {
        String pptp = (String) conf.get(SystemConfiguration.CONFIG_TYPE_CONF,
            "Other.pptp_grpolicy");
        if (pptp == null || !pptp.equals(SystemConfiguration.ON)) {
          return true;
        }
      }
    }

    /*
     * TCP terminal过滤
     */
    if (RESOURCE_TPYE_TCP == rcType) {
       // TCP resources are shown only for remote-terminal kinds.
       if (!isTcpTerminalTypeRc(svc)) {
          return true;
       }
    }
    /*
     * 过滤掉无IP配置的资源
     */
    if (null == rc.get("ips")) {
      return true;
    }

    return false;
  }


  public Map<String, Object>  getDNSRcIpMap() {

    if (mDnsRcMap == null) {
        mDnsRcMap = new HashMap<String, Object>();
    } else {
        mDnsRcMap.clear();
    }

    Map<String, Object> tempDnsRcMap = (Map<String, Object>) mOriginalData.get("Dns");
    if (null == tempDnsRcMap) {
        return mDnsRcMap;
    }

    String data = (String) tempDnsRcMap.get("data");
    if (null == data || data.trim().equals("")) {
        return mDnsRcMap;
    }

    String[] dnsRcList = data.split(";");
    for (int i = 0; i < dnsRcList.length; i ++) {
        String dnsRc = dnsRcList [i];
        if (dnsRc.trim().equals("")) {
            continue;
        }
        String[] valueList  = dnsRc.split(":");
        if (valueList.length != 3) {
            continue;
        }

        mDnsRcMap.put(valueList [1] /*rcName*/, valueList [2]/*ip*/);
    }

    return mDnsRcMap;
  }

  /*
   *获取所有SD资源
  *
   * return key=rcid; value=true;
  */
  private Map<String, Boolean> getSDRcList() {
      if (mSdRcIdMap == null) {
          mSdRcIdMap = new HashMap<String, Boolean> ();
      } else {
          mSdRcIdMap.clear();
      }

      Map<String, Object> sdMap = (Map <String, Object>) mOriginalData.get("SD");
      if (null == sdMap) {
          return mSdRcIdMap;
      }

      Map<String, Object> sdGlobalMap = (Map <String, Object>) sdMap.get("Global");
      if (null == sdGlobalMap) {
          return mSdRcIdMap;
      }

      String  enableStr = (String) sdGlobalMap.get("enable");
      if (!enableStr.equals(SystemConfiguration.ON)) {
         return mSdRcIdMap;
      }

      Map<String, Object> sdRcListMap = (Map <String, Object>) sdMap.get("rclist");
      if  (null == sdRcListMap) {
          return mSdRcIdMap;
      }

      String rclistStr = (String) sdRcListMap.get("rclist");
      if (rclistStr.trim().equals("")) {
          return  mSdRcIdMap;
      }

      String[] tempRcIdArray  = rclistStr.split(",");
      for (int i=0;i<tempRcIdArray.length; i++) {
          mSdRcIdMap.put(tempRcIdArray[i], true);
      }

      return mSdRcIdMap;
  }

  private Map<String, Boolean> getFileLockRcList() {
      if (mFileLockRcIdList == null) {
          mFileLockRcIdList = new HashMap <String, Boolean> ();
      } else {
          mFileLockRcIdList.clear();
      }

      Map<String, Object> fileLock = (Map <String, Object>) mOriginalData.get("FileLock");
      if (null == fileLock) {
          return mFileLockRcIdList;
      }

      String dataStr = (String) fileLock.get("data");
      if  (dataStr.trim().equals("")) {
          return mFileLockRcIdList;
      }
      // "1300:1400;1322:4993;"
      String[] fileLockList  = dataStr.split(";");
      for (int i=0; i<fileLockList.length; i++) {
          String rc =  fileLockList [i];
          if (rc.trim().equals("")) {
              continue;
          }
          String[] tempFileLockIds = rc.split(":");
          mFileLockRcIdList.put(tempFileLockIds[0], true);
      }
      return mFileLockRcIdList;
  }
  /**
   * Reused list that getAllRappRcIds clears on each call.
   */
  private ArrayList<Integer> rappRcIds = null;

  /**
   * Walks only the grouped, visible resources and collects the ids of TCP resources whose svc
   * equals remoteapp or ends with sharedesk. The returned list is the same object each time and is
   * overwritten by the next call.
   */
  public ArrayList<Integer> getAllRappRcIds() {
    if (mRcGrpMap == null) {
      return null;
    }

    if (rappRcIds == null) {
      rappRcIds = new ArrayList<Integer>();
    }
    else {
      rappRcIds.clear();
    }

    java.util.Iterator<?> iter = mRcGrpMap.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
      ArrayList<?> list = (ArrayList<?>) entry.getValue();
      int idx = 0;
      for (idx = 0; idx < list.size(); ++idx) {
        Map<?, ?> rc = (Map<?, ?>) list.get(idx);
        String svc = rc.get("svc").toString().toLowerCase();
        int rcType = Integer.parseInt((String)rc.get("type"));

        boolean isRemoteApp = svc.equals(RC_SVC_REMOTEAPP.toLowerCase());
        boolean isShareDesk = svc.endsWith(RC_SVC_SHAREDESK.toLowerCase());
        if (RESOURCE_TPYE_TCP == rcType) {
          if (isRemoteApp  || isShareDesk ) {
            rappRcIds.add(Integer.parseInt((String)rc.get("id")));
          }
        }
      }
    }

    return rappRcIds;
  }

  public static class ResourceHandler {
    /**
     * A null input gives an empty string, so callers always get text back.
     */
    public static String htmlDecode(String htmlStr) {
      if (null == htmlStr) {
        return "";
      }
      // &amp; is replaced last, so "&amp;lt;" becomes "&lt;", not "<".
      String decodeStr = htmlStr.replaceAll("&quot;", "\"")
      .replaceAll("&quos;", "'")
      .replaceAll("&lt;", "<")
      .replaceAll("&gt;", ">")
      .replaceAll("&amp;", "&");
      return decodeStr;
    }

    /**
     *
     * @param rcItem 资源
     * @param dnsMap ip和ip的名字
     * @return 根据ip映射的表对ip进行改造，及之后替换ip的name到ip
     */

    public static Map<String, Object> handle(Map<String, Object> rcItem, Map<String, Object> dnsMap)
    {
      // Rewrites a resource's host and port texts into parallel "ips" and "ports" lists of from/to
      // maps, and returns the same map or null. Hosts and ports are semicolon-separated and paired
      // by position, and each may be a "from~to" range.
      if (null == rcItem) {
        return null;
      }
      String svc = rcItem.get("svc").toString().toLowerCase();
      int rcType = Integer.parseInt((String) rcItem.get("type"));

      // hostIp格式如[192.168.1.1]或[192.168.1.1~192.168.1.10]
      String ipStr = rcItem.get("host").toString();
      ipStr = htmlDecode(ipStr);
      // A percent sign not followed by a digit, or at the end, is escaped: "fe80::1%eth0" becomes
      // "fe80::1%25eth0", while "%41" is left as it is.
      ipStr = ipStr.replaceAll("%([^\\d]|$)", "%25$1");

      String[] tempIPStrList = null;
      if (ipStr.trim().equals("")) {
        tempIPStrList = new String[0];
      } else {
        tempIPStrList = ipStr.split(";");
      }
      ArrayList<Map<String, String>> ipList = new ArrayList<Map<String, String>>();

      String portStr= rcItem.get("port").toString();
      portStr = htmlDecode(portStr);
      String[] tempPortStrList = null;
      if (portStr.trim().equals("")) {
        tempPortStrList = new String[0];
      } else {
        tempPortStrList = portStr.split(";");
      }

      ArrayList<Map<String, String>> portList =
        new ArrayList<Map<String, String>>();

      boolean isRemoteApp = svc.equals(
              RC_SVC_REMOTEAPP.toLowerCase());
      boolean isShareDesk = svc.equals(
              RC_SVC_SHAREDESK.toLowerCase());
      boolean isVirtualDesk = svc.equals(
              RC_SVC_VIRTUALDESK.toLowerCase());
      // 远程应用、共享桌面、虚拟桌面资源不解析地址
      if ((isRemoteApp
             || isShareDesk
             || isVirtualDesk)) {
    		  // These desktop services skip address parsing but still get empty "ips" and "ports"
    		  // lists, so the "ips" check in filterRc does not hide them.
    		  rcItem.put("ips", ipList);
    		  rcItem.put("ports", portList);
          return rcItem;
      }

      // The counts must match: hosts "a;b" with port "80" returns null and sets no "ips".
      if (tempIPStrList.length != tempPortStrList.length) {
        return null;
      }
      for (int i = 0; i < tempIPStrList.length; i++) {
        Map<String, String> ipDic = new HashMap<String, String> ();
        Map<String, String> portDic = new HashMap<String, String>();

        // ip for
        String ip = tempIPStrList[i];


        // A blank host entry is skipped together with the port at the same position.
        if (ip.trim().equals("")) {
            continue;
        }

        String[] ipPair = ip.split("~");
        String hostFrom = ipPair[0];
        // Non-web hosts are resolved through the DNS map; web hosts are kept as written.
        if (RESOURCE_TPYE_WEB != rcType) {
          hostFrom = getAddrByName(hostFrom, dnsMap);
        }
        if (null == hostFrom) {
          continue;
        }

        String hostTo = null;
        if (ipPair.length > 1) {
          hostTo = ipPair[1];

          if (RESOURCE_TPYE_WEB != rcType) {
            hostTo = getAddrByName(hostTo, dnsMap);
          }

          if (null == hostTo) {
            continue;
          }
        } else {
          // A single address becomes a range of one. Ports work the same way: "80~90" gives 80 and
          // 90, and "443" gives 443 for both ends.
          hostTo = hostFrom;
        }

        ipDic.put("host_from", hostFrom);
        ipDic.put("host_to", hostTo);

        //port
        String port = tempPortStrList[i];
        String[] portPair = port.split("~");
        String portFrom = portPair[0];
        String portTo = portFrom;
        if (portPair.length > 1) {
          portTo = portPair[1];
        }
        portDic.put("port_from", portFrom);
        portDic.put("port_to", portTo);

        ipList.add(ipDic);
        portList.add(portDic);
      }
      // If no entry survived, null is returned and "ips" is not set.
      if (ipList.size() > 0) {
          rcItem.put("ips", ipList);
          rcItem.put("ports", portList);
      }
      else {
	  return null;
      }

      return rcItem;
    }

    /**
     *
     * @param ipStr ip的名字
     * @param dnsMap ip和ip的名字
     * @return 根据ip的名字和ip映射表查找以获取到ip
     */
    public static String getAddrByName(String ipStr, Map<String, Object> dnsMap) {
        String regStr = "(([0-9]{1,3})(\\.[0-9]{1,3}){3})";
        String oldIpString = ipStr;
        int index = ipStr.indexOf("://");
        if (index != -1) {
            index += "://".length();
            ipStr = ipStr.substring(index);
            index = ipStr.indexOf(":");
            if (index != -1) {
                ipStr = ipStr.substring(0, index);
            }
            index = ipStr.indexOf("/");
            if (index != -1) {
                ipStr = ipStr.substring(0, index);
            }
        } else {
            String host = ipStr.split("[:/]") [0];
            if (host.matches(regStr)) {
                return host;
            }
        }

        // 网络协议替换
        index = ipStr.indexOf("\\\\");
        if (index != -1) {
            index += "\\\\".length();
            ipStr = ipStr.substring(index);
            index = ipStr.indexOf("\\");
            if (index != -1) {
                ipStr = ipStr.substring(0, index);
            }
        }

        String dnsName = null;
        if (null != dnsMap && dnsMap.get(ipStr) != null) {
            dnsName = ipStr;
            ipStr = dnsMap.get(ipStr).toString();
        }

        if (ipStr.matches(regStr)) {
          if (null != dnsName ) {
            // replace swaps every occurrence of the name in the original text, not just the host
            // part.
            oldIpString = oldIpString.replace(dnsName, ipStr);
          }
          return oldIpString;
        }

        return null;
      }

      /**
      * 判断是否为AllWeb资源, true: AllWeb资源
      *
      * @return boolean
      */
     public static boolean isAllWebRc(Map<String, Object> rc) {
         // A resource is the global web one only when its id is "-99" and its authorization equals
         // ON.
         if (null == rc) {
             return false;
         }
         String rcid = (String) rc.get("id");
         String authorization = (String) rc.get("authorization");
         if (rcid.equals("-99") && authorization.equals(
                 SystemConfiguration.ON)) {
             return true;
         }
         return false;

     }

  }

  /**
   * Expects svc already lowercased; the virtual desktop check uses endsWith, while the other three
   * need an exact match.
   */
  public boolean isTcpTerminalTypeRc(String svc) {
    if (TextUtils.isEmpty(svc)) {
      return false;
    }

    boolean isDesktop = svc.equals(RC_SVC_RDESKTOP.toLowerCase());
    boolean isRemoteApp = svc.equals(RC_SVC_REMOTEAPP.toLowerCase());
    boolean isShareDesk = svc.equals(RC_SVC_SHAREDESK.toLowerCase());
    boolean isVirtualDesk = svc.endsWith(RC_SVC_VIRTUALDESK.toLowerCase());

    if (isDesktop || isRemoteApp || isShareDesk || isVirtualDesk) {
      return true;
    }
    return false;
  }
}
