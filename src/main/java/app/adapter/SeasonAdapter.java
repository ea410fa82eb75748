/*
 * Shows per-year flying totals from a JSONArray of season objects, each read for year, duration,
 * km, c and best. getView binds recycled profile_season rows for a list, while createRowView
 * inflates a new profile_season_row on each call with no parent, for use outside list recycling.
 * Both tag the row with the year string.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rentatec.xcglobesites.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.chat.FlySafeHelper;

public class SeasonAdapter extends BaseAdapter {
	
	private Context context;
	private JSONArray seasons;

	public SeasonAdapter(Context ctx) {
		super();
		this.context = ctx;
		seasons = new JSONArray();
	}
	
	public JSONArray getSeasons(){
		// Returns the held array itself, so changes to it show in the adapter once it is notified.
		return seasons;
	}
	
	public View createRowView(int position){
		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = vi.inflate(R.layout.profile_season_row, null, false);

		TextView hours =     (TextView) row.findViewById(R.id.hours);
		TextView best =      (TextView) row.findViewById(R.id.best);
		TextView km =        (TextView) row.findViewById(R.id.km);
		TextView flights =   (TextView) row.findViewById(R.id.flights);
		TextView year =      (TextView) row.findViewById(R.id.year);

		JSONObject season;
		try {
			season = (JSONObject)getItem(position);
			year.setText(""+season.getInt("year"));
			// Numbers pass through string concatenation: a duration of 12 shows as "12.0" and 3.5
			// as "3.5".
			hours.setText(""+season.getDouble("duration"));

			km.setText(season.getString("km"));
			flights.setText(season.getString("c"));
			// best gets a unit suffix, so "85" shows as "85 km".
			best.setText(season.getString("best")+" km");
			row.setTag(season.getString("year"));
		} catch (Exception e) {
			FlySafeHelper.logException(e);
		}
		
		
		return row;
		
	}
	
	public void setSeasons(JSONArray seasons){
		// Replaces the array without notifying the list.
		this.seasons = seasons;
	}
	@Override
	public int getCount() {
		return this.seasons.length();
	}

	@Override
	public Object getItem(int i) {
		// An out-of-range index is logged and gives null; the row builders' first getInt then
		// throws into their catch, leaving the row's text unchanged.
		try {
			return seasons.getJSONObject(i);
		} catch (Exception e) {
			FlySafeHelper.logException(e);
		}
		return null;
	}

	@Override
	public long getItemId(int i) {
		return i;		
	}

	@Override
	public View getView(int i, View view, ViewGroup parent) {
		
		// Reuses the given row; each field is overwritten, but if a read fails, the fields after
		// it keep the old row's text.
		if(view == null){
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.profile_season, parent, false);
		}
		
		TextView hours =     (TextView) view.findViewById(R.id.hours);
		TextView best =      (TextView) view.findViewById(R.id.best);
		TextView km =        (TextView) view.findViewById(R.id.km);
		TextView flights =   (TextView) view.findViewById(R.id.flights);
		TextView year =      (TextView) view.findViewById(R.id.year);

		JSONObject data;
		try {
			data = (JSONObject) getItem(i);
			year.setText(""+data.getInt("year"));
			hours.setText(""+data.getDouble("duration"));

			km.setText(data.getString("km"));
			flights.setText(data.getString("c"));
			best.setText(data.getString("best") + " km");
			view.setTag(data.getString("year"));
		} catch (Exception e) {
			FlySafeHelper.logException(e);
		}		
		return view;
		
	}
}
