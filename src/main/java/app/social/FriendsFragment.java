/*
 * Shows the user's friends and the locations they share in a swipe-to-refresh list, with a compass
 * bearing on each row, and lets the user search, add, remove and configure friends. The server's
 * friends response goes into friendAdapter and into two preference caches. At startup
 * loadCachedFriends replays those caches so the list appears before the network answers. Each
 * friend action, share-all change or location clear is a GET request tagged with this fragment,
 * and its callback calls refreshFriends so the screen ends on server state. The rotation sensor
 * feeds an azimuth to friendAdapter, and the activity's shared button switches between adding
 * friends and mapping selected ones.
 */
package app.social;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.activity.FriendMapActivity;
import com.rentatec.xcglobesites.activity.MainActivity;

import app.adapter.FriendLocationAdapter;
import app.adapter.FriendsAdapter;
import app.chat.FlySafeHelper;
import app.chat.GroupChatUtils;
import app.chat.LocationPrefs;
import app.chat.PermissionHelper;
import app.chat.SmsHelper;
import app.map.LocationSharer;
import app.model.Friend;
import app.model.Person;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import com.rentatec.xcglobesites.app.FlySafeApp;

/**
 * Acts as the SearchView's query listener, so toolbar text filters the friend list, and as the
 * rotation-sensor listener that drives the bearing on each row.
 */
public class FriendsFragment extends Fragment implements SearchView.OnQueryTextListener,
		SensorEventListener {

	/**
	 * Shows the spinner while refreshFriends is running; onFriendsLoaded and onFriendsError turn
	 * it off again.
	 */
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Holds the main list's data: friends, their shared locations, filtering, the current bearing
	 * and the multi-select state.
	 */
	private FriendLocationAdapter friendAdapter;
	/**
	 * Backs the people-search dialog; it is built around friendAdapter so search results can tell
	 * who is already a friend.
	 */
	private FriendsAdapter peopleAdapter; // for search dialog
	/**
	 * Set while the search dialog is showing, so that an empty friends reload does not open a
	 * second dialog on top of it.
	 */
	private boolean searchDialogOpen = false;
	private SensorManager sensorManager;
	private Sensor rotationSensor;
	private ListView listView;
	/**
	 * Last toolbar filter text; it is reapplied after every data load so a refresh keeps the
	 * user's filter.
	 */
	private String query = "";
	private FloatingActionButton fab;
	/**
	 * The inflater's context, captured in onCreateView; dialogs and user-id lookups use it.
	 */
	private Context context;
	/**
	 * The app-wide Volley queue; every request added here is tagged with this fragment so
	 * onDestroy can cancel them together.
	 */
	private RequestQueue requestQueue;
	/**
	 * Root of the inflated layout; it anchors the snackbars and is looked up when the search
	 * dialog is built.
	 */
	private View contentView;

	// -----------------------------------------------------------------------------------------------------------------------
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	// -----------------------------------------------------------------------------------------------------------------------
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every activity result to SmsHelper, which handles the SMS flow started from a
		// friend's options dialog.
		SmsHelper.onActivityResult(getActivity(), requestCode, resultCode, data);
	}

	// -----------------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_loc_friends, menu);
		super.onCreateOptionsMenu(menu, inflater);
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		// The search item's action view is wired back to this fragment, so each keystroke reaches
		// onQueryTextChange.
		SearchView searchView =   (SearchView) menu.findItem(R.id.search).getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		searchView.setSubmitButtonEnabled(true);
		searchView.setOnQueryTextListener(this);
	}

	// -----------------------------------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		getActivity().setTitle(R.string.friends);
		// requestQueue must be set before refreshFriends runs further down, because that call adds
		// a request to it.
		requestQueue = FlySafeApp.getInstance().requestQueue;
		contentView = inflater.inflate(R.layout.fragment_swiperefreshlist,container, false);
		context = inflater.getContext();
		// The floating button belongs to the activity, not to this layout; the cast assumes the
		// host is MainActivity.
		fab = (FloatingActionButton) ((MainActivity) getActivity()).findViewById(R.id.fab);
		FlySafeHelper.requireLogin(getActivity());
		PermissionHelper.requestContactsPermissions(getActivity());
		PermissionHelper.requestLocationPermissions(getActivity());
		listView = (ListView) contentView.findViewById(R.id.list);
		// enable action bar items
		setHasOptionsMenu(true);

		// friends
		friendAdapter = new FriendLocationAdapter(getActivity());
		// The adapter is attached before any data arrives; loadCachedFriends and refreshFriends
		// fill it later in this method.
		listView.setAdapter(friendAdapter);

		// people
		peopleAdapter = new FriendsAdapter(friendAdapter, new JSONArray());

		
		// ----------------------------------
		//    FriendList onClick
		// ----------------------------------
		
		listView.setOnItemClickListener((parent, view, position, id) -> onFriendItemClick(parent, view, position, id));
		// A long press enters multi-select mode; see onFriendItemLongClick.
		listView.setOnItemLongClickListener((parent, view, position, id) -> onFriendItemLongClick(parent, view, position, id));


		// data
		swipeRefresh = (SwipeRefreshLayout) contentView.findViewById(R.id.swiperefresh);
		// swipeRefresh is looked up before refreshFriends is called, because that method turns the
		// spinner on at once.
		swipeRefresh.setOnRefreshListener(() -> onRefresh());

		// ask / get loc
		loadCachedFriends();
		// Cached data is shown first, then replaced when the server answers. On a first start both
		// cache keys default to an empty array, so the list starts empty.
		refreshFriends();

		// orientation
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		// Registers at UI rate as soon as the view exists; onPause and onResume remove and re-add
		// this listener later.
		sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);

		setupAddFab();

		return contentView;
	}

	// -----------------------------------------------------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels every pending request tagged with this fragment, which covers all requests the
		// class sends, so no callback touches views after the fragment is gone.
		if (requestQueue!=null) requestQueue.cancelAll(this);
		// The button is shared with the activity, so it is hidden rather than left showing this
		// screen's action.
		hideFab();

	}

	// -----------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// ----------------------------------
		// start multi
		// ----------------------------------
		case R.id.multi:
			// Toggling selection mode also swaps the button: in selection mode it opens the map
			// for the checked friends, otherwise it opens the add-friend search.
			friendAdapter.selectionMode = !friendAdapter.selectionMode;
			friendAdapter.notifyDataSetChanged();
			if (friendAdapter.selectionMode) {
				setupLocationFab();
			}
			else {
				setupAddFab();
			}

			break;
		case R.id.unshareall:
			// The argument is sent to the server as the share flag: 0 stops sharing with everyone
			// and 1 shares with everyone, after a confirmation dialog.
			confirmShareAll(0);
			break;
		case R.id.shareall:
			confirmShareAll(1);
			break;
		// ----------------------------------
		// locate me and share my location
		// ----------------------------------
		case R.id.sendmyloc:
			// Once LocationSharer has a position it calls shareLocation, which hands a maps link
			// and the optional address to the system share sheet.
			LocationSharer.getInstance(getActivity()).startLocating().setCallback((latLng, address) -> shareLocation(latLng, address));
			break;

		// ----------------------------------
		// open add friend dialog if there are no friends
		// ----------------------------------
		case R.id.search:
			// The search item expands the toolbar filter; only when the friend list is empty does
			// it also open the people search, because there is nothing to filter.
			if (friendAdapter.getCount()==0) {
				showAddFriendDialog();
			}
			break;
		// ----------------------------------
		// clear my location
		// ----------------------------------
		case R.id.clear:
			clearLocation();
			break;
		// ----------------------------------
		// add friend
		// ----------------------------------
		case R.id.addfriend:
			showAddFriendDialog();
			break;
			
		// ----------------------------------
		// choose contact
		// ----------------------------------
		case R.id.invite:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.invitefriend);
			builder.setPositiveButton(R.string.choosecontact, (dialogInterface, which) -> openContactPicker(dialogInterface, which));
			builder.show();
			break;
		}
		// Each handled case breaks out and still returns the superclass result, so the host
		// activity sees every item as well.
		return super.onOptionsItemSelected(item);
	}

	// -----------------------------------------------------------------------------------------------------------------------
	@Override
	public void onPause() {
		super.onPause();
		// The rotation listener is released while the fragment is not visible and re-registered in
		// onResume.
		sensorManager.unregisterListener(this);
	}

	// -----------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onQueryTextChange(String newText) {
		// Filtering runs on the adapter, and the text is stored so later reloads can reapply it.
		friendAdapter.getFilter().filter(newText);
		query = newText;
		// Returning false leaves the default SearchView handling in place.
		return false;
	}

	// -----------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	// -----------------------------------------------------------------------------------------------------------------------
	@Override
	public void onResume() {
		super.onResume();
		sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	// -----------------------------------------------------------------------------------------------------------------------
	float[] orientation = new float[3];
	/**
	 * Both arrays are reused for every sensor reading instead of being allocated per event.
	 */
	float[] rotationMatrix = new float[9];

	public void onSensorChanged(SensorEvent event) {
		// Readings from any other sensor type leave the azimuth at 0.
		int azimuth = 0;
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			SensorManager.getRotationMatrixFromVector(rotationMatrix,
					event.values);
			SensorManager.getOrientation(rotationMatrix, orientation);
			// orientation[0] is the azimuth in radians, from -π to π. Adding 360 to the degrees
			// makes the value positive before the int cast and the modulo. Example: -0.5 rad gives
			// -28.6°, then 331.4, cast to 331, and 331 % 360 = 331. Likewise 1.0 rad gives 57.3°,
			// then 417.3, cast to 417, and 417 % 360 = 57.
			azimuth = (int) (Math.toDegrees(orientation[0]) + 360) % 360;
		}

		friendAdapter.setBearing(azimuth);
		// The whole list is redrawn on each reading so every row's bearing follows the device
		// heading.
		friendAdapter.notifyDataSetChanged();

		return;
	}

	// -----------------------------------------------------------------------------------------------------------------------
	private void addFriend(Person person) {
		String friendid = person.uid;
		sendFriendAction(friendid, "addFriend");
	}

	// -----------------------------------------------------------------------------------------------------------------------
	private void allowLocation(String friendid) {
		sendFriendAction(friendid, "allowLoc");
	}

	// -----------------------------------------------------------------------------------------------------------------------
	private void clearLocation() {
		// get providers
		LocationManager locman = (LocationManager) getActivity()
				.getSystemService(Context.LOCATION_SERVICE);
		// Passing true returns only the enabled providers, so only their cached locations are
		// removed below.
		final List<String> providers = locman.getProviders(true);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// delete locations
		SharedPreferences.Editor editor = prefs.edit();
		for (String provider : providers) {
			// Example: the "gps" provider's stored location sits under the key "last_loc2_gps".
			final String provpref = "last_loc2_" + provider;
			editor.remove(provpref);
		}
		// commit writes synchronously, so the local copies are gone before the server request is
		// queued.
		editor.commit();
		// remove from server and refresh
		String url;
		url = "https://api.example/mobile/clearloc/"
				+ FlySafeHelper.getUserId(getActivity());
		// The server path ends in the user id. On success the list is refreshed; on failure a
		// snackbar shows the error message.
		StringRequest stringRequest = new StringRequest(
				Request.Method.GET, url, (response) -> onClearLocationDone(response), (error) -> onClearLocationError(error));
		stringRequest.setTag(this);
		requestQueue.add(stringRequest);

	}

	// -----------------------------------------------------------------------------------------------------------------------
	private void denyLocation(String friendid) {
		sendFriendAction(friendid, "denyLoc");

	}

	// -----------------------------------------------------------------------------------------------------------------------
	private void disableNotifications(String friendid) {
		sendFriendAction(friendid, "disableNotif");
	}

	// -----------------------------------------------------------------------------------------------------------------------
	private void enableNotifications(String friendid) {
		sendFriendAction(friendid, "enableNotif");
	}

	// -----------------------------------------------------------------------------------------------------------------------
	private void hideFab() {
		fab.setVisibility(View.GONE);
	}

	// -----------------------------------------------------------------------------------------------------------------------
	private void onAddFriendFabClick(View v) {
		showAddFriendDialog();
	}

	// -----------------------------------------------------------------------------------------------------------------------
	private void onLocationFabClick(View v) {
		shareSelectedFriends();
	}

	// -----------------------------------------------------------------------------------------------------------------------
	private void refreshFriends() {
		// The spinner is switched on here as well as by a swipe, so loads started by code also
		// show progress.
		swipeRefresh.setRefreshing(true);

		String url;
		String uid = FlySafeHelper.getUserId(getActivity());
		url = "https://api.example/mobile/sharedLocFriends/" + uid;
		// The response must be a JSON object with "friends" and "loc" arrays; onFriendsLoaded
		// reads both.
		JsonObjectRequest jsonobrequest = new JsonObjectRequest(Request.Method.GET, url, null, (response) -> onFriendsLoaded(response), (error) -> onFriendsError(error));
		jsonobrequest.setTag(this);
		requestQueue.add(jsonobrequest);
	}

	// -----------------------------------------------------------------------------------------------------------------------
	private void removeFriend(Person friend) {
		String friendid = friend.uid;
		// The server request is sent first, then the friend is removed locally without waiting for
		// a reply. The refresh that follows the reply restores the list if the server disagrees.
		sendFriendAction(friendid, "removeFriend");
		// Any failure in the local removal is logged and does not undo the request already queued.
		try {
			friendAdapter.removeFriend(friendid);
			peopleAdapter.parent.removeFriend(friendid);
			peopleAdapter.parent.notifyDataSetChanged();
			peopleAdapter.notifyDataSetChanged();
			friendAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			FlySafeHelper.logException(e);
		}
	}

	// -----------------------------------------------------------------------------------------------------------------------
	private void removeMeFromFriend(Friend friend) {
		String friendid = friend.uid;
		sendFriendAction(friendid, "removeMeFromFriendLoc");
	}

	// -----------------------------------------------------------------------------------------------------------------------
	private void setupAddFab() {
		try {
			// Casting the activity throws when the host is not MainActivity; the catch logs it and
			// leaves the button as it was.
			FloatingActionButton fab = (FloatingActionButton) ((MainActivity) getActivity()).findViewById(R.id.fab);
			fab.setImageResource(R.drawable.ic_person_add_white_24dp);
			fab.setOnClickListener(v -> onAddFriendFabClick(v));
			fab.setVisibility(View.VISIBLE);
		} catch (Exception cast) {
			// not in main activity
			FlySafeHelper.logMessage("[FriendsFragment] Not in main activity");
			FlySafeHelper.logException(cast);
		}
	}

	// -----------------------------------------------------------------------------------------------------------------------
	private void setupLocationFab() {
		// Uses the button captured in onCreateView and points it at shareSelectedFriends.
		fab.setImageResource(R.drawable.ic_location_on_white_24dp);
		fab.setOnClickListener(v -> onLocationFabClick(v));
		fab.setVisibility(View.VISIBLE);
	}

	// -----------------------------------------------------------------------------------------------------------------------
	private void shareSelectedFriends() {
		// Collects the checked rows. The ids and names are passed as two parallel lists in the
		// same order, plus a multi flag for the map screen.
		ArrayList<Person> sel = friendAdapter.getCheckedFriends();
		if (sel.size() > 0) {
			ArrayList<String> ids = new ArrayList<String>();
			ArrayList<String> names = new ArrayList<String>();
			FlySafeHelper.logMessage("[multi] selected: " + sel.size());
			for (Person p : sel) {
				FlySafeHelper.logMessage("[multi] selected: " + p.name);
				ids.add(p.uid);
				names.add(p.name);
			}
			Intent intentF = new Intent(getActivity(), FriendMapActivity.class);
			intentF.putExtra("uids", ids);
			intentF.putExtra("names", names);
			intentF.putExtra("multi", true);
			startActivity(intentF);
		}
		else {
			// With nothing checked, a toast is shown and no screen opens.
			Toast.makeText(getActivity(), R.string.selectatleastone, Toast.LENGTH_SHORT).show();
		}

	}

	// -----------------------------------------------------------------------------------------------------------------------
	private void openContactPicker(DialogInterface dlg, int which) {
		PermissionHelper.requestPhoneAndContactsPermissions(getActivity());
		((MainActivity) getActivity()).pickContact();
	}

	// -----------------------------------------------------------------------------------------------------------------------
	private void shareLocation(LatLng latlng, String address) {
		try {
			// The coordinates are joined by %2C, an encoded comma; for example 46.5 and 7.9 give
			// q=46.5%2C7.9.
			String loc = "http://maps.google.com/maps?q=" + latlng.latitude
					+ "%2C" + latlng.longitude;
			// When an address is known it follows the link after a blank line. trim removes any
			// leading or trailing whitespace.
			if (address != null) loc += "\n\n" + address;
			loc = loc.trim();
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, loc);
			getActivity().startActivity(intent);
		} catch (Exception e) {
			FlySafeHelper.logException(e);
		}

	}

	// -----------------------------------------------------------------------------------------------------------------------
	private void onClearLocationDone(String response) {
		// On success the user sees a confirmation and the list is reloaded, so their own cleared
		// location disappears.
		showLocationCleared();
		refreshFriends();
	}

	private void onClearLocationError(VolleyError e) {
		showLocationNotCleared(e.getLocalizedMessage());
	}

	/**
	 * Success and failure of a friend action both reload the list, so the switches and rows always
	 * show what the server holds.
	 */
	private void onFriendActionDone(JSONArray response) {
		refreshFriends();
		
	}		
	
	private void onFriendActionError(VolleyError e) {
		refreshFriends();
	}
	private void onFriendItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In selection mode a tap only toggles the checkbox; otherwise it opens the options dialog
		// for that row.
		if (friendAdapter.selectionMode) {
			friendAdapter.toggleChecked(position);
		} else {
			showFriendOptions(position);
		}
		
	}

	private void showFriendOptions(int position) {
		
		// The position comes from the list click, so it indexes the adapter's current rows, which
		// may be filtered.
		final Friend friend = friendAdapter.getFriend(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(friend.name);
		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_friend_options2, null);

		
		Switch swloc = (Switch) dialogView.findViewById(R.id.sw_loc);
		Switch swnotif = (Switch) dialogView.findViewById(R.id.sw_notif);

		// Each switch is set to its current state before its listener is attached, so opening the
		// dialog sends no request; only a later toggle calls the server.
		swloc.setChecked(friend.shareLocation);
		swloc.setOnCheckedChangeListener((sw, b) -> onLocationSwitchChanged(friend, sw, b));
		
		swnotif.setChecked(friend.notifyNewFlight);
		swnotif.setOnCheckedChangeListener((sw, b) -> onNotificationSwitchChanged(friend, sw, b));

		Button showloc = (Button) dialogView.findViewById(R.id.showlocation);
		showloc.setText(getResources().getString(R.string.showlocation) + " " + friend.name);
		showloc.setOnClickListener((v) -> openFriendLocation(friend, v));
		
		Button smsloc = (Button) dialogView.findViewById(R.id.smsloc);
		// The SMS request is made through this fragment; the result comes back via
		// onActivityResult.
		smsloc.setOnClickListener((v) -> sendLocationBySms(this,friend, v));
		
		// if not friend: hide friend settings and offer adding
		if (!friendAdapter.hasFriend(friend.uid)) {
			// For someone who is not in the friend list, the friend settings block is hidden.
			dialogView.findViewById(R.id.fsettings).setVisibility(View.GONE);
			builder.setPositiveButton(R.string.add_friend, (dialog, which) -> confirmAddFriend(friend, dialog, which));
		}

		// The negative button reads "remove friend" for a friend, otherwise "remove";
		// onRemoveFriendClicked chooses the matching server action.
		builder.setNegativeButton( friendAdapter.hasFriend(friend.uid)?R.string.removefriend:R.string.remove, (dialog, which) -> onRemoveFriendClicked(friend, dialog, which));
		

		// The factions section shows only when the friend has factions.
		if (!friend.hasFactions) {
			dialogView.findViewById(R.id.factions).setVisibility(View.GONE);
		}
		
		builder.setNeutralButton(R.string.showprofile, (dialog, which) -> showProfile(friend, dialog, which));
		builder.setPositiveButton(R.string.privatemessage, (dialog, which) -> startPrivateMessage(friend, dialog,which));
		
		builder.setView(dialogView);
		final AlertDialog dlg = builder.create();
		
			
		// The in-dialog add button is visible only for people who are not yet friends. It sends
		// addFriend and closes the dialog.
		dialogView.findViewById(R.id.addfriendbtn).setVisibility(friendAdapter.hasFriend(friend.uid)?View.GONE:View.VISIBLE);
		dialogView.findViewById(R.id.addfriendbtn).setOnClickListener((v) -> addFriendFromDialog(friend, dlg, v));
	
		
		dlg.show();
		
	}

	private boolean onFriendItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A long press turns selection mode on and checks the pressed row instead of toggling it.
		friendAdapter.selectionMode = true;
		friendAdapter.setChecked(position);
		setupLocationFab();
		// Returning true consumes the long press so the normal click handler does not also run.
		return true;
	}

	private void onRefresh() {
		refreshFriends();
	}

	private void loadCachedFriends() {
		try {
			// Both cache keys match the ones onFriendsLoaded writes; a missing key yields an empty
			// array. Bad cached JSON throws, is logged, and leaves the adapter unchanged.
			JSONArray friends = new JSONArray(
					LocationPrefs.getPrefOr(getActivity(), "cache_friends_json_v1",
							"[]"));
			friendAdapter.setFriendList(friends);
			friendAdapter.notifyDataSetChanged();
			JSONArray locations = new JSONArray(LocationPrefs.getPrefOr(getActivity(),
					"cache_loc_json_v2", "[]"));
			friendAdapter.setSharedLocations(locations);
			friendAdapter.notifyDataSetChanged();
			// Reapplies the toolbar filter so cached rows come up already filtered.
			friendAdapter.getFilter().filter(query);
		} catch (Exception e) {
			FlySafeHelper.logException(e);
		}

	}

	private void confirmShareAll(final int share) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.confirmaction);
		// share 1 asks to confirm sharing with everybody; any other value asks to confirm
		// stopping.
		builder.setMessage(share==1?R.string.suresharelocwitheverybody: R.string.stopsharingloc);
		builder.setPositiveButton(android.R.string.yes, (dialog, which) -> onShareConfirmed(share, dialog, which));
		builder.setNegativeButton(android.R.string.cancel, (dialog,which) -> onDialogCancelled(dialog, which));
		builder.show();
	}

	private void setShareAll(int share) {
		
		FlySafeHelper.logMessage("Set Share All " + share);
		String url;
		String uid = FlySafeHelper.getUserId(context);
		// The share flag is the last path segment, after the user id. Success and error both
		// trigger a refresh, and an error is also logged.
		url = "https://api.example/mobile/setShareAll/" + uid
				+ "/" + share;
		StringRequest stringRequest = new StringRequest(
				Request.Method.GET, url,
				(response) -> onShareAllDone(response), (error) -> onShareAllError(error));
		stringRequest.setTag(this);
		requestQueue.add(stringRequest);
		
	}

	

	private void onFriendsLoaded(JSONObject response) {

		try {
			// A missing "loc" or "friends" key throws, which skips both the display update and the
			// cache write; the spinner is still stopped below.
			JSONArray locations = response.getJSONArray("loc");
			JSONArray friends = response.getJSONArray("friends");
			friendAdapter.setFriendList(friends);
			friendAdapter.setSharedLocations(locations);
			friendAdapter.notifyDataSetChanged();
			friendAdapter.getFilter().filter(query);
			// An empty result opens the people search, unless that dialog is already showing.
			if (friendAdapter.getCount() == 0) {
				if (!searchDialogOpen) {
					showAddFriendDialog();
				}
			} 
			// The caches are written only after a fully parsed response, so the next start shows
			// the last good data.
			LocationPrefs.putPref(getActivity(),
					"cache_friends_json_v1", friends.toString());
			LocationPrefs.putPref(getActivity(), "cache_loc_json_v2",
					locations.toString());

		} catch (Exception e) {
			FlySafeHelper.logException(e);
		}
		// Runs on every path out of the try block, so a parse failure still clears the spinner.
		swipeRefresh.setRefreshing(false);

	}

	private void onFriendsError(VolleyError e) {
		FlySafeHelper.logException(e.fillInStackTrace());
		swipeRefresh.setRefreshing(false);
	}

	private void showAddFriendDialog() {

		
		// Without a context no dialog can be built, so the case is only logged.
		if (context != null) {

			ViewGroup root = (ViewGroup) contentView.findViewById(R.id.root);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View dialogView = inflater.inflate(R.layout.dialog_search, root);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(dialogView);
			builder.setTitle(R.string.findpeople);
			Dialog dlg = builder.create();
			dlg.show();
			// Set once the dialog is shown and cleared by the dismiss listener; onFriendsLoaded
			// checks it to avoid stacking dialogs.
			searchDialogOpen = true;

			dlg.setOnDismissListener((dlg2) -> onSearchDialogDismissed(dlg2));

			final ListView lvfriends = (ListView) dialogView.findViewById(R.id.friends);
			final ProgressBar pb = (ProgressBar) dialogView.findViewById(R.id.loading);
			// These flags set how search rows display and which ones get add buttons; non-friends
			// are the ones offered an add button.
			peopleAdapter.showingAll = false;
			peopleAdapter.hideAddButtons = true;
			peopleAdapter.showAddButtonsWhenNotFriend = true;
			lvfriends.setAdapter(peopleAdapter);

			lvfriends.setOnItemClickListener((parent, view, position, id) -> onSearchResultClick(parent, view, position, id));

			// An empty query loads the starting result list before the user types anything.
			searchPeople(pb, peopleAdapter, "");
			EditText queryText = (EditText) dialogView.findViewById(R.id.query);
			queryText.addTextChangedListener(new TextWatcher() {

				public void afterTextChanged(Editable s) {
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

					// Searching starts at three characters. Deleting back to two or fewer leaves
					// the last results on screen.
					if (s.length() > 2) {
						searchPeople(pb, peopleAdapter, s.toString());
					}
				}
			});
		} else {
			FlySafeHelper.logException(new Exception("Friends - null context"));
		}
	}

	private void onSearchDialogDismissed(DialogInterface dialog) {
		searchDialogOpen = false;
	}

	private void onSearchResultClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter is read from the clicked list, which is the dialog's people adapter.
		FriendsAdapter adapter = ((FriendsAdapter) parent.getAdapter());
		Person person = adapter.getFriend(position);
		Friend fr = person.getFriend();
		// Membership is checked before addFriend changes the list, so the branch below knows
		// whether this person was already shown.
		boolean hasfriend = friendAdapter.hasFriend(fr.uid);
		friendAdapter.addFriend(fr);
		adapter.notifyDataSetChanged();
		if (hasfriend) {
			// An already-present friend is scrolled to and their options open. indexOf returning
			// -1 skips both steps.
			int idx = friendAdapter.indexOf(fr);
			if (idx >= 0) {
				listView.smoothScrollToPosition(idx);
				showFriendOptions(idx);
			}
		}
		// The add request is always sent, even for someone already in the list; the refresh after
		// it brings back server state.
		addFriend(person);
	}

	private void searchPeople(final ProgressBar pb,
			final FriendsAdapter adapter, String query) {
		// cancel a pending search before starting a new one; refreshes and friend actions go on
		String searchUrl = "https://api.example/mobile/searchPeople/";
		// Only earlier search requests from this fragment are cancelled, matched by tag and URL
		// prefix, so a slow reply for an old query cannot overwrite newer results. Refreshes and
		// friend actions keep running.
		requestQueue.cancelAll(r -> r.getTag() == this && r.getUrl().startsWith(searchUrl));
		pb.setVisibility(ProgressBar.VISIBLE);
		// The query is percent-encoded as one path segment; for example "ann marie" becomes
		// ann%20marie.
		String url = searchUrl
				+ Uri.encode(query);
		JsonArrayRequest jsonobrequest = new JsonArrayRequest(
				Request.Method.GET, url, null,
				(response) -> onPeopleLoaded(adapter, pb, response), (error) -> onPeopleError(pb, error));
		jsonobrequest.setTag(this);
		requestQueue.add(jsonobrequest);
	}

	/**
	 * Replaces the dialog's rows with the response and hides the progress bar.
	 */
	private static void onPeopleLoaded(FriendsAdapter adapter, ProgressBar pb, JSONArray response) {
		adapter.setFriendsJson(response);
		adapter.notifyDataSetChanged();
		pb.setVisibility(ProgressBar.GONE);
	}

	/**
	 * On failure the old rows stay and only the progress bar is hidden.
	 */
	private static void onPeopleError(ProgressBar pb, VolleyError e) {
		FlySafeHelper.logException(e.fillInStackTrace());
		pb.setVisibility(ProgressBar.GONE);
	}

	private void showLocationNotCleared(String msg) {
		Snackbar sb = Snackbar.make(contentView,
				getResources().getString(R.string.locnotcleared) + ": "
						+ msg,
				Snackbar.LENGTH_SHORT);
		sb.show();

	}

	private void showLocationCleared() {
		Snackbar sb = Snackbar.make(contentView, R.string.loccleared,
				Snackbar.LENGTH_SHORT);
		sb.show();

	}

	private static void sendLocationBySms(Fragment fragment,
			Friend friend, View v) {
		SmsHelper.sendSmsRequest(fragment,"GPS",friend);

	}
	private void sendFriendAction(String friendid, String action) {
		FlySafeHelper.logMessage("Removing friend " + friendid);
		String url;
		String uid = FlySafeHelper.getUserId(context);
		// The action name is the first path segment, followed by the user id and the friend id.
		// For example, action allowLoc for user u1 and friend f9 requests allowLoc/u1/f9.
		url = "https://api.example/mobile/" + action + "/" + uid + "/"
				+ friendid;
		JsonArrayRequest jsonobrequest = new JsonArrayRequest(
				Request.Method.GET, url, null,
				(response)-> onFriendActionDone(response), (error)-> onFriendActionError(error));
		jsonobrequest.setTag(this);
		requestQueue.add(jsonobrequest);
	}

	
	private void showProfile(Friend friend, DialogInterface dialog, int which) {

		FlySafeHelper.openProfileActivity(this.getContext(), friend.uid);
		
	}
	
	private void openChat(JSONObject c) {
		try {
			// A reply missing "id" or "name" throws, is logged, and no chat opens.
			GroupChatUtils.startChatActivity(getActivity(), c.getString("id"),c.getString("name"));
		} catch (Exception e) {
			FlySafeHelper.logException(e);
		}
	}

	private void startPrivateMessage(Friend friend, DialogInterface dialog, int which) {

		// Asks the server for the private thread between the user and this friend. openChat then
		// starts the chat from its "id" and "name" fields; errors are only logged.
		JsonObjectRequest jsonobrequest = new JsonObjectRequest(Request.Method.GET, "https://api.example/chat/getPMthread/"+ FlySafeHelper.getUserId(getActivity())+"/"+friend.uid,
				null,(response)-> openChat(response) , error -> FlySafeHelper.logException(error));
		jsonobrequest.setTag(this);
		requestQueue.add(jsonobrequest);

	}
	// dialog open friend options listeners ----------------------------------------------------------------------------------

	private void addFriendFromDialog(Friend friend, final Dialog dlg,
			View v) {

		sendFriendAction(friend.uid, "addFriend");
		dlg.dismiss();

	}

	private void onLocationSwitchChanged(Friend friend, CompoundButton buttonView, boolean isChecked) {

		// Checking the switch sends allowLoc and unchecking it sends denyLoc, one request per
		// toggle.
		if (isChecked) {
			allowLocation(friend.uid);
		} else {
			denyLocation(friend.uid);
		}

	}

	private void onNotificationSwitchChanged(Friend friend, CompoundButton buttonView, boolean isChecked) {

		// Checking the switch sends enableNotif and unchecking it sends disableNotif.
		if (isChecked) {
			enableNotifications(friend.uid);
		} else {
			disableNotifications(friend.uid);
		}

	}

	private void openFriendLocation(Friend friend, View v) {

		openFriendMap(friend);

	}

	private void confirmAddFriend(Friend friend, DialogInterface dialog, int which) {

		sendFriendAction(friend.uid, "addFriend");

	}

	private void onRemoveFriendClicked(Friend friend, DialogInterface dialog, int which) {
		// A listed friend is removed on the server and locally. For anyone else,
		// removeMeFromFriendLoc is sent and nothing is removed locally.
		if (friendAdapter.hasFriend(friend.uid)) {
			removeFriend(friend);
		}
		else {
			removeMeFromFriend(friend);
		}

	}

	private void onShareConfirmed(final int share, DialogInterface dialog, int which) {
		// share is passed through unchanged from confirmShareAll to the request path.
		setShareAll(share);
	}

	private static void onDialogCancelled(DialogInterface dialog, int which) {
		
	}

	private void openFriendMap(Friend friend) {
		Intent intentF = new Intent(getActivity(), FriendMapActivity.class);
		// The map screen gets this friend's uid, name, lockey and phone; the phone extra is taken
		// from phone2.
		intentF.putExtra("uid", friend.uid);
		intentF.putExtra("name", friend.name);
		intentF.putExtra("lockey", friend.lockey);
		intentF.putExtra("phone", friend.phone2);
		startActivity(intentF);
	}
	
	private void onShareAllDone(String response) {
		refreshFriends();
	}
	private void onShareAllError(VolleyError e) {
		// A failed share-all still reloads the list, so the screen shows the unchanged server
		// state.
		refreshFriends();
		FlySafeHelper.logException(e.fillInStackTrace());
	}

}
