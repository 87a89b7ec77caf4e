/*
 * Runs one line selection on its own thread through a native selector and delivers the result to a
 * Callback, directly on that thread or by posting to the caller's Handler. run creates the
 * selector under the lock, runs the blocking selection outside it, and destroys it in a finally
 * block. The dispatch methods store results in fields read by mCallbackRunnable. cancel may come
 * from any thread: it sets a flag, withdraws a pending post and asks the selector to stop.
 */
package com.garsadex.ssl.service.line;

import android.os.Handler;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.netmonitor.NetworkBean;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;

import java.util.Arrays;

public class LineSelectionTask {

    private static final String TAG = "LineSelectionTask";
    private LineSelectManager.UserTaskInfo mUserTaskInfo;
    /**
     * Zero whenever no selector exists; read and written under the task's lock, so cancel never
     * reaches a destroyed selector.
     */
    private long mNativeSelector;

    private boolean mCanceled;

    interface Callback {

        void onSelectLineSuccess(LineResult lineResult, boolean lineChanged, LineSelectManager.UserTaskInfo info);
        void onSelectLineFailed(int code, LineSelectManager.UserTaskInfo info);
    }

    /**
     * Negative values are failures; NONE in mErrorCode makes the posted runnable report success.
     */
    public static class ErrorCode {
        public static final int NONE = 0;

        public static final int URL_EMPTY = -1;

        public static final int NOT_CONN = -2;

        public static final int NOT_ADDR = -3;

        public static final int ADDR_FORMAT_ERROR = -4;

        public static final int OUT_OF_MEMORY = -5;

        public static final int NAME_RESOLVING_FAILED = - 6;
    }

    /**
     * 选路任务类型
     */
    public static enum TaskType {
        /* 非APP登录 */
        CONNECT,
        /* APP登录认证失败 */
        LOGIN_FAILED,
        /* 网络中断,切换网络/网络恢复 */
        NETWORK_CHANGE,
        /* 已连接，但网络中断 */
        CONNECT_FAILED,
        /*其他*/  OTHER,
    }

    private int mErrorCode = ErrorCode.NONE;

    private LineResult mLineResult;

    private boolean mLineChanged;

    private final NetworkBean mNetworkBean;

    /**
     * Reads the fields the dispatch methods set, so it is posted only after they are written;
     * cancel removes it from the handler's queue.
     */
    private final Runnable mCallbackRunnable = new Runnable() {
        @Override
        public void run() {
            if (mErrorCode != ErrorCode.NONE) {
                mCallback.onSelectLineFailed(mErrorCode, mUserTaskInfo);
            } else {
                mCallback.onSelectLineSuccess(mLineResult, mLineChanged,
                        mUserTaskInfo);
            }
        }
    };

    private final String mInputUrl;

    private final Handler mHandler;

    private final Callback mCallback;

    private Thread mThread;

    public LineSelectionTask(LineSelectManager.UserTaskInfo info, Callback callback, NetworkBean networkInfo) {
        if (info == null || callback == null || networkInfo == null) {
            throw new IllegalArgumentException("callback cannot be empty/null");
        }

        mUserTaskInfo = info;
        mInputUrl = info.inputUrl;
        mHandler = info.handler;
        mCallback = callback;
        mNetworkBean = networkInfo;
    }

    /**
     * A task can start once; a second call throws even after the first run has finished.
     */
    public synchronized void start() {
        if (mThread != null) {
            throw new IllegalStateException("cannot start LineSelectionTask twice");
        }


        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LineSelectionTask.this.run();
            }
        });
        mThread.start();
    }

    /**
     * Can be called before start, during selection or after it; once the flag is set, later
     * dispatches return without reporting.
     */
    public synchronized void cancel() {
        mCanceled = true;

        if (mHandler != null) {
            mHandler.removeCallbacks(mCallbackRunnable);
        }
        if (mNativeSelector != 0) {
            cancelSelectorNative(mNativeSelector);
        }
    }

    private void run() {
        synchronized (this) {
            // Cancelled before the thread got here: no selector is created and nothing is
            // reported.
            if (mCanceled) {
                return;
            }
            mNativeSelector = createSelectorNative(mInputUrl);
            // A zero handle is taken as allocation failure and reported as OUT_OF_MEMORY.
            if (mNativeSelector == 0) {
                dispatchSelectLineFailed(ErrorCode.OUT_OF_MEMORY);
                return;
            }
        }
        try {
            // Blocks until selection ends or cancelSelectorNative stops it; it runs outside the
            // lock so cancel is not held up. A false return is also reported as OUT_OF_MEMORY.
            if (!performLineSelectionNative(mNativeSelector)) {
                Log.error(TAG, "native callback failed");
                dispatchSelectLineFailed(ErrorCode.OUT_OF_MEMORY);
            }
        } finally {
            // Destroyed and cleared under the lock, so a concurrent cancel sees either a live
            // selector or zero.
            synchronized (this) {
                destroySelectorNative(mNativeSelector);
                mNativeSelector = 0;
            }
        }
    }

    /**
     * Reports nothing once cancelled. Without a handler the callback runs on the selection thread.
     * The result is handed on under the lock, so a cancel either comes first or removes the post.
     */
    private void dispatchSelectLineFailed(int code) {
        Log.error(TAG, "dispatchSelectLineFailed() called with: code = [" + code + "]");

        synchronized (this) {
            if (mCanceled) {
                return;
            }

            if (mHandler == null) {
                mCallback.onSelectLineFailed(code, mUserTaskInfo);
            } else {
                mErrorCode = code;
                mHandler.post(mCallbackRunnable);
            }
        }
    }

    @SuppressWarnings("unused") // Called by native
    private void dispatchSelectLineSuccess(String selectedUrl, String ipUrl, int type, String[] candidates) {
        Log.debug(TAG, "dispatchSelectLineSuccess() called with: selectedUrl = [" + selectedUrl + "], ipUrl = [" + ipUrl + "], type = [" + type + "], candidates = [" + Arrays.toString(candidates) + "]");

        // Example: cached line "a" and selected "b" give lineChanged true; a null cache with a
        // non-null selection also gives true, since TextUtils.equals compares null-safely.
        String cacheLine = NetworkMonitor.getInstance().getCacheSelectLine(mNetworkBean.networkType);
        boolean lineChanged = !TextUtils.equals(selectedUrl, cacheLine);

        LineResult lineResult = new LineResult(selectedUrl, type, ipUrl, candidates);

        // 更新缓存网络线路
        if (type == LineType.MULTI_LINE) {
            NetworkMonitor.getInstance().updateCacheNetworkInfo(mInputUrl, lineResult, mNetworkBean);
        }

        // The cache update above comes before this check, so a task cancelled meanwhile still
        // updates the cache but reports nothing.
        synchronized (this) {
            if (mCanceled) {
                return;
            }

            // No handler: the callback runs here on the selection thread while this lock is held.
            if (mHandler == null) {
                mCallback.onSelectLineSuccess(lineResult, lineChanged,
                        mUserTaskInfo);
            } else {
                // Resetting the code makes mCallbackRunnable take its success branch.
                mErrorCode = ErrorCode.NONE;
                mLineResult = lineResult;
                mLineChanged = lineChanged;
                mHandler.post(mCallbackRunnable);
            }
        }
    }

    private native long createSelectorNative(String input);

    private native boolean performLineSelectionNative(long nativeSelector);

    private native void cancelSelectorNative(long nativeSelector);

    private native void destroySelectorNative(long nativeSelector);
}
