/*
 * Builds the rows of a friends-and-shared-locations list, each row showing a picture, a name, the
 * friend flags and, when known, a distance with a direction arrow. setFriendList and
 * setSharedLocations each refill their own uid-keyed map and then call mergeFriends to rebuild
 * friendsById. The rows in items only change when the FriendFilter runs, or when addFriend inserts
 * one. The filter takes every merged friend whose name matches the text, sorts them with
 * compareFriends, and publishes the result as the new items. getView reads items by position, and
 * hasFriend decides whether a row is drawn as a friend.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentatec.xcglobesites.R;

import app.compare.CompareBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import app.model.Friend;
import app.model.Person;

import org.json.JSONArray;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import app.chat.FlySafeHelper;

public class FriendLocationAdapter extends FriendAdapter
{
	/**
	 * Rows in display order, as Friend objects. The filter's publishResults replaces the whole
	 * list and addFriend prepends to it, and getCount, getItem and getView all read it.
	 */
	private ArrayList items = new ArrayList();
	/**
	 * Friends parsed from the friend list. Membership by uid here is what hasFriend checks, and it
	 * decides whether a row is highlighted as a friend.
	 */
	private ArrayList<Friend> selectedFriends = new ArrayList<Friend>();
	/**
	 * Merged view of friendsMap and sharedMap, keyed by uid. The filter builds rows from it, and
	 * getCheckedFriends reads checked state from it.
	 */
	public HashMap<String, Friend> friendsById = new HashMap<>();
	public HashMap<String, Friend> friendsMap = new HashMap<>();
	public HashMap<String, Friend> sharedMap = new HashMap<>();
	public boolean selectionMode = false;
	/**
	 * Device heading in degrees, subtracted from each friend's bearing so the arrow points
	 * relative to the current heading.
	 */
	private float bearing = 0;
	private ImageLoader imageLoader2;
	private FriendFilter sortingFilter;
	private DisplayImageOptions imageOptions2;


	public FriendLocationAdapter(Context context)
	{
		super(context);
		init(context);
	}

    private void onPicClick(View v) {
        FlySafeHelper.openProfileActivity(context, (String)v.getTag());
    }

    private Friend friendAt(int position) {
		return (Friend)getItem(position);
	}

	// Combines friends and shared locations into one map keyed by uid
	private void mergeFriends() {
		// A fresh map each time, so entries from an earlier merge that are in neither source map
		// anymore drop out.
		friendsById = new HashMap<>();
		// Friend-list entries go in first, so for a uid present in both maps the shared entry is
		// merged into the friend-list object through mergeFrom rather than replacing it.
		for(Friend f : friendsMap.values()) {
			if(friendsById.containsKey(f.uid))
				friendsById.get(f.uid).mergeFrom(f);
			else
				friendsById.put(f.uid, f);
		}
		for(Friend f : sharedMap.values()) {
			if(friendsById.containsKey(f.uid))
				friendsById.get(f.uid).mergeFrom(f);
			else
				friendsById.put(f.uid, f);
		}
		if(items == null)
			items = new ArrayList(friendsById.values());
	}

	@Override
	public Friend getFriend(int position) {
		return friendAt(position);
	}

	@Override
	public void init(Context context) {
		this.context = context;
		this.imageLoader2 = ImageLoader.getInstance();
		this.imageOptions2 = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.showImageOnLoading(R.drawable.pilot)
				.showImageForEmptyUri(R.drawable.pilot)
				.showImageOnFail(R.drawable.pilot)
				.build();
	}

	@Override
	public boolean hasFriend(String uid) {
		// Linear scan by uid over the friend list only, so someone present only through a shared
		// location counts as not a friend.
		for (Friend f : selectedFriends)
			if(f.uid.equals(uid))
				return true;
		return false;
	}

	@Override
	public void removeFriend(String uid) {
		Friend del = null;
		// If several entries share the uid, the loop keeps the last match and only that one is
		// removed. Rows in items are untouched, so the row stays and redraws with the add-friend
		// icon.
		for (Friend f : selectedFriends)
			if(f.uid.equals(uid))
				del = f;
		if(del != null)
			selectedFriends.remove(del);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Filter getFilter()
	{
		if(sortingFilter == null)
			sortingFilter = new FriendFilter();
		return sortingFilter;
	}

	@Override
	public Object getItem(int position)
	{
		// Returns null for an empty list instead of indexing into it.
		if(items == null || items.size() <= 0)
			return null;
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

    @Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
    	View v;
    	if(convertView == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.loc_friend2, parent, false);
		}
		else {
			v = convertView;
		}
        final ImageView shareLocationIcon = (ImageView)v.findViewById(R.id.loc);
        ImageView addFriendIcon = (ImageView)v.findViewById(R.id.friend);
        ImageView addNotificationIcon = (ImageView)v.findViewById(R.id.notif);
        final ImageView thumb = (ImageView)v.findViewById(R.id.pic);
        final ImageView direction = (ImageView)v.findViewById(R.id.direction);
        TextView name = (TextView)v.findViewById(R.id.name);
        final TextView dist = (TextView)v.findViewById(R.id.dist);
        final ImageViewAware hiResTarget = new ImageViewAware(thumb, false);
        Friend f = getFriend(position);
        // The viewer's own user id is appended as a query parameter to the per-friend image path.
        String imgUrl = "https://app.example/image/circle/" + f.uid + "/?__autologin=" + FlySafeHelper.getUserId(context);
		// Loading, empty and failed states all show the pilot drawable configured in init.
		imageLoader2.displayImage(imgUrl, hiResTarget, imageOptions2);
		name.setText(f.name);
		thumb.setClickable(true);
		// The uid travels on the view's tag, so onPicClick can open the matching profile without
		// knowing the row position.
		thumb.setTag(f.uid);
		thumb.setOnClickListener(v1 -> onPicClick(v1));
        boolean isFriend = hasFriend(f.uid);
        shareLocationIcon.setVisibility(isFriend ? View.VISIBLE : View.GONE);
        addNotificationIcon.setVisibility(isFriend ? View.VISIBLE : View.GONE);
        addFriendIcon.setVisibility(isFriend ? View.GONE : View.VISIBLE);
        // Friend rows get a pale yellow background and show sharing and notification state. Other
        // rows reset to transparent so a recycled view doesn't keep the highlight.
        if(isFriend) {
        	v.setBackgroundColor(Color.rgb(255, 249, 196));
            shareLocationIcon.setImageResource(f.shareLocation ? R.drawable.ic_location_on_green_24dp : R.drawable.ic_location_off_black_24dp);
            addNotificationIcon.setImageResource(f.notifyNewFlight ? R.drawable.ic_notifications_black_24dp : R.drawable.baseline_notifications_off_black_24);
        }
        else
        	v.setBackgroundColor(Color.TRANSPARENT);
		CheckBox cb = (CheckBox)v.findViewById(R.id.cb);
        // In selection mode a checkbox appears only for friends with a distance text, and
        // INVISIBLE keeps its space so rows stay aligned. Outside selection mode, GONE removes it
        // entirely.
        if(selectionMode) {
        	if(f.distanceText != null) {
        		cb.setChecked(f.enabled);
				cb.setVisibility(View.VISIBLE);
        	}
        	else
        		cb.setVisibility(View.INVISIBLE);
        }
        else
        	cb.setVisibility(View.GONE);
        if(f.distanceText == null) {
        	v.findViewById(R.id.where).setVisibility(View.GONE);
        }
        else {
            v.findViewById(R.id.where).setVisibility(View.VISIBLE);
            dist.setText(f.distanceText);
            // Black arrow when age is below 1, gray otherwise.
            direction.setImageResource(f.age < 1 ? R.drawable.arrow : R.drawable.arrow_gray);
            // Rotation is the friend's bearing relative to the device heading, kept within 0 to
            // 360. Bearing 30 with heading 350 gives (30-350+360)%360 = 40, and bearing 200 with
            // heading 10 gives 550%360 = 190.
            direction.setRotation((f.bearing - bearing + 360) % 360f);
        }
        return v;
    }

    public void addFriend(Friend friend)
	{
		// A friend not yet shown is inserted at the top, while one already shown keeps its place.
		// In both cases friendsById is overwritten with the passed object.
		int i = indexOf(friend);
		if(i < 0)
			items.add(0, friend);
		if(!hasFriend(friend.uid))
			selectedFriends.add(friend);
		friendsById.put(friend.uid, friend);
		notifyDataSetChanged();
	}

	public int indexOf(Friend friend) {
		int i = 0;
		for (Friend f : (ArrayList<Friend>)items)
		{
			if(f.uid.equals(friend.uid))
				return i;
			i++;
		}
		return -1;
	}

	/**
	 * Reads from friendsById rather than items, so checked friends hidden by the current filter
	 * text are still returned.
	 */
	public ArrayList getCheckedFriends() {
		ArrayList ret = new ArrayList();
		for(Friend f : friendsById.values())
			if(f.enabled)
				ret.add(f);
		return ret;
	}

	public void setChecked(int position) {
		getFriend(position).enabled = true;
		friendAt(position).enabled = true;
		notifyDataSetChanged();
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	public void setFriendList(JSONArray friendsArray)
	{
		friendsMap.clear();
		// The parsed list replaces selectedFriends outright, so anyone added earlier with
		// addFriend but absent from this array stops counting as a friend.
		selectedFriends = Friend.parseFriends(friendsArray);
		for (Friend f : selectedFriends) {
			// Marking every friend-list entry as alerted feeds the first sort key in
			// compareFriends.
			f.alerted = true;
			friendsMap.put(f.uid, f);
		}
		// Only friendsById is rebuilt here. Rows change when the filter next runs, as setFriends
		// does right after this call.
		mergeFriends();
	}

	// FriendsAdapter hands over the friend list it reloads after adding a friend; the rows here
	// come from friendsById, not from the base class lists.
	@Override
	public void setFriends(JSONArray friendsArray)
	{
		setFriendList(friendsArray);
		getFilter().filter(null);
	}

	public void setSharedLocations(JSONArray locationsArray)
	{
		// Rebuilds sharedMap from the parsed people and re-merges. Like setFriendList, it leaves
		// items alone until getFilter().filter runs.
		sharedMap.clear();
		ArrayList<Person> plist = Person.parseList(locationsArray);
		for (Person p : plist) {
			Friend f = p.getFriend();
			sharedMap.put(f.uid, f);
		}
		mergeFriends();
	}
	
	public void toggleChecked(int position)
	{
		// getFriend and friendAt return the same object, so the flip happens once and the next
		// line reassigns the same new value.
		getFriend(position).enabled = !getFriend(position).enabled;
		friendAt(position).enabled = getFriend(position).enabled;
		notifyDataSetChanged();
	}

	private class FriendFilter extends Filter {

		/**
		 * Orders by alerted, shared location, valid distance, distance in km and finally name, in
		 * that key order. The flags are negated before being passed to CompareBuilder.
		 */
		private static int compareFriends(Friend f, Friend f2) {
			return new CompareBuilder().
					compareBooleans(!f.alerted, !f2.alerted)
					.compareBooleans(!f.shareLocation, !f2.shareLocation)
					.compareBooleans(!f.distanceValid, !f2.distanceValid)
					.compareDoubles(f.distanceKm, f2.distanceKm)
					.compare(f.name, f2.name).getResult();
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = new FilterResults();
			ArrayList<Friend> result = new ArrayList<Friend>();
			if (constraint != null && constraint.length() > 0) {
				for (Friend f : friendsById.values()) {
					if (f.name.toLowerCase().contains(constraint.toString().toLowerCase()))
						result.add(f);
				}
			}
			else {
				for (Friend f : friendsById.values()) {
					result.add(f);
				}
			}
			Collections.sort(result, (f, f2) -> compareFriends(f, f2));
			filterResults.values = result;
			filterResults.count = result.size();
			return filterResults;
		}
	
	    @Override
	    protected void publishResults(CharSequence constraint, FilterResults results) {
        	// Runs on the UI thread and swaps in the sorted result list as the new rows.
        	items = (ArrayList) results.values;
    		notifyDataSetChanged();
	    }
	    
    }
}
