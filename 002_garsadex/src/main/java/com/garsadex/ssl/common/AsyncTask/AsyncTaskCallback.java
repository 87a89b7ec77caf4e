/*
 * Async task lifecycle hooks that do nothing by default, so subclasses override only the events
 * they need.
 */
package com.garsadex.ssl.common.AsyncTask;

public abstract class AsyncTaskCallback
{
    public void onTaskStart(AsyncTaskType taskType)
    {
    }

    public void onTaskRunning(AsyncTaskType taskType)
    {
    }

    public void onTaskFinish(AsyncTaskType taskType, AsyncResult taskResult)
    {
    }

    public void onTaskCancel(AsyncTaskType taskType)
    {
    }
}
