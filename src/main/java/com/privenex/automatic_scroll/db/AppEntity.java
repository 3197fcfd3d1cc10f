/*
 * Holds one package's enabled flag as read from AppDB; only this package can construct it, and the
 * flag never changes afterward.
 */
package com.privenex.automatic_scroll.db;

/* An app of the list: whether scrolling activates by itself in it. */
public class AppEntity {
    final boolean mEnabled;

    AppEntity(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean getEnabled() {
        return mEnabled;
    }
}
