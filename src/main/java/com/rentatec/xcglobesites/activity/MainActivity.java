/*
 * Hosts the signed-in app: a navigation drawer whose items swap fragments into R.id.flContent,
 * plus deep links and a stop action arriving as intents. onCreate builds the drawer, the header
 * and the first screen. selectItem maps a drawer id to a fragment class and show performs the
 * transaction, while navigateTo lets fragments open further screens on the back stack. The chat
 * badge on the drawer toggle follows the "unread" preference; it is refreshed on resume and on
 * each local "chat" broadcast, which is only received between onResume and onPause.
 */
package com.rentatec.xcglobesites.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.app.FlySafeApp;
import com.rentatec.xcglobesites.util.maps.TrackingService;

import app.chat.FlySafeHelper;
import app.chat.SmsHelper;
import app.notify.BadgeDrawerToggle;
import app.social.DailyFlightsFragment;
import app.social.FlightsListFragment;
import app.social.FriendsFragment;
import app.social.HelpFragment;
import app.social.MapTrackFragment;
import app.social.MessagesFragment;
import app.social.ProfileFragment;
import app.social.UploadFragment;

/**
 * The launcher: a drawer whose items open the app's screens in R.id.flContent. The chosen item is
 * kept under "current_nav_item" and opened again on the next start.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String HELP_URL = "https://app.example/help/";
    /**
     * Request code of the profile photo pick, forwarded to the shown fragment in onActivityResult.
     */
    private static final int REQUEST_PHOTO = 7425;
    /**
     * Request code of pickContact; the same number is forwarded to the shown fragment.
     */
    private static final int REQUEST_CONTACT = 41234;

    private DrawerLayout drawer;
    private NavigationView navigationView;
    /**
     * Drawer toggle that also draws the unread-chat badge; it stays null when onCreate returned
     * early.
     */
    private BadgeDrawerToggle toggle;

    // ChatNotifications sends "chat" with the unread count saved under "unread".
    private final BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBadge();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlySafeHelper.requireLogin(this);
        // If requireLogin finished the activity, the layout, drawer and fields are never set up,
        // so the rest of onCreate must not run.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout);
        toggle = new BadgeDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        setupProfileHeader();

        // Only on first creation: after recreation the fragment manager restores the shown
        // fragment itself. A stored id that is no longer in the menu falls back to the map.
        if (savedInstanceState == null) {
            int item = FlySafeHelper.getPrefInt(this, "current_nav_item", R.id.nav_map);
            selectItem(navigationView.getMenu().findItem(item) != null ? item : R.id.nav_map);
        }
        // The launching intent may carry a deep link or the stop action; it is handled after the
        // first screen is in place.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if ("stopRecording".equals(intent.getAction())) {
            TrackingService service = TrackingService.getInstance();
            // When getInstance returns null, nothing is stopped.
            if (service != null) {
                service.stopSelf();
            }
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                && intent.getData().toString().contains("/friends/locate/")) {
            // .../friends/locate/<uid>: that friend's last location on the map
            Intent map = new Intent(this, FriendMapActivity.class);
            // For ".../friends/locate/123/map" the first split leaves "123/map" and the second
            // keeps "123".
            map.putExtra("uid", intent.getData().toString().split("/friends/locate/")[1].split("/")[0]);
            startActivity(map);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After an early return in onCreate the toggle is null, so neither the receiver nor the
        // badge is set up.
        if (isFinishing()) {
            return;
        }
        // Registered here and removed in onPause, so the badge only listens while the activity is
        // in front; the updateBadge call picks up changes made while paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(chatReceiver, new IntentFilter("chat"));
        updateBadge();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReceiver);
        super.onPause();
    }

    private void updateBadge() {
        // Example: unread 3 shows the badge with "3"; 0 hides it, though the text is still set.
        int unread = FlySafeHelper.getPrefInt(this, "unread", 0);
        toggle.setBadgeVisible(unread > 0);
        toggle.setBadgeText(String.valueOf(unread));
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        drawer.closeDrawer(GravityCompat.START);
        // The returned value tells NavigationView whether to show the item as selected.
        return selectItem(item.getItemId());
    }

    private boolean selectItem(int id) {
        // Logout is left to the app object; finishing here keeps this screen from staying behind
        // it.
        if (id == R.id.nav_logout) {
            FlySafeApp.getInstance().logoutAndShowLogin();
            finish();
            return true;
        }
        if (id == R.id.nav_explore) {
            startActivity(new Intent(this, ExploreActivity.class));
            // Explore is its own activity. Returning false leaves the drawer's checked item on the
            // current screen, and nothing is saved.
            return false;
        }
        Class<? extends Fragment> fragmentClass = MapTrackFragment.class;
        Bundle args = null;
        if (id == R.id.nav_daily) {
            fragmentClass = DailyFlightsFragment.class;
        } else if (id == R.id.nav_flights) {
            fragmentClass = FlightsListFragment.class;
        } else if (id == R.id.nav_friends) {
            fragmentClass = FriendsFragment.class;
        } else if (id == R.id.nav_messages) {
            fragmentClass = MessagesFragment.class;
        } else if (id == R.id.nav_upload) {
            fragmentClass = UploadFragment.class;
        } else if (id == R.id.nav_profile) {
            fragmentClass = ProfileFragment.class;
        } else if (id == R.id.nav_help) {
            fragmentClass = HelpFragment.class;
            args = new Bundle();
            args.putString("url", HELP_URL);
        } else {
            // Any other id, nav_map included, shows the map and is saved as nav_map, so the stored
            // value is always a screen this method can reopen.
            id = R.id.nav_map;
        }
        FlySafeHelper.savePrefInt(this, "current_nav_item", id);
        navigationView.setCheckedItem(id);
        // Drawer screens replace the content without a back-stack entry, unlike screens opened
        // through navigateTo.
        show(fragmentClass, args, false);
        return true;
    }

    public void navigateTo(Class<? extends Fragment> fragmentClass) {
        navigateToWithArgs(fragmentClass, null);
    }

    /**
     * Used by fragments to open a further screen; the entry goes on the back stack, so Back
     * returns to the screen that opened it.
     */
    public void navigateToWithArgs(Class<? extends Fragment> fragmentClass, Bundle args) {
        show(fragmentClass, args, true);
    }

    // The FAB is hidden on every change of screen; the fragments that use it show it again.
    private void show(Class<? extends Fragment> fragmentClass, Bundle args, boolean addToBackStack) {
        try {
            // newInstance needs a public no-argument constructor. Any failure, the transaction
            // included, is logged and leaves the current screen in place.
            Fragment fragment = fragmentClass.newInstance();
            fragment.setArguments(args);
            findViewById(R.id.fab).setVisibility(View.GONE);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    public void setupProfileHeader() {
        View header = navigationView.getHeaderView(0);
        ((TextView) header.findViewById(R.id.nav_name)).setText(FlySafeHelper.getName(this));
        ((TextView) header.findViewById(R.id.nav_email)).setText(FlySafeHelper.getEmail(this));
        FlySafeApp app = FlySafeApp.getInstance();
        // The picture URL carries the uid in its path and the user id as the __autologin
        // parameter.
        app.imageLoader.displayImage("https://skytrack.example/image/circle/" + FlySafeHelper.getUid(this) + "/?__autologin=" + FlySafeHelper.getUserId(this),
                (ImageView) header.findViewById(R.id.nav_pic), app.pilotDisplayOptions);
        checkSuperUser();
    }

    // Moderators and admins (user attributes "moderator", "admin") are marked in the drawer header.
    public void checkSuperUser() {
        // Each attribute's value is compared with "1"; either one being "1" shows the marker,
        // anything else hides it.
        boolean superUser = FlySafeHelper.getUserAttr(this, "moderator").equals("1") || FlySafeHelper.getUserAttr(this, "admin").equals("1");
        navigationView.getHeaderView(0).findViewById(R.id.nav_superuser).setVisibility(superUser ? View.VISIBLE : View.GONE);
    }

    // Invites a friend: the picked contact gets the invitation by SMS (SmsHelper handles 41234).
    public void pickContact() {
        // The static fields are set before the pick, so the result handling in SmsHelper finds the
        // invitation text and code.
        SmsHelper.smsText = getString(R.string.invite_sms);
        // no friend's code: the picked number is not kept as a friend's phone
        SmsHelper.siteCode = "invite";
        // Started from the activity, so the result comes back to onActivityResult below with code
        // 41234 and goes on to the shown fragment.
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), REQUEST_CONTACT);
    }

    // Requests started by this activity for a fragment (profile photo, contact pick) go to the shown fragment.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flContent);
        // Only these two codes are forwarded. The receiver is whatever fragment is in flContent
        // when the result arrives.
        if (fragment != null && (requestCode == REQUEST_PHOTO || requestCode == REQUEST_CONTACT)) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; otherwise Back pops a navigateTo entry or leaves the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
