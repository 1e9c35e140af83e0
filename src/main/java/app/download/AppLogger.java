package app.download;

import android.util.Log;

import java.util.HashMap;

import analytics.Analytics;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Process-wide singleton reached through Companion.getInstance().
 */
public final class AppLogger {
    private static final AppLogger INSTANCE = new AppLogger();
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        // static, so that Kotlin's AppLogger.Companion (the class) reaches it as Java's (the field) does
        public static AppLogger getInstance() {
            return AppLogger.INSTANCE;
        }
    }

    private AppLogger() {
    }

    public final void logDebug(String tag, String message) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        Log.d(tag, message);
    }

    /**
     * Sends the event to Analytics only when it is enabled, and always writes the debug log.
     */
    public final void logEvent(String tag, String message, String event) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(event, "event");
        if (Analytics.isEnabled()) {
            HashMap hashMap = new HashMap();
            hashMap.put("message", message);
            Analytics.trackEvent(event, hashMap);
        }
        logDebug(tag, message);
    }
}
