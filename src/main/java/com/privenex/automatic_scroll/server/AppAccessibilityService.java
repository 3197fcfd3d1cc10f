/*
 * Holds the connected accessibility service in a static field, so the eventor can dispatch
 * gestures through it and callers can check isValid before starting. Accessibility events reach
 * AppService only while updateServiceState was last given true; otherwise they are dropped here.
 */
package com.privenex.automatic_scroll.server;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

/* Dispatches the eventor's gestures, and hands window events to AppService while it runs. */
public class AppAccessibilityService extends AccessibilityService {
    /**
     * Set on connect and cleared on unbind and destroy, so it is non-null only while the system
     * has the service bound; volatile because other threads read it.
     */
    static volatile AppAccessibilityService sInstance;
    static volatile boolean sServerRunning;

    public static AppAccessibilityService i() {
        return sInstance;
    }

    /* Connected. */
    public static boolean isValid() {
        return sInstance != null;
    }

    /* Whether AppService runs. */
    public static void updateServiceState(boolean running) {
        sServerRunning = running;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        sInstance = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        sInstance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        sInstance = null;
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (sServerRunning)
            AppService.processAccessibilityEvent(event.getEventType(), event.getPackageName(), event.getClassName());
    }

    @Override
    public void onInterrupt() {
    }

    public void closeNotificationPanel() {
        // GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE exists from API 31, so below that this does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            performGlobalAction(GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE);
    }
}
