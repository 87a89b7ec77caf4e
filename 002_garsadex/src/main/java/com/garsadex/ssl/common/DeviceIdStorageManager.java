/*
 * Keeps each device id type identical across a private and a shared store and caches the agreed
 * values in memory. init runs once: it wires both stores, syncs, and then listens to both for
 * changes. Every change event triggers a full re-sync. The public methods are synchronized on the
 * single instance, so getId never reads the cache while a sync is rewriting it.
 */
package com.garsadex.ssl.common;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;

import java.util.HashMap;
import java.util.Map;

public class DeviceIdStorageManager implements IDeviceIdStorage.ContentChangedListener {

    private static final class InstanceHolder {
        static final DeviceIdStorageManager INSTANCE = new DeviceIdStorageManager();
    }

    private static final String TAG = "DeviceIdStorageManager";

    private Context mContext;
    private IDeviceIdStorage mPrivateStorage;
    private IDeviceIdStorage mSharedStorage;

    private final Map<IDeviceIdStorage.IdType, String> mCachedIds = new HashMap<IDeviceIdStorage.IdType, String>();

    public static DeviceIdStorageManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public synchronized void init(Context context, IDeviceIdStorage privateStorage, IDeviceIdStorage sharedStorage)  {
        // A second init call is ignored even with different arguments, and it returns before the
        // null checks run.
        if (mContext != null) {
            return;
        }

        if (context == null || privateStorage == null || sharedStorage == null) {
            throw new IllegalArgumentException("context, privateStorage and sharedStorage cannot be null");
        }

        mContext = context;

        mPrivateStorage = privateStorage;
        mSharedStorage = sharedStorage;

        sync();

        mPrivateStorage.registerContentChangedListener(this);
        mSharedStorage.registerContentChangedListener(this);
    }

    public synchronized boolean isInited() {
        return mContext != null;
    }

    @Override
    public synchronized void onContentChanged(IDeviceIdStorage storage) {
        if (!isInited()) {
            return;
        }

        Log.info(TAG, "onContentChanged, re-sync");
        sync();
    }

    public synchronized String getId(IDeviceIdStorage.IdType type) {
        return mCachedIds.get(type);
    }

    private DeviceIdStorageManager() {
    }

    /**
     * Both stores are locked and loaded, each type is resolved, and then the stores are saved and
     * released in reverse order. The finally block releases them even if a type throws, which
     * leaves the cache partly updated.
     */
    private void sync() {
        try {
            mPrivateStorage.lockAndLoad();
            mSharedStorage.lockAndLoad();



            for (IDeviceIdStorage.IdType type: IDeviceIdStorage.IdType.values()) {
                mCachedIds.put(type, syncOneKey(type));
            }

        } finally {
            mSharedStorage.saveAndRelease();
            mPrivateStorage.saveAndRelease();
        }
    }

    /**
     * Precedence is the private store, then the shared store, then the system Android id. The
     * winning value is copied into whichever store lacked it; for example, a value found only in
     * the shared store is written to the private store and returned.
     */
    private String syncOneKey(IDeviceIdStorage.IdType type) {
        String id = null;

        id = mPrivateStorage.getId(type);
        if (!TextUtils.isEmpty(id)) {
            mSharedStorage.putId(type, id);
            return id;
        }

        id = mSharedStorage.getId(type);
        if (!TextUtils.isEmpty(id)) {
            mPrivateStorage.putId(type, id);
            return id;
        }

        switch (type) {
            case ANDROID_ID:
                id = getAndroidId();
                if (!TextUtils.isEmpty(id)) {
                    mSharedStorage.putId(type, id);
                    mPrivateStorage.putId(type, id);
                    return id;
                }
                return null;
            // An id type other than ANDROID_ID that has no stored value throws here, which aborts
            // the whole sync.
            default: throw new IllegalArgumentException("Unhandled type: " + type);
        }
    }

    private String getAndroidId() {
        return Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

}
