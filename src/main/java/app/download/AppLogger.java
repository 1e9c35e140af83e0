/*
 * Writes debug messages to the Android log and, for events, also reports them to Analytics when it
 * is enabled. One shared instance is reached through either the static getInstance or
 * Companion.getInstance, and both return the same object. logEvent always ends by calling
 * logDebug, so an event is logged locally whether or not analytics is on.
 */
package app.download;

import android.util.Log;

import java.util.HashMap;

import analytics.Analytics;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AppLogger {
    private static final AppLogger INSTANCE = new AppLogger();
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final AppLogger getInstance() {
            return AppLogger.INSTANCE;
        }
    }

    private AppLogger() {
    }

    /** The same instance as Companion.getInstance(), which Kotlin can't call on a Java class. */
    public static AppLogger getInstance() {
        return INSTANCE;
    }

    public final void logDebug(String tag, String message) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        Log.d(tag, message);
    }

    /**
     * The event name goes to Analytics with the message as its only parameter, under the key
     * "message". The tag is used only for the local log line.
     */
    public final void logEvent(String tag, String message, String event) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(event, "event");
        if (Analytics.isEnabled()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("message", message);
            Analytics.trackEvent(event, params);
        }
        logDebug(tag, message);
    }
}
