/*
 * Lists the users who liked something, from a JSON array of objects with uid and liker fields,
 * reusing the friend row layout. The location, friend and notification icons are hidden on each
 * bind, which leaves only the avatar and name. Avatars load through the shared image loader, with
 * the pilot drawable used while loading, for an empty address and on failure. setLikers swaps in a
 * new array.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentatec.xcglobesites.R;

import org.json.JSONArray;
import org.json.JSONObject;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import app.chat.FlySafeHelper;

public class LikerAdapter extends BaseAdapter {

    /**
     * Must be non-null, because getCount reads its length directly.
     */
    private JSONArray likers;
    private Context context;

    protected ImageLoader imageLoader;
    protected DisplayImageOptions imageOptions;

    public LikerAdapter(Context context, JSONArray likers) {
        this.likers = likers;
        this.context = context;
        init();
    }

    public void init() {
        this.imageLoader = ImageLoader.getInstance();
        this.imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .showImageOnLoading(R.drawable.pilot)
                .showImageForEmptyUri(R.drawable.pilot)
                .showImageOnFail(R.drawable.pilot)
                .build();
    }

    public void setLikers(JSONArray arr) {
        this.likers = arr;
    }

    @Override
    public int getCount() {
        return this.likers.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            // Out-of-range positions are logged and return null, and getView then catches the
            // resulting failure.
            return this.likers.get(position);
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.friend, parent, false);
        }

        ImageView pic = (ImageView) convertView.findViewById(R.id.pic);
        ImageView loc = (ImageView) convertView.findViewById(R.id.loc);
        ImageView friend = (ImageView) convertView.findViewById(R.id.friend);
        ImageView notif = (ImageView) convertView.findViewById(R.id.notif);
        TextView name = (TextView) convertView.findViewById(R.id.name);
        // Hidden on every bind, because the shared row layout shows these icons for friends.
        loc.setVisibility(View.GONE);
        friend.setVisibility(View.GONE);
        notif.setVisibility(View.GONE);

        ImageViewAware imageAware = new ImageViewAware(pic, false);

        try {
            JSONObject liker = (JSONObject) getItem(position);
            String uid = liker.getString("uid");
            // The avatar address is built from the liker's uid plus the signed-in user's id.
            imageLoader.displayImage("https://app.example/image/circle/" + uid + "/?__autologin=" + FlySafeHelper.getUserId(context), imageAware, imageOptions);
            name.setText(liker.getString("liker"));
        } catch (Exception e) {
            // A null item or a missing uid or liker key is logged. The fields not yet set for this
            // row are left unchanged.
            FlySafeHelper.logException(e);
        }

        return convertView;
    }
}
