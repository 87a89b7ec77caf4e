/*
 * Keeps a process-wide list of listeners for VPN status changes and passes each status and reason
 * to them in the order they were added. Adding, removing, clearing and notifying all lock the list
 * itself, so calls from different threads do not interleave.
 */
package com.garsadex.ssl;

import java.util.ArrayList;
import java.util.List;

public class StatusChangeManager {
    /**
     * Holds each listener at most once, compared by equals.
     */
    private List<OnStatusChangedListener> statusChangedListenerList = new ArrayList<>();
    private static final StatusChangeManager INSTANCE = new StatusChangeManager();

    private StatusChangeManager() {
    }

    public static StatusChangeManager getInstance() {
        return INSTANCE;
    }

    /**
     * 设置VPN连接状态改变的监听接口
     */
    public void addStatusChangedListener(OnStatusChangedListener statusChangedListener) {
        synchronized (statusChangedListenerList) {
            if (!statusChangedListenerList.contains(statusChangedListener)) {
                statusChangedListenerList.add(statusChangedListener);
            }
        }
    }

    public void removeStatusChangedListener(OnStatusChangedListener statusChangedListener) {
        synchronized (statusChangedListenerList) {
            if (statusChangedListenerList.contains(statusChangedListener)) {
                statusChangedListenerList.remove(statusChangedListener);
            }
        }
    }

    public void clearStatusChangedListener() {
        synchronized (statusChangedListenerList) {
            statusChangedListenerList.clear();
        }
    }

    public void notifyStatusListener(IConstants.VPNStatus vpnStatus, StatusChangedReason statusChangedReason) {
        synchronized (statusChangedListenerList) {
            // Callbacks run on the notifying thread while the lock is held. Other threads' add or
            // remove calls wait until every listener returns. A listener that adds or removes a
            // listener inside its callback changes the list during iteration, which ArrayList's
            // iterator rejects with ConcurrentModificationException.
            for (OnStatusChangedListener statusChangedListener : statusChangedListenerList) {
                statusChangedListener.onStatusCallback(vpnStatus, statusChangedReason);
            }
        }
    }
}
