/*
 * Backs a list of friends with a name search. setFriends parses a JSON array into the full list,
 * and the filter publishes a case-insensitive substring subset into the visible list that
 * getCount, getItem and getView read. Until a filter result is published, both fields refer to one
 * and the same list. Each row shows an avatar loaded through the shared image loader, the name, a
 * location-sharing icon and a notification marker. Tapping the avatar opens the profile activity
 * for the uid kept in the picture's tag.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.activity.ProfileActivity;

import java.util.ArrayList;

import app.chat.FlySafeHelper;
import app.model.Friend;

import org.json.JSONArray;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class FriendAdapter extends BaseAdapter implements Filterable {

    /**
     * Rows actually shown. This is null until setFriends first runs, then either the very list
     * held in allFriends or the list the filter last published.
     */
    protected ArrayList visibleFriends;
    /**
     * Full parsed list. The filter always searches this list, never the visible subset.
     */
    public ArrayList allFriends;
    protected FriendFilter filter;
    public Context context;

    protected ImageLoader imageLoader;
    protected DisplayImageOptions imageOptions;

    public FriendAdapter(Context context) {
        init(context);
    }

    /**
     * Reads the uid that getView stored in the picture's tag, so one listener method serves every
     * row.
     */
    private void onPicClick(View view) {
        String uid = (String) view.getTag();
        openProfile(uid);
    }

    private void openProfile(String uid) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("uid", uid);
        context.startActivity(intent);
    }

    /**
     * Follows the Android Filter contract: performFiltering runs on a worker thread and
     * publishResults runs back on the UI thread.
     */
    private class FriendFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Both sides are lowercased, so typing "an" keeps "Anna" and "Dan". A null or empty
            // constraint hands back allFriends itself rather than a copy.
            if (constraint != null && constraint.length() > 0) {
                ArrayList<Friend> filterList = new ArrayList<>();
                for (int i = 0; i < allFriends.size(); i++) {
                    Friend friend = (Friend) allFriends.get(i);
                    if (friend.name.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filterList.add(friend);
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                results.count = allFriends.size();
                results.values = allFriends;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the visible list wholesale. A later setFriends call won't change it,
            // because setFriends only assigns visibleFriends while it is null.
            visibleFriends = (ArrayList) results.values;
            notifyDataSetChanged();
        }
    }

    public Friend getFriend(int i) {
        return (Friend) getItem(i);
    }

    public void init(Context context) {
        this.context = context;
        this.imageLoader = ImageLoader.getInstance();
        this.imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .showImageOnLoading(R.drawable.pilot)
                .showImageForEmptyUri(R.drawable.pilot)
                .showImageOnFail(R.drawable.pilot)
                .build();
    }

    /**
     * Checks only the visible list, so a friend hidden by the current filter reports false.
     */
    public boolean hasFriend(String uid) {
        for (Friend friend : (ArrayList<Friend>) visibleFriends) {
            if (friend.uid.equals(uid)) return true;
        }
        return false;
    }

    /**
     * Drops the last matching entry from each list in turn. When visibleFriends is the same object
     * as allFriends, the second pass finds nothing left to remove.
     */
    public void removeFriend(String uid) {
        Friend user = null;
        for (Friend friend : (ArrayList<Friend>) allFriends) {
            if (friend.uid.equals(uid)) user = friend;
        }
        if (user != null) allFriends.remove(user);
        user = null;
        for (Friend friend : (ArrayList<Friend>) visibleFriends) {
            if (friend.uid.equals(uid)) user = friend;
        }
        if (user != null) visibleFriends.remove(user);
    }

    /**
     * The visible list is set only on the first call. After that a new array updates allFriends
     * alone until the filter runs again.
     */
    public void setFriends(JSONArray arr) {
        allFriends = Friend.parseFriends(arr);
        if (visibleFriends == null) visibleFriends = allFriends;
    }

    @Override
    public int getCount() {
        return (visibleFriends != null) ? this.visibleFriends.size() : 0;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new FriendFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        // An empty list yields null for any position. A non-empty list still throws for an
        // out-of-range index.
        if (visibleFriends != null && visibleFriends.size() > 0)
            return this.visibleFriends.get(position);
        else return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Rows are recycled, so every view below is set again on each bind, not only after
        // inflation.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.friend, parent, false);
        }

        ImageView pic = (ImageView) convertView.findViewById(R.id.pic);
        ImageView loc = (ImageView) convertView.findViewById(R.id.loc);
        ImageView addFriendIcon = (ImageView) convertView.findViewById(R.id.friend);
        ImageView notif = (ImageView) convertView.findViewById(R.id.notif);
        TextView name = (TextView) convertView.findViewById(R.id.name);

        addFriendIcon.setImageResource(R.drawable.ic_person_add_black_24dp);

        // The avatar address is built from the friend's uid plus the signed-in user's id. The
        // pilot drawable shows while loading, for an empty address and on failure.
        ImageViewAware imageAware = new ImageViewAware(pic, false);
        Friend friend = (Friend) getItem(position);
        FlySafeHelper.logMessage("friend: " + friend.toString());
        imageLoader.displayImage("https://app.example/image/circle/" + friend.uid + "/?__autologin=" + FlySafeHelper.getUserId(context), imageAware, imageOptions);

        name.setText(friend.name);

        // Green location icon when the friend shares location, otherwise the location-off icon.
        loc.setImageResource(friend.shareLocation ? R.drawable.ic_location_on_green_24dp : R.drawable.ic_location_off_black_24dp);

        notif.setVisibility(friend.notifyNewFlight ? View.VISIBLE : View.GONE);

        // The tag is reset on each bind, so a recycled row opens the profile of the friend it now
        // shows.
        pic.setTag(friend.uid);
        pic.setOnClickListener(this::onPicClick);

        return convertView;
    }

}
