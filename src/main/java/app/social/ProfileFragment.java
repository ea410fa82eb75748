/*
 * Shows a pilot's profile: a table of seasons, flight totals, hiking totals, a name and a photo.
 * The profile shown is the signed-in user's unless the arguments carry a "uid". loadProfile runs
 * on each resume and sends a JSON request whose response showProfile spreads across the views,
 * hiding the loading indicator either way. The photo loads once from onCreateView and again
 * through refresh. A new photo is picked with request code 7425 and uploaded from
 * onActivityResult. Editing and logout are offered only when the host is MainActivity.
 */
package app.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.activity.GliderHoursActivity;
import com.rentatec.xcglobesites.activity.MainActivity;
import com.rentatec.xcglobesites.activity.SeasonFlightsActivity;
import com.rentatec.xcglobesites.app.FlySafeApp;
import app.adapter.SeasonAdapter;
import app.chat.FlySafeHelper;
import app.chat.ProfileEditor;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {

	private View rootView;
	/**
	 * The profile being viewed. The season, flight and glider screens all receive it as "uid",
	 * even when it is not the signed-in user.
	 */
	private String userId;
	private SeasonAdapter seasonsAdapter;
	private TableLayout seasonsTable;
	private TextView usernameView;
	private FlySafeApp app;
	private RequestQueue requestQueue;

	public ProfileFragment() {
		
	}

	private void loadProfile() {
		// The loading indicator is shown here and hidden by both the success and the error
		// handler.
		rootView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
		
		String myId = FlySafeHelper.getUserId(getContext());
		// The URL carries the viewed user's id and then the viewer's own id.
		String url = "https://service.example/mobile/profile/" + userId + "/" + myId;
		
		Request jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
				response -> showProfile(response),
				error -> onProfileError(error));
		
		jsonObjectRequest.setTag(this);
		requestQueue.add(jsonObjectRequest);
	}
	
	private void setTitleAndName(String name) {
		getActivity().setTitle(name);
		usernameView.setText(name);
	}
	
	private void openSeasonFlights(String season) {
		Intent intent = new Intent(getActivity(), SeasonFlightsActivity.class);
		intent.putExtra("uid", userId);
		intent.putExtra("season", season);
		startActivity(intent);
	}

	private void openGliderHours() {
		Intent intent = new Intent(getActivity(), GliderHoursActivity.class);
		intent.putExtra("uid", userId);
		startActivity(intent);
	}

	private void populateSeasons() {
		try {
			// Removes the rows from an earlier load so a reload does not duplicate them.
			seasonsTable.removeAllViewsInLayout();

			JSONArray seasons = seasonsAdapter.getSeasons();

			for (int i=0; i<seasons.length(); i++) {
				View view = seasonsAdapter.createRowView(i);
				view.setClickable(true);
				seasonsTable.addView(view);
				// Each row opens its season, using the row's tag as the season value.
				view.setOnClickListener(v -> onSeasonClick(v));
			}
		}
		catch (Exception e) {
			FlySafeHelper.logException(e);
		}
    }
	
	private void editProfile() {
		ProfileEditor editor = new ProfileEditor(getActivity(), getFragmentManager());
		editor.showEditProfileDialog();
		// When the editor reports a new photo, only the profile data is reloaded, not the photo.
		editor.addListener(urlOfNewPhoto -> onPhotoPicked(urlOfNewPhoto));
	}

	private void onSeasonClick(View v) {
		openSeasonFlights((String) v.getTag());
	}

	private void onPhotoPicked(String url) {
		loadProfile();
	}

	private void onNewPhotoClick(View v) {
		launchPhotoPicker();
	}

	private void onMyFlightsClick(View v) {
		// The button and the "all flights" menu item both pass season "0".
		openSeasonFlights("0");
	}

	private void onGliderHoursClick(View v) {
		openGliderHours();
	}

	private void showProfile(JSONObject json) {
		try {
			// The seasons are read first and outside the inner try blocks, so a missing "seasons"
			// array skips all the statistics and the name.
			seasonsAdapter.setSeasons(json.getJSONArray("seasons"));
			seasonsAdapter.notifyDataSetChanged();
			populateSeasons();
    		
			TextView sumKmView = (TextView) rootView.findViewById(R.id.sumkm);
			TextView sumHoursView = (TextView) rootView.findViewById(R.id.sumh);
			TextView flightsView = (TextView) rootView.findViewById(R.id.numflights);
		
			TextView hikeKmView = (TextView) rootView.findViewById(R.id.hikekm);
			TextView hikeAltView = (TextView) rootView.findViewById(R.id.hikealt);
			TextView hikeHoursView = (TextView) rootView.findViewById(R.id.hikehours);
			
			// Each statistics block has its own try. For example, a response with no "hikestats"
			// still shows the flight totals and the name.
			try {
	    		JSONObject stats = json.getJSONObject("stats");
				sumKmView.setText(stats.getString("km"));
				// getDouble plus "" prints Java's double text, so 12 shows as "12.0" and 12.5 as
				// "12.5".
				sumHoursView.setText(stats.getDouble("duration") + "");
				flightsView.setText(stats.getString("c"));
			}
    		catch (Exception e) {
				FlySafeHelper.logException(e);
			}
			
			try {
	    		JSONObject hikeStats = json.getJSONObject("hikestats");
	    		hikeKmView.setText(hikeStats.getString("hikekm") + " km");
	    		hikeAltView.setText(hikeStats.getString("hikealt") + "m");
	    		hikeHoursView.setText(hikeStats.getDouble("hikehours") + "");
			}
    		catch (Exception e) {
				FlySafeHelper.logException(e);
			}
			
			setTitleAndName(json.getString("name"));
		}
		catch (Exception e) {
			FlySafeHelper.logException(e);
		}
		
		// Placed after the outer catch so the indicator is hidden even when parsing fails.
		rootView.findViewById(R.id.loading).setVisibility(View.GONE);
    }

	private void onProfileError(com.android.volley.VolleyError error) {
		FlySafeHelper.logException(error.fillInStackTrace());
		rootView.findViewById(R.id.loading).setVisibility(View.GONE);
	}

	private void logout() {
		// The app-level logout runs first, and then the host activity is closed.
		FlySafeApp.getInstance().logoutAndShowLogin();
		getActivity().finish();
	}

	private void launchPhotoPicker() {
		ProfileEditor.openImageChooser(getActivity(), 7425);
	}

	public void loadPhoto() {
		ImageView imgView = (ImageView) rootView.findViewById(R.id.pic);
		ImageViewAware target = new ImageViewAware(imgView, false);
		// The viewer's own id goes into the image request's query, next to the viewed user's id in
		// the path.
		String url = "https://service.example/image/profile/"+userId+"/?__autologin="+FlySafeHelper.getUserId(getContext());
        app.imageLoader.displayImage(url, target, app.displayOptions);
    }

	public void refresh() {
		loadProfile();
		loadPhoto();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
        // The code must match the one used by launchPhotoPicker. A cancelled picker returns a
        // different result code and uploads nothing.
        if (requestCode == 7425  && resultCode == Activity.RESULT_OK) {
        	ProfileEditor.uploadProfilePicture(this, data.getData().toString());
        }
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.profile, menu);
		// Editing and logout apply only to the signed-in user's own screen, so they are hidden in
		// any other host.
		if (!(getActivity() instanceof MainActivity)) {
			menu.findItem(R.id.editprofile).setVisible(false);
			menu.findItem(R.id.nav_logout).setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_profile, container, false);
		app = FlySafeApp.getInstance();
		requestQueue = FlySafeApp.getInstance().requestQueue;
		
		FlySafeHelper.requireLogin(getActivity());
		
		// The argument "uid", when present, overrides the signed-in user's id.
		userId = FlySafeHelper.getUid(getActivity());
		Bundle args = getArguments();
		
		if (args != null && args.containsKey("uid"))
			userId = args.getString("uid");
		
		getActivity().setTitle(getResources().getString(R.string.profile));
		
		seasonsAdapter = new SeasonAdapter(getActivity());
		seasonsTable = (TableLayout) rootView.findViewById(R.id.seasons_table);
		usernameView = (TextView) rootView.findViewById(R.id.username);
		// Cleared until a response arrives, at which point setTitleAndName fills in both the name
		// and the title.
		usernameView.setText("");
		loadPhoto();
		rootView.findViewById(R.id.newphoto).setOnClickListener(v -> onNewPhotoClick(v));
		rootView.findViewById(R.id.btnmyflights).setOnClickListener(v -> onMyFlightsClick(v));
    	rootView.findViewById(R.id.btngliderhours).setOnClickListener(v -> onGliderHoursClick(v));
		
		setHasOptionsMenu(true);
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (requestQueue != null)
			requestQueue.cancelAll(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.nav_logout:
			logout();
			break;
		case R.id.allflights:
			openSeasonFlights("0");
			break;
		case R.id.gliderhours:
			openGliderHours();
			break;
		case R.id.editprofile:
			editProfile();
			break;
		default:
			break;
		}
		
		// Every item is passed on to the base class, whose return value is returned here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadProfile();
	}
}
