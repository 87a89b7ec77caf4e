/*
 * Singleton that starts line-selection tasks and keeps at most one per task type in a concurrent
 * map. doLineSelectTask snapshots network information, cancels any task of the same type, then
 * starts a LineSelectionTask with this manager as its callback; on success or failure the manager
 * drops that type's entry and forwards the result to the caller's SelectLineCallback. It also owns
 * one background HandlerThread for reconnect work.
 */
package com.garsadex.ssl.service.line;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.service.netmonitor.NetworkBean;
import com.garsadex.ssl.service.netmonitor.NetworkMonitor;

import java.util.concurrent.ConcurrentHashMap;

/**
 * <P>管理选路工作。每次开始选路工作创建一个线程去做。
 * 每种任务类型同时只保留一个选路任务。
 * </>
 * <p>
 *
 */

public class LineSelectManager implements LineSelectionTask.Callback {

    private static final String TAG = "LineSelectManager";

    private static final String RECONNECT_THREAD = "RECONNECT_THREAD";

    /**
     * Keyed by task type; an entry is removed on cancel, on replacement and when its task reports.
     */
    private ConcurrentHashMap<LineSelectionTask.TaskType, LineSelectionTask> mSelectTaskMap;

    private Handler mReconnectHandler = null;

    private static class SingletonHolder {
        private static final LineSelectManager INSTANCE = new LineSelectManager();
    }

    /**
     * Holder-class idiom: the instance and its reconnect thread are created on the first call,
     * with class initialisation giving thread safety.
     */
    public static final LineSelectManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private boolean inited = false;

    private LineSelectManager() {
        if (!inited) {
            mSelectTaskMap = new ConcurrentHashMap<>();
            initReconnectThread();

            inited = true;
        }
    }



    /**
     * Runs on the caller's handler, or on the selection thread when no handler was given; the
     * type's entry is cleared before the caller's callback runs.
     */
    @Override
    public void onSelectLineSuccess(LineResult lineResult, boolean lineChanged, UserTaskInfo info) {

        Log.debug(TAG, "select line success, and this line changed:" + lineChanged);
        removeSelectTask(info.type);

        info.callback.onSelectLineSuccess(lineResult, lineChanged);
    }

    /**
     * Same threading as the success path.
     */
    @Override
    public void onSelectLineFailed(int code, UserTaskInfo info) {

        Log.error(TAG, "select line failed, error:" + code);
        removeSelectTask(info.type);

        info.callback.onSelectLineFailed(code);

    }

    /**
     * 进行线路选择,同类型的旧任务会被取消
     *
     * @param inputUrl 需要填充用户名,如vpn.example;loginUser
     * @return 是否开启选路任务
     */
    public boolean doLineSelectTask(String inputUrl, LineSelectionTask.TaskType type,
                                    SelectLineCallback callback,
                                    Handler handler) {

        // Type, URL and callback are required; a null handler is allowed and makes results arrive
        // on the selection thread.
        if (type == null || TextUtils.isEmpty(inputUrl) || callback == null) {
            throw new IllegalArgumentException("inputUrl/callback cannot be empty/null");
        }

        Log.info(TAG, "start line selection, task type:" + type);

        NetworkMonitor monitor = NetworkMonitor.getInstance();
        NetworkBean bean = monitor.buildNetworkInformation();

        // No network information: nothing is started and any existing task of this type keeps
        // running.
        if (bean == null ) {
            return false;
        }

        LineSelectionTask task = mSelectTaskMap.get(type);
        // The old task is cancelled first; once cancelled it delivers no further result to its
        // caller.
        if (task != null) {
            Log.warn(TAG, "Reduplicate line selection task.");
            task.cancel();
            removeSelectTask(type);
        }

        UserTaskInfo info = new UserTaskInfo(inputUrl, type,
                callback, handler);
        LineSelectionTask selectTask = new LineSelectionTask(info, this, bean);
        selectTask.start();
        putSelectTask(type, selectTask);


        return true;
    }

    /**
     * 取消选路任务
     */
    public void doCancelLineTask(LineSelectionTask.TaskType type) {

        LineSelectionTask task = mSelectTaskMap.get(type);
        if (task != null) {
            task.cancel();
            removeSelectTask(type);
        }
    }


    private void putSelectTask(LineSelectionTask.TaskType type, LineSelectionTask selectTask) {
        mSelectTaskMap.put(type, selectTask);
    }

    private void removeSelectTask(LineSelectionTask.TaskType type) {
        mSelectTaskMap.remove(type);
    }

    /**
     * The thread is started and never quit here, so the reconnect looper lives as long as the
     * singleton.
     */
    private void initReconnectThread() {

        HandlerThread reconnectThread = new HandlerThread(RECONNECT_THREAD);
        reconnectThread.start();

        mReconnectHandler = new Handler(reconnectThread.getLooper());

    }

    /**
     * Null runnables are ignored; the others run one at a time, in post order, on the reconnect
     * thread.
     */
    public void postReconnectTask(Runnable r) {
        if (r == null) {
            return;
        }
        mReconnectHandler.post(r);
    }

    /**
     * The caller's request, passed back with each result so the manager knows which entry to clear
     * and whose callback to call.
     */
    static class UserTaskInfo {

        String inputUrl;

        LineSelectionTask.TaskType type;

        SelectLineCallback callback;

        Handler handler;

        UserTaskInfo(String inputUrl, LineSelectionTask.TaskType type, SelectLineCallback callback, Handler handler) {
            this.inputUrl = inputUrl;
            this.type = type;
            this.callback = callback;
            this.handler = handler;
        }
    }
}
