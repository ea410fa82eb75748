/*
 * Binds notification JSON objects to RecyclerView rows and routes a tap on a row to the screen
 * that fits its URL. setItems fills the list from a JSONArray, onCreateViewHolder inflates a row
 * into a NotificationHolder, and fillHolder copies picture, title, message, age and URL tag into
 * it. clear, removeAt, addAt and setItems change the list without notifying the RecyclerView, so
 * callers must call the matching notify method themselves.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.activity.FlightActivity;
import com.rentatec.xcglobesites.activity.MainActivity;
import com.rentatec.xcglobesites.activity.WebViewActivity;

import java.util.ArrayList;

import app.chat.TimeUtils;
import app.chat.FlySafeHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class NotificationAdapter extends RecyclerView.Adapter {
	
	private ArrayList items = new ArrayList();
    public Context context;
    private ImageLoader imageLoader; 
	private DisplayImageOptions imageOptions;


	public void clear() {
		items.clear();
	}
	
	/**
	 * Looks up the row's views once per inflation, so binding a recycled row skips findViewById.
	 */
	public class NotificationHolder extends RecyclerView.ViewHolder {
		public TextView title, message, age;
		public ImageView picture;
		public int notificationId = 0;
		public View itemView;

		public NotificationHolder(View v)
		{
			super(v);
			itemView = v;
			picture = (ImageView)v.findViewById(R.id.pic);
			title = (TextView)v.findViewById(R.id.title);
			message = (TextView)v.findViewById(R.id.msg);
			age = (TextView)v.findViewById(R.id.age);
		}
		
		
	}

	public JSONObject getItem(int position) {
		return (JSONObject)items.get(position);
	}

    public NotificationAdapter(Context context, DisplayImageOptions imageOptions) {
        super();
        this.context = context;
        imageLoader =  ImageLoader.getInstance();
        this.imageOptions = imageOptions;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        NotificationHolder vh = (NotificationHolder) viewHolder;
        fillHolder(vh, i);
    }

    public void fillHolder(final NotificationHolder notificationHolder, int i) {
		try {
			JSONObject n = (JSONObject)items.get(i);
			String imgUrl = n.getString("pic");
			// The placeholder is set first so a recycled row with an empty pic doesn't keep the
			// previous notification's image.
			notificationHolder.picture.setImageResource(R.drawable.pilot);
			if(!imgUrl.isEmpty()) {
				ImageViewAware hiResTarget = new ImageViewAware(notificationHolder.picture, false);
				imageLoader.displayImage(imgUrl, hiResTarget, imageOptions);
			}
			notificationHolder.notificationId = n.getInt("id");
			boolean external = false;
			// The external flag is optional: a missing or non-integer value is logged and leaves
			// it false.
			try {
				external = n.getInt("external") == 1;
			}
			catch(Exception e)
			{
				FlySafeHelper.logException(e);
			}
			notificationHolder.title.setText(n.getString("title"));
			notificationHolder.message.setText(n.getString("msg"));
			// The URL rides on the row's tag, and onItemClick reads it back when the row is
			// tapped.
			notificationHolder.itemView.setTag(n.getString("url"));
			final boolean externalFinal = external;
			notificationHolder.itemView.setOnClickListener(v -> {onItemClick(externalFinal, v);});
			notificationHolder.age.setText(TimeUtils.formatDurationShort(n.getInt("age")));
		}
		catch(Exception e) {
			FlySafeHelper.logException(e);
		}
	}

	@Override
	public NotificationHolder onCreateViewHolder(ViewGroup group, int position) {
		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View row = vi.inflate(R.layout.notif_item, group, false);
		return new NotificationHolder(row);
	}

	// Opens the notification URL as a flight, a location share, in the browser or in the web view
	private void onItemClick(boolean external, View view) {
		String url = (String)view.getTag();
		if(url != null & !url.isEmpty()) {
			// URLs containing notif/xcg skip every special case and open in the web view.
			if(!url.contains("notif/xcg")) {
				if(url.contains("flight/view/"))
				{
					// The flight id is the path segment after flight/view/, so
					// .../flight/view/123/track gives 123.
					String fid = url.split("flight/view/")[1].split("/")[0];
					openFlight(fid);
					return;
				}
				else if(url.contains("/friends/locate/")) {
					Intent i = new Intent(context, MainActivity.class);
					i.setData(Uri.parse(url));
					i.setAction(Intent.ACTION_VIEW);
					// CLEAR_TOP clears any activities above an existing MainActivity in the task
					// before it receives the location URL as data.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					FlySafeHelper.logMessage("Location share intent: " + i);
					context.startActivity(i);
					return;
				}
				else if (url.contains("facebook.com") || url.contains("google.com") || external == true || url.contains("dhv.de"))
				{
					FlySafeHelper.openUrl(context, url);
					return;
				}
			}
			openWebView(url);
		}
	}

	private void openFlight(String fid)
	{
		Intent i = new Intent(context, FlightActivity.class);
		i.putExtra("fid", fid);
		context.startActivity(i);
	}

	private void openWebView(String url)
	{
		Intent i = new Intent(context, WebViewActivity.class);
		i.putExtra("url", url);
		context.startActivity(i);
	}

	public void removeAt(int position) {
		items.remove(position);
	}


	public void addAt(JSONObject item, int position) {
		items.add(position, item);
	}

	public void setItems(JSONArray array) {
		items.clear();
		// Entries that are not JSON objects are logged and skipped, so the list can end up shorter
		// than the array.
		for (int i = 0; i < array.length(); i++) {
			try
			{
				items.add(array.getJSONObject(i));
			}
			catch (JSONException e)
			{
				FlySafeHelper.logException(e);
			}
		}
	}



}
