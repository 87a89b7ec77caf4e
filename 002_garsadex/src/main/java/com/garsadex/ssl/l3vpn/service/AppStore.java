/*
 * Process-wide singleton holding a list of app package names with duplicates removed, created
 * lazily through the holder class on the first getInstance call.
 */
package com.garsadex.ssl.l3vpn.service;

import java.util.ArrayList;
import java.util.List;

public class AppStore {
    private List<String> mL3VPNWhiteAppList = null;
    private static final String TAG = "AppStore";

    private static class InstanceHolder {
        final static AppStore INSTANCE = new AppStore();
    }

    public static AppStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private AppStore() {
        mL3VPNWhiteAppList = new ArrayList<>();
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up in the store.
     */
    public List<String> getWhiteAppList() {
        return mL3VPNWhiteAppList;
    }

    /**
     * Replaces rather than appends: the list is cleared first, so null or empty input leaves it
     * empty, and a repeated name keeps only its first position.
     */
    public void addWhiteAppList(List<String> packagesList) {
        mL3VPNWhiteAppList.clear();
        if (packagesList != null && packagesList.size() != 0) {
            for (String packageName : packagesList) {
                if (!mL3VPNWhiteAppList.contains(packageName))
                    mL3VPNWhiteAppList.add(packageName);
            }
        }
    }
}
