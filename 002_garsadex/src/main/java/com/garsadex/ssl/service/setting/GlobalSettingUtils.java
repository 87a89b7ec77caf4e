/*
 * Reads and writes the twfid value in SettingManager under the key "twfid.twfid", with both
 * accessors taking one shared lock.
 */
package com.garsadex.ssl.service.setting;

import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;

/**
 * 定义一些和全局设置相关的工具类
 */
public class GlobalSettingUtils {

  private static final String TAG = "GlobalSettingUtils";

  /**
   * Held by both accessors, so reads and writes made through this class do not interleave.
   */
  private static final Object LOCK = new Object();

  /**
   * Twfid更新
   */
  public static void updateTwfid(String twfid) {
    Log.error(TAG, "Call updateTwfid!", new Throwable());
    synchronized (LOCK) {
      if (TextUtils.isEmpty(twfid)) {
        Log.warn(TAG, "updateTwfid failed! twfid is empty!");
      }
      // A null or empty value is still stored after the warning, and it replaces the previous
      // value.
      SettingManager.getInstance().set("twfid.twfid", twfid);
    }
  }

  public static String getTwfid() {
    Log.info(TAG, "Call getTwfid!");
    String twfid = "";
    synchronized (LOCK) {
      twfid = (String) SettingManager.getInstance().get("twfid.twfid");
    }
    return twfid;
  }
}
