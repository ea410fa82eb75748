/*
 * Shows glider statistics from a JSON array of objects whose glider, duration, flights and avg
 * strings fill one row each. setData swaps in a new array, and getCount reads its length directly.
 * getView recycles rows from a list layout, while inflateRow builds a fresh row with no parent
 * from a separate table-row layout. Both fill the same four fields and log, rather than throw, on
 * a missing key or index.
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

public class GliderAdapter extends BaseAdapter {

    /**
     * Starts empty, so getCount returns 0 before any data arrives.
     */
    private JSONArray gliderHours;
    private Context context;

    public GliderAdapter(Context context) {
        this.context = context;
        gliderHours = new JSONArray();
    }

    public View inflateRow(int position) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.glider_table_row, null, false);

        TextView hours = (TextView) row.findViewById(R.id.hours);
        TextView count = (TextView) row.findViewById(R.id.flights);
        TextView average = (TextView) row.findViewById(R.id.avg);
        TextView glider = (TextView) row.findViewById(R.id.glider);

        // A missing key or a null item is logged. Fields set before the failing key keep their new
        // text, and the rest are left unchanged.
        try {

            JSONObject item = (JSONObject) getItem(position);
            glider.setText("" + item.getString("glider"));
            hours.setText("" + item.getString("duration"));
            count.setText(item.getString("flights"));
            average.setText(item.getString("avg"));

        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }

        return row;
    }

    /**
     * Takes the array itself rather than copying it. The argument must be non-null because it is
     * logged first.
     */
    public void setData(JSONArray data) {
        FlySafeHelper.logMessage("glider hours: " + data.toString());
        this.gliderHours = data;
    }

    @Override
    public int getCount() {
        return gliderHours.length();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions and non-object entries yield null after logging. The row builders
        // then hit that null inside their own try block.
        try {
            return gliderHours.getJSONObject(position);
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
            convertView = inflater.inflate(R.layout.glider_row, parent, false);
        }

        TextView hours = (TextView) convertView.findViewById(R.id.hours);
        TextView count = (TextView) convertView.findViewById(R.id.flights);
        TextView average = (TextView) convertView.findViewById(R.id.avg);
        TextView glider = (TextView) convertView.findViewById(R.id.glider);

        try {

            JSONObject item = (JSONObject) getItem(position);
            glider.setText("" + item.getString("glider"));
            hours.setText("" + item.getString("duration"));
            count.setText(item.getString("flights"));
            average.setText(item.getString("avg"));

        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }

        return convertView;
    }
}
