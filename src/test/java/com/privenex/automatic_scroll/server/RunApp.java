/*
 * Runs the app's service flow end to end inside one Robolectric test. run() prepares the
 * environment and feeds AppService a chain of action intents through a single ServiceController.
 * After each step, print() drains both loopers and writes the observable state to standard output.
 * The two methods share mService, mAccessibility and mGestures, and run() must set the first two
 * before its first print.
 */
package com.privenex.automatic_scroll.server;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.privenex.automatic_scroll.MainActivity;
import com.privenex.automatic_scroll.widget.Widget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.List;

/*
 * The start: Android loads the app; here Robolectric is Android. This does the system's part: grants the
 * overlay permission, enables and connects the accessibility service, opens MainActivity as the launcher does,
 * hands AppService the intent that it started, then an intent for each action (as the notification's buttons
 * do), and prints the state after each. Run: mvn -q test -Dtest=RunApp -Dactions=activate,scrollDown,...
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    /**
     * Taken from the controller; print() idles the looper behind its mAsyncHandler.
     */
    AppService mService;
    AppAccessibilityService mAccessibility;
    /**
     * Count of dispatched gestures already printed; it starts at 0, so the first print lists every
     * gesture since the connection.
     */
    int mGestures;

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        // Holds a single flattened component name, so the setting lists only this service.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, AppAccessibilityService.class).flattenToString());
        // setupService only creates the service, so the connection callback is invoked by hand
        // before anything can ask it for gestures.
        mAccessibility = Robolectric.setupService(AppAccessibilityService.class);
        mAccessibility.onServiceConnected();
        Robolectric.setupActivity(MainActivity.class);
        ServiceController<AppService> controller =
                Robolectric.buildService(AppService.class, shadowOf(app).getNextStartedService()).create();
        mService = controller.get();
        // Flags 0 and start id 1; every later command reuses id 1.
        controller.startCommand(0, 1);
        print("start");
        // Used when no -Dactions property is given.
        String actions = System.getProperty("actions", "activate,scrollUp,scrollToEndDown,"
                + "startGlobalScroll,stopGlobalScroll,activate,deactivate,stop");
        for (String action : actions.split(",")) {
            // withIntent swaps the intent the controller delivers, so "scrollUp" arrives as
            // "automaticscroll.action.scrollUp" through onStartCommand.
            controller.withIntent(new Intent("automaticscroll.action." + action)).startCommand(0, 1);
            print(action);
        }
    }

    /* Lets a second pass, then prints the flags, the notification, the widget and the gestures since the last. */
    void print(String action) {
        // Eleven passes: ten advance the main clock by 100 ms each, and the last runs what is due
        // without advancing, for 1000 ms in all. Idling the async looper first on each pass runs
        // the work it posts to the main looper, and vice versa on the next pass.
        for (int tenth = 0; tenth <= 10; tenth++) {
            shadowOf(mService.mAsyncHandler.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tenth < 10 ? 100 : 0));
        }
        ServerFlags flags = ServerFlags.i();
        System.out.printf("== %s%nflags: started=%b activated=%b scrolling=%b globalActivation=%b%n", action,
                flags.started(), flags.activated(), flags.scrolling(), flags.globalActivation());
        Notification notification = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class)).getNotification(NotificationUtil.NOTIFICATION_ID);
        // Null when nothing is posted under NOTIFICATION_ID; the notification line is then left
        // out.
        if (notification != null) {
            StringBuilder titles = new StringBuilder();
            // A notification without buttons has null actions, so an empty array keeps the loop
            // simple.
            for (Notification.Action a : notification.actions == null ? new Notification.Action[0] : notification.actions)
                titles.append(" [").append(a.title).append(']');
            System.out.printf("notification: %s%s%n", notification.extras.getCharSequence(Notification.EXTRA_TEXT), titles);
        }
        System.out.printf("widget showing: %b%n", Widget.i().isShowing());
        List<ShadowAccessibilityService.GestureDispatch> gestures = shadowOf(mAccessibility).getGesturesDispatched();
        // Only gestures dispatched since the previous print: with 3 already printed and 5
        // recorded, entries 3 and 4 are shown.
        for (ShadowAccessibilityService.GestureDispatch dispatch : gestures.subList(mGestures, gestures.size())) {
            GestureDescription gesture = dispatch.description();
            StringBuilder line = new StringBuilder("gesture:");
            for (int i = 0; i < gesture.getStrokeCount(); i++) {
                GestureDescription.StrokeDescription stroke = gesture.getStroke(i);
                // Each stroke prints the path's points from its shadow and the stroke's duration.
                line.append(" ").append(shadowOf(stroke.getPath()).getPoints()).append(" in ").append(stroke.getDuration()).append("ms");
            }
            System.out.println(line);
        }
        // Saved so the next call starts after these.
        mGestures = gestures.size();
    }
}
