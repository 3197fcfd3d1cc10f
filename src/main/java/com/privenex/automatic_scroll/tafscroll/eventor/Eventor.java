/*
 * Turns scroll commands into timed runs of finger strokes on a Handler, and leaves the gesture
 * itself to a subclass's dispatchStrokes. Setters fill a pending Params that applyParams copies
 * into the one that runs read. start must come first, to bind the Handler. activate opens the gate
 * that run checks, and each run ends the one before it. Each step draws one stroke, counts it and
 * posts itself again, until its count reaches zero, the timeout passes or endRun removes it.
 */
package com.privenex.automatic_scroll.tafscroll.eventor;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/* The scroll engine: runs of strokes on its Handler, one gesture a step, while activated. */
public abstract class Eventor {
    public enum ScrollOrientation { VERTICAL, HORIZONTAL, ALL }

    public enum ScrollType { SMOOTH, RECYCLED }

    public enum PagingMode { NONE, PAGE }

    public enum State { DEACTIVATED, SCROLL_STARTED, SCROLL_STOPPED }

    public interface Listener {
        void onEventorStateChanged(State state);
    }

    /* A continuous run's step, and a quick stroke's length of time. */
    static final long STEP_MS = 500, FLICK_MS = 100;
    /* Directions; scrolling down moves the content up, so the finger goes up. */
    static final int DOWN = 0, UP = 1, RIGHT = 2, LEFT = 3;
    /* Kinds of run. */
    static final int SCROLL = 0, PAGE = 1, TO_END = 2;

    /* What the setters set; applyParams copies it to mParams, which the runs read. */
    static class Params implements Cloneable {
        ScrollType type = ScrollType.SMOOTH;
        ScrollOrientation orientation = ScrollOrientation.ALL;
        PagingMode pagingMode = PagingMode.NONE;
        Point startPos = new Point();
        int speed = 200, pagingDelay, timeout, fingers = 1;
        boolean infinitePaging, reverse;

        /**
         * Object.clone is shallow, so the copy shares mNext's startPos Point;
         * setScrollStartPosition swaps in another Point rather than changing that one.
         */
        Params copy() {
            try {
                return (Params) clone();
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected final Context mContext;
    final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    final Params mNext = new Params();
    /**
     * Replaced as a whole by applyParams under the lock. step reads it again each time, so a
     * running run picks up new values at its next step.
     */
    Params mParams = new Params();
    /**
     * Null until start, so start must come before any run; endRun allows for null.
     */
    Handler mHandler;
    int mWidth, mHeight;
    boolean mActivated, mScrolling;
    /**
     * mDir starts at DOWN, which resume uses until a run sets another direction. mSteps is the
     * number of strokes left; a run started with -1 counts away from zero, so endRun or the
     * timeout ends it.
     */
    int mDir = DOWN, mKind, mSteps;
    /**
     * The uptime in milliseconds at which step deactivates; 0 means no timeout.
     */
    long mTimeoutAt;
    /**
     * One Runnable reused for every step, so removeCallbacks in endRun cancels exactly the pending
     * one.
     */
    final Runnable mStep = this::step;

    protected Eventor(Context context) {
        mContext = context;
    }

    /* Dispatches one gesture: a stroke for each finger, from[i] to to[i], over ms. */
    protected abstract void dispatchStrokes(Point[] from, Point[] to, long ms);

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    /* Steps run on the Handler of the calling thread. */
    public void start() {
        mHandler = new Handler(Looper.myLooper());
    }

    /**
     * Unlike deactivate, stop does not tell listeners DEACTIVATED.
     */
    public synchronized void stop() {
        endRun();
        mActivated = false;
    }

    /**
     * Strokes and page() use these values, which are zero before the first call, so call it before
     * scrolling and again after a size change.
     */
    public void setupScreenParams() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        mWidth = metrics.widthPixels;
        mHeight = metrics.heightPixels;
    }

    public void setScrollType(ScrollType type) {
        mNext.type = type;
    }

    public void setScrollStartPosition(Point startPos) {
        mNext.startPos = startPos;
    }

    /* Pixels a second. */
    public void setScrollSpeed(int speed) {
        mNext.speed = speed;
    }

    public void setScrollOrientation(ScrollOrientation orientation) {
        mNext.orientation = orientation;
    }

    public void setPagingParams(PagingMode mode, int delayMs, boolean infinite) {
        mNext.pagingMode = mode;
        mNext.pagingDelay = delayMs;
        mNext.infinitePaging = infinite;
    }

    /* Seconds, 0 for none. */
    public void setScrollTimeout(int seconds) {
        mNext.timeout = seconds;
    }

    public void toggleScrollDirectionReverse(boolean reverse) {
        mNext.reverse = reverse;
    }

    public void setFingerCount(int fingers) {
        mNext.fingers = fingers;
    }

    public void useDefaultFingerCount() {
        mNext.fingers = 1;
    }

    /**
     * Setter changes reach strokes only once this copies mNext over.
     */
    public synchronized void applyParams() {
        mParams = mNext.copy();
    }

    public synchronized void activate() {
        mActivated = true;
    }

    public synchronized void deactivate() {
        // endRun comes first, so listeners hear SCROLL_STOPPED before DEACTIVATED; DEACTIVATED is
        // sent even when activation was already off.
        endRun();
        mActivated = false;
        notifyState(State.DEACTIVATED);
    }

    public synchronized boolean isActivated() {
        return mActivated;
    }

    /* A run in the current direction. */
    public boolean resume() {
        return run(mDir, SCROLL, -1);
    }

    public boolean scrollDown() {
        return run(DOWN, SCROLL, -1);
    }

    public boolean scrollUp() {
        return run(UP, SCROLL, -1);
    }

    public boolean scrollRight() {
        return run(RIGHT, SCROLL, -1);
    }

    public boolean scrollLeft() {
        return run(LEFT, SCROLL, -1);
    }

    public boolean scrollToBottom() {
        return run(DOWN, TO_END, -1);
    }

    public boolean scrollToTop() {
        return run(UP, TO_END, -1);
    }

    public boolean scrollToRightmost() {
        return run(RIGHT, TO_END, -1);
    }

    public boolean scrollToLeftmost() {
        return run(LEFT, TO_END, -1);
    }

    public boolean pageDown() {
        return page(DOWN);
    }

    public boolean pageUp() {
        return page(UP);
    }

    public boolean pageRight() {
        return page(RIGHT);
    }

    public boolean pageLeft() {
        return page(LEFT);
    }

    public synchronized boolean pauseScrolling() {
        // Returns false when not activated. Otherwise the run ends but activation stays, so a
        // later run is accepted.
        if (!mActivated)
            return false;
        endRun();
        return true;
    }

    /* One page stroke; with infinite paging, one every paging delay until paused. */
    boolean page(int dir) {
        return run(dir, PAGE, mParams.infinitePaging ? -1 : 1);
    }

    /* Starts a run of steps strokes (-1: no end) toward dir. */
    synchronized boolean run(int dir, int kind, int steps) {
        boolean vertical = dir == DOWN || dir == UP;
        // Refused while not activated, or when the direction is off the set orientation.
        // HORIZONTAL refuses DOWN because vertical (true) differs from orientation == VERTICAL
        // (false); ALL accepts every direction.
        if (!mActivated || mParams.orientation != ScrollOrientation.ALL
                && vertical != (mParams.orientation == ScrollOrientation.VERTICAL))
            return false;
        // The previous run ends first, so at most one step is pending and a new command replaces
        // the old run.
        endRun();
        mDir = dir;
        mKind = kind;
        mSteps = steps;
        // Counted from the start of each run: 60 seconds started at uptime 1000 gives a deadline
        // of 61000.
        mTimeoutAt = mParams.timeout > 0 ? SystemClock.uptimeMillis() + mParams.timeout * 1000L : 0;
        mScrolling = true;
        notifyState(State.SCROLL_STARTED);
        mHandler.post(mStep);
        return true;
    }

    synchronized void step() {
        // A run whose count has run out ends here, one stroke time after its last stroke.
        if (mSteps == 0) {
            endRun();
            return;
        }
        if (mTimeoutAt > 0 && SystemClock.uptimeMillis() >= mTimeoutAt) {
            deactivate();
            return;
        }
        boolean smooth = mParams.type == ScrollType.SMOOTH;
        int len = page();
        // The default covers paging strokes: a whole page, either smooth at the set speed (376 px
        // at 200 px a second gives 1880 ms) or a FLICK_MS flick, then the paging delay. Runs to an
        // end use full-page flicks back to back.
        long ms = smooth ? len * 1000L / mParams.speed : FLICK_MS, pause = mParams.pagingDelay;
        if (mKind == TO_END) {
            ms = FLICK_MS;
            pause = 0;
        } else if (mKind == SCROLL && mParams.pagingMode == PagingMode.NONE) {
            // Continuous scrolling without paging moves half a second's worth of speed per step.
            // 200 px a second gives 100 px, over 500 ms, or as a 100 ms flick followed by a 400 ms
            // pause, so steps stay 500 ms apart either way.
            len = (int) (mParams.speed * STEP_MS / 1000);
            ms = smooth ? STEP_MS : FLICK_MS;
            pause = STEP_MS - ms;
        }
        stroke(len, ms);
        mSteps--;
        // After the last counted stroke only the stroke time is waited, so the run ends as that
        // stroke finishes.
        mHandler.postDelayed(mStep, mSteps == 0 ? ms : ms + pause);
    }

    /* Parallel strokes of len from the start position, all inside the screen, which bounds len to a page. */
    void stroke(int len, long ms) {
        int axis = mDir == DOWN || mDir == UP ? 1 : 0;
        // sign is -1 for DOWN or RIGHT and +1 for UP or LEFT; reverse swaps them.
        int sign = (mDir == DOWN || mDir == RIGHT) == mParams.reverse ? 1 : -1;
        int[] size = {mWidth, mHeight};
        // len never exceeds a page, which keeps each clamp's low bound at or below its high bound.
        len = Math.min(len, page());
        Point[] from = new Point[mParams.fingers], to = new Point[mParams.fingers];
        for (int i = 0; i < from.length; i++) {
            int[] p = {mParams.startPos.x, mParams.startPos.y};
            // Each further finger is set a tenth of the screen across the direction: on a 320-wide
            // screen the second vertical stroke starts 32 px to the right, at x 192.
            p[1 - axis] += i * size[1 - axis] / 10;
            for (int a = 0; a < 2; a++) {
                // Each axis stays a tenth of the screen from both edges, and along the stroke the
                // start also leaves room for len, so the end stays inside too: scrolling down 100
                // px on a 470-high screen keeps the start y between 147 and 423.
                int low = size[a] / 10 + (a == axis && sign < 0 ? len : 0);
                int high = size[a] - size[a] / 10 - (a == axis && sign > 0 ? len : 0);
                p[a] = Math.max(low, Math.min(high, p[a]));
            }
            from[i] = new Point(p[0], p[1]);
            p[axis] += sign * len;
            to[i] = new Point(p[0], p[1]);
        }
        dispatchStrokes(from, to, ms);
    }

    /* A page: 8/10 of the screen along the current direction. */
    int page() {
        // 470 high gives 376, and 320 wide gives 256.
        return (mDir == DOWN || mDir == UP ? mHeight : mWidth) * 8 / 10;
    }

    void endRun() {
        if (mHandler != null)
            mHandler.removeCallbacks(mStep);
        // Only a run in progress is reported as stopped, so repeated calls send SCROLL_STOPPED
        // once.
        if (mScrolling) {
            mScrolling = false;
            notifyState(State.SCROLL_STOPPED);
        }
    }

    void notifyState(State state) {
        for (Listener listener : mListeners)
            listener.onEventorStateChanged(state);
    }
}
