/*
 * Shows a pull-to-refresh list of flights for the map area passed in the "bounds" extra, fetched
 * as a JSON array from a URL built from those bounds and the user id. onCreate builds the URL and
 * starts the first load. The first load, a swipe and the menu toggle all fetch currentUrl through
 * the shared Volley queue. The reply either fills the adapter or shows an error dialog, and
 * tapping a row opens FlightActivity for that flight.
 */
package com.rentatec.xcglobesites.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.VolleyError;
import com.rentatec.xcglobesites.R;

import app.adapter.FlightFeedAdapter;

import app.chat.FlySafeHelper;

import org.json.JSONArray;
import com.rentatec.xcglobesites.app.FlySafeApp;

public class AreaFlightsActivity extends AppCompatActivity {
    /**
     * Base of the area endpoint; the bounds and the user id are appended to it as path segments.
     */
    protected String AREA_URL = "https://service.example/mobile/area/";
    private FlightFeedAdapter flightAdapter;
    private RequestQueue requestQueue;
    protected String bounds;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Every load fetches currentUrl; baseUrl stays fixed so the best filter can be added and
     * removed again.
     */
    protected String currentUrl;
    protected String baseUrl;
    private Activity activity;
    private boolean showBest = false;

    /**
     * The flight id comes from the row view's tag, which must be a String or the cast throws.
     */
    private void openFlight(AdapterView<?> parent, View v, int position, long id) {
        Intent myIntent = new Intent(this.getApplicationContext(), FlightActivity.class);
        myIntent.putExtra("fid", (String) v.getTag());
        this.startActivity(myIntent);
    }

    private void refresh() {
        this.loadFlights();
    }

    /**
     * Replaces the adapter's whole data set, so an empty array still clears the list before the
     * no-data dialog appears.
     */
    private void showFlights(JSONArray flights) {
        this.flightAdapter.setFlights(flights);
        this.flightAdapter.notifyDataSetChanged();
        this.swipeRefresh.setRefreshing(false);
        if (flights.length() == 0) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(R.string.nodata);
            alertDialogBuilder.setMessage(R.string.emptylist);
            alertDialogBuilder.show();
        }
    }

    private void showError(VolleyError error) {
        this.swipeRefresh.setRefreshing(false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(R.string.error);
        alertDialogBuilder.setMessage(R.string.error_general);
        alertDialogBuilder.show();
    }

    private void loadFlights() {
        this.swipeRefresh.setRefreshing(true);
        Request request = new JsonArrayRequest(Request.Method.GET, currentUrl, null,
                response -> showFlights(response),
                error -> showError(error));
        // Uses a 5 s timeout and one retry; with multiplier 1.0 Volley doubles the timeout, so the
        // retry waits up to 10 s.
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000, 1, 1.0f));
        // Tagging with the activity lets onDestroy cancel pending loads, so no callback reaches a
        // destroyed activity.
        request.setTag(this);
        this.requestQueue.add(request);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        this.setContentView(R.layout.fragment_listview);
        this.requestQueue = FlySafeApp.getInstance().requestQueue;
        this.activity = this;
        this.flightAdapter = new FlightFeedAdapter(this);
        ListView lv = findViewById(R.id.list);
        lv.setAdapter(this.flightAdapter);
        lv.setOnItemClickListener((l, v, p, id) ->
                this.openFlight(l, v, p, id));
        Bundle args = this.getIntent().getExtras();
        if (args != null && args.containsKey("bounds")) {
            this.bounds = args.getString("bounds");
            // swipeRefresh is only set on this path, and loadFlights needs it, so the refresh view
            // is wired before the first load.
            this.swipeRefresh = findViewById(R.id.swiperefresh);
            this.swipeRefresh.setOnRefreshListener(() -> refresh());
            // For bounds B and user id U the list comes from AREA_URL + "B/U".
            currentUrl = baseUrl = AREA_URL + this.bounds + "/" + FlySafeHelper.getUserId(this);
            this.loadFlights();
        } else this.finish();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.seasonflights, menu);
        return true;
    }

    public void onDestroy() {
        super.onDestroy();
        if (this.requestQueue != null) {
            this.requestQueue.cancelAll(this);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.best) {
            this.showBest = !this.showBest;
            // Toggling twice returns to the plain URL, and a pull-to-refresh reloads whichever URL
            // is current.
            currentUrl = this.showBest ? baseUrl + "?best=true" : baseUrl;
            loadFlights();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void onResume() {
        super.onResume();
    }
}
