package com.garsadex.ssl.common.AsyncTask;

/**
 * Where a background task is in its run.
 */
public enum AsyncTaskState {
    TASK_PRE_EXECUTED, TASK_STARTED, TASK_FINISHED
}
