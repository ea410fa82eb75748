/*
 * Shows a list of glider names, each row with a remove control that deletes that name and saves
 * the rest. getView tags the control with the row's name. removeGlider then removes the first
 * equal entry, refreshes the rows and stores the remaining names as a string set under the
 * "mygliders" preference, which drops duplicates and order.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rentatec.xcglobesites.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.chat.FlySafeHelper;

public class GliderListAdapter extends BaseAdapter
{
    /**
     * Glider name strings held by reference from the caller, so removals here also change the
     * caller's list.
     */
    private ArrayList gliders;
    private Context context;
    
    
    public GliderListAdapter(Context context, ArrayList gliders) {
		this.context = context;
		this.gliders = gliders;
	}
    
    private void removeGlider(View v) {
		gliders.remove(v.getTag());
        notifyDataSetChanged();
        Set<String> set = new HashSet<>();
        set.addAll(gliders);
		FlySafeHelper.savePrefStringSet(context, "mygliders", set);
	}

	@Override
    public int getCount() {
        return gliders.size();
    }

    @Override
    public Object getItem(int position)
    {
        return gliders.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	View v;
    	if (convertView == null) {
    		v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
    				inflate(R.layout.myglider, parent, false);
    	}
		else {
			v = convertView;
		}
        
        String glider = (String)getItem(position);
        TextView name = ((TextView)v.findViewById(R.id.name));
        name.setText(glider);
        View rm = v.findViewById(R.id.rm);
        rm.setTag(glider);
        rm.setOnClickListener(v1 -> removeGlider(v1));
        
        return v;
    }
}
