/*
 * Runs as a foreground Android service that drives automatic scrolling through an Eventor built on
 * the accessibility service. Intents carry action strings: onStartCommand posts each one to a
 * background HandlerThread, where processAction sends it to the matching start, activate, scroll,
 * page, deactivate or stop method. Starting wires together the Eventor, a running-apps watcher fed
 * by window-state accessibility events, and a preferences listener; the watcher's callback
 * activates scrolling for apps stored as enabled and deactivates it for others unless global
 * activation is on. Every state change goes through updateState, which mirrors it into the shared
 * ServerFlags singleton, and the notification is rebuilt only while the service counts as started.
 * Static wrappers reach the live instance through sInstance and do nothing when it is null.
 */
package com.privenex.automatic_scroll.server;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.view.accessibility.AccessibilityEvent;

import com.privenex.automatic_scroll.App;
import com.privenex.automatic_scroll.MainActivity;
import com.privenex.automatic_scroll.R;
import com.privenex.automatic_scroll.db.AppDB;
import com.privenex.automatic_scroll.db.AppEntity;
import com.privenex.automatic_scroll.prefs.SettingsActivity;
import com.privenex.automatic_scroll.prefs.SettingsHelper;
import com.privenex.automatic_scroll.tafscroll.eventor.AccessibilityEventor;
import com.privenex.automatic_scroll.tafscroll.eventor.Eventor;
import com.privenex.automatic_scroll.utils.FeatureUtil;
import com.privenex.automatic_scroll.utils.PermissionManager;
import com.privenex.automatic_scroll.utils.Util;
import com.privenex.automatic_scroll.widget.Widget;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.helpers.PrefBase;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.managers.RunningAppsManager;
import com.privenex.taflib.types.BreakException;

import java.lang.ref.WeakReference;

/* Coordinates all App components*/
public class AppService extends Service implements PrefBase.PrefsListener{
    /**
     * Set in onCreate and cleared in onDestroy; every static wrapper checks it for null, so calls
     * made while no service instance exists are dropped without effect.
     */
    static AppService sInstance;

    public  static String TAG = AppService.class.getSimpleName();

    /**
     * Bundle keys; onStartCommand reads KEY_RECEIVER as a parcelable ResultReceiver from the
     * intent.
     */
    public static String KEY_RESULT = "dataResult";
    public static String KEY_STATE = "dataState";
    public static String KEY_ERROR = "keyError";
    public static String KEY_RECEIVER = "dataReceiver";

    /**
     * processAction closes the notification panel whenever the extras bundle contains this key,
     * whatever its value.
     */
    public static String KEY_FROM_NOTIFICATION = "argFromNotification";


    public static String EXTRA_ARGS = "extraArgs";

    /**
     * State codes passed to updateState; the start/stop pairs each toggle one flag in ServerFlags,
     * while the remaining codes are only stored in mState.
     */
    public static int STATE_IDLE = 0;
    public static int STATE_ERROR = -1;
    public static int STATE_STARTED = 2;
    public static int STATE_STOPPED = 3;
    public static int STATE_ACTIVATED = 4;
    public static int STATE_DEACTIVATED = 5;
    public static int STATE_PAUSED = 6;
    public static int STATE_RESUMED = 7;
    public static int STATE_SCROLL_STARTED = 8;
    public static int STATE_SCROLL_STOPPED = 9;
    public static int STATE_GLOBAL_ACTIVATION_STARTED = 10;
    public static int STATE_GLOBAL_ACTIVATION_STOPPED = 11;

    /**
     * Intent action strings; processAction compares them with equals, so a caller must send
     * exactly these values.
     */
    public  static  String ACTION_SCROLL_UP = "automaticscroll.action.scrollUp";
    public  static  String ACTION_SCROLL_DOWN = "automaticscroll.action.scrollDown";
    public  static  String ACTION_SCROLLTO_TOP = "automaticscroll.action.scrollToEndUp";
    public  static  String ACTION_SCROLLTO_BOTTOM = "automaticscroll.action.scrollToEndDown";
    public  static  String ACTION_SCROLLTO_LEFTMOST = "automaticscroll.action.scrollToEndLeft";
    public  static  String ACTION_SCROLLTO_RIGHTMOST = "automaticscroll.action.scrollToEndRight";
    public  static  String ACTION_SCROLL_LEFT = "automaticscroll.action.scrollLeft";
    public  static  String ACTION_SCROLL_RIGHT = "automaticscroll.action.scrollRight";
    public  static  String ACTION_PAUSE_SCROLL = "automaticscroll.action.pauseScroll";

    public  static  String ACTION_STOP = "automaticscroll.action.stop";
    public  static  String ACTION_START = "automaticscroll.action.start";
    public  static  String ACTION_ACTIVATE = "automaticscroll.action.activate";
    public  static  String ACTION_FORCE_ACTIVATE = "automaticscroll.action.forceActivate";
    public  static  String ACTION_DEACTIVATE = "automaticscroll.action.deactivate";
    public  static  String ACTION_RESUME = "automaticscroll.action.resume";
    public  static  String ACTION_PAUSE = "automaticscroll.action.pause";
    public  static  String ACTION_START_GLOBAL_SCROLL = "automaticscroll.action.startGlobalScroll";
    public  static  String ACTION_STOP_GLOBAL_SCROLL = "automaticscroll.action.stopGlobalScroll";
    public  static  String ACTION_RESTART_ACTIVATION = "automaticscroll.action.restartActivation";
    public  static  String ACTION_SETTINGS = "automaticscroll.action.settings";

    public  static  String ACTION_UpdateNotification = "automaticscroll.action.updateNotification";

    /**
     * onStartCommand substitutes this action when the system restarts the sticky service and
     * delivers a null intent.
     */
    public  static  String ACTION_RECOVER = "automaticscroll.action.recover";


    /**
     * Shared ServerFlags singleton assigned in init; isStarted, isActivated, isScrolling and
     * isGlobalActivation all read it rather than mState.
     */
    private ServerFlags mFlags;



    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, which
     * for an Android Service is the main thread.
     */
    Handler mUiHandler = new Handler();

    /**
     * Starts as the service itself; the first ProcessActionTask and any language change replace it
     * with App.getLocalizedContext(), so toasts and notifications use the chosen language.
     */
    protected Context mContext;






    /**
     * Captured once in init and not refreshed by onConfigurationChanged.
     */
    protected int mCurrentOrientationAngle;

    /**
     * Null until startAction first runs and replaced on each start; action methods that call it
     * without a null check fall into their own catch blocks when it is missing.
     */
    private Eventor mEventor;
    /**
     * Created once in init and attached to each new Eventor in startAction.
     */
    Eventor.Listener  mEventorListener;

    Notification mNotification;

    /**
     * Created in init, restarted by startAction and stopped by stopAction and unloadAction; its
     * change callback ends in onRunningAppChanged.
     */
    RunningAppsManager mRunningAppsManager;
    RunningAppsListener mRunningAppsListener;

    /**
     * Package of the active launcher, looked up on the first running-app change and cached for the
     * life of this instance.
     */
    String mLauncher = null;



    /**
     * Returns the live instance, or null before onCreate or after onDestroy.
     */
    public static AppService i(){
        return sInstance;
    }

    /**
     * Returning null means clients cannot bind; the service is driven only through started intents
     * and the static methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    Intent mIntent;

    /**
     * Last code given to updateState, including codes that change no flag.
     */
    protected int mState;


    /**
     * Runs at the end of every updateState call and currently only logs.
     */
    public static void onServerStateChanged(){

        LogHelper.log(TAG, "onServerStateChanged");

    }

    /**
     * Static paging and scrolling wrappers run the action directly on the caller's thread, not
     * through the background handler, with a null receiver.
     */
    public static void pageDown(){
        if(AppService.i() != null){
            AppService.i().pageDownAction(null);
        }
    }

    public static void pageLeft(){
        if(AppService.i() != null){
            AppService.i().pageLeftAction(null);
        }
    }

    public static void pageRight(){
        if(AppService.i() != null){
            AppService.i().pageRightAction(null);
        }
    }

    public static void pageUp(){
        if(AppService.i() != null){
            AppService.i().pageUpAction(null);
        }
    }


    /**
     * Posts a runnable to be executed on the background thread
     */
    public static void postTask(Runnable runnable){
        // Both checks are needed: the handler does not exist before onCreate and is cleared in
        // onDestroy, and in either case the runnable is silently dropped.
        if(AppService.i() != null && AppService.i().mAsyncHandler != null)
            AppService.i().mAsyncHandler.post(runnable);
    }

    /**
     * Entry point for accessibility events; the work is moved onto the background thread through
     * processAccessibilityEventAsync.
     */
    public static void processAccessibilityEvent(int eventType, CharSequence packageName, CharSequence className){
        LogHelper.log(TAG, "processAccessibilityEvent sInstance  " + sInstance);
        if(AppService.i() != null){
            AppService.i().processAccessibilityEventAsync(eventType, packageName, className);
        }
    }

    /**
     * Volatile because onCreate and onDestroy write these on the main thread while postTask reads
     * them from whichever thread calls it.
     */
    protected volatile Handler mAsyncHandler;
    protected  volatile HandlerThread mThread;

    public static void scrollDownAction(){
        if(AppService.i() != null){
            AppService.i().scrollDownAction(null);
        }
    }

    public static void scrollLeftAction(){
        if(AppService.i() != null){
            AppService.i().scrollLeftAction(null);
        }
    }

    public static void scrollRightAction(){
        if(AppService.i() != null){
            AppService.i().scrollRightAction(null);
        }
    }

    public static void scrollToBottomAction(){
        if(AppService.i() != null){
            AppService.i().scrollToBottomAction(null);
        }
    }

    public static void scrollToLeftmostAction(){
        if(AppService.i() != null){
            AppService.i().scrollToLeftmostAction(null);
        }
    }

    public static void scrollToRightmostAction(){
        if(AppService.i() != null){
            AppService.i().scrollToRightmostAction(null);
        }
    }

    public static void scrollToTopAction(){
        if(AppService.i() != null){
            AppService.i().scrollToTopAction(null);
        }
    }

    public static void scrollUpAction(){
        if(AppService.i() != null){
            AppService.i().scrollUpAction(null);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context; combined
     * with CLEAR_TASK it replaces any existing settings task.
     */
    private void showSettingsAction() {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

    }

    /**
     * start() must come before getLooper(), since a HandlerThread's looper exists only once the
     * thread runs; a failure is logged and leaves mAsyncHandler null, so later postTask calls are
     * dropped.
     */
    private void startBackgroundThread( ){
        try{
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());
        }catch (Exception e){
            LogHelper.logx(e);
        }
    }

    /**
     * quitSafely lets messages already due run and then ends the looper; clearing the handler
     * makes postTask drop anything posted afterwards.
     */
    private void stopBackgroundThread(){
        try {
            if(mThread != null){
                mThread.quitSafely();

                mThread = null;
            }
            if(mAsyncHandler != null){
                mAsyncHandler = null;
            }
        }catch (Exception e){
            LogHelper.logx(e);
        }
    }


    public static void stopGlobalActivationAction(){
        if(AppService.i() != null){
            AppService.i().stopGlobalActivationAction(null);
        }
    }

    /**
     * Pauses scrolling through the Eventor without deactivating it.
     */
    public static void stopScrollingAction(){
        if(AppService.i() != null){
            AppService.i().stopScrolling();
        }
    }


    /**
     * Reads every scroll setting from App.settings(), pushes it into the Eventor, and commits with
     * applyParams; runs on activation, on configuration change and on relevant preference changes,
     * and returns early when no Eventor exists yet.
     */
    private void updateEventorDynamicPrefs() {
        LogHelper.log(TAG, " updateEventorDynamicPrefs : ");

        Eventor.ScrollOrientation orientation = Eventor.ScrollOrientation.ALL;

        if(mEventor == null)
            return;

        // Refreshes screen metrics first so that a rotation is reflected before positions and
        // speeds are applied.
        mEventor.setupScreenParams();

        int scrollSpeed = App.settings().getScrollSpeed();
        // The setting is held in seconds and the Eventor takes milliseconds: a stored 3 becomes
        // 3000.
        int pagingDelay = App.settings().getPagingDelay() * 1000;
        Eventor.PagingMode pagingMode = App.settings().getPagingMode();
        boolean infinitePaging = App.settings().getInfinitePaging();

        int scrollTimeout = App.settings().getScrollTimeout();

        Point startPos = App.settings().getScrollStartPos();

        Eventor.ScrollType scrollType;

        // SMOOTH is chosen when Util.isFromKitkat() returns true, RECYCLED otherwise.
        if(Util.isFromKitkat())
            scrollType = Eventor.ScrollType.SMOOTH;
        else
            scrollType = Eventor.ScrollType.RECYCLED;


        mEventor.setScrollType(scrollType);

        mEventor.setScrollStartPosition(startPos);

        mEventor.setScrollSpeed(scrollSpeed);

        mEventor.setScrollOrientation(orientation);

        mEventor.setPagingParams(pagingMode, pagingDelay, infinitePaging);

        mEventor.setScrollTimeout(scrollTimeout);

        mEventor.toggleScrollDirectionReverse(App.settings().getReverseScrollDirection());

        // The finger count is reset to default before the technique is checked: "1" sets one
        // finger, "2" sets two, and any other value, such as "0", keeps the default.
        mEventor.useDefaultFingerCount();

        if(App.settings().getScrollTechnique().equals("1")){
            mEventor.setFingerCount(1);

        } else if(App.settings().getScrollTechnique().equals("2")){
            mEventor.setFingerCount(2);

        }else{
            mEventor.useDefaultFingerCount();
        }

        // Setters only stage values; nothing takes effect until applyParams runs, so it must stay
        // last.
        mEventor.applyParams();
    }





    /**
     * Stores the code and updates the one flag its pair controls; for example STATE_SCROLL_STOPPED
     * calls setScrolling(false) and STATE_PAUSED changes no flag.
     */
    private void updateState(int state){
        mState = state;
        LogHelper.log(TAG, "updateState " + state);

        if(mState == STATE_ACTIVATED || mState == STATE_DEACTIVATED){
            mFlags.setActivated(mState == STATE_ACTIVATED);
        }else if(mState == STATE_STARTED || mState == STATE_STOPPED) {
            // STATE_STARTED sets started to true and STATE_STOPPED sets it to false.
            mFlags.setStarted((mState !=  STATE_STOPPED) );
        }else if(mState == STATE_SCROLL_STARTED || mState == STATE_SCROLL_STOPPED) {
            mFlags.setScrolling((mState == STATE_SCROLL_STARTED));
        }else if(mState == STATE_GLOBAL_ACTIVATION_STARTED || mState == STATE_GLOBAL_ACTIVATION_STOPPED) {
            mFlags.setGlobalActivation((mState == STATE_GLOBAL_ACTIVATION_STARTED) );

        }

        onServerStateChanged();

    }

    /**
     * Clears the activated flag first so that a failure leaves it false, starts the service if
     * needed, refuses while the screen is off, then activates and resumes the Eventor and shows
     * the widget; the notification is refreshed in finally on every path.
     */
    public boolean activateAction(ResultReceiver receiver) {
        LogHelper.log("activateAction");
        boolean ret = true;
        boolean activated = false;
        try {
            mFlags.setActivated(false);
            if(!isStarted())
                startAction(null);

            // The BreakException is caught and only logged, so activation stops here and ret keeps
            // its initial value.
            if(!DisplayHelper.isScreenOn(mContext))
                throw new BreakException("Screen off");

            // Settings are pushed before activate so the Eventor starts with the current values.
            updateEventorDynamicPrefs();

            mEventor.activate();

            mEventor.resume();

            if(!Widget.i().isShowing()){
                Widget.i().show();
            }
            activated = true;
            updateState(STATE_ACTIVATED);

        }catch (BreakException e){
            LogHelper.logx(e);
        }catch (Exception e){
            LogHelper.logx(e);
            // On a generic failure the Eventor is rolled back if it had already been activated, so
            // it does not stay active while the flag says otherwise.
            if(mEventor != null && mEventor.isActivated()) {
                mEventor.deactivate();
            }
            MsgHelper.toastSlow(mContext, ResHelper.getResString(mContext, R.string.msg_error_activationFailed));
            // activated is true here only if the exception came after it was set, that is from
            // updateState; otherwise the method returns false.
            ret = activated;
        }finally {
            updateNotification();
        }


        return ret;
    }


    /**
     * Below API 29 it opens MainActivity with the permission-check action; from API 29 on it only
     * shows a toast for each missing overlay or accessibility permission.
     */
    public void alertStartConstraints() {

        if(Build.VERSION.SDK_INT < 29) {
            Intent activityIntent = new Intent(mContext, MainActivity.class);
            activityIntent.setAction(MainActivity.ACTION_CHECK_PERMISSIONS);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            mContext.startActivity(activityIntent);

        }else if(Build.VERSION.SDK_INT >= 29){

            if (!PermissionManager.hasOverlayPermission())
                MsgHelper.toastSlow(mContext, R.string.perm_msg_enableOverlayPermission);



            if(!ServerManager.isAccessibilityServiceEnabled()){
                MsgHelper.toastSlow(mContext, R.string.perm_msg_enableAccessibility);
            }

        }



    }

    /**
     * Protected so a subclass can supply another Eventor; this one pairs the application context
     * with the current accessibility service instance.
     */
    protected Eventor createEventor() {

        return new AccessibilityEventor(mContext.getApplicationContext(),
                AppAccessibilityService.i());

    }

    /**
     * Clears global activation first, then deactivates the Eventor, hides the widget and resets
     * the running-apps watcher; errors are logged and the notification is refreshed in finally.
     */
    public void deactivateAction(ResultReceiver receiver) {
        LogHelper.log(TAG, "deactivateAction");
        try {

            // Done before the flag update to DEACTIVATED, because isGlobalActivation returns false
            // once activated is cleared.
            if(isGlobalActivation())
                updateState(STATE_GLOBAL_ACTIVATION_STOPPED);

            if(mEventor != null && mEventor.isActivated())
                mEventor.deactivate();

            if (Widget.i().isShowing()){
                Widget.i().hide();
            }

            if(mRunningAppsManager != null){
                mRunningAppsManager.reset();
            }

            LogHelper.log("end deactivateAction ");
            updateState(STATE_DEACTIVATED);
        }catch (Exception e){
            LogHelper.logx(e);
        }finally {
            updateNotification();
        }

    }

    protected Context getContext() {
        return mContext;
    }

    public boolean isActivated(){
        return mFlags.activated();
    }

    /**
     * Global activation counts only while activation is also on, so clearing activated also ends
     * it for every reader.
     */
    public boolean  isGlobalActivation(){
        return isActivated() && mFlags.globalActivation();
    }

    public boolean isScrolling(){
        return mFlags.scrolling();
    }

    /**
     * Order matters: mFlags must exist before any state call, and the background thread must run
     * before onStartCommand posts to mAsyncHandler.
     */
    private void init(){
        mFlags = ServerFlags.i();

        startBackgroundThread();

        mRunningAppsManager = new RunningAppsManager();
        mCurrentOrientationAngle = DisplayHelper.getScreenOrientationAngle(mContext);

        mRunningAppsListener = new RunningAppsListener(this);

        mEventorListener = new EventorListener();
    }

    public boolean isStarted(){
        return mFlags.started();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogHelper.log(TAG, " onConfigurationChanged ");
        updateEventorDynamicPrefs();


        if(Widget.i().isShowing()){
            Widget.i().hide();
            Widget.i().show();
        }

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                LogHelper.log(TAG, " ORIENTATION_LANDSCAPE ");

                break;
            case Configuration.ORIENTATION_PORTRAIT:
                LogHelper.log(TAG, " ORIENTATION_PORTRAIT ");
                break;
            default:
                break;
        }
    }




    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.log(TAG, "onCreate");
        sInstance = this;
        mContext = this;

        init();


        mNotification = NotificationUtil.buildEmptyNotification(mContext);

    }

    @Override
    public void onDestroy() {
        LogHelper.log(TAG, "onDestroy");
        super.onDestroy();

        stopBackgroundThread();
        sInstance = null;


    }


    @Override
    public void onPrefChanged(String prefKey) {
        LogHelper.log(TAG, " key : " + prefKey);


        if (prefKey.equals(SettingsHelper.KEY_PREF_NOTIFICATION_GRANTED)) {
            updateNotification();
        } else if (prefKey.equals(SettingsHelper.KEY_PREF_LANGUAGE)) {
            // the language has changed, so use a newly localized context
            mContext = App.getLocalizedContext();

            if(isStarted())
                updateNotification();
        }

        if (isActivated() && (prefKey.equals(SettingsHelper.KEY_PREF_PAGING_DELAY)
                        || prefKey.equals(SettingsHelper.KEY_PREF_SPEED_LEVEL)
                        || prefKey.equals(SettingsHelper.KEY_PREF_SCROLL_SPEED)
                        || prefKey.equals(SettingsHelper.KEY_PREF_PAGING_MODE)
                        || prefKey.equals(SettingsHelper.KEY_PREF_PAGING_DELAY)
                        || prefKey.equals(SettingsHelper.KEY_PREF_INFINITE_PAGING)
                        || prefKey.equals(SettingsHelper.KEY_PREF_SCROLL_TECHNIQUE)
                        || prefKey.equals(SettingsHelper.KEY_PREF_SCROLL_TIMEOUT)
                        || prefKey.equals(SettingsHelper.KEY_PREF_REVERSE_SCROLL_DIRECTION)
                )
                ) {

            updateEventorDynamicPrefs();

        }

    }

    /**
     * Activates or deactivates scrolling depending on the app now in the foreground.
     * Windows from non-launchable apps stop any running scroll.
     */
    protected void onRunningAppChanged(final String packageName) {
        try {

            // The launcher is looked up even before the started check, and then cached.
            if (mLauncher == null) {
                mLauncher = PackageHelper.getActiveLauncher(mContext);
            }

            if (!mFlags.started()) {
                return;
            }

            // The launcher passes this check even when PackageHelper does not report it as
            // launchable; any other non-launchable package pauses a running scroll and changes
            // nothing else.
            if (!packageName.equals(mLauncher)
                    && !PackageHelper.isLaunchable(mContext, packageName)) {
                if (isScrolling()) {
                    LogHelper.log(TAG, "Scroll stopped because of a window from a non launchabe app ");
                    stopScrolling();
                }

                return;
            }

            // For example, an app stored with enabled true activates scrolling, while a disabled
            // or missing entry falls through to the deactivation below.
            AppEntity appEntity = AppDB.getOneByPackage(packageName);

            if(appEntity != null){
                LogHelper.log(TAG, " entity enabled " + appEntity.getEnabled());
                if(appEntity.getEnabled()){
                    // An app stored as enabled activates, or stays activated.
                    if(!isActivated()) {
                        activateAction(null);
                    }
                    return;
                }

            }
            // With global activation on, scrolling stays active when switching to apps that are
            // not enabled.
            if(isActivated() && !isGlobalActivation())
                deactivateAction(null);

        }catch (Exception e){
            LogHelper.logx(e);
        }


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every command with the current notification, so the service is in the
        // foreground before any action is processed.
        startForeground(NotificationUtil.NOTIFICATION_ID, mNotification);

        String action;
        ResultReceiver receiver = null;
        // A null intent comes from the START_STICKY restart; it is turned into ACTION_RECOVER with
        // no receiver.
        if(intent == null){
            LogHelper.log(TAG, "onStartCommand   intent is null" );
            action = ACTION_RECOVER;
            intent = new Intent(action);
        }else{
            LogHelper.log(TAG, "onStartCommand   action : " + intent.getAction() );

            action = intent.getAction();
            receiver = intent.getParcelableExtra(KEY_RECEIVER);
        }


        try {
            if (action == null)
                throw new Exception("Action is null");
            // Actions run one at a time on the background thread in the order they arrive; only
            // the action and receiver are passed on, the extras argument is null.
            mAsyncHandler.post(new ProcessActionTask(this, action, null, receiver));
        }catch (Exception error){
            LogHelper.logx(error);
        }

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    /**
     * Paging and scrolling actions return the Eventor's result, or true when the call throws,
     * because success starts as true.
     */
    public boolean pageDownAction(ResultReceiver receiver) {
        boolean success = true;
        try {
            success = mEventor.pageDown();

        }catch (Exception e){
            LogHelper.logx(e);
        }
        return success;
    }

    public boolean pageLeftAction(ResultReceiver receiver) {
        boolean success = true;
        try {
            success = mEventor.pageLeft();

        }catch (Exception e){
            LogHelper.logx(e);
        }
        return success;
    }

    public boolean pageRightAction(ResultReceiver receiver) {
        boolean success = true;
        try {
            success = mEventor.pageRight();

        }catch (Exception e){
            LogHelper.logx(e);
        }
        return success;
    }

    public boolean pageUpAction(ResultReceiver receiver) {
        boolean success = true;
        try {
            success = mEventor.pageUp();

        }catch (Exception e){
            LogHelper.logx(e);
        }
        return success;
    }




    /**
     * Only TYPE_WINDOW_STATE_CHANGED events with both names present reach the watcher, and the
     * update runs on the background thread.
     */
    void processAccessibilityEventAsync(final int eventType, final CharSequence packageName, final CharSequence className){
        postTask(new Runnable() {
            @Override
            public void run() {
                if(eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
                    return;

                if(packageName == null || className == null){
                    return;
                }

                mRunningAppsManager.updateCurrentRunningApp(packageName.toString(), className.toString());
            }
        });

    }


    /**
     * Holds the service through a WeakReference so a queued task does not keep a destroyed service
     * alive; if it has been collected, the task returns without acting.
     */
    protected static class ProcessActionTask implements Runnable {

        WeakReference<AppService> outerPtr;
        String action;
        Bundle extras;
        ResultReceiver receiver;

        public ProcessActionTask(AppService instance,
                                 String action,
                                 Bundle extras,
                                 ResultReceiver receiver){
            this.outerPtr = new WeakReference<>(instance);
            this.action = action;
            this.receiver = receiver;
            this.extras = extras;
        }

        @Override
        public void run() {
            AppService outer = outerPtr.get();
            if (outer == null) {
                return;
            }

            // mContext equals the service only until the first task runs or the language changes,
            // so the context swap and resetRemoteFlags normally happen once per service instance.
            if(outer.mContext == outer){
                outer.mContext = App.getLocalizedContext();
                outer.mFlags.resetRemoteFlags();
            }
            outer.processAction(action, extras, receiver);

        }
    }

    /**
     * Returns true when the action matched one of the branches and false for any other string.
     */
    protected boolean processAction(String action, Bundle extras, ResultReceiver receiver){

        if(extras != null && extras.containsKey(AppService.KEY_FROM_NOTIFICATION)){
            if (AppAccessibilityService.i() != null){
                AppAccessibilityService.i().closeNotificationPanel();
            }
        }

        if (action.equals(ACTION_RECOVER)) {
            recoverAction(receiver);
        }else
        if (action.equals(ACTION_SCROLL_UP)) {
            scrollUpAction(receiver);
        }else
        if (action.equals(ACTION_SCROLL_DOWN)) {
            scrollDownAction(receiver);
        }else
        if (action.equals(ACTION_SCROLL_RIGHT)) {
            scrollRightAction(receiver);
        }else
        if (action.equals(ACTION_SCROLL_LEFT)) {
            scrollLeftAction(receiver);
        }else
        if (action.equals(ACTION_SCROLLTO_TOP)) {
            scrollToTopAction(receiver);
        } else if (action.equals(ACTION_SCROLLTO_BOTTOM)) {
            scrollToBottomAction(receiver);
        } else if (action.equals(ACTION_SCROLLTO_RIGHTMOST)) {
            scrollToRightmostAction(receiver);
        } else if (action.equals(ACTION_SCROLLTO_LEFTMOST)) {
            scrollToLeftmostAction(receiver);
        }else  if (action.equals(ACTION_STOP)) {
            stopAction();
        } else if(action.equals(ACTION_START_GLOBAL_SCROLL)) {
            startGlobalActivationAction(receiver);
        }else if(action.equals(ACTION_STOP_GLOBAL_SCROLL)) {
            stopGlobalActivationAction(receiver);
        }else if(action.equals(ACTION_SETTINGS)) {
            showSettingsAction();
        }else if (action.equals(ACTION_START)) {
            startAction(receiver);
        }else if (action.equals(ACTION_ACTIVATE)) {
            activateAction(receiver);
        }else if (action.equals(ACTION_DEACTIVATE)) {
            deactivateAction(receiver);
        } else if (action.equals(ACTION_UpdateNotification)) {
            updateNotification();
        }else {
            return false;
        }
        return true;
    }


    /**
     * this method is to recover the widget to the previous state at the start of the app
     */
    public boolean recoverAction(ResultReceiver receiver) {
        boolean success = true;

        try {
            // Acts only when not already started: it starts again if the saved flags say the
            // service was started, otherwise it unloads and stops the service.
            if (!isStarted())
                if(mFlags.savedFlags().started){
                    startAction(null);
                }else{
                    unloadAction(null);
                }

        }catch (BreakException e){
            LogHelper.logx(e);
        }catch (Exception e){
            LogHelper.logx(e);
            success = false;
        }
        return success;
    }

    public boolean scrollDownAction(ResultReceiver receiver) {
        boolean success = true;

        try {
            success = mEventor.scrollDown();

        }catch (Exception e){
            LogHelper.logx(e);
        }
        return success;
    }

    public boolean scrollLeftAction(ResultReceiver receiver) {
        boolean success = true;

        try {
            success = mEventor.scrollLeft();

        }catch (Exception e){
            LogHelper.logx(e);
        }
        return success;
    }

    public boolean scrollRightAction(ResultReceiver receiver) {
        boolean success = true;

        try {
            success = mEventor.scrollRight();

        }catch (Exception e){
            LogHelper.logx(e);
        }
        return success;
    }

    public boolean scrollToBottomAction(ResultReceiver receiver) {
        boolean success = true;

        try {
            success = mEventor.scrollToBottom();

        }catch (Exception e){
            LogHelper.logx(e);
        }
        return success;
    }

    public boolean scrollToLeftmostAction(ResultReceiver receiver) {
        boolean success = true;

        try {
            success = mEventor.scrollToLeftmost();

        }catch (Exception e){
            LogHelper.logx(e);
        }
        return success;
    }

    public boolean scrollToRightmostAction(ResultReceiver receiver) {
        boolean success = true;

        try {
            success = mEventor.scrollToRightmost();

        }catch (Exception e){
            LogHelper.logx(e);
        }
        return success;
    }

    public boolean scrollToTopAction(ResultReceiver receiver) {
        boolean success = true;

        try {
            success = mEventor.scrollToTop();

        }catch (Exception e){
            LogHelper.logx(e);
        }
        return success;
    }

    public boolean scrollUpAction(ResultReceiver receiver) {
        boolean success = true;

        try {
            success = mEventor.scrollUp();

        }catch (Exception e){
            LogHelper.logx(e);
        }
        return success;
    }

    /**
     * Clears the started flag first, checks start conditions and the accessibility service, builds
     * a fresh Eventor, restarts the running-apps watcher, replaces the notification and registers
     * for preferences; any failure leads to unloadAction through finally.
     */
    public boolean startAction(ResultReceiver receiver) {
        LogHelper.log(TAG, "startAction  ");

        boolean success = true;
        try {

            mFlags.setStarted(false);
            if(!FeatureUtil.hasStartConditions()){
                alertStartConstraints();
                success = false;
                unloadAction(null);
                return success;
            }

            // The BreakException here falls into the generic catch, setting success to false so
            // finally unloads the service.
            if(!AppAccessibilityService.isValid()){
                ServerManager.alertAccessibilityError(mContext);
                throw new BreakException("Accessibility service not working");
            }

            AppAccessibilityService.updateServiceState(true);

            // The previous Eventor is stopped before it is replaced, so two never run at once.
            if(mEventor != null)
                mEventor.stop();
            mEventor = createEventor();
            mEventor.addListener(mEventorListener);
            mEventor.start();

            // reset specific start flags
            mFlags.setGlobalActivation(false);


            // restart the running apps watcher
            if(mRunningAppsManager.isStarted()){
                mRunningAppsManager.stop();
            }

            // The listener is attached before reset and start so the first app the watcher reports
            // reaches onRunningAppChanged.
            mRunningAppsManager.addListener(mRunningAppsListener);
            mRunningAppsManager.reset();
            mRunningAppsManager.start();


            // Replaces the empty notification from onCreate with the full one.
            mNotification = NotificationUtil.buildNotification(mContext);
            NotificationUtil.updateNotification(mContext, mNotification);


            // Removing before adding keeps repeated starts from registering this listener twice.
            App.settings().removePrefsListener(this);
            App.settings().addPrefsListener(this);

            updateState(STATE_STARTED);

        }catch (Exception e){
            LogHelper.logx(e);
            success = false;
        }finally {
            if(!success){
                unloadAction(null);
            }
        }

        return success;
    }


    /**
     * Starts the service if needed, activates, shows the widget and then sets the global flag, so
     * onRunningAppChanged no longer deactivates on apps that are not enabled.
     */
    public boolean startGlobalActivationAction(ResultReceiver receiver) {
        LogHelper.log(TAG, "startGlobalActivationAction");

        try {

            // Clearing the flag makes isActivated false, so activateAction runs on every call even
            // if scrolling was already active.
            mFlags.setActivated(false);
            if(!isStarted())
                startAction(null);

            if(!isActivated())
                activateAction(null);

            if(!Widget.i().isShowing()){
                Widget.i().show();
            }

            updateState(STATE_GLOBAL_ACTIVATION_STARTED);
            updateNotification();

        }catch (Exception e){
            LogHelper.logx(e);
        }

        return false;
    }

    /**
     * Ends global activation and deactivates, stops the accessibility state, the Eventor and the
     * watcher, hides the widget and unregisters preferences; unloadAction runs in finally so the
     * service stops even when a step fails.
     */
    public boolean stopAction() {
        LogHelper.log("start stopAction ");

        boolean success = true;
        try {

            stopGlobalActivationAction(null);

            AppAccessibilityService.updateServiceState(false);


            if(mEventor != null ){
                mEventor.stop();
            }

            mRunningAppsManager.removeListener(mRunningAppsListener);
            mRunningAppsManager.stop();

            if (Widget.i().isShowing()){
                Widget.i().hide();
            }

            App.settings().removePrefsListener(this);

            updateState(STATE_STOPPED);


        }catch (BreakException e){
            LogHelper.logx(e);
        }catch (Exception e){
            LogHelper.logx(e);
            success = false;
        }finally {

            unloadAction(null);
        }
        LogHelper.log("end stopAction ");
        return success;
    }

    /**
     * Clears the global flag before deactivateAction, so that method sees activation as not
     * global.
     */
    public boolean stopGlobalActivationAction(ResultReceiver receiver) {
        LogHelper.log(TAG, "stopGlobalActivationAction");

        try {
            updateState(STATE_GLOBAL_ACTIVATION_STOPPED);
            deactivateAction(null);
        }catch (Exception e){
            LogHelper.logx(e);
        }
        return true;
    }

    /**
     * Returns the Eventor's pause result, or true if the call throws.
     */
    public boolean stopScrolling() {
        boolean success = true;
        try {
            success = mEventor.pauseScrolling();
        }catch (Exception e){
            LogHelper.logx(e);
        }
        return success;
    }

    /**
     * Stops listening to running apps and stops the service
     */
    public void unloadAction(ResultReceiver receiver) {
        LogHelper.log(TAG, "unloadAction start");

        mRunningAppsManager.stop();

        // Blocks the calling thread, normally the background thread, for 500 ms before stopSelf.
        LangHelper.sleep(500);

        stopSelf();

        LogHelper.log(TAG, "unloadAction end");
    }

    /**
     * Does nothing while not started, so the last posted notification is kept.
     */
    public void updateNotification() {
        if(isStarted()) {
            mNotification = NotificationUtil.buildNotification(mContext);
            NotificationUtil.updateNotification(mContext, mNotification);
        }
    }

    /**
     * Static with a WeakReference so the watcher does not keep the service alive; only package
     * changes are forwarded, and class-name changes are ignored.
     */
    private static class RunningAppsListener implements RunningAppsManager.RunningAppsListener {
        WeakReference<AppService> outerPtr;

        public RunningAppsListener(AppService outer) {
            outerPtr = new WeakReference<>(outer);
        }

        @Override
        public void onRunningAppChanged(String packageName, boolean changed) {
            AppService outer = outerPtr.get();
            if (outer == null){
                return;
            }
            outer.onRunningAppChanged(packageName);
        }

        @Override
        public void onClassNameChanged(String className) {

        }
    }



    /**
     * A Eventor DEACTIVATED state while still flagged activated ends global activation and
     * deactivates the service, and scroll start and stop update the scrolling flag through
     * updateState.
     */
    private class EventorListener implements Eventor.Listener{

        @Override
        public void onEventorStateChanged(Eventor.State state) {
            LogHelper.log(TAG, "onEventorStateChanged " + state);
            if(state == Eventor.State.DEACTIVATED){
                if(isActivated())
                    stopGlobalActivationAction(null);
            }else if(state == Eventor.State.SCROLL_STARTED){
                mFlags.setScrolling(true);
                updateState(STATE_SCROLL_STARTED);
            }else if(state == Eventor.State.SCROLL_STOPPED){
                mFlags.setScrolling(false);
                updateState(STATE_SCROLL_STOPPED);
            }
        }
    }
}
