/*
 * Drives AppService under Robolectric the way Android does, through start intents, accessibility
 * events and widget clicks. It then checks flags, dispatched gestures, widget windows,
 * notifications and toasts. Each test begins without permissions, and permit grants the system's
 * part where needed. AppService works on its own looper and on the main one, so every send or
 * event is followed by idling both, and timed scrolling is driven by moving the clock. Stroke
 * positions assume the 320x470 screen, with the start at its centre (160, 235).
 */
package com.privenex.automatic_scroll.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.GestureDescription;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;

import com.privenex.automatic_scroll.MainActivity;
import com.privenex.automatic_scroll.R;
import com.privenex.automatic_scroll.db.AppDB;
import com.privenex.automatic_scroll.prefs.SettingsActivity;
import com.privenex.automatic_scroll.prefs.SettingsHelper;
import com.privenex.automatic_scroll.widget.Widget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/* One test a job of AppService, started as Android starts it, then the rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {
    Application app;
    SharedPreferences prefs;
    AppAccessibilityService accessibility;
    ServiceController<AppService> controller;
    AppService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Cleared so that a connection from an earlier test does not carry over; permit connects
        // explicitly.
        AppAccessibilityService.sInstance = null;
        accessibility = Robolectric.setupService(AppAccessibilityService.class);
    }

    /* The system's part: overlay permission, accessibility service enabled and connected. */
    void permit() {
        ShadowSettings.setCanDrawOverlays(true);
        // Written in the same flattened form that isAccessibilityServiceEnabled parses back.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, AppAccessibilityService.class).flattenToString());
        accessibility.onServiceConnected();
    }

    AppService create() {
        controller = Robolectric.buildService(AppService.class).create();
        return service = controller.get();
    }

    void send(String action) {
        // The service is created on the first send, so a test can call create itself for a bare
        // onStartCommand.
        if (service == null)
            create();
        // Delivered as onStartCommand with flags 0 and start ID 1; both loopers are then drained
        // so the command's effects can be seen.
        controller.withIntent(new Intent(action)).startCommand(0, 1);
        idle();
    }

    void idle() {
        // The service's looper goes first, then main, so widget work that a command posts to main
        // also runs.
        shadowOf(service.mAsyncHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void advance(long ms) {
        // Moves the clock by ms through the main looper, running what comes due, then drains both
        // loopers for work that the moved clock released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        idle();
    }

    List<ShadowAccessibilityService.GestureDispatch> gestures() {
        return shadowOf(accessibility).getGesturesDispatched();
    }

    /* The last gesture's stroke s, as "x,y>x,y/ms". */
    String stroke(int s) {
        // Reads the most recent gesture, which is the one that a step or command just dispatched.
        GestureDescription.StrokeDescription stroke = gestures().get(gestures().size() - 1).description().getStroke(s);
        // Each stroke path is one moveTo and one lineTo, so points 0 and 1 are its start and its
        // end.
        List<ShadowPath.Point> p = shadowOf(stroke.getPath()).getPoints();
        return String.format("%.0f,%.0f>%.0f,%.0f/%d", p.get(0).getX(), p.get(0).getY(), p.get(1).getX(),
                p.get(1).getY(), stroke.getDuration());
    }

    List<View> widgetViews() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(NotificationUtil.NOTIFICATION_ID);
    }

    String actions(Notification notification) {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : notification.actions)
            titles.append(action.title).append(';');
        // For example "Running:Stop;Global scroll on;Settings;": the content text, then each
        // action title followed by a semicolon.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT) + ":" + titles;
    }

    void window(String packageName) {
        // A window change as the system would report it; the accessibility service passes it on
        // only after AppService has said it runs.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName("Main");
        accessibility.onAccessibilityEvent(event);
        idle();
    }

    @Test
    public void startRunsTheServiceWithItsNotification() {
        permit();
        send(AppService.ACTION_START);
        assertTrue(ServerFlags.i().started());
        assertTrue(service.mRunningAppsManager.isStarted());
        // Started but not activated: the running state text and the Global scroll on action.
        assertEquals("Running:Stop;Global scroll on;Settings;", actions(notification()));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void startWithoutPermissionsToastsAndStops() {
        // Without permit neither the overlay permission nor the accessibility service is present,
        // so a toast appears for each, and the service stops itself without setting started.
        send(AppService.ACTION_START);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.perm_msg_enableOverlayPermission)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.perm_msg_enableAccessibility)));
        assertFalse(ServerFlags.i().started());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void startWithTheAccessibilityServiceUnboundAlertsAndStops() {
        permit();
        // Enabled in settings but disconnected, so isValid is false and the accessibility error
        // toast is the last shown.
        accessibility.onUnbind(null);
        send(AppService.ACTION_START);
        assertEquals(app.getString(R.string.msg_error_accessibility), ShadowToast.getTextOfLatestToast());
        assertFalse(ServerFlags.i().started());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopTearsEverythingDownAndStopsItself() {
        permit();
        send(AppService.ACTION_START_GLOBAL_SCROLL);
        send(AppService.ACTION_STOP);
        int dispatched = gestures().size();
        // Two seconds would hold four continuous steps; none may come after STOP.
        advance(2000);
        assertEquals(dispatched, gestures().size());
        assertFalse(ServerFlags.i().started() || ServerFlags.i().activated() || ServerFlags.i().globalActivation());
        assertFalse(service.mRunningAppsManager.isStarted());
        assertTrue(widgetViews().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void activateScrollsDownAndShowsTheWidget() {
        permit();
        send(AppService.ACTION_ACTIVATE);
        assertTrue(ServerFlags.i().activated());
        assertTrue(ServerFlags.i().scrolling());
        // 200 pixels a second from the centre of the 320x470 screen, a step each 500 ms: the finger goes up
        assertEquals("160,235>160,135/500", stroke(0));
        // Smooth steps leave no pause (500 - 500 ms), so the second gesture comes exactly 500 ms
        // after the first.
        advance(500);
        assertEquals(2, gestures().size());
        assertEquals(1, widgetViews().size());
    }

    @Test
    public void activateFailsWithoutStartAndSkipsWithTheScreenOff() {
        // Before any start, activation fails with a toast.
        send(AppService.ACTION_ACTIVATE);
        assertEquals(app.getString(R.string.msg_error_activationFailed), ShadowToast.getTextOfLatestToast());
        permit();
        // With the screen off, the command starts the service but skips activation, so nothing is
        // swiped.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        send(AppService.ACTION_ACTIVATE);
        assertTrue(ServerFlags.i().started());
        assertFalse(ServerFlags.i().activated());
        assertTrue(gestures().isEmpty());
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void deactivateStopsScrollingAndHidesTheWidget() {
        permit();
        send(AppService.ACTION_ACTIVATE);
        send(AppService.ACTION_DEACTIVATE);
        int dispatched = gestures().size();
        advance(2000);
        assertEquals(dispatched, gestures().size());
        assertFalse(ServerFlags.i().activated());
        assertFalse(ServerFlags.i().scrolling());
        assertTrue(widgetViews().isEmpty());
    }

    @Test
    public void globalScrollStaysAcrossAppsUntilTurnedOff() {
        permit();
        send(AppService.ACTION_START_GLOBAL_SCROLL);
        assertTrue(service.isGlobalActivation());
        assertEquals("Global scroll on:Stop;Global scroll off;Settings;", actions(notification()));
        // A window change leaves global activation on.
        window(app.getPackageName());
        assertTrue(ServerFlags.i().activated());
        send(AppService.ACTION_STOP_GLOBAL_SCROLL);
        assertFalse(ServerFlags.i().activated());
        assertFalse(ServerFlags.i().globalActivation());
    }

    @Test
    public void commandsSwipeTheirWay() {
        permit();
        send(AppService.ACTION_ACTIVATE);
        // Continuous cases move 100 px from the centre, against the named direction: scrollRight
        // has sign -1, so it ends at 160 - 100 = 60. To-end flicks span a full page between the
        // tenth margins: 47 to 423 vertically, 32 to 288 horizontally.
        String[][] cases = {{"scrollUp", "160,235>160,335/500"}, {"scrollDown", "160,235>160,135/500"},
                {"scrollLeft", "160,235>260,235/500"}, {"scrollRight", "160,235>60,235/500"},
                // a page is 8/10 of the screen, within a tenth of each edge; to an end: quick strokes
                {"scrollToEndUp", "160,47>160,423/100"}, {"scrollToEndDown", "160,423>160,47/100"},
                {"scrollToEndLeft", "32,235>288,235/100"}, {"scrollToEndRight", "288,235>32,235/100"}};
        for (String[] c : cases) {
            send("automaticscroll.action." + c[0]);
            assertEquals(c[0], c[1], stroke(0));
        }
        // the widget's calls: one page stroke at the scroll speed, then the run ends
        AppService.pageUp();
        idle();
        // A page is 376 px; at 200 px a second that takes 376 * 1000 / 200 = 1880 ms, starting at
        // 470 - 47 - 376 = 47.
        assertEquals("160,47>160,423/1880", stroke(0));
        AppService.pageRight();
        idle();
        // Across the screen a page is 256 px, taking 1280 ms, and starts at 32 + 256 = 288.
        assertEquals("288,235>32,235/1280", stroke(0));
        // The one counted stroke is done, so the step posted 1280 ms later finds the count at zero
        // and ends the run.
        advance(1280);
        assertFalse(ServerFlags.i().scrolling());
    }

    @Test
    public void widgetButtonsScrollPauseAndClose() {
        permit();
        send(AppService.ACTION_ACTIVATE);
        View widget = widgetViews().get(0);
        widget.findViewById(R.id.up).performClick();
        idle();
        assertEquals("160,235>160,335/500", stroke(0));
        widget.findViewById(R.id.pause).performClick();
        // Pause ends the run but keeps activation.
        assertFalse(ServerFlags.i().scrolling());
        assertTrue(ServerFlags.i().activated());
        widget.findViewById(R.id.close).performClick();
        // Close deactivates and hides the widget; idle lets the posted removeView run.
        idle();
        assertFalse(ServerFlags.i().activated());
        assertFalse(Widget.i().isShowing());
        assertTrue(widgetViews().isEmpty());
    }

    @Test
    public void settingsActionOpensTheScreenOfEverySetting() {
        send(AppService.ACTION_SETTINGS);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Each key the settings screen must offer; a key missing from the XML makes findPreference
        // return null.
        for (String key : new String[]{SettingsHelper.KEY_PREF_SCROLL_SPEED, SettingsHelper.KEY_PREF_PAGING_MODE,
                SettingsHelper.KEY_PREF_PAGING_DELAY, SettingsHelper.KEY_PREF_INFINITE_PAGING,
                SettingsHelper.KEY_PREF_SCROLL_TIMEOUT, SettingsHelper.KEY_PREF_REVERSE_SCROLL_DIRECTION,
                SettingsHelper.KEY_PREF_SCROLL_TECHNIQUE, SettingsHelper.KEY_PREF_LANGUAGE})
            assertNotNull(key, settings.findPreference(key));
    }

    @Test
    public void updateNotificationRebuildsOnlyWhileStarted() {
        // Before the start the notification is the bare one, with no content text.
        send(AppService.ACTION_UpdateNotification);
        assertNull(notification().extras.getCharSequence(Notification.EXTRA_TEXT));
        permit();
        send(AppService.ACTION_START);
        // Cancelled first, so the check sees a notification that the update posted again.
        app.getSystemService(NotificationManager.class).cancelAll();
        send(AppService.ACTION_UpdateNotification);
        assertEquals("Running:Stop;Global scroll on;Settings;", actions(notification()));
    }

    @Test
    public void restartRecoversOnlyWhatWasStarted() {
        permit();
        ServerFlags.i().setStarted(true);
        // A null intent is what onStartCommand gets when the system restarts a sticky service;
        // whether recovery keeps running follows the started flag left in ServerFlags.
        create().onStartCommand(null, 0, 1);
        idle();
        assertTrue(ServerFlags.i().started());
        assertFalse(shadowOf(service).isStoppedBySelf());
        ServerFlags.i().setStarted(false);
        create().onStartCommand(null, 0, 1);
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void tickedAppActivatesByItselfAndOthersDeactivate() {
        permit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // With permit, MainActivity's onResume goes on to start AppService; that intent is
        // delivered here by hand.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AppService.ACTION_START, start.getAction());
        send(start.getAction());
        ListView list = main.getListView();
        // Row 0 is this app's launcher entry, as the check below confirms.
        list.performItemClick(null, 0, 0);
        assertTrue(AppDB.getOneByPackage(app.getPackageName()).getEnabled());
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "com.other";
        other.activityInfo.name = "Main";
        // Registered as a launcher app; its window below ends the activation.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.other"), other);
        window(app.getPackageName());
        assertTrue(ServerFlags.i().activated());
        window(app.getPackageName()); // another window of the ticked app keeps it on
        assertTrue(ServerFlags.i().activated());
        assertTrue(ServerFlags.i().scrolling());
        // A system UI window pauses the run but keeps activation.
        window("com.android.systemui");
        assertFalse(ServerFlags.i().scrolling());
        assertTrue(ServerFlags.i().activated());
        window("com.other");
        assertFalse(ServerFlags.i().activated());
    }

    @Test
    public void launcherOpensTheFirstMissingPermissionPageAndStoresTheNotificationAnswer() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // With no permission granted, the first page opened is the overlay one.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.setupActivity(MainActivity.class);
        // With overlay granted, a fresh launcher goes on to the accessibility settings and still
        // starts no service.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());
        main.onRequestPermissionsResult(0, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs.getBoolean(SettingsHelper.KEY_PREF_NOTIFICATION_GRANTED, false));
    }

    @Test
    public void settingChangesWhileActivatedReachTheEventor() {
        permit();
        send(AppService.ACTION_ACTIVATE);
        // Read without a restart: the next step moves 400 * 500 / 1000 = 200 px, so the start y
        // rises to 47 + 200 = 247 to end at 47.
        prefs.edit().putString(SettingsHelper.KEY_PREF_SCROLL_SPEED, "400").commit();
        advance(500);
        // 200 pixels a step, kept a tenth of the screen from its edges
        assertEquals("160,247>160,47/500", stroke(0));
        // With two fingers and reverse, sign flips to +1, the start drops to 470 - 47 - 200 = 223,
        // and the second finger sits 320 / 10 = 32 px to the right.
        prefs.edit().putString(SettingsHelper.KEY_PREF_SCROLL_TECHNIQUE, "2")
                .putBoolean(SettingsHelper.KEY_PREF_REVERSE_SCROLL_DIRECTION, true).commit();
        advance(500);
        assertEquals("160,223>160,423/500", stroke(0));
        assertEquals("192,223>192,423/500", stroke(1));
        prefs.edit().putString(SettingsHelper.KEY_PREF_PAGING_MODE, "PAGE")
                .putString(SettingsHelper.KEY_PREF_PAGING_DELAY, "1").commit();
        advance(500);
        // a page at 400 pixels a second, then the paging delay before the next
        assertEquals("160,47>160,423/940", stroke(0));
        int dispatched = gestures().size();
        // The next page waits for the 940 ms stroke and then the delay: there is none within 1900
        // ms and one by 2000 ms.
        advance(1900);
        assertEquals(dispatched, gestures().size());
        advance(100);
        assertEquals(dispatched + 1, gestures().size());
    }

    @Test
    public void languageAndNotificationGrantRefreshTheNotification() {
        permit();
        send(AppService.ACTION_START);
        prefs.edit().putString(SettingsHelper.KEY_PREF_LANGUAGE, "fr").commit();
        // The language change alone rebuilds the notification with the localized strings.
        assertEquals("En marche:Arrêter;Défilement global;Réglages;", actions(notification()));
        app.getSystemService(NotificationManager.class).cancelAll();
        // Writing the grant posts the cancelled notification again.
        prefs.edit().putBoolean(SettingsHelper.KEY_PREF_NOTIFICATION_GRANTED, true).commit();
        assertNotNull(notification());
    }

    @Test
    public void rotationReappliesTheScreenAndAddsTheWidgetAgain() {
        permit();
        send(AppService.ACTION_ACTIVATE);
        // Landscape swaps the screen to 470x320.
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(app.getResources().getConfiguration());
        idle();
        // Still exactly one widget window after it is added again.
        assertEquals(1, widgetViews().size());
        send(AppService.ACTION_SCROLLTO_BOTTOM);
        // To the bottom in landscape: x is 470 / 2 = 235, and a page of 320 * 8 / 10 = 256 runs
        // from 288 up to 32.
        assertEquals("235,288>235,32/100", stroke(0));
    }

    @Test
    public void timeoutEndsTheRunAndTearsActivationDown() {
        prefs.edit().putString(SettingsHelper.KEY_PREF_SCROLL_TIMEOUT, "60").commit();
        permit();
        send(AppService.ACTION_ACTIVATE);
        // The timeout counts from the run's start: at 59 s the run goes on, and the step at 60 s
        // deactivates.
        advance(59000);
        assertTrue(ServerFlags.i().scrolling());
        advance(1000);
        assertFalse(ServerFlags.i().scrolling());
        assertFalse(ServerFlags.i().activated());
        assertTrue(widgetViews().isEmpty());
    }

    @Test
    public void postTaskRunsOnTheServiceThread() {
        send(AppService.ACTION_UpdateNotification);
        Thread[] ran = new Thread[1];
        AppService.postTask(() -> ran[0] = Thread.currentThread());
        idle();
        // The task ran on the service's own thread, not on the test's.
        assertSame(service.mThread, ran[0]);
    }
}
