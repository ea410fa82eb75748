/*
 * Hosts one friend map fragment, chosen by whether the launch extras contain a "multi" key; the
 * key's value is ignored. All extras are passed to the fragment as its arguments, and the activity
 * closes if there are none.
 */
package com.rentatec.xcglobesites.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.rentatec.xcglobesites.R;

import app.social.FriendMapFragment;
import app.social.MultiFriendMapFragment;

public class FriendMapActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_fragment);
        Intent myIntent = getIntent();
        if (myIntent == null) {
            finish();
            return;
        }
        Bundle args = myIntent.getExtras();
        if (args == null) {
            finish();
            return;
        }
        Fragment fragment;
        if (args.containsKey("multi"))
            fragment = new MultiFriendMapFragment();
        else fragment = new FriendMapFragment();
        // Passes the whole extras bundle as the fragment's arguments, including "multi" when it is
        // present.
        fragment.setArguments(getIntent().getExtras());
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace swaps out whatever fragment is already in flContent, so a recreated activity
        // does not stack a second map on top.
        fragmentTransaction.replace(R.id.flContent, fragment).commit();
    }
}
