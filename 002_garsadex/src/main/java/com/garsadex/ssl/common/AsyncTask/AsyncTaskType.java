package com.garsadex.ssl.common.AsyncTask;

/**
 * Kinds of background task reported to AsyncTaskCallback.
 */
public enum AsyncTaskType {
    TYPE_LOGOUT
}
