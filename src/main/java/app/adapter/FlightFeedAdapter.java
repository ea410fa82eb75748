/*
 * Shows a feed of flights, each a JSONObject, in a list. setFlights copies the given array while
 * applying the user's saved filter settings, sortFlights orders what was kept, and getView binds
 * each flight to a flight_item row. Row taps start work through tags set during binding: the
 * preview opens a flight by id, the photo opens a profile by uid, and the friend icon sends an
 * add-friend request whose success marks all that pilot's flights as friends' and redraws.
 * filterActive and hikeView are read during setFlights and getView, so they must be set before
 * those calls. Neither setFlights nor sortFlights notifies the list; refresh or
 * notifyDataSetChanged does that.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.activity.FlightActivity;
import com.rentatec.xcglobesites.activity.ProfileActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import app.chat.FlySafeHelper;
import app.chat.TimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.rentatec.xcglobesites.app.FlySafeApp;

public class FlightFeedAdapter extends BaseAdapter {

	/**
	 * When false, setFlights keeps every flight and skips all preference checks; changing it has
	 * no effect on flights already loaded until setFlights runs again.
	 */
	public boolean filterActive = false;

	private boolean hikeView = false;
	/**
	 * Flights kept by the last setFlights call, as JSONObjects, in the order sortFlights last left
	 * them; getView, getItem and markAsFriend all read this one list.
	 */
	private ArrayList flights  = new ArrayList();
	private ImageLoader imageLoader;

	private DisplayImageOptions imageOptions;

	public Context context;

	public FlightFeedAdapter(Context ctx) {
		super();
		context = ctx;
		// The shared loader singleton; with the options below, images are cached on disk but not
		// in memory, and EXIF orientation is applied.
		imageLoader = ImageLoader.getInstance();
		// Display options for the pilot pictures and flight previews
		imageOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(false)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
	}


	/**
	 * Goes on the app's one request queue. On success, every flight by uid is marked as a
	 * friend's flight. Errors are dropped.
	 */
	private void requestAddFriend(String uid) {
		// The request path carries the signed-in user's id followed by the pilot's uid; only
		// success matters, not the response body.
		String url = "https://flysafe.example/mobile/addFriend/" + FlySafeHelper.getUserId(context) + "/" + uid;
		JsonArrayRequest request = new JsonArrayRequest
		(Request.Method.GET, url, null,
				response -> markAsFriend(uid,response), error -> ignoreError(error) );
		// Volley delivers the response and error callbacks on the main thread, so markAsFriend can
		// change the list and notify the adapter directly.
		FlySafeApp.getInstance().requestQueue.add(request);
	}

	/**
	 * Sets friend to true on each flight whose uid matches, then redraws so getView repaints those
	 * rows with the friend tint. If a flight lacks uid, getString throws, the loop stops there and
	 * later flights stay unmarked, but refresh still runs.
	 */
	private void markAsFriend(String uid, JSONArray friends){
	    try {
            Iterator<JSONObject> it = flights.iterator();
            while(it.hasNext()){
                JSONObject flight = it.next();
                if(flight.getString("uid").equals(uid)){
                    flight.remove("friend");
                    flight.put("friend",true);
                }
            }
        } catch (Exception exc) {
          FlySafeHelper.logException(exc);
        }
        refresh();
    }

	// Errors of the add friend request are ignored
	private static void ignoreError(VolleyError error){

    }

	private void onFriendClick(View view){
		FlySafeHelper.logMessage("friend clicked");
		// The friend icon's tag is the pilot uid set in getView.
		requestAddFriend((String)view.getTag());
	}

	private void onFlightClick(View view){
    Intent i = new Intent(context, FlightActivity.class);
    // The tag holds the flight id, or hikeandfly/view/ plus the id in hike view, and is passed on
    // as the fid extra.
    i.putExtra("fid", (String)view.getTag());
    context.startActivity(i);
  }

  private void onProfileClick(View view){
    // The photo's tag is the pilot uid set in getView.
    openProfile((String)view.getTag());
  }

  private void refresh(){
    // Makes the list rebind visible rows so changed flight fields show.
    this.notifyDataSetChanged();
  }

	private void openProfile(final String uid){
		Intent i = new Intent(context, ProfileActivity.class);
		i.putExtra("uid", uid);					
		context.startActivity(i);
	}


	public boolean isHikeView(){
		return this.hikeView;
	}

	@Override
	public int getCount() {
		return flights.size();
	}

	@Override
	public Object getItem(int i) {
		// An index outside the list is logged and gives null instead of throwing.
		try {
			return flights.get(i);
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
        
        // Reuses the recycled row when given one; most blocks below set visibility in both
        // branches so a recycled row does not show the previous flight's icons.
        if(view == null){
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.flight_item, parent, false);
        }
        
		ImageView photo =        (ImageView) view.findViewById(R.id.pic);
		ImageView preview =      (ImageView) view.findViewById(R.id.preview);
		ImageView type =         (ImageView) view.findViewById(R.id.type);
        ImageView friend =       (ImageView) view.findViewById(R.id.friend);
        ImageView liked =        (ImageView) view.findViewById(R.id.liked);
		ImageView commented =    (ImageView) view.findViewById(R.id.commented);
		ImageView comment =      (ImageView) view.findViewById(R.id.comment);
		ImageView hot =          (ImageView) view.findViewById(R.id.hot);
        ImageView note =         (ImageView) view.findViewById(R.id.note);
		ImageView photos =       (ImageView) view.findViewById(R.id.photos);
        ImageView privacy =      (ImageView) view.findViewById(R.id.privacy);

        TextView title =         (TextView)  view.findViewById(R.id.title);
		TextView msg =           (TextView)  view.findViewById(R.id.msg);
        TextView site =          (TextView)  view.findViewById(R.id.site);
        TextView glider =        (TextView)  view.findViewById(R.id.glider);
        TextView date =          (TextView)  view.findViewById(R.id.date);

		// The photos indicator is hidden on every row.
		photos.setVisibility(View.GONE);

		// Each field below is read in its own try block, so a missing or mistyped key logs and
		// skips only that part of the row.
		JSONObject p = new JSONObject();
        try {
            p = (JSONObject)getItem(i);

            title.setText(p.getString("uname"));
            // For example km "42.5" and duration "1:30" give "42.5km • 1:30".
            msg.setText(p.getString("km")+"km • "+ p.getString("duration"));
            site.setText(p.getString("sname"));

        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }

        try{
        	// The glider name is optional; without gname the field is hidden.
        	if(p.has("gname")){
        		glider.setVisibility(View.VISIBLE);
            glider.setText(p.getString("gname"));
          }else{
          	glider.setVisibility(View.GONE);
          }

        }catch (Exception e) {
            FlySafeHelper.logException(e);
        }

        try {

        	// A privacy value outside the six known ones keeps the help icon; a missing key throws
        	// before any icon is set, leaving the recycled row's icon.
        	String pr = p.getString("privacy");
        	privacy.setImageResource(R.drawable.baseline_help_black_24);
        	if(pr.equals("public"))
        		privacy.setImageResource(R.drawable.ic_public_black_24dp);
        	if(pr.equals("loggedin"))
        		privacy.setImageResource(R.drawable.baseline_person_black_24);
        	if(pr.equals("external"))
        		privacy.setImageResource(R.drawable.baseline_link_black_24);
        	if(pr.equals("unlisted"))
        		privacy.setImageResource(R.drawable.ic_lock_open_black_24dp);
        	if(pr.equals("friends"))
        		privacy.setImageResource(R.drawable.ic_people_black_24dp);
        	if(pr.equals("private"))
        		privacy.setImageResource(R.drawable.ic_lock_black_24dp);


        }catch (Exception e) {
            FlySafeHelper.logException(e);
        }
        // Hidden first so recycled rows stay hidden for ordinary users; shown again only when the
        // user's moderator or admin attribute is "1".
        privacy.setVisibility(View.GONE);

        try{
        	if(FlySafeHelper.getUserAttr(context,"moderator").equals("1") ||
        			FlySafeHelper.getUserAttr(context,"admin").equals("1")){

        		privacy.setVisibility(View.VISIBLE);
        	}

      	}catch (Exception e) {
        	FlySafeHelper.logException(e);
      	}

        try {
            // The date string is parsed as UTC and then formatted; if that fails, the photo and
            // preview below are not requested, since they share this try.
            date.setText(TimeUtils.formatDate(TimeUtils.parseUtcDateTime(p.getString("date"))));

						ImageViewAware target = new ImageViewAware(photo, false);
	        	imageLoader.displayImage(p.getString("pic"),  target, imageOptions);

						ImageViewAware target2 = new ImageViewAware(preview, false);
	        	imageLoader.displayImage(p.getString("preview"),  target2, imageOptions);

        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }

        try {
            // Types 1 to 3 each have an icon; any other number falls back to the type 1 icon, and
            // a missing key hides it.
            if(p.has("type")){
                type.setVisibility(View.VISIBLE);
                switch(p.getInt("type")){
                case 1:
                    type.setImageResource(R.drawable.type1);
                    break;
                case 2:
                    type.setImageResource(R.drawable.type2);
                    break;
                case 3:
                    type.setImageResource(R.drawable.type3);
                    break;
                default:
                    type.setImageResource(R.drawable.type1);
                }
            }else{
                type.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }

        try {
            // The commented marker shows only for a comment count above zero; a missing count
            // hides it.
            if(p.has("comments") && p.getInt("comments") > 0 ){
                commented.setVisibility(View.VISIBLE);
            }else{
                commented.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }

        try {
					View f = (View) view.findViewById(R.id.flight);
          // Background tint is chosen by first match: the flight is the user's own, then a
          // friend's (which also sets the filled cloud icon), then the pilot's country equals the
          // user's, then the site's country does; otherwise transparent with the outline cloud
          // icon. Example: a non-friend pilot from another country flying a site in the user's
          // country gets the fourth tint.
          if(p.getString("uid").equals(FlySafeHelper.getUid(context))){
            f.setBackgroundColor(Color.rgb(255,205,210));
          }else
          if(p.getBoolean("friend")){
              f.setBackgroundColor(Color.rgb(255,249,196));
              friend.setImageResource(R.drawable.ic_cloud_black_24dp);
          }else{
              if(p.getString("ucountry").equals(FlySafeHelper.getCountry(context))){
                  f.setBackgroundColor(Color.rgb(232,234,246));
              }else{
                  if(p.getString("country").equals(FlySafeHelper.getCountry(context))){
                      f.setBackgroundColor(Color.rgb(227,242,253));
                  }else{
                      f.setBackgroundColor(Color.TRANSPARENT);
                      friend.setImageResource(R.drawable.ic_cloud_queue_black_24dp);
                  }
              }
          }
        }catch (Exception e) {
          FlySafeHelper.logException(e);
        }

        try {
            if(p.getBoolean("liked")){
                liked.setVisibility(View.VISIBLE);
            }else{
                liked.setVisibility(View.GONE);
            }
        }catch (Exception e) {
            FlySafeHelper.logException(e);
        }

        try {
      			if(p.getBoolean("commented")){
      	    	comment.setVisibility(View.VISIBLE);
      	  	}else{
      	    	comment.setVisibility(View.GONE);
      			}
        }catch (Exception e) {
            FlySafeHelper.logException(e);
        }

				try {
              // The friend icon carries the pilot uid for onFriendClick and gets its click
              // handler, then is hidden on every row.
              friend.setTag(p.getString("uid"));
              friend.setOnClickListener(v -> {
                onFriendClick(v);
              });
              friend.setVisibility(View.GONE);
        }catch (Exception e) {
            FlySafeHelper.logException(e);
        }

        try {
            // For example id "812" becomes "hikeandfly/view/812" in hike view, else stays "812";
            // onFlightClick sends this as fid.
            preview.setTag(this.isHikeView() ? "hikeandfly/view/"+p.getString("id") : p.getString("id"));
            preview.setOnClickListener(v -> {
              onFlightClick(v);
            });
   			}catch (Exception e) {
            FlySafeHelper.logException(e);
  			}

        try {
  					photo.setTag(p.getString("uid"));
            photo.setOnClickListener(v -> {
              onProfileClick(v);
            });
   			}catch (Exception e) {
            FlySafeHelper.logException(e);
  			}


        try {
            // The row itself carries the same id tag as the preview.
            view.setTag(this.isHikeView() ? "hikeandfly/view/"+p.getString("id") : p.getString("id"));
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }

        try {
            if(p.getBoolean("hot")){
                hot.setVisibility(View.VISIBLE);
            }else{
                hot.setVisibility(View.GONE);
            }
        }catch (Exception e) {
            FlySafeHelper.logException(e);
        }

        try {
            // The note marker shows when note is not empty as judged by isEmptyValue; a missing
            // key leaves the marker as it was.
            if(!FlySafeHelper.isEmptyValue(p.getString("note"))){
                note.setVisibility(View.VISIBLE);
            }else {
                note.setVisibility(View.GONE);
            }
        }catch (Exception e) {
            FlySafeHelper.logException(e);
        }

			return view;
	}


  /**
   * Affects the id tags only on rows bound after the call.
   */
  public void setHikeView(boolean hikeView){
  	this.hikeView = hikeView;
  }


  /**
   * Replaces the list with the flights from in_flights that pass the filter; a flight that throws
   * JSONException while being read or tested is left out. The list is not notified here.
   */
  public void setFlights(JSONArray in_flights){

		flights.clear();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	for(int i=0;i<in_flights.length();i++){
      		JSONObject data;
    		try {
    			data = in_flights.getJSONObject(i);

			// Both country filters default to the user's own country when no preference is saved.
			String pcountry = FlySafeHelper.getPrefString(context, "filter_country_pilot", 
					FlySafeHelper.getCountry(context));
			String scountry = FlySafeHelper.getPrefString(context, "filter_country_site", 
					FlySafeHelper.getCountry(context));
			// Friends-only, when on, needs friend to be true. Each country test passes if its
			// country is empty, its switch is off, or the flight matches; filter_orand "AND" needs
			// both tests, any other value needs either. Example: site switch on with site country
			// "SI", pilot switch off: AND keeps only flights whose country is "SI", but OR keeps
			// all, since the off pilot switch already makes the OR true.
			if(!filterActive || 
					(!prefs.getBoolean("daily_friendsonly", false) || data.getBoolean("friend")) && 
					(FlySafeHelper.getPrefString(context,"filter_orand","AND").equals("AND")?
					    ((FlySafeHelper.isEmptyValue(scountry) || 
						!prefs.getBoolean("daily_countryonly", false) || 
						data.getString("country").equals(scountry)) && 
					    (FlySafeHelper.isEmptyValue(pcountry) || 
						!prefs.getBoolean("daily_slo_only", false) || 
						data.getString("ucountry").equals(pcountry))):
						(FlySafeHelper.isEmptyValue(scountry) || 
					    	!prefs.getBoolean("daily_countryonly", false) || 
					    	data.getString("country").equals(scountry) || 
					    		FlySafeHelper.isEmptyValue(pcountry) || 
					    		!prefs.getBoolean("daily_slo_only", false) || 
					    		data.getString("ucountry").equals(pcountry)))){
    			
    			flights.add(data);
						
			}
    		} catch (JSONException e) {
    			FlySafeHelper.logException(e);
    		}
    	}
  }

  public void sortFlights(boolean byscore){

    // Sorts the list in place; the list is not notified here.
    Collections.sort(flights, new Comparator<JSONObject>(){

            // A missing or non-numeric value counts as 0.0.
            private double getNumber(JSONObject ob, String key) {
                try {
                    return ob.getDouble(key);
                } catch (JSONException e) {
                    FlySafeHelper.logException(e);
                    return 0.0;
                }
            }

            // A missing value counts as the empty string.
            private String getText(JSONObject ob, String key) {
                try {
                    return (String) ob.get(key);
                } catch (JSONException e) {
                    FlySafeHelper.logException(e);
                    return "";
                }
            }

            @Override
            public int compare(JSONObject ob1, JSONObject ob2) {
                // Highest score first, or newest date first
                if(byscore){
                    double score1 = getNumber(ob1, "score");
                    // Arguments are swapped in Double.compare for descending order; for example
                    // scores 3.0 and 7.5 put 7.5 first.
                    return Double.compare(getNumber(ob2, "score"), score1);
                }
                String date1 = getText(ob1, "date");
                // Dates compare as text, reversed, which follows time order only when the stamps
                // are fixed-width and year first; a missing date ("") sorts last.
                return getText(ob2, "date").compareTo(date1);
            }

        });

  }
}
