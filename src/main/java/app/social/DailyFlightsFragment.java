/*
 * Shows one day's flights as a list, fetched as a JSON array with Volley, and lets the user move
 * between days, pick a date, set filters or open other flight lists. The field flightsUrl is the
 * shared state: onCreateView points it at today, loadFlightsForDate at the selected date and
 * loadLatestFlights at the latest feed, and loadFlights always requests whatever it holds. The
 * first request is sent from onResume, which runs after onCreateView has set the URL. If a
 * response is empty, showFlights either falls back to the latest feed or shows an alert. Filter
 * changes are saved as preferences and then trigger a reload.
 */
package app.social;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.activity.FlightActivity;
import com.rentatec.xcglobesites.activity.MainActivity;
import app.adapter.FlightFeedAdapter;
import app.chat.FlySafeHelper;

import app.countrypicker.CountryPickerDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import com.rentatec.xcglobesites.app.FlySafeApp;

public class DailyFlightsFragment extends Fragment implements
		DatePickerDialog.OnDateSetListener {

    /**
     * The day URL is this base plus the user id, "/", the date text and "/"; the latest URL is its
     * own base plus the user id only.
     */
    protected String flightsBaseUrl = "https://service.example/mobile/flights/";
    protected String latestFlightsBaseUrl = "https://service.example/mobile/latestflights/";
    /**
     * Read by every load. Refresh, filter changes and onResume reuse it unchanged, so they reload
     * whichever day or feed was loaded last.
     */
    protected String flightsUrl;
    protected String selectedDateText;
    /**
     * Kept in step with selectedDateText by setSelectedDate. The forward and back menu items step
     * from this value, so it must be set before the menu is used, which onCreateView does.
     */
    protected Date selectedDate;
    private View rootView;
    private FlightFeedAdapter adapter;
	/**
	 * False only for the first load of today. Once it is true, an empty response shows the alert
	 * instead of switching to the latest feed.
	 */
	private boolean customDate = false;
	private SwipeRefreshLayout swipeRefresh;
	private RequestQueue requestQueue;

	/**
	 * Kept so that a repeated empty response does not stack a second alert, and so that a later
	 * non-empty response can close it.
	 */
	protected AlertDialog noFlightsDialog;

    public DailyFlightsFragment() {
	}

	/**
	 * Hands the array to the adapter first and then judges emptiness by the adapter's count, not
	 * by the raw array length.
	 */
	private void showFlights(JSONArray jsonArray) {
		adapter.setFlights(jsonArray);
		adapter.notifyDataSetChanged();
		if (adapter.getCount() == 0) {
			// With customDate false, an empty today loads the latest feed. loadLatestFlights sets
			// customDate to true, so if that feed is also empty the alert is shown rather than
			// another request.
			if (!customDate) {
				loadLatestFlights();
			} else {
				if (noFlightsDialog == null || !noFlightsDialog.isShowing()) {
					noFlightsDialog = FlySafeHelper.showAlert(getActivity(), getResources().getString(R.string.noflightsfordate), selectedDateText+"\n\n"+getResources().getString(R.string.chooseanotherdate));
				}
			}
		} else if(noFlightsDialog != null && noFlightsDialog.isShowing()) {
			noFlightsDialog.dismiss();
		}
		swipeRefresh.setRefreshing(false);
	}

	/**
	 * Only stops the spinner; the list keeps whatever it showed before.
	 */
	private void onFlightsError(com.android.volley.VolleyError error) {
		swipeRefresh.setRefreshing(false);
	}

	/**
	 * Stores the country name, not its code, under the given preference key. Nothing is reloaded
	 * here.
	 */
	private void onCountrySelected(CountryPickerDialog countryPickerDialog, EditText editText, String key, String code, String name, String phone, int resId) {
		countryPickerDialog.dismiss();
		editText.setText(name);
		FlySafeHelper.savePrefString(getActivity(), key, name);
	}

	private void onCountryOnlyChanged(CompoundButton buttonView, boolean isChecked) {
		FlySafeHelper.savePrefBool(getActivity(), "daily_countryonly", isChecked);
		loadFlights();
	}

	private void onFriendsOnlyChanged(CompoundButton buttonView, boolean isChecked) {
		FlySafeHelper.savePrefBool(getActivity(), "daily_friendsonly", isChecked);
		loadFlights();
	}

	private void onOrChecked(CompoundButton buttonView, boolean isChecked) {
		// Checking one radio button unchecks the other, which also fires with false. This guard
		// means only the newly checked button saves and reloads.
		if (isChecked) {
			FlySafeHelper.savePrefString(getActivity(), "filter_orand", "OR");
			loadFlights();
		}
	}

	private void onAndChecked(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			FlySafeHelper.savePrefString(getActivity(), "filter_orand", "AND");
			loadFlights();
		}
	}

	private void onPilotCountryClick(View view) {
		pickCountry("filter_country_pilot", (EditText) view);
	}

	private void onSiteCountryClick(View view) {
		pickCountry("filter_country_site", (EditText) view);
	}

	private void onSloOnlyChanged(CompoundButton buttonView, boolean isChecked) {
		FlySafeHelper.savePrefBool(getActivity(), "daily_slo_only", isChecked);
		loadFlights();
	}

	private void loadFlights() {
		// the url carries the autologin value, keep it out of the log
		String userId = FlySafeHelper.getUserId(getActivity());
		// String.replace masks every occurrence of the id anywhere in the URL. A null URL or an
		// empty id is logged as it stands.
		String loggedUrl = (flightsUrl == null || userId == null || userId.isEmpty()) ? flightsUrl : flightsUrl.replace(userId, "***");
		FlySafeHelper.logMessage("flights url: " + loggedUrl);
		swipeRefresh.setRefreshing(true);

		Request jsonObjectRequest = new JsonArrayRequest(
				Request.Method.GET,
				flightsUrl,
				null,
				response -> showFlights(response),
				error -> onFlightsError(error));

		// The timeout is 5000 ms with one retry and a multiplier of 1, so the retry waits up to
		// 10000 ms and a request fails after at most two attempts.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
		// The fragment is the tag, so onDestroy can cancel every request this fragment still has
		// queued.
		jsonObjectRequest.setTag(this);
		requestQueue.add(jsonObjectRequest);
	}

	private void pickCountry(String key, EditText editText) {
		Resources res = getMainActivity().getResources();
		CountryPickerDialog countryPickerDialog = CountryPickerDialog.newInstance(res.getString(R.string.country));
		// The listener captures the dialog so it can dismiss itself, and it captures the key and
		// field so each field writes to its own preference.
		countryPickerDialog.setOnCountrySelectedListener((code, name, phone, resId) -> onCountrySelected(countryPickerDialog, editText, key, code, name, phone, resId));
		countryPickerDialog.show(getFragmentManager(), "COUNTRY_PICKER");
	}

	private void showDatePicker() {
		// The picker opens on the current date, not on the date being shown.
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		DatePickerDialog dpd = new DatePickerDialog(getActivity(), this,
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH));
		dpd.show();
	}

	private void showFilterDialog() {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_filter_flights, null);
		Switch showSlo = view.findViewById(R.id.sloonly);
		Switch countryOnly = view.findViewById(R.id.countryonly);
		Switch friendsOnly = view.findViewById(R.id.friendsonly);

		// Both country fields default to the user's own country until one has been picked.
		String pilotCountry = FlySafeHelper.getPrefString(getActivity(), "filter_country_pilot", FlySafeHelper.getCountry(getActivity()));
		String siteCountry = FlySafeHelper.getPrefString(getActivity(), "filter_country_site", FlySafeHelper.getCountry(getActivity()));

		RadioButton andOr = view.findViewById(R.id.filter_or);
		RadioButton andAnd = view.findViewById(R.id.filter_and);
		String orand = FlySafeHelper.getPrefString(getActivity(), "filter_orand", "AND");

		andOr.setOnCheckedChangeListener((buttonView, isChecked) -> onOrChecked(buttonView, isChecked));
		andAnd.setOnCheckedChangeListener((buttonView, isChecked) -> onAndChecked(buttonView, isChecked));
		// Any stored value other than "AND", including an unknown one, checks OR.
		if (orand.equals("AND"))
			andAnd.setChecked(true);
		else
			andOr.setChecked(true);

		EditText pilotCountryET = view.findViewById(R.id.countrypilot);
		EditText siteCountryET = view.findViewById(R.id.countrysite);

		pilotCountryET.setOnClickListener(v -> onPilotCountryClick(v));
		siteCountryET.setOnClickListener(v -> onSiteCountryClick(v));
		pilotCountryET.setText(pilotCountry);
		siteCountryET.setText(siteCountry);

		// The switches get their stored state before their listeners are attached, so restoring
		// them neither saves nor reloads.
		showSlo.setChecked(FlySafeHelper.getPrefBool(getActivity(), "daily_slo_only", false));
		countryOnly.setChecked(FlySafeHelper.getPrefBool(getActivity(), "daily_countryonly", false));
		friendsOnly.setChecked(FlySafeHelper.getPrefBool(getActivity(), "daily_friendsonly", false));

		showSlo.setOnCheckedChangeListener((buttonView, isChecked) -> onSloOnlyChanged(buttonView, isChecked));
		countryOnly.setOnCheckedChangeListener((buttonView, isChecked) -> onCountryOnlyChanged(buttonView, isChecked));
		friendsOnly.setOnCheckedChangeListener((buttonView, isChecked) -> onFriendsOnlyChanged(buttonView, isChecked));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.pref_header_flights);
		builder.setView(view);
		// The dialog has no buttons; each change is saved and applied as soon as it is made.
		builder.show();
	}

	private void loadFlightsForDate() {
		customDate = true;
		// Uses the "yyyy-MM-dd" text set by setSelectedDate, so callers must call that first, as
		// onDateSet and the forward and back items do.
		flightsUrl = flightsBaseUrl + FlySafeHelper.getUserId(getActivity()) + "/"
				+ selectedDateText + "/";
		loadFlights();
		getActivity().setTitle(selectedDateText);
	}

	private String setSelectedDate(Date date) {
		// Fields are zero-padded, so month 3, day 2 gives "03" and "02". The same text goes into
		// the URL and the title, in Latin digits whatever the locale, so the server can read it.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
		this.selectedDate = date;
		selectedDateText = df.format(date);
		return selectedDateText;
	}

	private void loadLatestFlights() {
			// Set to true here so that an empty latest feed ends in the alert instead of calling
			// this method again.
			customDate = true;
			flightsUrl = latestFlightsBaseUrl + FlySafeHelper.getUserId(getActivity());
			loadFlights();
			getActivity().setTitle(R.string.daily_flights);
	}

	private MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}

	private void onFlightClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), FlightActivity.class);
		// The row view's tag is passed on as the flight id under "fid".
		intent.putExtra("fid", (String) view.getTag());
		getActivity().startActivity(intent);
	}

	private void onRefresh() {
		loadFlights();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.daily_items, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_listview, container, false);

		// The shared app queue is used, so cancelAll with this fragment's tag removes only this
		// fragment's requests.
		requestQueue = FlySafeApp.getInstance().requestQueue;

		adapter = new FlightFeedAdapter(getActivity());
		adapter.filterActive = true;

		// Sets both selectedDate and its text to today, which the forward and back items depend
		// on.
		String dateText = setSelectedDate(new Date());

		ListView listView = rootView.findViewById(R.id.list);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener((parent, view, position, id) -> onFlightClick(parent, view, position, id));

		getActivity().setTitle(R.string.daily_flights);

    	// The first load, here and on coming back from the back stack, uses today's date with
    	// customDate false, so an empty day falls back to the latest flights.
    	customDate = false;
    	flightsUrl = flightsBaseUrl + FlySafeHelper.getUserId(getActivity()) + "/" + dateText + "/";

		// Without this call, onCreateOptionsMenu and onOptionsItemSelected would never run for
		// this fragment.
		setHasOptionsMenu(true);
		swipeRefresh = rootView.findViewById(R.id.swiperefresh);
		swipeRefresh.setOnRefreshListener(() -> onRefresh());
		return rootView;
	}

	@Override
	public void onDateSet(DatePicker datePicker, int year, int month, int day) {
		// The values are read back from the picker, replacing the callback's arguments.
		day = datePicker.getDayOfMonth();
		month = datePicker.getMonth();
		year = datePicker.getYear();

		Calendar cal = Calendar.getInstance();
		// Calendar months are zero-based like the picker's, so March arrives as 2 and stays 2. The
		// time of day is kept from now, and only the date text is used.
		cal.set(year, month, day);

		setSelectedDate(cal.getTime());
		loadFlightsForDate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Null only if the view was never created.
		if (requestQueue != null)
			requestQueue.cancelAll(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Calendar calendar;
		Bundle args = new Bundle();
		switch (item.getItemId()) {
		case R.id.calendar:
			showDatePicker();
			return false;
		case R.id.filter:
			showFilterDialog();
			break;
		case R.id.fwd:
			calendar = Calendar.getInstance();
			calendar.setTime(this.selectedDate);
			// Calendar.add carries over month and year ends, so stepping forward from the last day
			// of a month gives the first day of the next.
			calendar.add(Calendar.DATE, 1);
			setSelectedDate(calendar.getTime());

			loadFlightsForDate();
			return false;
		case R.id.back:
			calendar = Calendar.getInstance();
			calendar.setTime(this.selectedDate);
			calendar.add(Calendar.DATE, -1);
			setSelectedDate(calendar.getTime());

			loadFlightsForDate();
			break;
		// Each of the three "latest" items opens the list fragment with its own list name in the
		// arguments.
		case R.id.latest_commented:
			args.putString("list", "latest_commented");
			getMainActivity().navigateToWithArgs(FlightsListFragment.class, args);
			return false;
		case R.id.latest_friends:
			args.putString("list", "latest_friends");
			getMainActivity().navigateToWithArgs(FlightsListFragment.class, args);
			return false;
		case R.id.latest_liked:
			args.putString("list", "latest_liked");
			getMainActivity().navigateToWithArgs(FlightsListFragment.class, args);
			return false;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the fragment, so coming back from a flight reloads the same URL,
		// not today.
		loadFlights();
	}
}
