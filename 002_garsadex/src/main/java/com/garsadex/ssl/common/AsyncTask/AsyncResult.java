package com.garsadex.ssl.common.AsyncTask;

/**
 * Result handed to AsyncTaskCallback.onTaskFinish.
 */
public class AsyncResult {
}
