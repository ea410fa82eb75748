/*
 * Supplies the rows of a comment list for one flight, built from a JSON array of comments that is
 * kept in the reverse of the order given. When the flight's raw JSON carries a non-empty note, the
 * note takes row 0 with the pilot's name and picture on a highlighted background, and every
 * comment moves down one row. Each row loads a circular profile picture through the shared
 * ImageLoader. Tapping the picture opens the profile for the uid stored in the picture's tag.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentatec.xcglobesites.R;

import app.model.Flight;

import app.chat.FlySafeHelper;
import app.chat.TimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class CommentsAdapter extends BaseAdapter {
    private Context context;
    private Flight flight;
    /**
     * Held in the reverse of the order passed to the constructor or to setComments.
     */
    private JSONArray comments;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * Set only in the constructor; null means there is no note row, and getCount, getItem and
     * getView all test for that.
     */
    private JSONObject note;

    /**
     * The order matters: the display options must exist before any row is drawn, and note must be
     * settled before getCount is first asked.
     */
    public CommentsAdapter(final Context context, JSONArray comments, final Flight flight) {
        this.comments = comments;
        this.context = context;
        this.flight = flight;
        init();
        reverseComments();
        parseNote();
    }

    /**
     * Both click handlers read the uid from the picture's tag, which getView sets on every bind.
     */
    private static void onNoteClick(View v) {
        FlySafeHelper.openProfileActivity(v.getContext(), (String) v.getTag());
    }
    private static void onCommentClick(View v) {
        FlySafeHelper.openProfileActivity(v.getContext(), (String) v.getTag());
    }

    private void parseNote() {
        try {
            // note stays null if the key is missing or FlySafeHelper.isEmptyValue judges the value
            // empty. It also stays null if the value is not a JSON object, because getJSONObject
            // then throws and the exception is only logged.
            if (flight.rawJson.has("note") && !FlySafeHelper.isEmptyValue(flight.rawJson.getString("note"))) {
                note = flight.rawJson.getJSONObject("note");
            }
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    public void init() {
        imageLoader = ImageLoader.getInstance();

        // Rows show the pilot drawable while loading, for an empty uri and on failure, and reuse
        // images cached in memory or on disk.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .showImageOnLoading(R.drawable.pilot)
                .showImageForEmptyUri(R.drawable.pilot)
                .showImageOnFail(R.drawable.pilot)
                .build();
    }

    public void reverseComments() {
        // Builds a new array from last to first, so [a, b, c] becomes [c, b, a]. An entry that is
        // not a JSON object throws, is logged and is left out, so the result can be shorter than
        // the input.
        JSONArray reversedComments = new JSONArray();
        for(int i=comments.length()-1; i>=0; i--) {
            try {
                reversedComments.put(comments.getJSONObject(i));
            } catch (Exception e) {
                FlySafeHelper.logException(e);
            }
        }
        comments = reversedComments;
    }


    @Override
    public int getCount() {
        // Example: three comments plus a note give four rows.
        if (note == null) {
            return comments.length();
        } else {
            return comments.length()+1;
        }
    }
    @Override
    public Object getItem(int position) {
        Object item = null;

        // With a note, row 0 returns the note object itself and every other row maps to
        // comments[position - 1], so row 1 is the first reversed comment. Without a note, rows map
        // one to one. An out-of-range position is logged and yields null.
        if(position == 0 && note != null) {
            return note;
        }
        try {
            // the note takes the first row
            if(note != null) {
                position--;
            }
            item = comments.get(position);
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.comment, parent, false);
        }

        // retrieve the views to be used for setting the data
        ImageView pictureView = rowView.findViewById(R.id.pic);
        ImageView likeButton = rowView.findViewById(R.id.like);
        TextView likeCount = rowView.findViewById(R.id.likecount);
        TextView name = rowView.findViewById(R.id.name);
        TextView comment = rowView.findViewById(R.id.comment);
        TextView time = rowView.findViewById(R.id.ts);

        // Likes are never shown in this list, so both views are hidden on every bind, recycled
        // rows included.
        likeButton.setVisibility(View.GONE);
        likeCount.setVisibility(View.GONE);
        try {
            if(position == 0 && note != null) {
                ImageViewAware viewTarget = new ImageViewAware(pictureView, false);
                imageLoader.displayImage("https://service.example/image/circle/" + flight.pilotUid + "/?__autologin=" + FlySafeHelper.getUserId(context),
                        viewTarget, displayOptions);

                name.setText(flight.pilot);
                // The note is rendered as HTML, and the movement method makes its links tappable.
                // Its ts value is shown as given, unlike comment ages, which are formatted.
                comment.setText(Html.fromHtml(note.getString("note")));
                comment.setMovementMethod(LinkMovementMethod.getInstance());
                time.setText(note.getString("ts"));
                rowView.setBackgroundColor(Color.rgb(255,249,196)); // highlight
                // This uid tag is what onNoteClick reads to open the pilot's profile.
                pictureView.setTag(flight.pilotUid);
                pictureView.setOnClickListener(v -> onNoteClick(v));
            } else {
                // The reset is needed because a recycled view may still carry the note row's
                // highlight.
                rowView.setBackgroundColor(Color.TRANSPARENT); // no highlight

                JSONObject item = (JSONObject) getItem(position);

                ImageViewAware viewTarget = new ImageViewAware(pictureView, false);
                imageLoader.displayImage("https://service.example/image/circle/" + item.getString("cuid") + "/?__autologin=" + FlySafeHelper.getUserId(context),
                        viewTarget, displayOptions);

                pictureView.setTag(item.getString("cuid"));
                pictureView.setOnClickListener(v -> onCommentClick(v));

                name.setText(item.getString("commenter"));
                comment.setText(Html.fromHtml(item.getString("comment")));
                comment.setMovementMethod(LinkMovementMethod.getInstance());

                // age goes through TimeUtils.formatDurationShort. A missing key here or above
                // throws and is logged, and the views not yet filled keep whatever the recycled
                // row last showed.
                time.setText(TimeUtils.formatDurationShort(item.getInt("age")));
            }
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
        return rowView;

    }

    /**
     * Only the comments are replaced and reversed; note keeps the value parsed in the constructor.
     * The caller still has to call notifyDataSetChanged for the list to redraw.
     */
    public void setComments(JSONArray comments) {
        this.comments = comments;
        reverseComments();
    }
}
