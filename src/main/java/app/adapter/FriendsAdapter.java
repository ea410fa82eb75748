/*
 * Lists people as rows with a circular picture, a name and a selection indicator, and can filter
 * them by name. Two lists are kept. filteredFriends is the source the filter searches and the list
 * that select and deselect change. friends is what is shown while showingAll is true, and it is
 * replaced whenever the filter publishes. The add button on a row sends an add-friend request;
 * either outcome reloads the friend list from the server, hands it to the parent adapter and
 * caches the JSON in preferences.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.rentatec.xcglobesites.R;

import java.util.ArrayList;

import app.chat.FlySafeHelper;
import app.chat.LocationPrefs;
import app.model.Person;

import org.json.JSONArray;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.rentatec.xcglobesites.app.FlySafeApp;

public class FriendsAdapter extends BaseAdapter implements Filterable {
    private Context context;
    /**
     * Rows shown while showingAll is true; the filter assigns its result list here.
     */
    private ArrayList friends = new ArrayList();
    private FriendFilter filter;
    public boolean showingAll = true; // These can be used to control whether it's showing filtered results or all friends.

    /**
     * Source list for filtering and for select and deselect, and the rows shown while showingAll
     * is false.
     */
    private ArrayList filteredFriends = new ArrayList();
    private ImageLoader imageLoader;
    public boolean hideAddButtons = false;
    public boolean showAddButtonsWhenNotFriend = false; // when listing friends, if false hide all add buttons
    private DisplayImageOptions displayOptions;

    /**
     * Set only by the two-argument constructor. It supplies the context, answers hasFriend for add
     * buttons and receives reloaded friend JSON.
     */
    public FriendAdapter parent;

    private class FriendFilter extends Filter {

        /**
         * Runs on the Filter's worker thread and reads filteredFriends there. Matching is a
         * case-insensitive substring test on name, so the constraint "AN" keeps any name
         * containing "an", "An" or "AN".
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            //if constraint is empty return the original names
            if(constraint == null || constraint.length() <= 0) {
                // An empty or null constraint returns the filteredFriends list object itself, not
                // a copy, so after publishing, friends and filteredFriends share one list.
                filterResults.values = filteredFriends;
                filterResults.count = filteredFriends.size();
                return filterResults;
            }

            ArrayList filtered = new ArrayList();
            for(int i=0; i<filteredFriends.size(); i++) {
                Person person = (Person) filteredFriends.get(i);
                if(person.name.toLowerCase().contains(constraint.toString().toLowerCase())){
                    filtered.add(person);
                }
            }
            filterResults.count = filtered.size();
            filterResults.values = filtered;

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            friends = (ArrayList) results.values;
            notifyDataSetChanged();
        }
    }



    /**
     * Both lists start empty and parent stays null. Rows appear once setFriends or setFriendsJson
     * fills filteredFriends and either showingAll is false or a filter publishes.
     */
    public FriendsAdapter(Context context) {
        this.context = context;
        init();
    }

    /**
     * Both lists are filled from the same JSON by separate parseList calls. The context comes from
     * the parent adapter, and a null one is only logged.
     */
    public FriendsAdapter(FriendAdapter parentAdapter, JSONArray friendsJson) {
        friends = Person.parseList(friendsJson);
        filteredFriends = Person.parseList(friendsJson);
        context = parentAdapter.context;
        parent = parentAdapter;
        if(context == null)
            Log.e("null", "" + parentAdapter.context);

        init();
    }

    /**
     * The response body is not used. Success and failure both reload the list, so add-button
     * visibility is worked out again from fresh data.
     */
    private void onAddFriendResponse(JSONArray response) {
        loadFriends();
    }

    private void onAddFriendError(VolleyError error) { loadFriends(); }
    private void addFriend(String uid) {
        // A GET request with the current user's id and the target uid in the path.
        Request jsObjRequest =
                new JsonArrayRequest(Request.Method.GET, "https://service.example/mobile/addFriend/" + FlySafeHelper.getUserId(context) + "/" + uid,
                        null, response -> onAddFriendResponse(response), error -> onAddFriendError(error));
        FlySafeApp.getInstance().requestQueue.add(jsObjRequest);
    }
    private void onAddClick(View v) {
        addFriend((String) v.getTag());
    }
    private static void onPictureClick(View v) {
        FlySafeHelper.openProfileActivity(v.getContext(), (String) v.getTag());
    }

    /**
     * Needs parent, which only the two-argument constructor sets. The parent receives the raw
     * JSON, both adapters redraw, and the JSON string is stored under cache_friends_json_v1.
     */
    private void onFriendsLoaded(JSONArray friends) {
        parent.setFriends(friends);
        parent.notifyDataSetChanged();
        notifyDataSetChanged();

        LocationPrefs.putPref(context, "cache_friends_json_v1", friends.toString());
    }




    private static void onError(VolleyError error) {
        FlySafeHelper.logException(error.fillInStackTrace());
    }
    private void loadFriends() {
        Request jsObjRequest =
                new JsonArrayRequest(Request.Method.GET, "https://service.example/mobile/friends/" + FlySafeHelper.getUserId(context),
                        null, response -> onFriendsLoaded(response), error -> onError(error));
        // Tagging the request with this adapter instance lets the queue cancel it by that tag.
        jsObjRequest.setTag(FriendsAdapter.this);
        FlySafeApp.getInstance().requestQueue.add(jsObjRequest);
    }


    @Override
    public int getCount() {
        // showingAll picks which list backs the count. getItem makes the same choice, so positions
        // always refer to the same list.
        if (showingAll) {
            if (friends != null) {
                return friends.size();
            }
        } else {
            if (filteredFriends != null) {
                return filteredFriends.size();
            }
        }
        return 0;
    }

    @Override
    public Filter getFilter() {
        if (filter == null){
            filter = new FriendFilter();
        }
        return filter;
    }


    @Override
    public Object getItem(int position) {
        // Returns null when the chosen list is empty; a position past its end throws
        // IndexOutOfBoundsException.
        if (showingAll) {
            if (friends!= null && friends.size() > 0) {
                return friends.get(position);
            }
        } else {
            if (filteredFriends != null && filteredFriends.size() > 0) {
                return filteredFriends.get(position);
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.friend, parent, false);
        }

        Person friend = getFriend(position);

        // retrieve the views to be used for setting the data
        ImageView pictureView = rowView.findViewById(R.id.pic);
        ImageView locButton = rowView.findViewById(R.id.loc);
        ImageView addFriendButton = rowView.findViewById(R.id.friend);
        ImageView notifButton = rowView.findViewById(R.id.notif);
        TextView nameView = rowView.findViewById(R.id.name);

        // Every bind resets the location and add buttons to hidden and re-tags the add button,
        // because the view may be recycled from another person.
        locButton.setVisibility(View.GONE);
        addFriendButton.setImageResource(R.drawable.ic_person_add_black_24dp);
        addFriendButton.setVisibility(View.GONE);
        addFriendButton.setTag(friend.uid);

        addFriendButton.setOnClickListener(v -> onAddClick(v));

        // The notif button is only ever hidden here and never shown again, so a recycled row keeps
        // it hidden.
        if (hideAddButtons) {
            addFriendButton.setVisibility(View.GONE);
            notifButton.setVisibility(View.GONE);
        }

        ImageViewAware viewTarget = new ImageViewAware(pictureView, false);
        imageLoader.displayImage("https://service.example/image/circle/" + friend.uid + "/?__autologin=" + FlySafeHelper.getUserId(context),
                viewTarget, displayOptions);

        nameView.setText(friend.name);

        // This check runs after hideAddButtons. With a parent and showAddButtonsWhenNotFriend set,
        // the add button is shown for anyone the parent does not report as a friend.
        if (this.parent!=null && showAddButtonsWhenNotFriend) {
            if (this.parent.hasFriend(friend.uid)) {
                addFriendButton.setVisibility(View.GONE);
            } else {
                addFriendButton.setVisibility(View.VISIBLE);
            }
        }

        // check to see if it's selected
        ImageView indicatorView = rowView.findViewById(R.id.selected);
        // enabled is the flag that selectFriend and deselectFriend toggle.
        if (friend.enabled) {
            indicatorView.setVisibility(View.VISIBLE);
        } else {
            indicatorView.setVisibility(View.GONE);
        }

        pictureView.setTag(friend.uid);
        pictureView.setOnClickListener(v -> onPictureClick(v));
        return rowView;

    }

    /**
     * Clears enabled on every entry of filteredFriends with that uid. No redraw is requested, so
     * the caller must notify the adapter.
     */
    public void deselectFriend(String uid) {
        for (Person person : (ArrayList<Person>) filteredFriends) {
            if (person.uid.equals(uid)) {
                person.enabled = false;
            }
        }
    }
    /**
     * Counterpart of deselectFriend that sets enabled on matching entries; the caller again
     * triggers the redraw.
     */
    public void selectFriend(String uid) {
        for (Person person : (ArrayList<Person>) filteredFriends) {
            if (person.uid.equals(uid)) {
                person.enabled = true;
            }
        }
    }
    public Person getFriend(int position) {
        return (Person) getItem(position);
    }
    /**
     * Replaces only filteredFriends, by reference. friends is untouched until a filter publishes.
     */
    public void setFriends(ArrayList friends) {
        filteredFriends = friends;
    }
    public void setFriendsJson(JSONArray friends) {
        // Parses the JSON into a new filteredFriends list; as with setFriends, friends is left
        // unchanged.
        filteredFriends = Person.parseList(friends);
    }



    /**
     * Every row falls back to the pilot drawable while loading, for an empty uri and on failure.
     * Images are cached in memory and on disk.
     */
    public void init() {
        imageLoader = ImageLoader.getInstance();

        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .showImageOnLoading(R.drawable.pilot)
                .showImageForEmptyUri(R.drawable.pilot)
                .showImageOnFail(R.drawable.pilot)
                .build();
    }


}
