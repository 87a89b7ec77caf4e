/*
 * Runs a caller-supplied task repeatedly on a daemon java.util.Timer, with pause and resume that
 * keep the time already waited. start moves the state from INIT to RUNNING, pause to PAUSE, resume
 * back to RUNNING, and cancel back to INIT. mActiveTime is stamped when scheduling begins and
 * after every run. pause then measures mTimerRunTime from that stamp, and resume schedules the
 * rest of the first delay or of the period, depending on whether the task has run yet.
 */
package com.garsadex.ssl.common;

import com.garsadex.bugreport.logger.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时器，用与执行一个定时任务
 * 
 */
public class ScheduleTimer
{
    private static final String  TAG                            = "RecordTimer";  // 定时器标识符

    public static final int      INIT                           = 0;              // 初始状态

    public static final int      RUNNING                        = 1;              // 已启动状态

    public static final int      PAUSE                          = 2;              // 已暂停状态

    public static final int      CANCLE                         = 3;              // 已取消暂停状态
    
    // 定时任务执行器
    private ScheduleTimerTask    mScheduleTimerTask;

    // 定时器
    private Timer mTimer;

    // 定时任务
    private TimerTask            mTimerTask;

    // 本次启动是否是首次启动执行操作
    boolean                      mTimerActived;

    private long                 mDelay;                                         // 首次启动延时间隔

    private long                 mPeriod;                                        // 定时器周期

    /**
     * Milliseconds from mActiveTime to the last pause; getTimerResumeDelay subtracts it from the
     * pending delay or period.
     */
    private long                 mTimerRunTime                  = 0;              // 定时器本次执行时间

    private long                 mActiveTime                    = 0;              // 定时器重新启动时间

    // 定时器状态
    private int                  mTimerState;

    /**
     * Passing 0 clears both time fields, so a fresh timer has no elapsed time to carry over.
     */
    public ScheduleTimer()
    {
        setTimerActiveTime(0);
        mTimerState = INIT;
    }

    /**
     * 启动定时器
     * 
     * @param scheduleTimerTask
     *            定时器执行的任务
     * @param delay
     *            首次启动延时间隔
     * @param period
     *            定时器周期
     */
    public void start(ScheduleTimerTask scheduleTimerTask, long delay, long period)
    {
        // Only an INIT timer accepts a new task; a running or paused timer must be cancelled
        // first.
        if (mTimerState != INIT)
        {
            Log.error(TAG, "can not start an timer when it at state : "
                    + mTimerState);

            return;
        }

        mScheduleTimerTask = scheduleTimerTask;

        this.start(delay, period);
    }

    /**
     * Shared by start and changeTimerIntervalTime; it skips the state check, so an interval change
     * reuses the task already stored.
     */
    private void start(long delay, long period)
    {
        cancleTimerAndTask();

        startTimerTask(delay, period);

        mTimerState = RUNNING;
    }

    /**
     * 继续定时器
     */
    public void resume()
    {
        if (mTimerState != PAUSE)
        {
            Log.info(TAG, "can not resume an timer when it at state : "
                    + mTimerState);

            return;
        }

        // Example: period 1000 ms and a pause 300 ms after the last run give mTimerRunTime 300, so
        // the task resumes after 700 ms and then keeps the 1000 ms period.
        long resumeDelay = this.getTimerResumeDelay();

        startTimerTask(resumeDelay, mPeriod);

        mTimerState = RUNNING;
    }

    /**
     * 暂停定时器
     */
    public void pause()
    {
        if (mTimerState != RUNNING)
        {
            Log.error(TAG, "can not pause an timer when it at state : "
                    + mTimerState);

            return;
        }

        cancleTimerAndTask();

        updateTimerRunTime();

        mTimerState = PAUSE;
    }

    /**
     * 取消定时器
     */
    public void cancel()
    {
        cancleTimerAndTask();

        setTimerActiveTime(0);

        // The next start owes its first delay again.
        mTimerActived = false;

        mTimerState = INIT;
    }

    /**
     * 修改定时器间隔时间
     * 
     * @param delay
     *            新的定时器首次执行间隔
     * @param period
     *            修改的定时器间隔
     */
    public void changeTimerIntervalTime(long delay, long period)
    {
        if (mTimerState == INIT)
        {
            Log.debug(TAG, "must start timer at first");
            return;
        }

        // cancel resets the state and elapsed time but leaves mScheduleTimerTask set, so the
        // private start reschedules the same task with the new intervals.
        this.cancel();

        this.start(delay, period);
    }

    public int getState()
    {
        return mTimerState;
    }

    /**
     * 取消Task和Timer
     */
    private void cancleTimerAndTask()
    {
        if (null != mTimerTask)
        {
            mTimerTask.cancel();
            mTimerTask = null;
        }

        // A cancelled Timer cannot schedule again, so it is dropped here and startTimerTask builds
        // a new one every time.
        if (null != mTimer)
        {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * 启动定时器
     * 
     * @param delay
     * @param period
     */
    private void startTimerTask(long delay, long period)
    {
        // Storing the delay actually used matters for resume: a 5000 ms delay paused at 2000
        // resumes with 3000, and pausing 1000 into that resumes with 2000.
        mDelay = delay;

        mPeriod = period;

        setTimerActiveTime(System.currentTimeMillis());

        mTimer = new Timer(true);

        mTimerTask = new ExecTimerTask();

        // scheduleAtFixedRate rejects a negative delay or a non-positive period with
        // IllegalArgumentException, so such values are only logged and nothing is scheduled.
        if (delay >= 0 && period > 0)
        {
            mTimer.scheduleAtFixedRate(mTimerTask, delay, period);
            Log.info(TAG, "set interval time : " + delay + "|" + period);
        }
        else
        {
            Log.error(TAG, "illegal interval time : " + delay + "|" + period);
        }
    }

    /**
     * 修改定时器启动时间
     * 
     * @param time
     *            毫秒
     */
    private synchronized void setTimerActiveTime(long time)
    {
        if (time > 0)
        {
            mActiveTime = time;
        }
        else
        {
            mActiveTime = 0;
            mTimerRunTime = 0;
        }
    }

    /**
     * 记录定时器本次运行时间
     */
    private synchronized void updateTimerRunTime()
    {
        mTimerRunTime = System.currentTimeMillis() - mActiveTime;
    }

    /**
     * 获取定时器继续执行时间
     * 
     * @return
     */
    private synchronized long getTimerResumeDelay()
    {
        long delay = 0;

        if (mTimerActived)
        {
            delay = mPeriod - mTimerRunTime;
        }
        else
        {
            delay = mDelay - mTimerRunTime;
        }

        // Clamped so that a pause measured after the due time resumes at once instead of passing
        // the scheduler a negative delay.
        if (delay < 0)
        {
            delay = 0;
        }

        return delay;
    }

    /**
     * 定时器定时执行方法
     * 
     */
    public interface ScheduleTimerTask
    {
        void run();
    }

    /**
     * 执行定时器任务
     * 
     */
    private class ExecTimerTask extends TimerTask
    {
        /**
         * Runs on the Timer's background thread; stamping after the task means a later pause
         * measures from the end of the last run.
         */
        @Override
        public void run()
        {
            // 调用实际执行的Task
            mScheduleTimerTask.run();
            
            setTimerActiveTime(System.currentTimeMillis());

            // 标识首次启动已经执行
            mTimerActived = true;
        }
    }
}
