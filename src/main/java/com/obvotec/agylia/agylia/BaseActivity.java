package com.obvotec.agylia.agylia;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.obvotec.agylia.agylia.Data.Application.ApplicationTheme;
import com.obvotec.agylia.agylia.Data.User.UserProfile;
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity;

import java.util.Map;

import app.download.ColorParser;
import app.login.LoginController;
import app.login.SsoManager;

/**
 * Base of the app's activities: reaches the application, its RealmStore, the sign-in and
 * preference controllers and the navigation host, and translates and themes views.
 */
public class BaseActivity extends AppCompatActivity {
    private LoginController loginController;
    private PreferencesController preferencesController;
    private SsoManager ssoManager;
    private UserProfile userProfile;
    // the profile screen shows its "updated" prompt once after a refresh was asked for
    private boolean refreshRequired;
    // an item screen reloads its item when it is resumed with this set
    private boolean refreshPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controllers are made here, so their getters return null before onCreate.
        loginController = new LoginController(this);
        preferencesController = new PreferencesController(this);
    }

    public AgyliaApplication getAgyliaApplication() {
        return (AgyliaApplication) getApplication();
    }

    public RealmStore getRealmStore() {
        return getAgyliaApplication().getRealmDB();
    }

    public LoginController getLoginController() {
        return loginController;
    }

    public PreferencesController getPreferencesController() {
        return preferencesController;
    }

    public SsoManager ssoManager() {
        // Made on first use and then kept for the life of the activity.
        if (ssoManager == null) {
            ssoManager = new SsoManager(this);
        }
        return ssoManager;
    }

    /** The navigation controller of the activity's navigation host, or null without one. */
    public NavController navController() {
        Fragment host = getSupportFragmentManager().findFragmentById(ResourceIds.navHostFragment);
        return host instanceof NavHostFragment ? ((NavHostFragment) host).getNavController() : null;
    }

    /** The signed-in user's profile: the one last applied, else the stored one (null when signed out). */
    public UserProfile getUserProfile() {
        return userProfile != null ? userProfile : getAgyliaApplication().getUserProfile();
    }

    /**
     * The profile getUserProfile returns from now on, until clearSession drops it.
     */
    public void applyUserProfile(UserProfile profile, BaseActivity activity) {
        this.userProfile = profile;
    }

    /** Forgets what this activity holds of the signed-out user. */
    public void clearSession() {
        userProfile = null;
        refreshRequired = false;
        refreshPending = false;
        getAgyliaApplication().setRegisterField(null);
    }

    /** Builds the home screen again from what is stored, as after a sign-in or sign-out. */
    public void reloadMainScreen() {
        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP closes the activities above an existing home screen. finish() also drops this
        // activity, so Back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both read as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** The configuration's translation of text (looked up in lower case), else the built-in one, else text. */
    public String translate(String text) {
        // Keys must be stored in lower case, e.g. "Sign In" is looked up as "sign in".
        // toLowerCase() follows the device's default locale.
        String key = text.toLowerCase();
        Map<String, String> translations = getAgyliaApplication().getTranslations();
        // A key that is present but mapped to null gives null; it does not fall through to the
        // defaults.
        if (translations.containsKey(key)) {
            return translations.get(key);
        }
        Map<String, String> defaults = getAgyliaApplication().getDefaultTranslations();
        return defaults.containsKey(key) ? defaults.get(key) : text;
    }

    public void translateTextView(TextView view) {
        // The view's current text is the key, so a second call looks up the already translated
        // text.
        view.setText(translate(view.getText().toString()));
    }

    /** Gives the text the theme's primary colour, when the theme has one. */
    public void applyTextStyle(TextView view) {
        ApplicationTheme theme = getAgyliaApplication().loadTheme();
        if (theme != null && theme.hasPrimaryColor()) {
            view.setTextColor(ColorParser.INSTANCE.parseColor(theme.getPrimaryColor()));
        }
    }

    /** A status line under a title: translated and in the theme's colour. */
    public void attachSubtitle(TextView view) {
        translateTextView(view);
        applyTextStyle(view);
    }

    /** The screen's main button: the theme's colour while enabled, grey while not. */
    public void setActionButton(Button button) {
        ApplicationTheme theme = getAgyliaApplication().loadTheme();
        // DKGRAY stands in when the theme has no colour. A disabled button is LTGRAY whatever the
        // theme says.
        int color = theme != null && theme.hasPrimaryColor() ? ColorParser.INSTANCE.parseColor(theme.getPrimaryColor()) : Color.DKGRAY;
        // The enabled state is read only now, so call this again after setEnabled to recolour the
        // button.
        button.setBackgroundTintList(ColorStateList.valueOf(button.isEnabled() ? color : Color.LTGRAY));
        button.setText(translate(button.getText().toString()));
    }

    /** Makes the links in the text open when tapped. */
    public void setupLinkView(TextView view) {
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** The user may edit the profile when signed in. */
    public boolean isEditable() {
        return getAgyliaApplication().getUserProfileService().isSignedIn();
    }

    public String getLocale() {
        // The language of the first configured locale, e.g. "en" for en-GB.
        // Configuration.getLocales needs API 24.
        return getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    public boolean isRefreshRequired() {
        return refreshRequired;
    }

    public void setRefreshRequired(boolean refreshRequired) {
        this.refreshRequired = refreshRequired;
    }

    public boolean isRefreshPending() {
        return refreshPending;
    }

    public void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }
}
