/*
 * Calls check on its WatchedList from a background Timer, first one period after start and then
 * every period, in milliseconds.
 */
package com.caltavel.components.pmfw;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Checks its watched files every few seconds, on a timer thread, once started.
 */
public class FileWatcher
{
    private final WatchedList watchedList = new WatchedList();
    private Timer timer;
    private long period;

    public FileWatcher(long period)
    {
        this.period = period;
    }

    public WatchedList getWatchedList()
    {
        return watchedList;
    }

    public synchronized void start()
    {
        if (timer != null)
            return;
        // A daemon thread, so the watcher never keeps the JVM running; a cancelled Timer cannot be
        // reused, so each start makes a new one.
        timer = new Timer("FileWatcher", true);
        timer.schedule(new TimerTask() {
            public void run()
            {
                watchedList.check();
            }
        }, period, period);
    }

    public synchronized void stop()
    {
        if (timer != null)
            timer.cancel();
        timer = null;
    }
}
