package analytics;

import com.flurry.android.FlurryAgent;

import java.util.Map;

/** Events for the analytics service the application starts (Flurry). */
public final class Analytics {
    /**
     * Static calls only, so it is never instantiated.
     */
    private Analytics() {
    }

    /** True while an analytics session runs. */
    public static boolean isEnabled() {
        return FlurryAgent.isSessionActive();
    }

    /**
     * Properties go to Flurry unchanged as the event's parameters.
     */
    public static void trackEvent(String event, Map<String, String> properties) {
        FlurryAgent.logEvent(event, properties);
    }
}
