/*
 * Shows the user's chat conversations and starts new ones. onCreateView fills the list from a
 * cached JSON copy, and onResume, pull-to-refresh and each local "chat" broadcast fetch fresh data
 * that rewrites that cache. The new-chat dialog offers a table of friends from the cached friends
 * list plus a search list, and both feed one selected-id list. A single tap opens a private
 * thread, or with the group box checked, two or more picks enable group creation. Server replies
 * for threads and groups open ChatActivity, and every request is tagged with the fragment and
 * cancelled in onDestroy.
 */
package app.social;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.stfalcon.chatkit.dialogs.DialogsList;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.activity.ChatActivity;
import com.rentatec.xcglobesites.activity.ChatJoin;
import com.rentatec.xcglobesites.activity.MainActivity;
import com.rentatec.xcglobesites.activity.ShareImageActivity;
import com.rentatec.xcglobesites.app.FlySafeApp;
import app.adapter.FriendAdapter;
import app.adapter.FriendsAdapter;
import app.chat.FlySafeHelper;
import app.chat.LocationPrefs;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import app.model.ChatDialog;
import app.model.Friend;
import app.model.Person;
import app.util.Strings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessagesFragment extends Fragment  {

    /**
     * Preference key for the raw JSON of the last conversation list; written by onConvosLoaded and
     * read by loadCachedConvos.
     */
    public static String cacheKey = "pm_cache_v2";
    private View rootView;
    private Context context;
    /**
     * Filled from the cached friends JSON; it is the source of the dialog's friends table and is
     * handed to each search adapter.
     */
    private FriendAdapter friendsAdapter;
    private DialogsListAdapter<ChatDialog> dialogsAdapter;
    private SwipeRefreshLayout refreshLayout;
    private FlySafeApp app;
    private FloatingActionButton fab;
    private RequestQueue requestQueue;

    /**
     * Registered for local "chat" broadcasts in onCreateView and unregistered in onDestroy; every
     * broadcast reloads the list from the server.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadConversations();
        }
    };

    /**
     * Expects "id" and "name" in the reply; a missing key throws, is only logged, and no chat
     * opens.
     */
    private void onPrivateChatResponse(JSONObject response) {
        try {
            String dialogId = response.getString("id");
            String name = response.getString("name");
            openChat(dialogId, name);
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    private void onGroupCreatedResponse(JSONObject response) {
        try {
            String gid = response.getString("id");
            String name = response.getString("name");
            openChat(gid, name);
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    /**
     * Runs when the group box changes: the button shows only when the box is checked and at least
     * two friends are already picked, e.g. two picks then checking shows it, and unchecking hides
     * it again.
     */
    private static void updateCreateButton(final ArrayList selectedFriendIds, final Button createButton, CompoundButton buttonView, boolean isChecked) {

        int createButtonEnabled = View.GONE;
        if (isChecked && selectedFriendIds.size() > 1)
            createButtonEnabled = View.VISIBLE;
        createButton.setVisibility(createButtonEnabled);
    }

    /**
     * The parent's adapter is the current search adapter, so position indexes the latest results.
     * In group mode the person is toggled; otherwise the dialog closes and a private thread is
     * requested.
     */
    private void onChatItemPicked(CheckBox groupBox, TableLayout friendsTable, ArrayList selectedIds, FriendsAdapter adapter, Button createButton, AlertDialog dialog, AdapterView parent, View view, int position, long id) {
        FriendsAdapter listAdapter = (FriendsAdapter) parent.getAdapter();
        final Person person = listAdapter.getFriend(position);

        if (groupBox.isChecked()) {
            togglePerson(person.uid, friendsTable, selectedIds, adapter, createButton);
        } else {
            dialog.dismiss();
            try {
                openPrivateThread(person.uid);
            } catch (Exception e) {
                FlySafeHelper.logException(e);
            }
        }
    }

    /**
     * Keeps the dialog's scrolling parent from taking the gesture so the search list can scroll;
     * returning false lets the list handle the event itself.
     */
    private static boolean onFriendListTouch(View v, MotionEvent event) {

        v.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }

    /**
     * The dialog closes before the group request is sent; the server reply then opens the new
     * chat.
     */
    private void onCreateGroupClicked(AlertDialog dialog, ArrayList selectedFriendIds, View view) {
        dialog.dismiss();
        createGroup((String[]) selectedFriendIds.toArray(new String[selectedFriendIds.size()]));
    }

    /**
     * Friends-table cells carry the friend uid as their tag, set in showNewChatDialog.
     */
    private void onPersonTagClicked(CheckBox selectGroupToggle, TableLayout friendsTable, ArrayList selectedFriendIds, FriendsAdapter adapter, Button createButton, AlertDialog dialog, View view) {
        if (selectGroupToggle.isChecked()) {
            togglePerson((String) view.getTag(), friendsTable, selectedFriendIds, adapter, createButton);
        } else {
            dialog.dismiss();
            openPrivateThread(view.getTag().toString());
        }
    }

    /**
     * Image hook for the conversation list; the view is wrapped so the shared loader targets it
     * with the app-wide display options.
     */
    private static void loadImage(ImageView imageView, String url, Object payload) {
        FlySafeApp app = FlySafeApp.getInstance();
        ImageViewAware target = new ImageViewAware(imageView, false);
        app.imageLoader.displayImage(url, target, app.displayOptions);
    }

    private void onConvoClicked(ChatDialog conversation) {
        openChat(conversation.getId(), conversation.getName());
    }

    private void onRefresh() {
        loadConversations();
    }

    private void onFabClicked(View view) {
        showNewChatDialog();
    }

    /**
     * The list is rebuilt before the raw response is cached, so the next onCreateView can show it
     * before the network replies.
     */
    private void onConvosLoaded(JSONArray response) {
        refreshLayout.setRefreshing(false);
        showConvos(response);
        FlySafeHelper.savePrefString(getActivity(), cacheKey, response.toString());
    }

    private void onConvosError(VolleyError error) {
        refreshLayout.setRefreshing(false);
        FlySafeHelper.logException(error.fillInStackTrace());
    }

    /**
     * Results replace the adapter's data, then ids already picked are marked again so a new search
     * keeps earlier picks selected.
     */
    private static void populateFriendsAdapter(FriendsAdapter adapter, ArrayList selectedFriendIds, JSONArray response) {
        adapter.setFriendsJson(response);
        for (String id : (ArrayList<String>) selectedFriendIds)
            adapter.selectFriend(id);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds a fresh dialog on each call; selectedFriendIds is created here and shared by the
     * checkbox, both click listeners, the search callback and the create button.
     */
    private void showNewChatDialog() {
        ViewGroup vg = (ViewGroup) rootView.findViewById(R.id.root);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        final View dialogView = inflater.inflate(R.layout.dialog_new_chat, vg, false);
        final ArrayList selectedFriendIds = new ArrayList();
        final Button createButton = (Button) dialogView.findViewById(R.id.creategroup);
        // set action
        CheckBox selectGroupToggle = (CheckBox) dialogView.findViewById(R.id.groupchat);
        selectGroupToggle.setOnCheckedChangeListener((buttonView, isChecked) -> updateCreateButton(selectedFriendIds, createButton, buttonView, isChecked));

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setView(dialogView);
        alert.setTitle(R.string.newmessage);
        final AlertDialog dialog = alert.create();

        // The dialog is shown first and its table and list are filled in place afterwards.
        dialog.show();

        TableLayout friendsTable = (TableLayout) dialogView.findViewById(R.id.friends_table);

        final ListView users = (ListView) dialogView.findViewById(R.id.friends);


        // Starts empty and is filled only by searchPeople once the query reaches three characters.
        final FriendsAdapter adapter = new FriendsAdapter(friendsAdapter, new JSONArray());

        adapter.showingAll = false;
        adapter.hideAddButtons = true;
        adapter.showAddButtonsWhenNotFriend = true;
        // Hidden until the query is long enough; the text watcher below toggles it.
        users.setVisibility(View.GONE);
        users.setAdapter(adapter);
        users.setOnItemClickListener(new FriendPickListener(this, selectGroupToggle, friendsTable, selectedFriendIds, adapter, createButton, dialog));
        users.setOnTouchListener((v, event) -> onFriendListTouch(v, event));

        createButton.setOnClickListener(v -> onCreateGroupClicked(dialog, selectedFriendIds, v));

        int cellCount = 0;
        int columns = 3;

        TableRow row = null;

        for (int index = 0; index < friendsAdapter.getCount(); index++) {

            Friend friend = friendsAdapter.getFriend(index);
            // Friends with an empty app version and the user's own account are skipped, so neither
            // appears in the table nor counts toward cellCount.
            if (FlySafeHelper.isEmptyValue(friend.appVersion))
                continue;

            if (FlySafeHelper.getUid(getActivity()).equals(friend.uid))
                continue;

            // add row every 3 items
            if (cellCount++ % columns == 0) {
                // The test above uses the count before incrementing, so kept friends 0, 3 and 6
                // each start a row: seven friends give rows of 3, 3 and 1.
                row = (TableRow) inflater.inflate(R.layout.table_row, null);
                friendsTable.addView(row);
            }

            View friendView = inflater.inflate(R.layout.person, null);

            ImageView pic = (ImageView) friendView.findViewById(R.id.pic);
            ImageViewAware target = new ImageViewAware(pic, false);
            // Round avatar addressed by the friend's uid, with the current user id added as a
            // query value.
            app.imageLoader.displayImage("https://backend.example/image/circle/" + friend.uid + "/?__autologin=" + FlySafeHelper.getUserId(getContext()), target, app.displayOptions);

            TextView text = (TextView) friendView.findViewById(R.id.name);
            text.setText(friend.name);
            // row is set at this point, because the first friend kept (cellCount == 0) always
            // creates a row.
            row.addView(friendView);
            // togglePerson and onPersonTagClicked read this tag back as the uid.
            friendView.setTag(friend.uid);
            friendView.setOnClickListener(new PersonTagListener(this, selectGroupToggle, friendsTable, selectedFriendIds, adapter, createButton, dialog));
        }


        // pad the last row with empty cells
        if (cellCount > 0) {
            // Empty cells needed to fill the last row. For cellCount = 7 and columns = 3: 2 - (6 % 3)
            // = 2 fillers. For cellCount = 6: 2 - (5 % 3) = 0.
            int filler = (columns - 1) - (cellCount - 1) % columns;
            // Filler cells bring the last row up to the same count of cells as the full rows.
            for (int fillerIndex = filler; fillerIndex > 0; fillerIndex--) {
                if (row != null)
                    row.addView(inflater.inflate(R.layout.linear, null));
            }
        }

        ((EditText) dialogView.findViewById(R.id.query)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Three or more characters send a search on every change, each a separate request;
                // shorter text hides the list.
                if (s.length() > 2) {
                    searchPeople(adapter, selectedFriendIds, s.toString());
                    users.setVisibility(View.VISIBLE);
                } else
                    users.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * gid and gname identify the chat; the fragment's arguments are added after them, so a key of
     * the same name in the arguments replaces them.
     */
    private void openChat(String dialogId, String name) {
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("gid", dialogId);
        intent.putExtra("gname", name);

        Bundle args = getArguments();
        if (args != null) {
            intent.putExtras(getArguments());
        }
        startActivity(intent);

    }

    private void loadConversations() {

        // Both the success and error callbacks clear the spinner.
        refreshLayout.setRefreshing(true);

        final Request request = new JsonArrayRequest(
            Request.Method.GET,
            "https://backend.example/chat/convos/" + FlySafeHelper.getUserId(getActivity()),
            null,
            response -> onConvosLoaded(response),
            error -> onConvosError(error)
        );

        request.setTag(this);
        requestQueue.add(request);
    }

    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_dm, m);
        super.onCreateOptionsMenu(m, inflater);
    }


    // on CLick menu items
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.newconvo:
                showNewChatDialog();
                break;
            case R.id.archived:
                openArchived();
                break;




            case R.id.scanqr:
                openChatJoin();
                break;

        }
        return false; // hand off to othe listeners
    }

    private void openChatJoin() {

        Intent intent = new Intent(getActivity(), ChatJoin.class);
        startActivity(intent);
    }

    /**
     * The query is URI-encoded into the path; with no error listener, a failed search leaves the
     * previous results in place.
     */
    private void searchPeople(FriendsAdapter adapter, ArrayList selectedFriendIds, String query) {
        final Request request = new JsonArrayRequest(
            Request.Method.GET,
            "https://backend.example/chat/searchPeople/" + FlySafeHelper.getUserId(getActivity()) + "/" + Uri.encode(query),
            null,
            response -> populateFriendsAdapter(adapter, selectedFriendIds, response),
            null
        );
        request.setTag(this);
        requestQueue.add(request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle b) {

        rootView = inflater.inflate(R.layout.fragment_messages, parent, false);
        // context, app and requestQueue are stored before anything below runs, since
        // loadCachedFriends and the dialog code use them.
        context = getActivity();
        app = FlySafeApp.getInstance();
        requestQueue = FlySafeApp.getInstance().requestQueue;

        DialogsList dialogsList = (DialogsList) rootView.findViewById(R.id.dialogsList);
        // dialogsAdapter must exist before loadCachedConvos runs a few steps later.
        dialogsAdapter = new DialogsListAdapter((imageView, url, payload) -> loadImage(imageView, url, payload));
        dialogsAdapter.setOnDialogClickListener(convo -> onConvoClicked(convo));
        dialogsList.setAdapter(dialogsAdapter);

        getActivity().setTitle(R.string.privatemessages);
        FlySafeHelper.requireLogin(getActivity());

        // load list of conversations
        loadCachedConvos();

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(() -> onRefresh());

        setHasOptionsMenu(true);

        // When the host is not MainActivity the cast throws, the exception is logged, and the
        // screen runs without the floating button.
        try {
            fab = ((MainActivity) getActivity()).findViewById(R.id.fab);
            fab.setImageResource(R.drawable.ic_chat_bubble_white_24dp);
            fab.setOnClickListener(view -> onFabClicked(view));
            fab.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            FlySafeHelper.logMessage("[DM fragment] Not in main activity");
            FlySafeHelper.logException(e);
        }

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("chat"));

        // The dialog's friends table reads from this adapter, so it is filled from the cache
        // before the view is returned.
        friendsAdapter = new FriendAdapter(context);
        loadCachedFriends();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (requestQueue != null) {
            requestQueue.cancelAll(this);
        }
        // Pairs with the registration in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);


        // The button belongs to the activity, so it is hidden and its listener cleared when this
        // screen is destroyed.
        if (fab != null) {
            fab.setVisibility(View.GONE);
            fab.setOnClickListener(null);
        }
    }

    private void loadCachedFriends() {
        try {
            // The "[]" fallback gives an empty friend list when nothing is cached; unparsable JSON
            // is logged instead.
            JSONArray friends = new JSONArray(LocationPrefs.getPrefOr(context, "cache_friends_json_v1", "[]"));
            friendsAdapter.setFriends(friends);
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    private void loadCachedConvos() {
        try {
            // Same "[]" fallback; unparsable JSON is logged and the list stays as it was.
            JSONArray convos = new JSONArray(FlySafeHelper.getPrefString(getActivity(), cacheKey, "[]"));
            showConvos(convos);
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    private void openArchived() {


        // A host that is not MainActivity makes the cast throw, and the exception is logged.
        try {
            ((MainActivity)getActivity()).navigateTo(PrivateMessagesFragment.class);

        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    /**
     * Static entry point so FriendPickListener can reach the private onChatItemPicked.
     */
    public static void forwardItemClick(final MessagesFragment fragment, CheckBox groupBox, TableLayout friendsTable, ArrayList selectedIds, FriendsAdapter adapter, Button createButton, AlertDialog dialog, AdapterView parent, View view, int position, long id) {
        fragment.onChatItemPicked(groupBox, friendsTable, selectedIds, adapter, createButton, dialog, parent, view, position, id);
    }

    /**
     * Counterpart for friends-table cells, forwarding to the private onPersonTagClicked.
     */
    public static void forwardTagClick(final MessagesFragment fragment, CheckBox selectGroupToggle, TableLayout friendsTable, ArrayList selectedFriendIds, FriendsAdapter adapter, Button createButton, AlertDialog dialog, View view) {
        fragment.onPersonTagClicked(selectGroupToggle, friendsTable, selectedFriendIds, adapter, createButton, dialog, view);
    }


    /**
     * Asks the server for the thread between the current user and clickedUserId; errors are only
     * logged.
     */
    private void openPrivateThread(String clickedUserId) {
        final Request request = new JsonObjectRequest(
            Request.Method.GET,
            "https://backend.example/chat/getPMthread/" + FlySafeHelper.getUserId(getActivity()) + "/" + clickedUserId,
            null,
            response -> onPrivateChatResponse(response),
            error -> FlySafeHelper.logException(error));

        request.setTag(this);
        requestQueue.add(request);

    }

    private void createGroup(String[] ids) {
        // The ids become one comma-separated path segment, e.g. {"12","34"} becomes "12,34".
        String joinedIds = Strings.join(ids, ",");
        final Request request = new JsonObjectRequest(
            Request.Method.GET,
            "https://backend.example/chat/newGroup/" + FlySafeHelper.getUserId(getActivity()) + "/" + joinedIds,
            null,
            response -> onGroupCreatedResponse(response),
            null);


        request.setTag(this);

        requestQueue.add(request);

    }



    /**
     * Clears and then re-adds every conversation; a malformed entry throws, is logged, and the
     * items added before it remain in the adapter.
     */
    public void showConvos(JSONArray convos) {
        try {
            dialogsAdapter.clear();
            for (int i = 0; i < convos.length(); i++) {
                dialogsAdapter.addItem(new ChatDialog(convos.getJSONObject(i)));
            }

            dialogsAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    /**
     * Add or remove a friend from list of selected friends
     *
     * @param uid id of the person to add or remove
     * @param friendsTable table view, that has all friends tagged
     */
    public void togglePerson(final String uid, final TableLayout friendsTable, ArrayList selectedFriendIds, FriendsAdapter adapter, final View createButton) {

        // cannot add the owner of the account to new chat
        if (FlySafeHelper.getUid(getActivity()).equals(uid))
            return;

        // found is read before the change and also decides the tick icon below: a person who was
        // selected is removed and the icon hidden. After the change, two or more picks show the
        // create button and fewer hide it.
        boolean found = selectedFriendIds.contains(uid);
        if (found) {
            selectedFriendIds.remove(uid);
            adapter.deselectFriend(uid);
        } else {
            selectedFriendIds.add(uid);
            adapter.selectFriend(uid);
        }

        // update create group button
        if (selectedFriendIds.size() > 1) {
            createButton.setVisibility(View.VISIBLE);

        } else
            createButton.setVisibility(View.GONE);

        adapter.notifyDataSetChanged();

        // find and check also in tag cloud

        for (int rowIndex = 0; rowIndex < friendsTable.getChildCount(); rowIndex++) {
            // Each table child is cast to TableRow; the cell whose tag equals uid gets its tick
            // icon switched.
            ViewGroup row = (TableRow) friendsTable.getChildAt(rowIndex);
            for (int personIndex = 0; personIndex < row.getChildCount(); personIndex++) {
                View person = row.getChildAt(personIndex);
                String selectedPersonUid = (String) person.getTag();
                if (selectedPersonUid != null && selectedPersonUid.equals(uid)) {
                    ImageView icon = (ImageView) person.findViewById(androidx.appcompat.R.id.checked);
                    if (found)
                        icon.setVisibility(View.GONE);
                    else
                        icon.setVisibility(View.VISIBLE);
                    // Stops at the first matching cell.
                    return;
                }
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches each time the screen returns, replacing the cached list shown in onCreateView.
        loadConversations();

    }

    @Override
    public void onPause() {
        super.onPause();

        Activity activity = getActivity();
        // When the screen is hosted by the share-image activity, leaving it closes that activity.
        if (activity instanceof ShareImageActivity) {
            activity.finish();
        }
    }


}
