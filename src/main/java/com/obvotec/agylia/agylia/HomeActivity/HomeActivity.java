package com.obvotec.agylia.agylia.HomeActivity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.obvotec.agylia.agylia.BaseActivity;
import com.obvotec.agylia.agylia.Data.Application.ApplicationConfig;
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem;
import com.obvotec.agylia.agylia.Data.User.UserProfile;
import com.obvotec.agylia.agylia.HomeActivity.HomeFragment.HomeViewFragment;
import com.obvotec.agylia.agylia.HomeActivity.Tiles.TileFragment;
import com.obvotec.agylia.agylia.LoginFlow.Register.ProfileField;
import com.obvotec.agylia.agylia.R;
import com.obvotec.agylia.agylia.ResourceIds;

import app.catalogue.CatalogueService;
import app.home.HomeActivityController;
import app.profile.FieldListAdapter;
import app.profile.ProfileFieldAdapter;
import kotlin.Unit;

/**
 * The home screen: one navigation host with the app's graph (home tiles first), the controller
 * that opens catalogue items and action URIs, and the state the home screens share.
 */
public class HomeActivity extends BaseActivity {
    /**
     * Intent extras: the key of a tapped notification and the ref of a catalogue item to open.
     */
    public static final String CONTENT_REF = "CONTENT_REF";
    public static final String PRIMARY_KEY = "PRIMARY_KEY";

    private HomeActivityController homeActivityController;
    // the home rows and the home tiles reload when next shown
    private boolean reloadNeeded;
    private boolean needsTileRefresh;
    // while set, the action bar's up arrow goes back in the navigation graph
    private boolean navConFlag;
    // the postcode field being edited, handed over by the profile and registration forms
    private RecyclerView.ViewHolder activeHolder;
    private ProfileField activeField;
    private TextInputEditText itemView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        homeActivityController = new HomeActivityController(this);
        setContentView(R.layout.activity_home);
        // Only on a fresh start. After recreation this work is already done, and the same intent
        // would open the notification again.
        if (savedInstanceState == null) {
            homeActivityController.refreshUserProfile(getLoginController(), Unit.INSTANCE);
            openNotification();
        }
    }

    /** A notification tap arrives with the note's key and maybe a catalogue item: both are opened. */
    private void openNotification() {
        String primaryKey = getIntent().getStringExtra(PRIMARY_KEY);
        if (primaryKey == null) {
            return;
        }
        // The notification list opens first. An item is opened after it only when the ref is
        // present and found in the catalogue.
        navController().navigate(R.id.notificationFragment);
        String contentRef = getIntent().getStringExtra(CONTENT_REF);
        CatalogueItem item = contentRef == null ? null : getAgyliaApplication().getCatalogueService().getItem(contentRef);
        if (item != null) {
            // once the navigation host's views are made
            getWindow().getDecorView().post(() -> homeActivityController.openCatalogueItem(item, true));
        }
    }

    /** Another screen of the app (the storage screen) hands over a catalogue item to open here. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // No ref, or a ref not in the catalogue, is ignored and the current screen stays.
        String contentRef = intent.getStringExtra(CONTENT_REF);
        CatalogueItem item = contentRef == null ? null : getAgyliaApplication().getCatalogueService().getItem(contentRef);
        if (item != null) {
            homeActivityController.openCatalogueItem(item, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each of these three items returns true as handled; any other id goes to the superclass.
        if (id == R.id.menuLibrary) {
            navController().navigate(ResourceIds.libraryTab);
        } else if (id == R.id.menuSearch) {
            navController().navigate(R.id.searchFragment);
        } else if (id == R.id.menuNotifications) {
            navController().navigate(R.id.notificationFragment);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // navigateUp is tried only while navConFlag is set. When the flag is clear, or the graph
        // has nothing to go up to, the activity's default up handling runs.
        if (navConFlag && navController().navigateUp()) {
            return true;
        }
        return super.onSupportNavigateUp();
    }

    public HomeActivityController getHomeActivityController() {
        return homeActivityController;
    }

    public DrawerLayout getDrawer() {
        // Looked up on each call, so this is null when the layout has no drawerLayout.
        return findViewById(R.id.drawerLayout);
    }

    /** Shows or hides the loading view over the screens. */
    public void setBusy(boolean busy) {
        findViewById(ResourceIds.loadingView).setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    @Override
    public void applyUserProfile(UserProfile profile, BaseActivity activity) {
        super.applyUserProfile(profile, activity);
        // A redraw only: reloading the list here would ask for the profile again, and that answer
        // comes back to this method.
        redrawShownHome(false);
    }

    /**
     * Back to the home tiles, drawn again for the user now signed in or out. The sign-in and the
     * sign-out wipe the stored data, so the configuration and the user's catalogue are loaded
     * again as on a start, and then the user's profile is refreshed.
     */
    @Override
    public void reloadMainScreen() {
        // The flags are set first, so screens that are not on show reload when they come back.
        refreshHome();
        // popBackStack returns false when nothing was popped, either because the tiles are already
        // on top or because they are not on the stack. The screen on show is then redrawn where it
        // is.
        if (!navController().popBackStack(R.id.homefragment, false)) {
            redrawShownHome(true);
        }
        CatalogueService catalogueService = getAgyliaApplication().getCatalogueService();
        // refresh runs only after a successful synchronise; on failure the screens keep what they
        // show. Once refresh answers, the profile refresh and the redraw run whatever it reports.
        catalogueService.synchronise(success -> {
            if (success) {
                catalogueService.refresh(wasSuccessful -> {
                    homeActivityController.refreshUserProfile(getLoginController(), Unit.INSTANCE);
                    refreshHome();
                    redrawShownHome(true);
                });
            }
        });
    }

    // the home screen on show draws itself again (its header shows who is signed in); the home
    // list reloads only when asked, as its reload asks for the profile again, which comes back here
    private void redrawShownHome(boolean reloadList) {
        // The screen is the nav host's primary fragment. A fragment whose view is gone is left
        // alone.
        Fragment host = getSupportFragmentManager().findFragmentById(ResourceIds.navHostFragment);
        Fragment shown = host == null ? null : host.getChildFragmentManager().getPrimaryNavigationFragment();
        if (shown instanceof TileFragment && shown.getView() != null) {
            ((TileFragment) shown).refreshTiles();
        } else if (shown instanceof HomeViewFragment && shown.getView() != null) {
            if (reloadList) {
                ((HomeViewFragment) shown).reload();
            } else {
                ((HomeViewFragment) shown).notifyAdapterChanged();
            }
        }
    }

    /** A home without tiles shows the configuration's focused course, when it names one (else the library). */
    public boolean showsFocusedCourse() {
        // No configuration means no focused course. With a tiles tab there is none either.
        return getAgyliaApplication().loadConfig() != null && !hasHomeTab() && homeActivityController.findFocusEntry() != null;
    }

    /** The home has a tiles tab when the configuration names tiles. */
    public boolean hasHomeTab() {
        ApplicationConfig config = getAgyliaApplication().loadConfig();
        // No configuration, no tiles list or an empty one all mean there is no tiles tab.
        return config != null && config.getTiles() != null && !config.getTiles().isEmpty();
    }

    public boolean needsTileRefresh() {
        return needsTileRefresh;
    }

    public void setNeedsTileRefresh(boolean needsTileRefresh) {
        this.needsTileRefresh = needsTileRefresh;
    }

    public boolean isReloadNeeded() {
        return reloadNeeded;
    }

    public void setReloadNeeded(boolean reloadNeeded) {
        this.reloadNeeded = reloadNeeded;
    }

    public void setNavConFlag(boolean navConFlag) {
        this.navConFlag = navConFlag;
    }

    /**
     * Fetches the user's catalogue again after a change on the server (an enrolment, a task
     * submission, a profile edit); the home screens reload it when next shown.
     */
    public void refreshCatalogue() {
        // refreshHome runs whatever the outcome, so the screens reload even after a failed fetch.
        getAgyliaApplication().getCatalogueService().refresh(new CatalogueService.RefreshCallback() {
            @Override
            public void onComplete(boolean wasSuccessful) {
                refreshHome();
            }
        });
    }

    /** The home rows and tiles reload when next shown. */
    public void refreshHome() {
        // Only sets flags. The screens read them through isReloadNeeded and needsTileRefresh when
        // next shown.
        reloadNeeded = true;
        needsTileRefresh = true;
    }

    /** A comment is on its way: the keyboard it was typed with goes away. */
    public void onSubmitStarted() {
        View focus = getCurrentFocus();
        // With no focused view there is no keyboard to hide.
        if (focus != null) {
            hideSoftKeyboard(focus);
        }
    }

    /**
     * The holder, field and edit text are set by the form before openPostcodeDialog runs, and all
     * three must describe the same field.
     */
    public void setActiveHolder(RecyclerView.ViewHolder activeHolder) {
        this.activeHolder = activeHolder;
    }

    public void setActiveField(ProfileField activeField) {
        this.activeField = activeField;
    }

    public void setItemView(TextInputEditText itemView) {
        this.itemView = itemView;
    }

    /** Opens the postcode picker of the form whose postcode field was tapped. */
    public void openPostcodeDialog() {
        // A ProfileViewHolder gets the postcode dialog and a FieldViewHolder the map dialog. A
        // null holder, or any other kind, does nothing.
        if (activeHolder instanceof ProfileFieldAdapter.ProfileViewHolder) {
            ((ProfileFieldAdapter.ProfileViewHolder) activeHolder).showPostcodeDialog(activeField, itemView);
        } else if (activeHolder instanceof FieldListAdapter.FieldViewHolder) {
            ((FieldListAdapter.FieldViewHolder) activeHolder).showMapDialog(activeField, itemView);
        }
    }

    /** The device's last known position, or null when there is none or it may not be read. */
    public Location getCurrentLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only enabled providers, in the order the manager lists them; the first one with a
            // fix wins, however old it is. Without location permission a SecurityException is
            // thrown, and null is returned.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return null;
    }
}
