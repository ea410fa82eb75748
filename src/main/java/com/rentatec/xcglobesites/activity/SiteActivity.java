/*
 * Shows one flying site as a terrain map with the site's marker and a list of its flights, loaded
 * as JSON from the mobile service. The site id comes from an "sid" extra or from a view link.
 * handleIntent builds the site URL and loadFlights fetches it. Rendering waits in prepareRender
 * until both the map callback and the response have arrived, in either order. Menu actions reload
 * the list with other URLs, toggle the favourite flag on the server, or start a group chat about
 * the site, all through the app-wide queue with requests tagged by this activity.
 */
package com.rentatec.xcglobesites.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.rentatec.xcglobesites.R;

import app.adapter.FlightFeedAdapter;

import app.chat.GroupChatUtils;

import app.chat.FlySafeHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import com.rentatec.xcglobesites.app.FlySafeApp;

public class SiteActivity extends AppCompatActivity implements OnMapReadyCallback {
	
	/**
	 * Last site response; null until the first load succeeds, then replaced on every reload,
	 * including the best and hike-and-fly lists.
	 */
	private JSONObject siteJson;
	private ListView lv;
	private GoogleMap map;
	private MenuItem mfavorite;
	/**
	 * Flipped by the best menu item; when true, "&best=true" is appended to surl.
	 */
	private boolean bestOnly = false;
	/**
	 * Set once onMapReady has run; together with a non-null siteJson it lets prepareRender
	 * proceed.
	 */
	private boolean mapReady = false;
	private boolean isFavorite = false;
	private FlightFeedAdapter adapter;
	private RequestQueue queue;
	/**
	 * URL of the latest loadFlights call, reused by swipe-to-refresh so the list reloads in
	 * whatever mode it is in.
	 */
	private String refreshurl;
	private String sid;
	/**
	 * Base site URL with the user token; the best and hike-and-fly toggles return to it.
	 */
	private String surl;
	private SwipeRefreshLayout swipeRefresh;
	
	/**
	 * Called from both onMapReady and onSiteLoaded, and only the later of the two gets past the
	 * guard, so the map callback and the network response may arrive in either order.
	 */
	private void prepareRender() {
		if (!mapReady || siteJson == null) {
			return;
		}
		try {
			JSONArray feed = siteJson.getJSONArray("flights");
			showSiteMarker(siteJson);
			
			adapter.setFlights(feed);
			adapter.notifyDataSetChanged();
			
			// showNoHikesMessage alerts only in hike view, so an empty normal list shows nothing.
			if (adapter.getCount() == 0) {
				showNoHikesMessage();
			}
			// A missing key throws into the catch below, which logs the error and skips the
			// remaining steps.
			isFavorite = siteJson.getBoolean("fav");
			
			updateFavoriteIcon();
			
		} catch (Exception e) {
			FlySafeHelper.logException(e);
		}
	}
	
	@Override
	public void onMapReady(GoogleMap map) {
		this.map = map;
		map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		this.map.getUiSettings().setZoomControlsEnabled(false);
        mapReady = true;
		prepareRender();
	}
	
	private void openFlight(String fid) {
		FlySafeHelper.logMessage("opening flight " + fid);
		Intent fg = new Intent(SiteActivity.this, FlightActivity.class);
		fg.putExtra("fid", fid);
		startActivity(fg);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_site);
		
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// The map arrives later through onMapReady on the main thread.
		mapFragment.getMapAsync(this);
		
		adapter = new FlightFeedAdapter(this);
		
		lv = (ListView) findViewById(R.id.list);
		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(
				(parent, view, position, id) -> {
					// The flight id is read back from the row view's tag, so the adapter has to
					// set it there.
					String fid = (String) view.getTag();
					openFlight(fid);
				});
		
		swipeRefresh = findViewById(R.id.swiperefresh);
		swipeRefresh.setOnRefreshListener(
				() -> {
						// Until a first load has started there is no URL to refresh, so a pull
						// sends no request.
						if (refreshurl != null) {
							loadFlights(refreshurl);
						}
				}
		);
		
		// The queue is shared by the app; onDestroy cancels only requests tagged with this
		// activity.
		queue = FlySafeApp.getInstance().requestQueue;

		handleIntent(getIntent());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.site, menu);
		mfavorite = menu.findItem(R.id.favorite);
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (queue != null) {
			queue.cancelAll(this);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}
	
	private void handleIntent(Intent intent) {
		Bundle extras;
		// An explicit "sid" extra takes priority over a link.
		if( (extras = intent.getExtras()) != null && extras.containsKey("sid")) {
			sid = extras.getString("sid");
			surl = "https://service.example/mobile/site/" + sid + "/?mtoken=" +FlySafeHelper.getUserId(this);
			loadFlights(surl);
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			String[] parts = intent.getData().toString().split("/");
			sid = parts[5];
			surl = "https://service.example/mobile/site/" + sid + "/?mtoken=" +FlySafeHelper.getUserId(this);
			loadFlights(surl);
		}
	}
	
	private void onSiteLoaded(JSONObject response) {
		siteJson = response;
		prepareRender();
		swipeRefresh.setRefreshing(false);
	}
	
	private void onSiteError(VolleyError err) {
		FlySafeHelper.logException(err.fillInStackTrace());
		swipeRefresh.setRefreshing(false);
	}
	
	private void showSiteMarker(JSONObject json) {
		try {
			if (json.has("name")) {
				setTitle(json.getString("name"));
				LatLng ll = new LatLng(json.getDouble("lat"), json.getDouble("lon"));
				
				MarkerOptions marker = new MarkerOptions().position(ll).icon(BitmapDescriptorFactory.fromResource(R.drawable.dot));
				marker.title(json.getString("name"));
				map.addMarker(marker).showInfoWindow();
				// Centres on the site at zoom level 13.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(ll,13));
			} else {
				FlySafeHelper.logMessage("No name present in site response");
			}
		} catch (Exception e) {
			FlySafeHelper.logException(e);
		}
	}
	
	/**
	 * The direction is chosen from the current isFavorite, but the flag itself only flips in
	 * onFavoriteResponse after the server answers.
	 */
	private void toggleFavorite() {
		String favUrl = "https://service.example/mobile/";
		if (isFavorite) {
			favUrl += "removeSiteFav";
		} else {
			favUrl += "addSiteFav";
		}
		favUrl += "/" + sid + "/" + FlySafeHelper.getUserId(this);
		// There is no error listener, so a failed request leaves the flag and the icon unchanged.
		StringRequest request = new StringRequest(Request.Method.GET, favUrl, this::onFavoriteResponse, null);
		request.setTag(this);
		queue.add(request);
	}
	
	private void updateFavoriteIcon() {
		mfavorite.setIcon(
				isFavorite ?
						R.drawable.baseline_favorite_white_24 :
						R.drawable.baseline_favorite_border_white_24
		);
	}
	
	private void onFavoriteResponse(String response) {
		isFavorite = !isFavorite;
		updateFavoriteIcon();
	}
	
	private void showNoHikesMessage() {
		if (adapter.isHikeView()) {
			FlySafeHelper.showAlert(
					SiteActivity.this,
					getResources().getString(R.string.nohikes),
					getResources().getString(R.string.nohikeslong)
			);
		}
	}

	private void loadFlights(String url) {
		refreshurl = url;
		// Drops any request from this activity that is still in flight, so an older response
		// cannot overwrite the newer list.
		queue.cancelAll(this);
		// the token is kept out of the log
		FlySafeHelper.logMessage("Flight: " + url.replaceAll("mtoken=[^&]*", "mtoken=***"));
		
		swipeRefresh.setRefreshing(true);
		JsonObjectRequest objectRequest = new JsonObjectRequest(
				Request.Method.GET,
				url,
				null,
				json -> onSiteLoaded(json),
				err -> onSiteError(err)
		);

		// The first attempt times out after 5000 ms, and one retry is allowed with multiplier 1,
		// so the retry waits up to 10000 ms.
		objectRequest.setRetryPolicy(new DefaultRetryPolicy(
				5000,
				1,
				1
		));
		objectRequest.setTag(this);
		queue.add(objectRequest);
	}

	private void shareSite() {
		String[] sites = new String[1];
		sites[0] = sid;
		GroupChatUtils.createGroup(this, sites, "site");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.best) {
			bestOnly = !bestOnly;
			// Switching best mode always leaves hike view.
			adapter.setHikeView(false);
			loadFlights(bestOnly ? surl + "&best=true" : surl);
			return true;
		} else if (itemId == R.id.favorite) {
			toggleFavorite();
			return true;
		} else if (itemId == R.id.hikeandfly) {
			// Switches between the site's flights and its hike-and-fly list; the site list reloads
			// from plain surl, without the best parameter.
			if (adapter.isHikeView()) {
				adapter.setHikeView(false);
				loadFlights(surl);
			} else {
				adapter.setHikeView(true);
				loadFlights("https://service.example/mobile/hf/" + sid + "/?mtoken=" + FlySafeHelper.getUserId(this));
			}
			return true;
		} else if (itemId == R.id.ask) {
			// Confirming calls shareSite, which opens a group chat for this site; cancelling does
			// nothing.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.asklocalpilots);
			builder.setMessage(R.string.sendmessagetolocalpilots);
			builder.setPositiveButton(R.string.askhelp, (dialog, which) -> onAskHelpConfirmed(dialog, which));
			
			builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> onAskCancelled(dialog, which));
			builder.show();
		}
	
		return super.onOptionsItemSelected(item);
	}

	private void onAskHelpConfirmed(DialogInterface dialog, int which) {
		shareSite();
	}

	private static void onAskCancelled(DialogInterface dialog, int which) {
		// do nothing
	}
}
