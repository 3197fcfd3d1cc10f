/* Stand-in for the maker's library com.privenex.taflib, which no registry serves. */
package com.privenex.taflib.managers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/* Tracks the app in the foreground from the updates it is given, and tells its listeners. */
public class RunningAppsManager {
    public interface RunningAppsListener {
        void onRunningAppChanged(String packageName, boolean changed);

        void onClassNameChanged(String className);
    }

    private final List<RunningAppsListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mStarted;
    private String mPackageName;
    private String mClassName;

    public void start() {
        reset();
        mStarted = true;
    }

    public void stop() {
        mStarted = false;
    }

    public boolean isStarted() {
        return mStarted;
    }

    /* The next update counts as a change. */
    public void reset() {
        mPackageName = null;
        mClassName = null;
    }

    public void addListener(RunningAppsListener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeListener(RunningAppsListener listener) {
        mListeners.remove(listener);
    }

    /* Dropped while stopped. */
    public void updateCurrentRunningApp(String packageName, String className) {
        if (!mStarted)
            return;
        boolean changed = !packageName.equals(mPackageName);
        mPackageName = packageName;
        for (RunningAppsListener listener : mListeners)
            listener.onRunningAppChanged(packageName, changed);
        if (!className.equals(mClassName)) {
            mClassName = className;
            for (RunningAppsListener listener : mListeners)
                listener.onClassNameChanged(className);
        }
    }
}
