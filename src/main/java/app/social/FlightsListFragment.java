/*
 * Shows a pull-to-refresh list of flights fetched as a JSON array from one of three feeds
 * (friends, latest liked, latest commented), each addressed by appending the user id to a base
 * address. onCreateView picks the feed from the "list" argument and stores it in currentUrl.
 * onResume and every options-menu selection call loadFlights, which sends a Volley GET tagged with
 * the fragment. A response replaces the adapter's data, while an error only stops the spinner, and
 * onDestroy cancels any request still tagged with this fragment. Tapping a row opens the flight
 * screen with the row's tag as the flight id.
 */
package app.social;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.activity.FlightActivity;
import com.rentatec.xcglobesites.activity.MainActivity;
import app.adapter.FlightFeedAdapter;
import app.chat.FlySafeHelper;

import org.json.JSONArray;
import com.rentatec.xcglobesites.app.FlySafeApp;

public class FlightsListFragment extends Fragment {

    protected String friendsUrl = "https://backend.example/mobile/friendsflights/";
    protected String likedUrl = "https://backend.example/mobile/latestliked/";
    protected String commentedUrl = "https://backend.example/mobile/latestcommented/";
    /**
     * Full feed address used by loadFlights; set in onCreateView and changed by the menu, so a
     * swipe refresh repeats the last chosen feed.
     */
    protected String currentUrl;

    private FlightFeedAdapter flightsAdapter;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;
    private RequestQueue requestQueue;

    /**
     * The cast throws ClassCastException when the host is not MainActivity; only the daily flights
     * menu item uses it.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    private void openFlight(AdapterView parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), FlightActivity.class);
        // The row view's tag must hold the flight id as a String, or the cast throws; the id
        // reaches FlightActivity as the "fid" extra.
        intent.putExtra("fid", (String) view.getTag());
        getActivity().startActivity(intent);
    }

    private void onRefresh() {
        loadFlights();
    }

    /**
     * Replaces the whole list with the response rather than appending to it, then stops the
     * refresh spinner.
     */
    private void onFlightsLoaded(JSONArray response) {
        flightsAdapter.setFlights(response);
        flightsAdapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    /**
     * Only ends the spinner; the adapter keeps whatever it showed before.
     */
    private void onLoadError(VolleyError error) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // loadFlights tags each request with this fragment, so this drops any still pending
            // and their callbacks never reach the destroyed views.
            requestQueue.cancelAll(this);
        }
    }

    private void loadFlights() {
        FlySafeHelper.logMessage("flights url: " + currentUrl);
        // The spinner is switched on for swipe and programmatic loads alike; both the success and
        // error callbacks switch it off.
        refreshLayout.setRefreshing(true);
        JsonArrayRequest jsonRequest = new JsonArrayRequest(
            Request.Method.GET, currentUrl, null,
            response -> onFlightsLoaded(response),
            error -> onLoadError(error)
        );
        // 5000 ms first timeout and one retry; Volley grows the timeout by the multiplier, so the
        // retry waits up to 10000 ms.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
        jsonRequest.setTag(this);
        requestQueue.add(jsonRequest);
    }


    // override the options menu
    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater inflater) {
        inflater.inflate(R.menu.friendsflights, m);
        super.onCreateOptionsMenu(m, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle b) {

        rootView = inflater.inflate(R.layout.fragment_listview, parent, false);

        requestQueue = FlySafeApp.getInstance().requestQueue;

        flightsAdapter = new FlightFeedAdapter(getActivity());

        ListView lv = ((ListView) rootView.findViewById(R.id.list));
        lv.setAdapter(flightsAdapter);

        lv.setOnItemClickListener((parent1, view, position, id1) -> openFlight(parent1, view, position, id1));

        getActivity().setTitle(R.string.friends_flights);

        // Default feed, kept when there are no arguments or no "list" key.
        currentUrl = (friendsUrl + FlySafeHelper.getUserId(getActivity()));

        if(getArguments() != null){
            String howFlightsList = getArguments().getString("list");
            if(howFlightsList != null){
                // Exact, case-sensitive matches on distinct values, so at most one branch applies;
                // an unrecognised value keeps the friends default set above.
                if(howFlightsList.equals("latest_commented")){
                    getActivity().setTitle(R.string.latest_commented);
                    currentUrl = (commentedUrl + FlySafeHelper.getUserId(getActivity()));
                }
                if(howFlightsList.equals("latest_friends")){
                    getActivity().setTitle(R.string.friends_flights);
                    currentUrl = (friendsUrl + FlySafeHelper.getUserId(getActivity()));
                }
                if(howFlightsList.equals("latest_liked")){
                    getActivity().setTitle(R.string.latest_liked);
                    currentUrl = (likedUrl + FlySafeHelper.getUserId(getActivity()));
                }
            }
        }
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(() -> onRefresh());

        return rootView;
    }

    // on click menu items
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Control still falls through to loadFlights below after navigating, so every selection,
        // including items matched by no case, ends in a reload of currentUrl.
        if (item.getItemId() == R.id.daily_flights) {
            getMainActivity().navigateTo(DailyFlightsFragment.class);
        } else
            switch (item.getItemId()) {
                case R.id.latest_friends:
                    getActivity().setTitle(R.string.friends_flights);
                    currentUrl = friendsUrl + FlySafeHelper.getUserId(getActivity());
                    break;

                case R.id.latest_liked:
                    getActivity().setTitle(R.string.latest_liked);
                    currentUrl = likedUrl + FlySafeHelper.getUserId(getActivity());
                    break;

                case R.id.latest_commented:
                    getActivity().setTitle(R.string.latest_commented);
                    currentUrl = commentedUrl + FlySafeHelper.getUserId(getActivity());
                    break;
            }
        loadFlights();

        return false; // hand off to othe listeners
    }


    @Override
    public void onResume() {
        super.onResume();

        // Runs after onCreateView has set currentUrl and refreshLayout, so each return to the
        // screen refetches the current feed.
        loadFlights();

    }
}
