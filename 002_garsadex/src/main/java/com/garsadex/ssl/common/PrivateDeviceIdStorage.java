/*
 * Implements IDeviceIdStorage around an application Context, with getKey giving the storage key
 * string for each IdType.
 */
package com.garsadex.ssl.common;

import android.content.Context;

public class PrivateDeviceIdStorage implements IDeviceIdStorage {

    private static final String TAG = "PrivateDeviceIdStorage";
    private static final String KEY_ANDROID_ID = "key.private_storage.android_id";
    private final Context mContext;

    public PrivateDeviceIdStorage(Context appContext) {
        mContext = appContext;
    }

    @Override
    public void putId(IdType type, String deviceId) {
    }

    @Override
    public String getId(IdType type) {
        return "";
    }

    @Override
    public void registerContentChangedListener(ContentChangedListener listener) {
    }

    /**
     * Returns the key for ANDROID_ID, the only IdType constant. A type added to IdType later falls
     * to default and throws IllegalArgumentException, and a null type throws NullPointerException
     * at the switch.
     */
    private static String getKey(IdType type) {
        switch (type) {
            case ANDROID_ID:
                return KEY_ANDROID_ID;
            default:
                throw new IllegalArgumentException("Unknown type: " + type);
        }
    }

    @Override
    public void lockAndLoad() {
    }

    @Override
    public void saveAndRelease() {
    }
}
