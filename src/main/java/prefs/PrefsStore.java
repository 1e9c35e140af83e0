package prefs;

import com.obvotec.agylia.agylia.PreferencesController;

/**
 * The saved list on show (its name, "bookmarks" or "likes") and the controller that reads it, kept
 * while the list screen is open.
 */
public final class PrefsStore {
    /**
     * Static, so shared across the process and lost with it. Null until a screen sets it.
     */
    private static PreferencesController preferencesController;
    /**
     * Empty until a list screen names its list.
     */
    private static String prefName = "";

    private PrefsStore() {
    }

    public static PreferencesController getPreferencesController() {
        return preferencesController;
    }

    public static void setPreferencesController(PreferencesController controller) {
        preferencesController = controller;
    }

    public static String getPrefName() {
        return prefName;
    }

    public static void setPrefName(String name) {
        prefName = name;
    }
}
