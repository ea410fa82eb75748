/*
 * Opens a web link in a userscript-enabled web view and, when the link points to a flight on a
 * known external site, asks the mobile service for the matching local flight id. onCreate seeds
 * the script store with the default script if it is empty, then reads the URL from the "url" extra
 * or a view intent. It loads the URL when it looks like a web URL and checks it against several
 * patterns, each sending its own lookup. A reply carrying "fid" opens FlightActivity and closes
 * this screen; replies without it leave the page showing, and errors are only logged.
 */
package com.rentatec.xcglobesites.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Patterns;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import at.pardus.android.webview.gm.run.WebViewGm;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rentatec.xcglobesites.R;

import at.pardus.android.webview.gm.model.Script;

import at.pardus.android.webview.gm.store.ScriptStoreSQLite;

import app.chat.FlySafeHelper;

import org.json.JSONObject;
import com.rentatec.xcglobesites.app.FlySafeApp;

public class WebViewActivity extends AppCompatActivity {
	private WebViewGm webView;
	private String url;
	private RequestQueue queue;

	/**
	 * The id arrives as digits only, because onCreate strips every other character before calling.
	 */
	private void loadLeonardoFlight(String leonardoId){
		JsonObjectRequest request = new JsonObjectRequest(
				Request.Method.GET,
				"https://service.example/mobile/leonardo/" + leonardoId + "/?__autologin=" +FlySafeHelper.getUserId(this),
				null,
				json -> openLeonardoFlight(json),
				err -> logLeonardoError(err)
		);
		request.setTag(this);
		queue.add(request);
	}

	private void loadXcgolcFlight(String xcgcid){
		JsonObjectRequest request = new JsonObjectRequest(
				Request.Method.GET,
				"https://service.example/mobile/xcgolc/" + xcgcid + "/?__autologin=" +FlySafeHelper.getUserId(this),
				null,
				json -> openXcgolcFlight(json),
				err -> logXcgolcError(err)
		);
		request.setTag(this);
		queue.add(request);
	}

	private void loadXcontestFlight(String xcontestUrl){
		// Base64 may hold "/" and "+", so it is escaped to stay one path segment.
		String query = Uri.encode(Base64.encodeToString(xcontestUrl.getBytes(), Base64.NO_WRAP));
		String flightUrl = "https://service.example/mobile/xcontest/" + query + "/?__autologin=" +FlySafeHelper.getUserId(this);
		// the autologin token is kept out of the log
		FlySafeHelper.logMessage("https://service.example/mobile/xcontest/" + query + "/");
		JsonObjectRequest request = new JsonObjectRequest(
				Request.Method.GET,
				flightUrl,
				null,
				json -> openXcontestFlight(json),
				err -> logXcontestError(err)
		);
		request.setTag(this);
		queue.add(request);
	}

	private void openLeonardoFlight(JSONObject response) {
		try {
			// A reply without "fid" is ignored, so the web page stays on screen.
			if (response.has("fid")) {
				openFlight(response.getString("fid"));
			}
		} catch (Exception e) {
			FlySafeHelper.logException(e);
		}
	}

	private static void logLeonardoError(VolleyError err) {
		FlySafeHelper.logException(err.fillInStackTrace());
	}

	private void openXcgolcFlight(JSONObject response) {
		try {
			if (response.has("fid")) {
				openFlight(response.getString("fid"));
			}
		} catch (Exception e) {
			FlySafeHelper.logException(e);
		}
	}
	private void openXcontestFlight(JSONObject response) {
		try {
			if (response.has("fid")) {
				openFlight(response.getString("fid"));
			}
		} catch (Exception e) {
			FlySafeHelper.logException(e);
		}
	}

	private static void logXcontestError(VolleyError err) {
		FlySafeHelper.logException(err.fillInStackTrace());
	}

	private static void logXcgolcError(VolleyError err) {
		FlySafeHelper.logException(err.fillInStackTrace());
	}

	private void openFlight(String fid) {
		Intent fg = new Intent(WebViewActivity.this, FlightActivity.class);
		fg.putExtra("fid", fid);
		startActivity(fg);
		// Finishing here means going back from the flight screen skips this web view.
		finish();
	}

	private String getScriptUrl() {
		return FlySafeHelper.getDefaultScriptUrl();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		queue = FlySafeApp.getInstance().requestQueue;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		webView = findViewById(R.id.webView);
		ScriptStoreSQLite scriptStore = new ScriptStoreSQLite(this);

		scriptStore.open();
		webView.setScriptStore(scriptStore);

		Script[] scripts = scriptStore.getAll();
		// Seeds only an empty store, so scripts already stored are kept as they are.
		if(scripts == null || scripts.length == 0) {
			try {
				scriptStore.add(Script.parse(FlySafeHelper.getDefaultScriptSource(), getScriptUrl()));
			} catch (Exception e) {
				FlySafeHelper.logException(e);
			}
		}
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowContentAccess(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.95 Safari/537.36");
		Intent data = getIntent();
		Bundle extras;
		if( (extras = data.getExtras()) != null) {
			url = extras.getString("url");
		}
		// A view intent's data string overrides any "url" extra read above.
		if(Intent.ACTION_VIEW.equals(data.getAction())) {
			url = data.getDataString();
		}

		if(!FlySafeHelper.isEmptyValue(url)) {

			// Only well-formed web URLs are loaded into the view, but the flight checks below run
			// on any non-empty URL.
			if(Patterns.WEB_URL.matcher(url).matches()) {
				webView.loadUrl(url);
			}
			FlySafeHelper.logMessage("Url for web view: " + url);
			// The checks are independent, so a URL matching several patterns sends several
			// lookups. For example, "…/notif/xcg/123/x" gives tmp[1] "123/x" and the id "123".
			if(url.contains("notif/xcg")){
				String[] tmp = url.split("notif/xcg/");
				String xcgcid = tmp[1].split("/")[0];
				loadXcgolcFlight(xcgcid);
			}
			if(url.contains("#show-flight/")){
				String[] tmp = url.split("#show-flight/");
				// Non-digits are removed, so "#show-flight/456/" yields "456".
				String xcgcid = tmp[1].replaceAll("[^\\d]", "");
				loadXcgolcFlight(xcgcid);
			}
			if(url.contains("xcontest.org/")){
				loadXcontestFlight(url);
			}
			if(url.contains("/leonardo/flight/")){
				String[] tmp = url.split("/leonardo/flight/");
				String leonardoId = tmp[1].replaceAll("[^\\d]", "");
				loadLeonardoFlight(leonardoId);
			}
		} else {
			// Without a URL there is nothing to show, so the screen closes at once.
			finish();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (queue != null) {
			queue.cancelAll(this);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemid = item.getItemId();
		if (itemid == android.R.id.home) {
			// Up opens the main activity and closes this one instead of relying on the back stack.
			FlySafeHelper.openMainActivity(this);
			finish();
		} 
		return super.onOptionsItemSelected(item);
	}
}
