/*
 * Shows one recorded flight, or a hike-and-fly track, that is fetched as JSON. handleIntent turns
 * an intent extra or an app link into a URL, and loadFlight queues it. The response is kept in
 * responseObj, and drawWhenReady draws only once both it and the map are ready, whichever comes
 * second. drawFlight builds the map lines, markers and altitude graph, and keeps each track point
 * in trackPoints; onSeek and onTap then move a position marker along the track and show time,
 * altitude, vario and speed. Likes, comments, friends, edits and deletion go out as more Volley
 * requests, and most of them are tagged with the activity so onDestroy can cancel them.
 */
package com.rentatec.xcglobesites.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.stfalcon.chatkit.messages.MessageInput;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.app.FlySafeApp;

import app.adapter.CommentsAdapter;
import app.adapter.FilterableListAdapter;
import app.adapter.FriendAdapter;
import app.adapter.LikerAdapter;
import app.map.MapLayerManager;
import app.model.Flight;
import app.chat.FlySafeHelper;
import app.chat.PermissionHelper;
import app.chat.LocationPrefs;
import app.chat.TimeUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlightActivity extends AppCompatActivity implements OnMapReadyCallback, com.jjoe64.graphview.series.OnDataPointTapListener, com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener, com.google.android.gms.maps.GoogleMap.OnCameraIdleListener, com.google.android.gms.maps.GoogleMap.OnCameraMoveListener, com.google.android.gms.maps.GoogleMap.OnCameraChangeListener {
	private MapScaleView      scaleView;
	protected ProgressDialog        progressDialog;

	/**
	 * The app's shared chunked queue. Requests added with the activity as their tag are dropped by
	 * cancelAll in onDestroy; untagged ones keep running.
	 */
	private RequestQueue    requestQueue;

	private ImageLoader        imageLoader;

	private DisplayImageOptions displayOptions;

	private GoogleMap                 googleMap;

	private Flight           flightInfo;

	private String               url;

	private JSONObject           flightJson;

	/**
	 * Maps each track index to its track point JSONObject, with "gnd" added. drawFlight fills it
	 * and onSeek reads it, and its keys line up with the points of polyLine.
	 */
	private HashMap              trackPoints;

	/**
	 * The takeoff marker, which onSeek reuses as the moving position marker. Its tag holds the
	 * PointInfo that the custom info window shows.
	 */
	private Marker           start;

	/**
	 * The vertical green cursor in the altitude graph. onSeek removes it and builds a new one at
	 * the chosen time on every seek.
	 */
	private series.LineGraphSeries      flightSeries;
	private SeekBar             seekBar;

	private GraphView graphView;

	/**
	 * Running altitude extremes that the drawFlight loop updates. maxAlt also sets the graph's top
	 * and the cursor's height.
	 */
	private double               minalt       = Double.MAX_VALUE;
	/**
	 * The first and last track timestamps in milliseconds. onTap uses them to turn a tapped graph
	 * time into a seek bar percentage.
	 */
	private long                 start_ts;
	private long                 end_ts;
	private Polyline             polyLine;
	private TextView             numlikes;
	private TextView             numcomments;

	private ImageView            imglikeit;

	private ImageView            imgcomment;

	private CommentsAdapter       commentAdapter;

	private LikerAdapter         likerAdapter;

	private FriendAdapter        cachedFriends;

	/**
	 * Whether the current user has liked this flight. Only setLikedIcon and clearLikedIcon change
	 * it, and it decides whether toggleLike likes or asks to unlike.
	 */
	private boolean              favorited    = false;

	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Read by onCreateOptionsMenu to show the edit and delete items. drawFlight sets both when the
	 * response says "editable", then rebuilds the menu.
	 */
	private boolean              canDelete    = false;
	private boolean              canEdit      = false;
	private String               flightId;
	private JSONObject           flightInfoObj;
	private double               maxAlt       = Double.MIN_VALUE;
	/**
	 * The latest flight response, kept until the map is ready. drawWhenReady needs both this and
	 * mapReady before it draws.
	 */
	private JSONObject           responseObj;
	/**
	 * Chooses drawHikeOnly over drawFlight, and the hike form of the share link. It must be set
	 * before the response arrives, because drawWhenReady reads it then.
	 */
	private boolean              hikeOnly     = false;
	private Polyline             trackOutline;
	private boolean           fullscreen = false;
	/**
	 * Set once in onMapReady, so a response that arrives first can wait for the map.
	 */
	private boolean           mapReady;

	/**
	 * requestQueue is assigned before handleIntent because loadFlight adds to it at once. The
	 * progress dialog created after that is still in place when the response comes, since Volley
	 * delivers results on the main thread after onCreate returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flight);

		scaleView = (MapScaleView) this.findViewById(R.id.scaleView);

		// The friend cache is filled from preferences before any drawing, so drawWhenReady can
		// decide whether to show the add-friend button.
		cachedFriends = new FriendAdapter(this);

		loadCachedFriends();

		PermissionHelper.requestLocationPermissions(this);

		requestQueue = FlySafeApp.getInstance().chunkedRequestQueue;

		Intent appLinkIntent = getIntent();
		handleIntent(appLinkIntent);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// Dismissed by drawWhenReady once the map and the response are both present, or by
		// onFlightError.
		progressDialog = FlySafeHelper.showProgressDialog(this,getResources().getString(R.string.loadingdata));

		displayOptions = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true).considerExifParams(true).build();

		imageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();

		// ImageLoader is a process-wide singleton, so it is set up only the first time any screen
		// gets here.
		if(!imageLoader.isInited()){
			imageLoader.init(config);
		}

		SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// The map is delivered later through onMapReady, which may come before or after the flight
		// response.
		mapFrag.getMapAsync(this);

		seekBar = (SeekBar) findViewById(R.id.seek);
		graphView  = (GraphView) findViewById(R.id.graph);
		numlikes = (TextView) findViewById(R.id.numlikes);
		numcomments = (TextView) findViewById(R.id.numcomments);
		imglikeit = (ImageView) findViewById(R.id.imglike);
		imgcomment = (ImageView) findViewById(R.id.imgcomment);
		numlikes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLikesClick(v);
			}
		});
		// The comment count, the comment icon and the note view all share this listener, and each
		// opens the comments dialog.
		View.OnClickListener comments = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCommentsClick(v);
			}
		};
		numcomments.setOnClickListener(comments);
		findViewById(R.id.imgcomment).setOnClickListener(comments);
		findViewById(R.id.flightnote).setOnClickListener(comments);
		findViewById(R.id.addfriend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddFriendClick(v);
			}
		});
		imglikeit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLikeClick(v);
			}
		});
		findViewById(R.id.fullscreen).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFullScreenClick(v);
			}
		});

		// Every change of progress moves the position, whether it comes from the user or from
		// setProgress in onTap.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				onSeek(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});
	}

	/**
	 * Item visibility uses canEdit and canDelete as they stand when the menu is built. drawFlight
	 * calls invalidateOptionsMenu so this runs again once they turn true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.flight, menu);
		MenuItem editdetails = menu.findItem(R.id.editdetails);
		MenuItem del = menu.findItem(R.id.delete);
		editdetails.setVisible(canEdit);
		del.setVisible(canDelete);
		return true;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		// Only requests tagged with the activity are cancelled here; addFriend and deleteFlight
		// add untagged requests, so those still finish.
		if (requestQueue != null) {
			requestQueue.cancelAll(this);
		}

	}

	/**
	 * A new link opened while this activity is on top reuses it. handleIntent resets hikeOnly and
	 * loads the new track, and drawFlight or drawHikeOnly clears the map before redrawing.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Share and map type return true at once; the other items do their action and then fall
	 * through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.share) {
			shareFlight();

			return true;
		}

		if (id == R.id.maptype) {
			MapLayerManager.getInstance(this).showMapTypeDialog(this, googleMap);
			return true;
		}

		if (id == R.id.info) {
			showFlightInfo();
		}
		if (id == R.id.editdetails) {
			showEditDialog();
		}
		if (id == R.id.delete) {
			confirmDelete();
		}
		if (id == R.id.kml) {

			// The KML and IGC exports open in the browser through the helper, built from flightId
			// and the user id.
			FlySafeHelper.openUrl(this, "https://tracks.example/flight/kml/" + flightId + "/" + FlySafeHelper.getUserId(this));
		}
		if (id == R.id.igc) {
			FlySafeHelper.openUrl(this, "https://tracks.example/flight/igc/" + flightId + "/" + FlySafeHelper.getUserId(this));
		}
		// Up opens the main activity itself and finishes this one, instead of relying on a
		// declared parent.
		if(id == android.R.id.home){
			FlySafeHelper.openMainActivity(this);
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	private void onLikesClick(View v) {
		showLikes();
	}

	private void onCommentsClick(View v) {
		showComments();
	}

	private void onAddFriendClick(View v) {
		showAddFriendDialog();
	}

	private void onLikeClick(View v) {
		toggleLike();
	}

	/**
	 * Flips between the map-only layout and the layout with graph and panels; hideGraph and
	 * showGraph keep the fullscreen flag in step.
	 */
	private void onFullScreenClick(View v) {
		FlySafeHelper.logMessage("Full screen?");
		if (!fullscreen) {
			hideGraph();
		} else {
			showGraph();
		}

	}

	/**
	 * Loads from two sources. A "fid" extra is either a plain flight id or a path starting with
	 * "hikeandfly/view/", and a VIEW intent carries a link. The link prefixes below never overlap,
	 * so at most one of them calls loadFlight; import and view links load the same way.
	 */
	private void handleIntent(Intent intent){
		// Only a hike link sets it again, so a flight after a hike is drawn as a flight.
		hikeOnly = false;
		Bundle bundle = intent.getExtras();
		if(bundle!=null) {
			if (bundle.containsKey("fid")) {
				flightId = bundle.getString("fid");

				if (flightId.startsWith("hikeandfly/view/")) {
					loadHikeAndFly();
				} else {
					loadFlightView();
				}
			}
		}

		final String appLinkAction = intent.getAction();

		if (Intent.ACTION_VIEW.equals(appLinkAction)) {

			// For a VIEW intent the data URI is the link the user opened; only the prefixes below
			// lead to a load.
			String d = intent.getData().toString();


			if (d.startsWith("https://tracks.club.example/flight/import/")) {

				loadFlight(normalizeUrl(d) + FlySafeHelper.getUserId(this));
			}
			if (d.startsWith("https://contest.club.example/flight/import/")) {
				loadFlight(normalizeUrl(d) + FlySafeHelper.getUserId(this));
			}

			if (d.startsWith("https://tracks.club.example/flight/view/")) {
				loadFlight(normalizeUrl(d) + FlySafeHelper.getUserId(this));
			}
			if (d.startsWith("https://contest.club.example/flight/view/")) {
				loadFlight(normalizeUrl(d) + FlySafeHelper.getUserId(this));
			}

			if (d.startsWith("https://tracks.example/flight/import/")) {

				loadFlight(normalizeUrl(d) + FlySafeHelper.getUserId(this));
			}
			if (d.startsWith("https://tracks.example/flight/view/")) {
				loadFlight(normalizeUrl(d) + FlySafeHelper.getUserId(this));
			}

			if (d.startsWith("https://www.tracks.example/flight/import/")) {

				loadFlight(normalizeUrl(d) + FlySafeHelper.getUserId(this));
			}
			if (d.startsWith("https://www.tracks.example/flight/view/")) {
				loadFlight(normalizeUrl(d) + FlySafeHelper.getUserId(this));
			}

			if (d.startsWith("https://paragliding.example/flight/import/")) {

				loadFlight(normalizeUrl(d) + FlySafeHelper.getUserId(this));
			}
			if (d.startsWith("https://paragliding.example/flight/view/")) {
				loadFlight(normalizeUrl(d) + FlySafeHelper.getUserId(this));
			}

			if (d.startsWith("https://www.paragliding.example/flight/import/")) {

				loadFlight(normalizeUrl(d) + FlySafeHelper.getUserId(this));
			}
			if (d.startsWith("https://www.paragliding.example/flight/view/")) {
				loadFlight(normalizeUrl(d) + FlySafeHelper.getUserId(this));
			}

			// hikeOnly is set before loading so that drawWhenReady picks drawHikeOnly when the
			// answer arrives.
			if (d.startsWith("https://tracks.example/hikeandfly/view/")) {
	 		    hikeOnly = true;
				loadFlight(normalizeUrl(d) + FlySafeHelper.getUserId(this));
			}
			if (d.startsWith("https://www.tracks.example/hikeandfly/view/")) {
				hikeOnly = true;
				loadFlight(normalizeUrl(d) + FlySafeHelper.getUserId(this));
			}

			if (d.startsWith("https://paragliding.example/hikeandfly/view/")) {
				hikeOnly = true;
				loadFlight(normalizeUrl(d) + FlySafeHelper.getUserId(this));
			}
			if (d.startsWith("https://www.paragliding.example/hikeandfly/view/")) {
				hikeOnly = true;
				loadFlight(normalizeUrl(d) + FlySafeHelper.getUserId(this));
			}

			if (d.startsWith("https://contest.club.example/hikeandfly/view/")) {
				hikeOnly = true;
				loadFlight(normalizeUrl(d) + FlySafeHelper.getUserId(this));
			}
			if (d.startsWith("https://tracks.club.example/hikeandfly/view/")) {
				hikeOnly = true;
				loadFlight(normalizeUrl(d) + FlySafeHelper.getUserId(this));
			}

		}
	}

	/**
	 * The URL is kept so reloadFlight can fetch the same track again after an edit. Success goes
	 * through handleFlightResponse to drawWhenReady, and failure goes to onFlightError, which
	 * closes the screen.
	 */
	private void loadFlight(String flightUrl){
		url = flightUrl;



		FlySafeHelper.logMessage("Flight url: "+url);
		JsonObjectRequest loadReq = new JsonObjectRequest(Request.Method.GET,url,null,(r)-> handleFlightResponse(r),this::onFlightError);

		// Volley waits 10 s, then retries once. With a backoff multiplier of 1.0 the timeout grows
		// by itself, so the retry waits up to 20 s.
		loadReq.setRetryPolicy(new DefaultRetryPolicy(10*1000,1,1.0f));
		loadReq.setTag(this);
		requestQueue.add(loadReq);
	}

	/**
	 * Drops any query and makes the URL end with "/" so the user id can be appended; e.g.
	 * ".../flight/view/123?ref=x" becomes ".../flight/view/123/". A URL that already ends in "/"
	 * once its query is dropped gets no second one.
	 */
	private String normalizeUrl(String url) {
		// Only the part before the first "?" is kept; a "#" fragment, if present, is not removed.
		url = url.split("\\?")[0];
		if(url.endsWith("/")){
			return url;
		}
		return url+"/";
	}

	/**
	 * A plain "fid" extra is taken as a flight id and loaded through the view endpoint.
	 */
	private void loadFlightView(){

		loadFlight("https://tracks.example/flight/view/"+flightId+"/"+FlySafeHelper.getUserId(this));
	}

	/**
	 * Here flightId already holds the "hikeandfly/view/..." path, so it is appended straight after
	 * the host. drawHikeOnly later replaces flightId with the plain id from the response, which
	 * shareFlight then uses.
	 */
	private void loadHikeAndFly(){
		hikeOnly=true;
		loadFlight("https://tracks.example/"+flightId+"/"+FlySafeHelper.getUserId(this));
	}

	/**
	 * Does nothing until a draw call has parsed flightInfo. Flight.bindView fills the layout, and
	 * the analytics event is in its own try so a failure there cannot stop the dialog.
	 */
	private void showFlightInfo() {
		if(flightInfo !=null) {
			View view = LayoutInflater.from(this).inflate(R.layout.flight_info, null);
			flightInfo.bindView(view);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setView(view);
			builder.setIcon(R.drawable.ic_info_black_24dp);
			builder.setTitle(R.string.flightinfo);

			builder.show();
			try {
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "show_flight_info");
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, flightInfo.id + " " + flightInfo.pilot + " " + flightInfo.site);
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
			}catch (Exception e){
				FlySafeHelper.logException(e);
			}
		}
	}

	/**
	 * Terrain is set first, then restoreMapType may replace it with the user's saved type.
	 * Location permission is checked only at this moment, so a grant given later is not applied
	 * here.
	 */
	@Override
	public void onMapReady(GoogleMap gmap) {
		googleMap = gmap;
		googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		// Enable my location.
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.ACCESS_FINE_LOCATION);
		if(permissionCheck == PackageManager.PERMISSION_GRANTED){
			googleMap.setMyLocationEnabled(true);
		}

		googleMap.setOnInfoWindowClickListener(this);
		googleMap.setOnCameraIdleListener(this);
		googleMap.setOnCameraMoveListener(this);

		googleMap.setOnCameraChangeListener(this);
		MapLayerManager.getInstance(this).restoreMapType(googleMap);
		// Returning null from getInfoWindow keeps the default frame, while getInfoContents
		// supplies the body. Only markers tagged with PointInfo get the custom layout; others,
		// such as the site marker with its string tag, return null and show their plain title.
		googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(Marker arg0) {
				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {

				// Setting up the infoWindow with current's marker info
				if(marker.getTag() instanceof PointInfo) {
					PointInfo info = (PointInfo) marker.getTag();
					View infoWindow = LayoutInflater.from(getApplicationContext()).inflate(R.layout.pilot_infowindow, null);



					TextView t_time = (TextView) infoWindow.findViewById(R.id.time);
					TextView t_alt = (TextView) infoWindow.findViewById(R.id.alt);
					TextView t_speed = (TextView) infoWindow.findViewById(R.id.speed);
					TextView t_vario = (TextView) infoWindow.findViewById(R.id.vario);

					t_time.setText(info.timeText);
					t_alt.setText(info.altitudeText);
					t_vario.setText(info.varioText);
					t_speed.setText(info.speedText);
					return infoWindow;
				}
				return null;
			}
		});

		// The flag is set last, then drawWhenReady runs, which covers a response that came before
		// the map.
		mapReady = true;
		drawWhenReady();
	}

	/**
	 * Called from onMapReady and from handleFlightResponse; the second of the two to arrive does
	 * the drawing. A reload after an edit comes back here, and the draw calls clear the map first.
	 * A response with an "error" key shows an alert instead, and the progress dialog is dismissed
	 * in both cases.
	 */
	private void drawWhenReady(){
		FlySafeHelper.logMessage("Flight response");
		if(mapReady && responseObj!=null){

			if(responseObj.has("error")){
				showLoadError();
			}else{
				FlySafeHelper.logMessage("Start drawing");
				if(hikeOnly){
					drawHikeOnly(responseObj);
				}else {
					drawFlight(responseObj);
				}
				// The note view starts hidden and is shown only when the parsed flight has a
				// non-empty note.
				findViewById(R.id.flightnote).setVisibility(View.GONE);
				if(flightInfo!=null && !FlySafeHelper.isEmptyValue(flightInfo.note)){
					findViewById(R.id.flightnote).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.flightnote).setVisibility(View.GONE);
				}
				// Relies on flightInfo being set by the draw call above. The button is shown when
				// the pilot's uid is not among the cached friends.
				if(!cachedFriends.hasFriend(flightInfo.pilotUid)) {
					findViewById(R.id.addfriend).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.addfriend).setVisibility(View.GONE);
				}
			}

			dismissLoading();
			return;
		}
		FlySafeHelper.logMessage("Map or flight not loaded");
	}

	private void showLoadError() {
		FlySafeHelper.showAlert(this,getResources().getString(R.string.errorloading),getResources().getString(R.string.flightcantbeloaded));
	}

	/**
	 * The scale bar depends on both zoom and latitude. It is refreshed on idle, on change and on
	 * every move, so it tracks the map while dragging.
	 */
	@Override
	public void onCameraIdle() {
		CameraPosition campos = googleMap.getCameraPosition();
		scaleView.update(campos.zoom,campos.target.latitude);
	}

	@Override
	public void onCameraChange(CameraPosition campos) {
		scaleView.update(campos.zoom,campos.target.latitude);
	}

	/**
	 * Only the site marker carries a string tag of the form "sid:<id>", and it opens that site.
	 * The catch also covers tags that are not strings, such as the position marker's PointInfo,
	 * whose cast throws.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		try {
			String tag = (String) marker.getTag();
			if (tag != null) {
				String[] parts = tag.split(":");
				if (parts[0].equals("sid")) {
					String sid = parts[1];
					if (!FlySafeHelper.isEmptyValue(sid)) {
						openSite(sid);
					}
				}
			}
		} catch (Exception e) {
			FlySafeHelper.logException(e);
		}
	}

	@Override
	public void onCameraMove() {
		CameraPosition campos = googleMap.getCameraPosition();
		scaleView.update(campos.zoom,campos.target.latitude);
	}

	/**
	 * A graph x value is a time in milliseconds. The AsyncTask passes it through publishProgress
	 * so setProgress runs on the UI thread in onProgressUpdate, which then triggers onSeek through
	 * the seek bar listener. For example, with start 1,000,000, end 1,600,000 and a tap at
	 * 1,300,000, the position is 300,000 × 100 / 600,000 = 50.
	 */
	@Override
	public void onTap(com.jjoe64.graphview.series.Series series, com.jjoe64.graphview.series.DataPointInterface dataPoint) {
		final long ts = (long) dataPoint.getX();
		new AsyncTask<Long, Long, Void>() {
			protected Void doProgress(Long... value) {
				publishProgress(value[0]);
				return null;
			}

			protected void updateProgress(Long... value) {

				// The percentage uses the same 0 to 100 scale as onSeek's progress / 100.0.
				int position = (int) ((value[0] - start_ts) * 100L / (end_ts - start_ts));
				seekBar.setProgress(position);
			}

			@Override
			protected Void doInBackground(Long[] values) {
				return doProgress(values);
			}

			@Override
			protected void onProgressUpdate(Long[] values) {
				updateProgress(values);
			}
		}.execute(ts);
	}

	/**
	 * The input is disabled while the POST is in flight. On success the server's reply replaces
	 * the whole comment list; on failure the input is enabled again and the typed text put back.
	 */
	private void sendComment(final EditText editText,final String comment)
	{

		Snackbar.make(findViewById(R.id.root),R.string.sendingcomment, Snackbar.LENGTH_SHORT).show();

		editText.setEnabled(false);
		Request req = new StringRequest(Request.Method.POST,"https://tracks.example/mobile/sendcomment/"+FlySafeHelper.getUserId(this)+"/"+flightId
			, (r)->{updateComments(editText,r);},(e)->{restoreComment(editText,comment,e);}) {

			@Override
			protected Map getParams() {
				Map params = new HashMap();
				params.put("comment", comment);

				return params;
			}
		};
		req.setTag(this);
		requestQueue.add(req);
	}

	/**
	 * The response is parsed as the complete comment array, and the adapter shown in the comments
	 * dialog is refreshed in place.
	 */
	private void updateComments(EditText editText,String response){
		try {
			JSONArray json = new JSONArray(response);
			commentAdapter.setComments(json);
			commentAdapter.notifyDataSetChanged();

			editText.setEnabled(true);
		}catch (Exception e){
			FlySafeHelper.logException(e);
		}
	}

	/**
	 * Puts the comment back in the box because onCommentInput returning true has already let
	 * MessageInput clear it.
	 */
	private static void restoreComment(EditText editText,String comment,VolleyError e){
		editText.setEnabled(true);
		editText.setText(comment);
	}

	/**
	 * Returning true tells MessageInput the input was accepted, so it empties the field; sending
	 * and any restore are left to sendComment.
	 */
	private boolean onCommentInput(MessageInput messageInput,CharSequence input){
		sendComment(messageInput.getInputEditText(),input.toString());
		return true;
	}

	private static void dismissDialog(DialogInterface dialogInterface,int i){

		dialogInterface.dismiss();
	}

	/**
	 * The dialog cannot be cancelled, so only Close dismisses it. The list is attached after show,
	 * using the commentAdapter that the last draw call created, and sending keeps the dialog open
	 * while updateComments refreshes that same adapter.
	 */
	private void showComments() {
		View dl = LayoutInflater.from(this).inflate(R.layout.dialog_comments, null);

		MessageInput messageInput = (MessageInput) dl.findViewById(R.id.input);
		messageInput.setInputListener(s -> onCommentInput(messageInput, s));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dl);
		builder.setTitle(R.string.comments2);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				dismissDialog(dialog, id);

			}
		});

		builder.create().show();
		ListView list = (ListView) dl.findViewById(R.id.list);
		list.setAdapter(commentAdapter);
	}

	/**
	 * If the user has already liked the flight the like row is hidden; otherwise the button and
	 * the row both toggle the like. The list keeps the likerAdapter from when the dialog opened,
	 * which is why addLike and removeLike update the old adapter before drawLikes replaces it.
	 */
	private void showLikes() {
		View dl = LayoutInflater.from(this).inflate(R.layout.dialog_likes, null);

		if(favorited){
			dl.findViewById(R.id.likeit).setVisibility(View.GONE);
		}else {
			View.OnClickListener clicker = (v)->{
				onLikeDialogClick(dl,v);
			};
			dl.findViewById(R.id.fab_likeit).setOnClickListener(clicker);
			dl.findViewById(R.id.likeit).setOnClickListener(clicker);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dl);
		builder.setTitle(R.string.likes2);

		builder.create().show();
		ListView list = (ListView) dl.findViewById(R.id.list);
		list.setAdapter(likerAdapter);
	}

	/**
	 * Only reachable while not yet favorited, so toggleLike adds a like here; the row is then
	 * hidden so it cannot be pressed twice.
	 */
	private void onLikeDialogClick(View parent,View v){
		toggleLike();
		parent.findViewById(R.id.likeit).setVisibility(View.GONE);

	}

	/**
	 * The try covers dismissing a dialog whose window is already gone, so a late call does no
	 * harm.
	 */
	private void dismissLoading() {
		try {
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
		}catch(Exception e) {
			FlySafeHelper.logException(e);
		}
	}

	/**
	 * Reads the distance under key from flightInfoObj and formats it with at most one decimal. For
	 * example, 42.37 km at weight 1.4 for "FAI" gives "42.4 km (59.3 pts) FAI". A missing key is
	 * logged and gives an empty string.
	 */
	private String formatScore(String key,double weight,String name){
		try {
			DecimalFormat format = new DecimalFormat("#.#");
			return format.format(flightInfoObj.getDouble(key)) + " km (" + format.format((flightInfoObj.getDouble(key) * weight)) + " pts) " + name;
		}catch (Exception e){
			FlySafeHelper.logException(e);
		}
		return "";
	}

	/**
	 * The dialog starts from the flight's current privacy, score type, site, glider and note.
	 * submitFlightEdits reads the widgets again when the request is sent, so any changes the user
	 * makes are what get posted.
	 */
	private void showEditDialog() {
		if(flightInfo!=null) {
			View dl = LayoutInflater.from(this).inflate(R.layout.dialog_edit_flight, null);

			Spinner site = (Spinner) dl.findViewById(R.id.site);
			Spinner privacy = (Spinner) dl.findViewById(R.id.privacy);
			Spinner points = (Spinner) dl.findViewById(R.id.points);
			privacy.setSelection(FlySafeHelper.privacyToCode(flightInfo.privacy));

			AutoCompleteTextView glider = (AutoCompleteTextView) dl.findViewById(R.id.glider);
			EditText note = (EditText) dl.findViewById(R.id.flightnote);


			try {

				// The order must match the score codes: type − 1 selects the entry, and
				// position + 1 is sent back as "score". Points are km times the weight; e.g. 50 km
				// at 1.2 gives "50 km (60 pts)".
				String[] scores = {
						formatScore("FREE_FLIGHT", 1.0, "5tp"),
						formatScore("FREE_TRIANGLE", 1.2, "triangle"),
						formatScore("FAI_TRIANGLE", 1.4, "FAI")
				};

				ArrayAdapter<String> scoreAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, scores);
				scoreAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				points.setAdapter(scoreAdapter);
				// A flight type of 1, 2 or 3 selects position 0, 1 or 2; a type outside that range
				// is logged by the catch.
				points.setSelection(flightInfo.type - 1);
			}catch(Exception e){
				FlySafeHelper.logException(e);
			}

			// sids runs parallel to the site names, so one spinner position indexes both. If no
			// name equals site, the first site stays selected.
			final ArrayList<String> sids = new ArrayList<String>();
			try {
				// The site choices come from the "sites" array of the last loaded response.
				JSONArray sites = responseObj.getJSONArray("sites");
				String[] names = new String[sites.length()];
				int selected = 0;
				for (int i = 0; i < sites.length(); i++) {
					JSONObject siteJson = sites.getJSONObject(i);
					sids.add(siteJson.getString("sid"));
					names[i] = siteJson.getString("name");
					if(siteJson.getString("name").equals(flightInfo.site)){
						selected = i;
					}

				}

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				site.setAdapter(adapter);
				site.setSelection(selected);
			}catch (Exception e){
				FlySafeHelper.logException(e);
			}

			// Glider names offered for autocomplete come from FlySafeHelper.getGliderAutocomplete.
			FilterableListAdapter gliderAdapter = new FilterableListAdapter(this,android.R.layout.simple_dropdown_item_1line,FlySafeHelper.getGliderAutocomplete(this));

			glider.setAdapter(gliderAdapter);
			glider.setText(flightInfo.glider);
			note.setText(flightInfo.note);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog has only a positive button. Its view and the parallel sids list are
			// handed to submitFlightEdits, which reads them when building the request.
			builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					submitFlightEdits(dl, sids,dialog,id);
				}
			});

			builder.setView(dl);
			builder.setIcon(R.drawable.ic_edit_black_24dp);
			builder.setTitle(R.string.editdetails);
			builder.show();
			try {
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "edit_flight");
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, flightInfo.id + " " + flightInfo.pilot + " " + flightInfo.site);
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

			}catch (Exception e){
				FlySafeHelper.logException(e);
			}
		}

	}

	/**
	 * The "[]" default gives an empty friend list on first use. saveFriends writes the same key
	 * after loadFriends returns.
	 */
	private void loadCachedFriends(){
		try {
			JSONArray friends = new JSONArray(LocationPrefs.getPrefOr(this,"cache_friends_json_v1","[]"));
			cachedFriends.setFriends(friends);
		}catch(Exception e){
			FlySafeHelper.logException(e);
		}
	}

	/**
	 * Delete sends the request and closes the screen. Cancel does nothing in its handler, since
	 * AlertDialog dismisses itself when a button is pressed.
	 */
	private void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.confirmdelete);

		builder.setPositiveButton(R.string.delete, this::onDeleteConfirmed);
		builder.setNegativeButton(R.string.cancel, FlightActivity::ignoreCancel);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Sent untagged, so leaving the screen does not cancel it. On success onFriendAdded hides the
	 * button and refreshes the cache; errors are ignored.
	 */
	private void addFriend(){
		JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, "https://tracks.example/mobile/addFriend/" + FlySafeHelper.getUserId(this) + "/"+flightInfo.pilotUid, null, (r)->{onFriendAdded(r);}, FlightActivity::ignoreFriendError);

		requestQueue.add(req);
	}

	/**
	 * Refreshes the friend cache, so flights by this pilot opened later hide the add-friend
	 * button.
	 */
	private void loadFriends(){
		JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, "https://tracks.example/mobile/friends/"+FlySafeHelper.getUserId(this), null, (r)-> saveFriends(r), FlightActivity::logFriendsError);
		req.setTag(this);
		requestQueue.add(req);
	}

	/**
	 * Deletion is a POST to the edit endpoint with "delete" set to "on". The timeout is 15 s with
	 * one retry, and the response body is ignored.
	 */
	private void deleteFlight() {
		StringRequest req = new StringRequest(Request.Method.POST, "https://tracks.example/flight/edit/"+flightInfo.id+"/"+FlySafeHelper.getUserId(this), (r)->{ignoreDeleteResponse(r);}, FlightActivity::logDeleteError) {
			@Override

			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("delete","on");

				return params;
			}
		};
		req.setRetryPolicy(new DefaultRetryPolicy(15*1000,1,1.0f));
		// Not tagged: the activity finishes right after, and onDestroy's cancelAll must not drop it.
		requestQueue.add(req);
	}

	/**
	 * A hike-only track is shared under the hikeandfly path and logged as content type "hike";
	 * anything else is shared and logged as a flight. The chooser lets the user pick the app that
	 * receives the text.
	 */
	private void shareFlight() {


		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");

		String cid = "flight";
		String shareUrl = "https://tracks.example/flight/view/" + flightId + "/";
		if (hikeOnly) {
			shareUrl = "https://tracks.example/hikeandfly/view/" + flightId + "/";
			cid = "hike";
		}
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);

		try {
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "share_flight");
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, shareUrl);
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, cid);
			mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

		}catch(Exception e){
			FlySafeHelper.logException(e);
		}

		startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.shareflighturl)));

	}

	/**
	 * Turns progress 0 to 100 into a track index by taking floor(size × progress / 100). For
	 * example, 250 points at progress 40 gives index 100. If no track has been drawn, polyLine or
	 * trackPoints is missing and the catch ends the method.
	 */
	private void onSeek(int progress) {
		try {
			FlySafeHelper.logMessage("Seek: " + progress);
			List<LatLng> points = polyLine.getPoints();
			int index = (int) (points.size() * (progress / 100.0));
			// progress 100 maps past the last point
			if (index >= points.size()) {
				index = points.size() - 1;
			}
			LatLng point = points.get(index);
			// The camera moves only when the point leaves the visible region, so small seeks keep
			// the user's framing.
			if(!googleMap.getProjection().getVisibleRegion().latLngBounds.contains(point)){
				googleMap.moveCamera(CameraUpdateFactory.newLatLng(point));
			}



			JSONObject pointInfo = (JSONObject) trackPoints.get(index);
			int ground = pointInfo.getInt("gnd");
			int altitude = pointInfo.getInt("alt");
			int timestamp = pointInfo.getInt("ts");
			// Track timestamps are seconds and Date expects milliseconds.
			Date date = new Date(((long) timestamp) * 1000L);

			// The first point has no predecessor, so it shows 0 km/h and 0.0 m/s.
			double vario = 0;
			int speed = 0;
			if (index > 0) {
				JSONObject lastInfo = (JSONObject) trackPoints.get(index - 1);
				int lastAltitude = lastInfo.getInt("alt");
				int lastTimestamp = lastInfo.getInt("ts");
				int diff = timestamp - lastTimestamp;
				double lastLat = lastInfo.getDouble("lat");
				double lastLon = lastInfo.getDouble("lon");
				float[] distance = {0};
				android.location.Location.distanceBetween(point.latitude, point.longitude, lastLat, lastLon, distance);

				// Distance in metres over seconds, times 3.6, gives km/h. For example, 40 m in 4 s
				// gives 36 km/h, and a climb from 1238 m to 1250 m over those 4 s gives a vario of
				// 3.0 m/s, rounded to one decimal.
				speed = (int) (distance[0] / ((float) diff) * 3.6);
				vario = Math.round((altitude - lastAltitude) / ((float) diff) * 10.0) / 10.0;
			}

			start.setPosition(point);
			PointInfo info = new PointInfo();
			info.timeText = TimeUtils.formatUtcTime(new Date(date.getTime()));
			// The figure in brackets is the height above ground, using the "gnd" value that
			// drawFlight stored.
			info.altitudeText = altitude + "m (" + (altitude - ground) + "m)";
			info.varioText = vario + "m/s";
			info.speedText = speed + "km/h";
			start.setTag(info);
			// An open info window does not notice the new tag by itself; calling showInfoWindow
			// again draws it with the new values.
			if(start.isInfoWindowShown()) {
				start.showInfoWindow();
			}
			TextView time = (TextView) findViewById(R.id.tme);
			TextView spd = (TextView) findViewById(R.id.spd);
			TextView alt = (TextView) findViewById(R.id.alt);
			TextView var = (TextView) findViewById(R.id.var);
			time.setText(Html.fromHtml("<b>" + getResources().getString(R.string.time) + ":</b> " + info.timeText));
			alt.setText(Html.fromHtml("<b>" + getResources().getString(R.string.altitude) + ":</b> " + altitude + "m (" + (altitude - ground) + "m)"));
			var.setText(Html.fromHtml("<b>" + getResources().getString(R.string.vario) + ":</b> " + vario + "m/s"));
			spd.setText(Html.fromHtml("<b>" + getResources().getString(R.string.speed) + ":</b> " + speed + "km/h"));

			findViewById(R.id.pdata).setVisibility(View.VISIBLE);
			graphView.removeSeries(flightSeries);
			// The cursor is a two-point vertical line at the chosen time, from 0 up to maxAlt.
			flightSeries = new series.LineGraphSeries(new series.DataPoint[]{
					new series.DataPoint(date.getTime(), 0),
					new series.DataPoint(date.getTime(), maxAlt)});
			flightSeries.setColor(0xff00ff00);
			graphView.addSeries(flightSeries);
		} catch (Exception e) {
		}
	}

	private void drawSource() {
	}

	/**
	 * "opt" maps each flight type, as a string, to a JSON array string of flat latitude and
	 * longitude pairs. Type 1 joins every pair in order. For types 2 and 3 the first pair is
	 * skipped, the pairs at 2, 4 and 6 form the shape, and any later index is replaced by the pair
	 * at 2 so the shape closes. With ten values, that gives 2, 4, 6, then back to 2. A green line
	 * then links pair 0 with the pair at 8.
	 */
	private void drawOptimal() {
		try {
			FlySafeHelper.logMessage("Draw opt");
			int type = flightInfoObj.getInt("type");

			FlySafeHelper.logMessage(flightJson.getJSONObject("opt").toString());


			JSONArray opt = new JSONArray(flightJson.getJSONObject("opt").getString(type + ""));

			PolylineOptions polylineOptions = new PolylineOptions();
			polylineOptions.width(5);
			for (int i = 0; i < opt.length(); i += 2) {
				if (type == 2 || type == 3) {
					if (i == 0) {
						continue;
					}
				}
				LatLng point;
				if ((type == 2 || type == 3) && i > 6) {
					point = new LatLng(opt.getDouble(2), opt.getDouble(3));
				} else {
					point = new LatLng(opt.getDouble(i), opt.getDouble(i + 1));
				}
				polylineOptions.add(point);

			}
			polylineOptions.color(Color.parseColor("#aa0000"));
			Polyline optimalLine = googleMap.addPolyline(polylineOptions);
			optimalLine.setZIndex(301);
			if (type == 2 || type == 3) {
				PolylineOptions lineOptions = new PolylineOptions();
				lineOptions.width(5);
				lineOptions.color(Color.parseColor("#008800"));
				lineOptions.add(new LatLng(opt.getDouble(0), opt.getDouble(1)));
				lineOptions.add(new LatLng(opt.getDouble(8), opt.getDouble(9)));
				Polyline line = googleMap.addPolyline(lineOptions);
				line.setZIndex(301);
			}
		}catch (Exception e){
			FlySafeHelper.logException(e);
		}
	}

	/**
	 * Restores the graph, the point readout and the likes and comments panel. hideGraph hides all
	 * three again.
	 */
	private void showGraph(){

		View graph = findViewById(R.id.graph);
		View likescomments = findViewById(R.id.likescomments);
		findViewById(R.id.pdata).setVisibility(View.VISIBLE);

		likescomments.setVisibility(View.VISIBLE);
		graph.setVisibility(View.VISIBLE);


		fullscreen = false;
	}

	private void hideGraph(){
		View graph = findViewById(R.id.graph);
		View likescomments = findViewById(R.id.likescomments);
		findViewById(R.id.pdata).setVisibility(View.GONE);
		likescomments.setVisibility(View.GONE);
		graph.setVisibility(View.GONE);




		fullscreen = true;
	}



	/**
	 * Opens the site screen for the id taken from the site marker's tag.
	 */
	private void openSite(String id){
		Intent intent = new Intent(this, SiteActivity.class);
		intent.putExtra("sid", id);
		startActivity(intent);
	}

	/**
	 * The site marker carries the site name as its title, so the default info window shows it, and
	 * a z-index of 303 keeps it above the track lines.
	 */
	private void drawSite() {
		try {
			FlySafeHelper.logMessage("Draw site");
			LatLng sitepos = new LatLng(flightInfoObj.getDouble("slat"), flightInfoObj.getDouble("slon"));
			MarkerOptions siteMarker = new MarkerOptions().position(sitepos).icon(BitmapDescriptorFactory.fromResource(R.drawable.site));
			siteMarker.title(flightInfoObj.getString("sname"));
			Marker marker = googleMap.addMarker(siteMarker);
			// The "sid:" prefix is what the marker click handler onInfoWindowClick() splits on.
			marker.setTag("sid:" + flightInfoObj.getString("sid"));
			marker.setZIndex(303);
		}catch(Exception e){
			FlySafeHelper.logException(e);
		}
	}

	/**
	 * "hikes" is an array of hikes, each an array of segments, each an array of points. Each
	 * segment becomes a pink line at z-index 299, below the track outline at 300, and landing
	 * icons mark the very first and very last hike points. Returns the bounds of all hike points,
	 * or null when there are none or parsing fails; drawFlight ignores the result.
	 */
	private LatLngBounds drawHikes(){
		FlySafeHelper.logMessage("Draw hike");


		JSONArray hikes;
		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		try {
			hikes = flightJson.getJSONArray("hikes");
			if (hikes.length() > 0) {
				for (int i = 0; i < hikes.length(); i++) {
					JSONArray hike = hikes.getJSONArray(i);
					for (int h = 0; h < hike.length(); h++) {
						JSONArray subhike = hike.getJSONArray(h);
						PolylineOptions polylineOptions = new PolylineOptions();
						polylineOptions.width(5);
						for (int j = 0; j < subhike.length(); j++) {
							JSONObject p = subhike.getJSONObject(j);
							LatLng point = new LatLng(p.getDouble("lat"), p.getDouble("lon"));
							polylineOptions.add(point);
							builder.include(point);
							if (i == 0 && h == 0 && j == 0) {
								MarkerOptions landingOptions = new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(R.drawable.landing));
								googleMap.addMarker(landingOptions);

							}
							if (i == hikes.length() - 1 && h == hike.length() - 1 && j == subhike.length() - 1) {
								MarkerOptions landingOptions = new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(R.drawable.landing));
								googleMap.addMarker(landingOptions);
							}
						}
						polylineOptions.color(Color.parseColor("#FF69B4"));
						Polyline hikePoly = googleMap.addPolyline(polylineOptions);
						hikePoly.setZIndex(299);
					}
				}

				return builder.build();
			}
		}catch (Exception e){
			FlySafeHelper.logException(e);
		}
		return null;
	}

	/**
	 * Clears the map and redraws only the hike segments, then fits the camera to them with 100 px
	 * padding. The graph and seek bar are hidden because a hike response is not used to fill
	 * trackPoints or a polyline.
	 */
	private void drawHikeOnly(JSONObject hikeResponse){
		try {
			FlySafeHelper.logMessage("Draw hike only");
			hideGraph();
			googleMap.clear();
			MapLayerManager.getInstance(this).applyStartupLayers(googleMap);
			flightJson = hikeResponse;
			JSONObject flightObj = hikeResponse.getJSONObject("flight");
			flightInfoObj = flightObj;
			flightInfo = new Flight(flightJson);
			flightInfo.readNote(hikeResponse);
			flightId = flightObj.getString("id");

			setTitle(flightInfoObj.getString("uname") + " - " + flightInfoObj.getString("sname"));

			drawLikes();

			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(drawHikes(),100);

			googleMap.moveCamera(cameraUpdate);
			graphView.setVisibility(View.GONE);
			seekBar.setVisibility(View.GONE);

			JSONArray comments = hikeResponse.getJSONArray("comments");
			numcomments.setText(comments.length() + " " + getResources().getString(R.string.comments));
			commentAdapter = new CommentsAdapter(this, comments, flightInfo);

			if (flightInfo.pilotUid.equals(FlySafeHelper.getUid(this))) {

			}

		}catch (Exception e){
			FlySafeHelper.logException(e);
		}
	}

	/**
	 * Everything is redrawn from the response: the map is cleared, the ground profile and track
	 * are parsed, the lines and markers added, the camera fitted, then the optimised route, site,
	 * graph, likes, comments, hikes, edit rights and hike statistics. A JSON error at any step is
	 * logged and the later steps are skipped.
	 */
	private void drawFlight(JSONObject flightResponse) {

		try {
			FlySafeHelper.logMessage("Draw flight");

			googleMap.clear();

			MapLayerManager.getInstance(this).applyStartupLayers(googleMap);

			flightJson = flightResponse;

			JSONObject flightObj = flightResponse.getJSONObject("flight");

			flightInfoObj = flightObj;
			flightInfo = new Flight(flightJson);
			flightInfo.readNote(flightResponse);




			setTitle(flightInfoObj.getString("uname") + " - " + flightInfoObj.getString("sname"));

			flightId = flightObj.getString("id");

			if (flightInfo.pilotUid.equals(FlySafeHelper.getUid(this))) {

			}

			// Ground samples are stored by their position, from 0 to length − 1, so the track loop
			// can look one up by a scaled index.
			HashMap<Integer, Integer> flightGround = new HashMap<Integer, Integer>();
			FlySafeHelper.logMessage("Parse ground");
			JSONArray flightGroundArr = flightResponse.getJSONArray("ground");
			for (int i = 0; i < flightGroundArr.length(); i++) {
				JSONObject ln = flightGroundArr.getJSONObject(i);

				flightGround.put(i, ln.getInt("alt"));

			}

			FlySafeHelper.logMessage("Parse track");

			PolylineOptions lineOptions = new PolylineOptions();
			PolylineOptions outlineOptions = new PolylineOptions();
			// The black outline is wider, 11 against 6, and sits one z-level below the yellow
			// line, which gives the track a dark border.
			outlineOptions.width(11);
			outlineOptions.color(0xff000000);
			lineOptions.width(6);
			lineOptions.color(0xFFFFFF00);

			JSONArray jsonData = flightResponse.getJSONArray("trk");

			LatLngBounds.Builder bounds = new LatLngBounds.Builder();

			Date mindate = null;
			Date maxdate = null;
			final series.DataPoint[] dataPoints = new series.DataPoint[jsonData.length()];
			final series.DataPoint[] groundPoints = new series.DataPoint[jsonData.length()];

			trackPoints = new HashMap();
			// Taken from the first and last array entries and converted to milliseconds; an empty
			// track throws here and ends the draw through the catch.
			start_ts = jsonData.getJSONObject(0).getLong("ts") * 1000;
			end_ts = jsonData.getJSONObject(jsonData.length() - 1).getLong("ts") * 1000;
			int ground = 0;
			for (int i = 0; i < jsonData.length(); i++) {
				JSONObject l = jsonData.getJSONObject(i);
				long timestamp = l.getLong("ts");
				Date ts = new Date(timestamp * 1000);
				int alt = l.getInt("alt");
				dataPoints[i] = new series.DataPoint(ts, alt);

				if (mindate == null || ts.before(mindate)) {
					mindate = ts;
				}
				if (maxdate == null || ts.after(maxdate)) {
					maxdate = ts;
				}

				LatLng sp = new LatLng(l.getDouble("lat"), l.getDouble("lon"));
				lineOptions.add(sp);
				outlineOptions.add(sp);
				bounds.include(sp);

				if (alt > maxAlt) maxAlt = alt;
				if (alt < minalt) minalt = alt;
				// The ground array can be shorter than the track, so the index is scaled. For
				// example, with 1000 track points and 200 ground samples, i = 537 gives ti = 107.
				// If the ground array is empty, the last value, 0, is carried forward.
				int ti = (int) ((i / (double) jsonData.length()) * flightGroundArr.length());

				if (flightGround.containsKey(ti)) {
					groundPoints[i] = new series.DataPoint(ts, flightGround.get(ti));

					ground = flightGround.get(ti);
				} else {
					groundPoints[i] = new series.DataPoint(ts, ground);
				}
				// onSeek reads "gnd" back from these same objects. trackPoints keys match polyline
				// point indexes because both are filled in this one loop.
				l.put("gnd", ground);
				trackPoints.put(i, l);

				// The first point records the takeoff altitude and creates the start marker,
				// titled with the flight's start time. It gets an empty PointInfo so the custom
				// info window applies from the start, and z-index 400 keeps it above every line.
				if (i == 0) {
					flightInfo.setTakeoffAlt(alt);
					final MarkerOptions startOptions = new MarkerOptions().position(sp).icon(BitmapDescriptorFactory.fromResource(R.drawable.fstart));
					final String time = TimeUtils.formatTime(TimeUtils.parseLocalDateTime(flightObj.getString("date")));
					startOptions.title(time);
					start = googleMap.addMarker(startOptions);
					PointInfo info = new PointInfo();

					start.setTag(info);
					start.setZIndex(400);
				}
				// The landing time is the start date plus "duration", which is in seconds.
				if (i == jsonData.length() - 1) {
					flightInfo.setLandingAlt(alt);
					final String time = getResources().getString(R.string.landing) + ": " + TimeUtils.formatTime(TimeUtils.addSecondsToDateString(flightObj.getString("date"), flightObj.getInt("duration")));
					final MarkerOptions landingOptions = new MarkerOptions().position(sp).icon(BitmapDescriptorFactory.fromResource(R.drawable.landing));
					landingOptions.title(time);
					final Marker landing = googleMap.addMarker(landingOptions);
					landing.setZIndex(301);
				}
			}
			polyLine = googleMap.addPolyline(lineOptions);
			trackOutline = googleMap.addPolyline(outlineOptions);
			polyLine.setZIndex(301);
			trackOutline.setZIndex(300);

			// Fits the whole track with 100 px padding.
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds.build(),100);

			googleMap.moveCamera(cameraUpdate);

			drawOptimal();
			drawSite();


			FlySafeHelper.logMessage("Set graph");

			// The x axis runs from the earliest to the latest point time in milliseconds, and the
			// y axis from 0 to maxAlt. x labels are blanked, so the graph shows only altitude
			// figures.
			graphView.getViewport().setXAxisBoundsManual(true);
			graphView.getViewport().setMinX(mindate.getTime());
			graphView.getViewport().setMaxX(maxdate.getTime());
			graphView.getViewport().setYAxisBoundsManual(true);
			graphView.getViewport().setMinY(0);
			graphView.getViewport().setMaxY(maxAlt);
			graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
				@Override
				public String formatLabel(double value, boolean isValueX) {

					if (isValueX) {
						return "";
					}
					return super.formatLabel(value, isValueX);
				}
			});

			graphView.getGridLabelRenderer().setNumHorizontalLabels(3);
			graphView.getGridLabelRenderer().setNumVerticalLabels(3);

			// Altitude is drawn in red and ground as a filled black area; taps on either go to
			// onTap.
			series.LineGraphSeries series = new series.LineGraphSeries(dataPoints);
			series.setColor(0xffff0000);
			series.setOnDataPointTapListener(this);
			if (!series.isEmpty()) {
				graphView.addSeries(series);
			}

			series.LineGraphSeries groundseries = new series.LineGraphSeries(groundPoints);
			groundseries.setColor(0xff000000);
			groundseries.setDrawBackground(true);
			groundseries.setOnDataPointTapListener(this);
			if (!groundseries.isEmpty()) {
				graphView.addSeries(groundseries);
			}

			drawLikes();

			JSONArray comments = flightResponse.getJSONArray("comments");
			numcomments.setText(comments.length() + " " + getResources().getString(R.string.comments));
			commentAdapter = new CommentsAdapter(this, comments, flightInfo);


			drawHikes();

			FlySafeHelper.logMessage("Set editable?");
			// Both flags come from the one "editable" field, and invalidateOptionsMenu makes
			// onCreateOptionsMenu show the items.
			if (flightResponse.getBoolean("editable")) {
				canEdit = true;
				canDelete = true;
				invalidateOptionsMenu();
			}



			FlySafeHelper.logMessage("Draw hikeseg");
			// Hike segment statistics, when present, are read into flightInfo.
			if (flightJson.has("hikeseg")) {
				JSONObject hikeseg = flightJson.getJSONObject("hikeseg");
				flightInfo.readStats(hikeseg);

			}

			FlySafeHelper.logMessage("Draw source");
			drawSource();

		}catch (Exception e){
			FlySafeHelper.logException(e);
		}
		FlySafeHelper.logMessage("Draw done");
	}

	/**
	 * Text for the position marker's info window, built in onSeek. The empty one set at takeoff
	 * leaves every field null, which TextView shows as blank.
	 */
	private class PointInfo{

		String timeText;
		String altitudeText;
		String varioText;
		String speedText;

	}

	/**
	 * Stores the response first so drawWhenReady can find it, now or later from onMapReady.
	 */
	private void handleFlightResponse(JSONObject response) {
		responseObj = response;
		drawWhenReady();
	}

	/**
	 * A failed or unreadable load closes the screen after removing the progress dialog.
	 */
	private void onFlightError(VolleyError e){
		FlySafeHelper.logException(e.fillInStackTrace());
		dismissLoading();
		finish();
	}

	/**
	 * Rebuilds "likes" without every entry whose uid is the current user's and writes it back into
	 * flightJson. The open dialog's adapter is updated before drawLikes builds a new one and
	 * resets the count. The caller, toggleLike, clears the icon afterwards, since drawLikes never
	 * unsets it.
	 */
	public void removeLike() {
		try {
			if (favorited) {
				JSONArray arr = flightJson.getJSONArray("likes");
				JSONArray newarr = new JSONArray();
				for(int i =0;i<arr.length();i++){
					JSONObject like = arr.getJSONObject(i);
					if(like.getString("uid").equals(FlySafeHelper.getUid(this)) == false){
						newarr.put(like);
					}

				}
				flightJson.put("likes",newarr);
				likerAdapter.setLikers(newarr);
				likerAdapter.notifyDataSetChanged();

				drawLikes();
			}
		}catch(Exception e){
			FlySafeHelper.logException(e);
		}
	}


	/**
	 * Appends a local entry holding the user's uid and name, so the count and list change before
	 * the server answers. The old adapter is updated first for an open likes dialog; drawLikes
	 * then sets the liked icon because the new entry matches the user.
	 */
	public void addLike() {
		try {
			if (!favorited) {
				JSONObject like = new JSONObject();
				like.put("uid",FlySafeHelper.getUid(this));
				like.put("liker",FlySafeHelper.getName(this));
				JSONArray likes =  flightJson.getJSONArray("likes");
				likes.put(like);
				likerAdapter.setLikers(likes);
				likerAdapter.notifyDataSetChanged();

				drawLikes();
			}

		}catch(Exception e){
			FlySafeHelper.logException(e);
		}
	}

	/**
	 * Builds a new adapter from flightJson each time and sets the count. The liked icon is set if
	 * any entry matches the user; it is never cleared here.
	 */
	private void drawLikes() {
		try {
			FlySafeHelper.logMessage("Draw likes");
			JSONArray likes = flightJson.getJSONArray("likes");
			likerAdapter = new LikerAdapter(this,likes);

			numlikes.setText(likes.length()+" "+getResources().getString(R.string.likes));

			for (int i = 0; i < likes.length(); i++) {
				JSONObject like = likes.getJSONObject(i);
				if (like.getString("uid").equals(FlySafeHelper.getUid(this))) {
					setLikedIcon();
				}
			}
		}catch(Exception e){
			FlySafeHelper.logException(e);
		}
	}

	/**
	 * An unliked flight is liked at once, both on screen and in flightJson, and the server's
	 * answer is only logged. Unliking asks for confirmation first, then sends the request, removes
	 * the like locally and clears the icon.
	 */
	private void toggleLike(){

			if (favorited == false) {
				Request likeRequest = new StringRequest(Request.Method.GET, "https://tracks.example/ajax/like/"+flightId+"/"+FlySafeHelper.getUserId(this)+"/", (r)->{ logMessage(r);}, FlightActivity::logLikeError);

				addLike();
				likeRequest.setTag(this);
				requestQueue.add(likeRequest);
				setLikedIcon();
			}else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.removelike);
				builder.setMessage(R.string.reallyremovelike);
				builder.setPositiveButton(R.string.removelike, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						Request req = new StringRequest(Request.Method.GET, "https://tracks.example/ajax/unlike/"+flightId+"/"+FlySafeHelper.getUserId(getApplication())+"/", (r)->{logUnlikeResponse(r);}, FlightActivity::logUnlikeError);

						removeLike();
						req.setTag(this);
						requestQueue.add(req);
						clearLikedIcon();

					}
				});

				builder.setNegativeButton(R.string.cancel, null);
				builder.show();
			}

	}

	/**
	 * fillInStackTrace records the current stack into the same error and returns it, so the logged
	 * trace starts here.
	 */
	private static void logLikeError(VolleyError error){

		FlySafeHelper.logException(error.fillInStackTrace());
	}

	private static void logMessage(String message){
		FlySafeHelper.logMessage(message);
	}

	private static void logUnlikeResponse(String response){
		FlySafeHelper.logMessage(response);
	}

	private static void logUnlikeError(VolleyError error){

		FlySafeHelper.logException(error.fillInStackTrace());
	}

	/**
	 * The icon and favorited always change together in this method and in clearLikedIcon.
	 */
	private void setLikedIcon(){
		imglikeit.setImageResource(R.drawable.ic_thumb_up_green_24dp);
		favorited = true;


	}

	private void clearLikedIcon(){
		imglikeit.setImageResource(R.drawable.ic_thumb_up_black_24dp);
		favorited = false;
	}

	/**
	 * Stores the server's friend list under the key that loadCachedFriends reads.
	 */
	private void saveFriends(JSONArray friends){

		LocationPrefs.putPref(getApplicationContext(),"cache_friends_json_v1", friends.toString());
	}

	private static void logFriendsError(VolleyError error){

		FlySafeHelper.logException(error.fillInStackTrace());
	}

	private void onAddFriendConfirmed(DialogInterface d,int id){
		addFriend();
	}

	/**
	 * The response array is not read; loadFriends fetches the full list again to update the cache.
	 */
	private void onFriendAdded(JSONArray response){
		findViewById(R.id.addfriend).setVisibility(View.GONE);
		loadFriends();
	}

	private static void ignoreFriendError(VolleyError e){

	}

	/**
	 * Has only the add button; the message puts the pilot's name between two string resources.
	 */
	private void showAddFriendDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.add_friend);
		builder.setMessage(getResources().getString(R.string.addfriendstart)+" "+flightInfo.pilot+" "+getResources().getString(R.string.addfriendend));
		builder.setPositiveButton(R.string.add_friend, this::onAddFriendConfirmed);
		builder.show();
	}

	/**
	 * Since the map is already ready, the reloaded response is drawn as soon as it arrives.
	 */
	private void reloadFlight(){
		loadFlight(url);
	}

	/**
	 * The screen closes without waiting for the server's answer to the delete.
	 */
	private void onDeleteConfirmed(DialogInterface dialog,int i){
		deleteFlight();
		finish();
	}

	private static void ignoreCancel(DialogInterface dialog,int i){

	}

	private static void ignoreDeleteResponse(String response) {
	}

	private static void logDeleteError(VolleyError error) {
		FlySafeHelper.logException(error.fillInStackTrace());
	}

	/**
	 * The response body is ignored; the flight is fetched again so the screen shows the saved
	 * values.
	 */
	private void onEditSaved(String response) {
		reloadFlight();
	}

	/**
	 * No reload will follow a failed edit, so the progress dialog opened by submitFlightEdits has
	 * to be dismissed here.
	 */
	private void logEditError(VolleyError error) {
		FlySafeHelper.logException(error.fillInStackTrace());
		dismissLoading();
	}

	private void submitFlightEdits(View dl, ArrayList<String> sids,DialogInterface dialog,int i) {
		// This dialog is dismissed by drawWhenReady once reloadFlight brings the edited flight
		// back, or by logEditError when the edit fails.
		progressDialog = FlySafeHelper.showProgressDialog(this,getResources().getString(R.string.loadingdata));

		// getParams runs when Volley builds the request body, so the dialog's widgets are read at
		// that point, through the kept view.
		StringRequest req = new StringRequest(Request.Method.POST, "https://tracks.example/flight/edit/"+flightInfo.id+"/"+FlySafeHelper.getUserId(this), (r)-> onEditSaved(r), this::logEditError) {
			@Override

			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();

				Spinner site = (Spinner) dl.findViewById(R.id.site);
				Spinner privacy = (Spinner) dl.findViewById(R.id.privacy);
				Spinner points = (Spinner) dl.findViewById(R.id.points);
				AutoCompleteTextView glider = (AutoCompleteTextView) dl.findViewById(R.id.glider);
				EditText note = (EditText) dl.findViewById(R.id.flightnote);
				// The spinner position indexes sids, which showEditDialog filled in step with the
				// site names.
				String sid = sids.get(site.getSelectedItemPosition());
				// Position 0, 1 or 2 is sent as score 1, 2 or 3, mirroring how showEditDialog
				// selects type − 1.
				int score = points.getSelectedItemPosition() + 1;


				// The spinner position is turned back into the privacy value that privacyToCode
				// came from.
				params.put("privacy", FlySafeHelper.privacyFromCode(privacy.getSelectedItemPosition()));
				params.put("sid", sid);
				params.put("sidlock", "1");
				params.put("note", note.getText().toString());
				params.put("glider", glider.getText().toString());

				params.put("score", score + "");

				return params;
			}
		};
		req.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 1, 1.0f));
		req.setTag(this);
		requestQueue.add(req);
	}
}
