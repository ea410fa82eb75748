package app.social;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TableLayout;

import androidx.appcompat.app.AlertDialog;

import app.adapter.FriendsAdapter;

import java.util.ArrayList;

/**
 * Click listener for a friend tag in the new-chat dialog. It holds that dialog's shared state and
 * passes each click to the fragment, which owns the selection logic.
 */
public final class PersonTagListener implements View.OnClickListener {
    public final MessagesFragment fragment;
    public final CheckBox groupBox;
    public final TableLayout friendsTable;
    public final ArrayList selectedIds;
    public final FriendsAdapter adapter;
    public final Button createButton;
    public final AlertDialog dialog;

    public PersonTagListener(MessagesFragment messagesFragment, CheckBox groupBox, TableLayout table, ArrayList selectedIds, FriendsAdapter adapter, Button button, AlertDialog alert) {
        this.fragment = messagesFragment;
        this.groupBox = groupBox;
        this.friendsTable = table;
        this.selectedIds = selectedIds;
        this.adapter = adapter;
        this.createButton = button;
        this.dialog = alert;
    }

    @Override
    public void onClick(View view) {
        // The static forwarder is needed because onPersonTagClicked is private to MessagesFragment.
        MessagesFragment.forwardTagClick(fragment, groupBox, friendsTable, selectedIds, adapter, createButton, dialog, view);
    }
}
