/*
 * Process-wide event bus. Catchers are registered under their holder's toString(), and
 * sendSignalASync posts delivery to the main thread through MT, where every registered catcher
 * receives the code and data.
 */
package ru.ixtelor.dubsteponline.tools;

import java.util.HashMap;
import java.util.Map;

/**
 * Signalling
 */
public class Signals {

    public static final int SIGNAL_PLAYBACK_STATE_CHANGED = 1;
    public static final int SIGNAL_COVERS_DB_UPDATED = 2;
    public static final int SIGNAL_TRACK_NAME_UPDATED = 3;

    public static interface Catcher {
        public void onEvent(int code, Object... data);
    }

    /**
     * Keyed by holder.toString(), so holders with equal strings replace each other and registering
     * a holder again replaces its catcher.
     */
    private static final Map<String, Catcher> mCatchers = new HashMap<String, Catcher>();

    public static void addCatcher(Object holder, Catcher catcher) {
        synchronized (mCatchers) {
            mCatchers.put(holder.toString(), catcher);
        }
    }

    public static void removeCatcher(Object holder) {
        synchronized (mCatchers) {
            mCatchers.remove(holder.toString());
        }
    }

    /**
     * Returns at once; catchers run later on the UI thread. The data array is passed by reference
     * and is not copied.
     */
    public static void sendSignalASync(final int code, final Object... data) {
        MT.postUI(new Runnable() {
            public void run() {
                sendSignalASyncImpl(code, data);
            }
        });
    }

    private static void sendSignalASyncImpl(int code, Object... data) {
        synchronized (mCatchers) {
            // Catchers run while the lock is held and in HashMap order, which is unspecified. The
            // lock is reentrant, so a catcher that adds or removes catchers inside onEvent changes
            // the map while it is being iterated.
            for (Catcher catcher : mCatchers.values()) {
                catcher.onEvent(code, data);
            }
        }
    }

}
