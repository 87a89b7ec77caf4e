/*
 * Declares a store of device identifiers keyed by IdType, with paired lockAndLoad and
 * saveAndRelease steps and listeners told of content changes.
 */
package com.garsadex.ssl.common;

public interface IDeviceIdStorage {

    enum IdType {
        ANDROID_ID,
    }

    void putId(IdType type, String deviceId);

    String getId(IdType type);

    void registerContentChangedListener(ContentChangedListener listener);

    void lockAndLoad();

    void saveAndRelease();

    interface ContentChangedListener {

        void onContentChanged(IDeviceIdStorage from);
    }
}
