/*
 * Keeps device IDs in one encrypted JSON map file inside a hidden directory on external storage,
 * guarded by an exclusive lock on a separate lock file. A caller runs lockAndLoad, which takes the
 * lock and reads the map into memory. getId and putId then work only on that in-memory copy, and
 * saveAndRelease writes it back encrypted and drops the lock. A directory observer can tell a
 * listener when the map file or the directory itself is deleted or moved away, after re-creating
 * the directory.
 */
package com.garsadex.ssl.common;

import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedDeviceIdStorage implements IDeviceIdStorage {

    private static final String TAG = "SharedDeviceIdStorage";

    private static final String GARSADEX_SHARED_DIR = ".garsadex";
    private static final String MAP_FILE_NAME = "1958DD0946ABCD8ACB5E24D929F26CAB.db";
    private static final String LOCK_FILE_NAME = ".lock";

    private final File mMapFile;
    private final File mLockFile;
    /**
     * Null until lockAndLoad runs, and getId and putId throw NullPointerException while it is
     * null; saveAndRelease does not clear it.
     */
    private JSONObject mCachedMap;
    private FileOutputStream mLockOutputStream; // kept open while the lock is held
    private FileLock mLock;
    private FileObserver mFileObserver;
    private ContentChangedListener mListener;

    private SharedDeviceIdStorage(File mapFile, File lockFile) {
        mMapFile = mapFile;
        mLockFile = lockFile;
    }

    /**
     * Returns null when external storage is not mounted or the shared directory cannot be made.
     */
    public static SharedDeviceIdStorage create(Context context) {
        File sharedDir = createSharedDir();
        if (sharedDir == null) {
            return null;
        }

        return new SharedDeviceIdStorage(new File(sharedDir,
                MAP_FILE_NAME), new File(
                sharedDir, LOCK_FILE_NAME));
    }

    @Override
    public void lockAndLoad() {
        // A second call while the lock is held keeps the map already in memory, so unsaved putId
        // changes survive.
        if (mLock != null) {
            Log.warn(TAG, "locked before, reentrant");
            return;
        }

        // FileChannel.lock() blocks until no other holder has the lock; the stream stays open
        // because closing its channel releases the lock.
        try {
            mLockOutputStream = new FileOutputStream(mLockFile);
            mLock = mLockOutputStream.getChannel().lock();
        } catch (IOException e) {
            Log.error(TAG, "lock failed", e);
            // The map is still loaded below, so callers can go on without the lock.
            closeQuietly(mLockOutputStream);
            mLockOutputStream = null;
        }
        mCachedMap = loadMap();
    }

    @Override
    public void saveAndRelease() {
        // Nothing is written if lockAndLoad never ran; the whole file is replaced with the
        // in-memory map, not merged with the file's current content.
        if (mCachedMap != null) {
            saveFileContent(mMapFile, mCachedMap.toString());
        }

        if (mLock != null) {
            try {
                mLock.release();
            } catch (IOException e) {
                Log.error(TAG, "release lock failed", e);
            } finally {
                closeQuietly(mLockOutputStream);
            }
        }
        // Clearing both fields lets a later lockAndLoad lock again, even when no lock was taken.
        mLock = null;
        mLockOutputStream = null;
    }

    @Override
    public String getId(IdType type) {
        checkNotNull(mCachedMap, "MUST call lockAndLoad first");
        String key = getKey(type);
        return mCachedMap.optString(key, null);
    }

    @Override
    public void putId(IdType type, String id) {
        // must load a map first
        checkNotNull(mCachedMap, "MUST call lockAndLoad first");
        String key = getKey(type);
        try {
            mCachedMap.put(key, id);
        } catch (Exception e) {
            Log.error(TAG, "put value to json failed", e);
        }
    }

    @Override
    public void registerContentChangedListener(ContentChangedListener listener) {
        if (mFileObserver != null) {
            mFileObserver.stopWatching();
        }
        // Only removal events are watched; writes and creations in the directory never reach the
        // listener.
        final int mask = FileObserver.MOVE_SELF | FileObserver.DELETE_SELF
                | FileObserver.DELETE | FileObserver.MOVED_FROM;
        mListener = listener;
        // The parent directory is watched, not the file, so the observer keeps working after the
        // file is gone; MOVE_SELF and DELETE_SELF refer to the directory itself.
        mFileObserver = new FileObserver(mMapFile.getParent(), mask) {
            @Override
            public void onEvent(int event, @Nullable String path) {
                Log.info(TAG, "event=0x" + Integer.toHexString(event) + ", path=" + path);
                if ((event & (FileObserver.MOVE_SELF | FileObserver.DELETE_SELF |
                        FileObserver.DELETE | FileObserver.MOVED_FROM)) == 0) {
                    // not concerned events
                    return;
                }

                // a file deleted or moved out of the directory only matters if it is the map file
                boolean isDeleteFile = (event & FileObserver.DELETE) != 0
                        || (event & FileObserver.MOVED_FROM) != 0;
                // Example: DELETE with path "other.txt" returns here, while DELETE of the map file
                // name falls through; MOVE_SELF and DELETE_SELF always fall through.
                if (isDeleteFile && !MAP_FILE_NAME.equals(path)) {
                    return;
                }

                // re-create shared dir
                if (createSharedDir() == null) {
                    Log.error(TAG, "map file deleted but create shared dir failed");
                    return;
                }
                // Watching is paused while the listener runs, so removal events it causes are not
                // delivered back into this handler, and it resumes once the listener returns.
                stopWatching();
                if (mListener != null) {
                    mListener.onContentChanged(SharedDeviceIdStorage.this);
                }
                startWatching();
            }
        };
        mFileObserver.startWatching();
    }

    private static String getKey(IdType type) {
        // Only ANDROID_ID has a key; any other IdType makes getId or putId throw
        // IllegalArgumentException.
        switch (type) {
            case ANDROID_ID:
                return "android_id";
            default: {
                throw new IllegalArgumentException("Unhandled id type: " + type);
            }
        }
    }

    private JSONObject loadMap() {
        String content = readFileContent(mMapFile);
        Log.debug(TAG, "content=" + content);
        // A missing or unreadable file gives null here, so it starts an empty map just as
        // unparsable content does, and the next save replaces the file.
        if (TextUtils.isEmpty(content)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(content);
        } catch (JSONException e) {
            Log.error(TAG, "create json failed", e);
            return new JSONObject();
        }
    }

    private static final String CRYPTO_KEY = "YOUR_SHARED_STORAGE_KEY";

    private static String readFileContent(File file) {
        FileInputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            in = new FileInputStream(file);
            out = new ByteArrayOutputStream(2048);
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at end of file, which ends the loop; out grows past its 2048-byte
            // initial capacity as needed.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // saveFileContent encrypts with the same CRYPTO_KEY, so both methods must change
            // together.
            return Common.decrypt(out.toByteArray(), CRYPTO_KEY);
        } catch (IOException e) {
            Log.error(TAG, "readFileContent failed: " + file.getAbsolutePath(), e);
            return null;
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }
    }

    private static void saveFileContent(File file, String content) {
        FileOutputStream out = null;
        try {
            // Opening truncates existing content; the sync below forces the bytes to the storage
            // device before the lock is released.
            out = new FileOutputStream(file);
            byte[] data = Common.encrypt(content, CRYPTO_KEY);
            out.write(data);
            out.getFD().sync();
        } catch (IOException e) {
            Log.error(TAG, "saveFileContent failed: " + file.getAbsolutePath(), e);
        } finally {
            closeQuietly(out);
        }
    }

    private static void closeQuietly(Closeable res) {
        if (res != null) {
            try {
                res.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }

    private static <T> T checkNotNull(T object, String msg) {
        if (object == null) {
            // Concatenating with "" turns a null msg into the text "null".
            throw new NullPointerException("" + msg);
        }
        return object;
    }

    private static File createSharedDir() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.error(TAG, "sdcard not mounted");
            return null;
        }
        File sdcard = Environment.getExternalStorageDirectory();
        File dir = new File(sdcard, GARSADEX_SHARED_DIR);
        // A regular file holding the directory's name is deleted first so mkdir can succeed.
        if (dir.isFile()) {
            dir.delete();
        }
        // mkdir returns false when the directory already exists, so isDirectory decides between
        // reuse and failure.
        if (!dir.mkdir() && !dir.isDirectory()) {
            Log.error(TAG, "create shared directory failed");
            return null;
        }
        return dir;
    }
}
