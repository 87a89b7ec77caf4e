/*
 * Singleton that relays AppFrontMonitor's front and background callbacks to its own listeners. The
 * two monitor callbacks are registered once, when the static instance is built. init also hands
 * the Application to the monitor, which get() does not.
 */
package com.garsadex.ssl.common;

import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when the app comes to the front or goes to the background, as AppFrontMonitor
 * sees it.
 */
public class Foreground {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static final Foreground INSTANCE = new Foreground();

    /**
     * Copy-on-write, so a listener added while a callback loop runs is not seen by that loop.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

    private Foreground() {
        AppFrontMonitor monitor = AppFrontMonitor.getInstance();
        monitor.addFrontCallback(new AppFrontMonitor.OnFrontSwithCallBack() {
            @Override
            public void callback() {
                for (Listener listener : mListeners) {
                    listener.onBecameForeground();
                }
            }
        });
        monitor.addBackGroundCallback(new AppFrontMonitor.OnFrontSwithCallBack() {
            @Override
            public void callback() {
                for (Listener listener : mListeners) {
                    listener.onBecameBackground();
                }
            }
        });
    }

    /**
     * Each call passes the application to the monitor again and returns the same instance.
     */
    public static Foreground init(Application application) {
        AppFrontMonitor.getInstance().init(application);
        return INSTANCE;
    }

    public static Foreground get() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        // A listener equal to one already added is ignored, so it is told once per event.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }
}
