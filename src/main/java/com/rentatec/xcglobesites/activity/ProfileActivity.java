package com.rentatec.xcglobesites.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rentatec.xcglobesites.R;

import app.adapter.FriendAdapter;

import app.social.ProfileFragment;

import app.chat.FlySafeHelper;
import app.chat.LocationPrefs;

import org.json.JSONArray;
import com.rentatec.xcglobesites.app.FlySafeApp;

/**
 * Hosts a profile fragment and an add-friend button. The button is hidden when the shown uid is
 * already in the cached friend list.
 */
public class ProfileActivity extends AppCompatActivity {

    private String friendUid;
    private FriendAdapter friendStore;
    private FloatingActionButton addFriendButton;

    /**
     * Errors are only logged, so the button stays visible and the user can tap again.
     */
    private void addFriend(String uid) {
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET,
                "https://app.example/mobile/addFriend/" + FlySafeHelper.getUserId(this) + "/" + uid, null,
                this::onAddFriendResponse,
                ProfileActivity::onAddFriendError);

        FlySafeApp.getInstance().requestQueue.add(request);
    }

    private void loadFriends() {
        JsonArrayRequest friendReq = new JsonArrayRequest(Request.Method.GET,
                "https://app.example/mobile/friends/" + FlySafeHelper.getUserId(this), null,
                this::cacheFriends, ProfileActivity::onFriendsError);

        FlySafeApp.getInstance().requestQueue.add(friendReq);
    }

    /**
     * The response body is not read. Any success hides the button and refetches the friend list
     * into the cache.
     */
    private void onAddFriendResponse(JSONArray response) {

        addFriendButton.setVisibility(View.GONE);
        loadFriends();
    }

    private static void onAddFriendError(VolleyError error) {
        FlySafeHelper.logException(error);
    }

    /**
     * This only writes the preference. friendStore is not updated here, and the new list is read
     * back only by loadCachedFriends on a later start.
     */
    private void cacheFriends(JSONArray response) {
        LocationPrefs.putPref(getApplicationContext(), "cache_friends_json_v1", response.toString());
    }

    private static void onFriendsError(VolleyError error) {
        FlySafeHelper.logException(error.fillInStackTrace());
    }

    private void onAddFriendClicked(View view) {
        addFriend(friendUid);
    }

    /**
     * load last cached friend list at startup (if any)
     */
    private void loadCachedFriends() {
        try {
            // The key must match the one in cacheFriends. "[]" gives an empty list before anything
            // is cached. A parse failure is logged and leaves friendStore unchanged.
            JSONArray friends = new JSONArray(LocationPrefs.getPrefOr(this,
                    "cache_friends_json_v1", "[]"));
            friendStore.setFriends(friends);
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    // The photo ProfileFragment has picked (request 7425, started on this activity) goes to the fragment.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getSupportFragmentManager().findFragmentById(R.id.flContent).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Bundle args = getIntent().getExtras();
        addFriendButton = (FloatingActionButton) findViewById(R.id.addfriend);
        addFriendButton.setOnClickListener(this::onAddFriendClicked);

        Fragment fragment = new ProfileFragment();
        fragment.setArguments(args);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flContent, fragment)
                .commit();

        friendStore = new FriendAdapter(this);
        // This must run before the hasFriend check below, or the button would show for existing
        // friends.
        loadCachedFriends();

        // Without a uid, friendUid stays null and the button keeps its layout visibility.
        if (args != null && args.containsKey("uid")) {
            friendUid = args.getString("uid");
            addFriendButton.setVisibility(friendStore.hasFriend(friendUid)? View.GONE: View.VISIBLE);
        }
    }
}
