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

import s5.c_2;
import s5.d_2;

import y5.b_2;

import app.chat.AppUtils;

/**
 * Shows users from a JSONArray of objects keyed "uid" and "liker", reusing the friend row layout.
 */
public class LikerAdapter extends BaseAdapter {

    private JSONArray likers;
    private Context context;

    protected d_2 imageLoader;
    protected c_2 imageOptions;

    public LikerAdapter(Context context, JSONArray likers) {
        this.likers = likers;
        this.context = context;
        init();
    }

    public void init() {
        this.imageLoader = d_2.j();
        this.imageOptions = new c_2.b_2()
                .v(true)
                .w(true)
                .z(true)
                .A(R.drawable.pilot)
                .B(R.drawable.pilot)
                .C(R.drawable.pilot)
                .u();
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
            // An out-of-range position yields null, which getView then catches.
            return this.likers.get(position);
        } catch (Exception e) {
            AppUtils.logException(e);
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
        // The location, friend and notification icons have no meaning for likers and are hidden on
        // every row.
        loc.setVisibility(View.GONE);
        friend.setVisibility(View.GONE);
        notif.setVisibility(View.GONE);

        b_2 imageAware = new b_2(pic, false);

        // A missing key or non-object entry is only logged, and the name keeps the recycled row's
        // text.
        try {
            JSONObject liker = (JSONObject) getItem(position);
            String uid = liker.getString("uid");
            // The URL carries the liker's uid and the current user's id.
            imageLoader.f("https://app.example/image/circle/" + uid + "/?__autologin=" + AppUtils.getUserId(context), imageAware, imageOptions);
            name.setText(liker.getString("liker"));
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        return convertView;
    }
}
