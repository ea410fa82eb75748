package com.rentatec.xcglobesites.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.rentatec.xcglobesites.R;

import app.adapter.FlightFeedAdapter;

import app.chat.FlySafeHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import com.rentatec.xcglobesites.app.FlySafeApp;

/**
 * Lists one user's flights for a season. It closes itself when the "uid" or "season" extra is
 * missing.
 */
public class SeasonFlightsActivity extends AppCompatActivity {

    private RequestQueue requestQueue;

    protected String uid;
    protected String season;
    protected String baseUrl = "https://app.example/mobile/season/";
    protected String requestUrl;

    private SwipeRefreshLayout swipeRefresh;
    private FlightFeedAdapter flightAdapter;

    private boolean bestOnly = false;

    /**
     * The flight id comes from the row view's tag, so the adapter must tag rows with a String.
     */
    private void onFlightClicked(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getApplicationContext(), FlightActivity.class);
        intent.putExtra("fid", (String) view.getTag());
        startActivity(intent);
    }

    private void refresh() {
        fetchFlights();
    }

    private void onFlightsLoaded(JSONArray response) {
        flightAdapter.setFlights(response);
        flightAdapter.notifyDataSetChanged();
        // This runs after setFlights, since the title is read from the first loaded item.
        updateTitle();

        swipeRefresh.setRefreshing(false);
    }

    private void onFlightsError(VolleyError error) {
        swipeRefresh.setRefreshing(false);
    }

    private void fetchFlights() {
        swipeRefresh.setRefreshing(true);

        Request jsonRequest = new JsonArrayRequest(
                Request.Method.GET, requestUrl, null,
                this::onFlightsLoaded,
                this::onFlightsError
        );

        // 5000 ms timeout with one retry. A multiplier of 1 keeps the retry timeout at 5000 ms
        // too.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
        // The tag lets onDestroy cancel this request, so no callback touches a destroyed activity.
        jsonRequest.setTag(this);
        requestQueue.add(jsonRequest);
    }

    private void updateTitle() {
        try {

            // An empty result leaves the title unchanged.
            if (flightAdapter.getCount() > 0) {
                String name = ((JSONObject) flightAdapter.getItem(0)).getString("uname");
                // Season "0" stands for all seasons and is shown with the allflights string.
                setTitle(season.equals("0") ? name + " - " + getResources().getString(R.string.allflights) : name + " - " + season);
            }

        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_listview);

        requestQueue = FlySafeApp.getInstance().requestQueue;
        flightAdapter = new FlightFeedAdapter(this);

        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(flightAdapter);
        list.setOnItemClickListener(this::onFlightClicked);

        Bundle args = getIntent().getExtras();

        if (args != null && args.containsKey("uid") && args.containsKey("season")) {

            uid = args.getString("uid");
            season = args.getString("season");

            // swipeRefresh is only set in this branch. fetchFlights uses it, so it must not run
            // before this.
            swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
            swipeRefresh.setOnRefreshListener(this::refresh);

            // For example, uid "u1", season "0" and own id "u9" give ".../season/u1/0/u9".
            requestUrl = baseUrl + uid + "/" + season + "/" + FlySafeHelper.getUserId(this);

            fetchFlights();

        } else finish();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.seasonflights, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.cancelAll(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.best) {
            // Toggling only re-sorts the loaded flights; nothing is refetched.
            bestOnly = !bestOnly;
            flightAdapter.sortFlights(bestOnly);
            flightAdapter.notifyDataSetChanged();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
