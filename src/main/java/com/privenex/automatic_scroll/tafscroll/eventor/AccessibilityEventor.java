/*
 * Turns each eventor step into one accessibility gesture, with a straight stroke per finger, sent
 * through the given service.
 */
package com.privenex.automatic_scroll.tafscroll.eventor;

import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.graphics.Path;
import android.graphics.Point;

import com.privenex.automatic_scroll.server.AppAccessibilityService;

/* The eventor whose strokes are gestures of the accessibility service. */
public class AccessibilityEventor extends Eventor {
    final AppAccessibilityService mService;

    public AccessibilityEventor(Context context, AppAccessibilityService service) {
        super(context);
        mService = service;
    }

    @Override
    protected void dispatchStrokes(Point[] from, Point[] to, long ms) {
        GestureDescription.Builder gesture = new GestureDescription.Builder();
        for (int i = 0; i < from.length; i++) {
            Path path = new Path();
            path.moveTo(from[i].x, from[i].y);
            path.lineTo(to[i].x, to[i].y);
            // Every stroke starts at time 0 and lasts ms, so the fingers move together as one
            // multi-finger swipe.
            gesture.addStroke(new GestureDescription.StrokeDescription(path, 0, ms));
        }
        // No callback and no handler: timing comes from the eventor's own steps, not from the
        // gesture completing.
        mService.dispatchGesture(gesture.build(), null, null);
    }
}
