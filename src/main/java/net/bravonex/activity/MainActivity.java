/*
 * Hosts the home and history fragments and replaces the history with search results when a query
 * is submitted. The sign-up and sign-in forms open through the base class's replaceFragment, one
 * back-stack entry each. Choosing a video starts and binds the floating player service, and
 * binding hands the service a reference to this activity. onDestroy releases the binding and
 * clears the overlay-permission singleton. The intro screen is launched once, gated by a flag in
 * this activity's own preferences.
 */
package net.bravonex.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;

import net.bravonex.R;
import net.bravonex.fragment.HistoryFragmentListener;
import net.bravonex.fragment.HomeFragment;
import net.bravonex.fragment.HomeFragmentListener;
import net.bravonex.fragment.SearchFragment;
import net.bravonex.fragment.SignInFragment;
import net.bravonex.fragment.SignInFragmentListener;
import net.bravonex.fragment.SignUpFragment;
import net.bravonex.fragment.SignUpFragmentListener;
import net.bravonex.history.HistoryFragment;
import net.bravonex.model.Video;
import net.bravonex.service.ForegroundPlayerService;
import net.bravonex.util.OverlayPermission;
import net.bravonex.util.VideoIdStore;

/**
 * Main screen: home (sign-up / sign-in) above the played-video history, which a search from the
 * action bar replaces with its results. Videos play in the floating ForegroundPlayerService.
 */
public class MainActivity extends BaseActivity implements HomeFragmentListener,
        SignInFragmentListener, SignUpFragmentListener, HistoryFragmentListener {

    // the floating player expands it from its search button
    public SearchView searchView;
    /**
     * Created on the first submitted query and reused for every later one.
     */
    private SearchFragment searchFragment;
    /**
     * True only while bindService has reported success. It guards unbindService, which throws
     * IllegalArgumentException for a connection that is not bound.
     */
    private boolean playerBound = false;

    /**
     * On connect, it gives the service a direct pointer back to this activity. A disconnect does
     * nothing here.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ((ForegroundPlayerService.LocalBinder) binder).getService().mainActivity = MainActivity.this;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreation(Bundle savedInstanceState, boolean refreshed) {
        setContentView(R.layout.activity_main);
        setOverrideBack(true);

        // Also creates the VideoIdStore singleton that the history reads
        OverlayPermission.getInstance(this).showPermissionDialog();

        if (!refreshed) {
            getFragmentManager().beginTransaction()
                    .add(R.id.home_container, new HomeFragment())
                    .add(R.id.content_container, new HistoryFragment())
                    .commit();

            // getPreferences is a private file named after this activity class, separate from the
            // file SharedPreferencesUtil keeps.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (!prefs.getBoolean("introShown", false)) {
                // The flag is written before the intro starts, so it shows once even if the user
                // leaves it early. apply writes to disk asynchronously.
                prefs.edit().putBoolean("introShown", true).apply();
                startActivity(new Intent(this, BravonexIntro.class));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // searchView stays null until the options menu has been created.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (searchFragment == null) {
                    searchFragment = new SearchFragment();
                }
                // Repeated queries reuse the attached fragment instead of committing another
                // replace.
                if (!searchFragment.isAdded()) {
                    getFragmentManager().beginTransaction()
                            .replace(R.id.content_container, searchFragment)
                            .commit();
                }
                searchFragment.clearSearchRunning();
                searchFragment.search(query);
                // Returning true marks the submit as handled, so SearchView does not run its own
                // default search action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to SearchView's default handling, so nothing
                // searches while the user types.
                return false;
            }
        });
        return true;
    }

    @Override
    public void signUpPressed() {
        replaceFragment(SignUpFragment.load(), "signUp", true);
    }

    @Override
    public void signInPressed() {
        replaceFragment(SignInFragment.load(), "signIn", true);
    }

    /**
     * The sign-in form's link goes through signUpPressed, so sign-up is pushed on top of sign-in
     * and the back stack holds two entries.
     */
    @Override
    public void btnSignUpPressed() {
        signUpPressed();
    }

    /**
     * Without overlay permission, it only shows the dialog and returns, so the video is neither
     * recorded nor played. With permission, it records the id in the history store, starts the
     * service and binds to it.
     */
    public void playVideo(Video video) {
        OverlayPermission overlayPermission = OverlayPermission.getInstance(this);
        if (!overlayPermission.hasOverlayPermission()) {
            overlayPermission.showPermissionDialog();
            return;
        }
        VideoIdStore.getInstance(this).addVideoId(video.id);

        Intent intent = new Intent(this, ForegroundPlayerService.class).putExtra("parcelable", video);
        // Starting the service before binding keeps it running after unbind. A service that is
        // only bound stops when its last client unbinds.
        startService(intent);
        playerBound = bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }

    /**
     * Safe to call repeatedly, because the flag makes every call after the first a no-op until the
     * next bind.
     */
    public void unbindPlayerService() {
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        unbindPlayerService();
        // the permission singleton holds this activity
        OverlayPermission.clearInstance();
        super.onDestroy();
    }
}
