/*
 * Lists people parsed from a JSON array as rows with a photo, a name and a checkbox, and tracks
 * which ones are selected. setPersons must run first; until then the list is null and getCount
 * reports 0. toggleSelected flips one person's enabled flag and redraws, and getSelectedIds
 * gathers the uids of enabled people in list order.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentatec.xcglobesites.R;

import java.util.ArrayList;
import java.util.Iterator;

import app.chat.FlySafeHelper;
import app.model.Friend;
import app.model.Person;

import org.json.JSONArray;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class PersonSelectAdapter extends BaseAdapter {

	private ArrayList persons;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;

	public Context context;

	public PersonSelectAdapter(Context ctx) {
		init(ctx);
	}

	private Person itemAt(final int position) {
		// Every stored element is a Friend added by setPersons, so the cast holds.
		return (Person)this.getItem(position);
	}

	public Friend getPersonAt(final int position) {
		return itemAt(position).getFriend();
	}

	/**
	 * Reads persons directly, so setPersons must have run first.
	 */
	public ArrayList getSelectedIds(){
        ArrayList selectedIds = new ArrayList();
        Iterator<Person> it = this.persons.iterator();
        while(it.hasNext()){
            Person data = it.next();
            if(data.enabled){
                selectedIds.add(data.uid);
            }
        }
        return selectedIds;
    }

	public void init(Context ctx){
		context  = ctx;
		// A pilot drawable shows while loading, for an empty URL and on failure, so a recycled row
		// never keeps another person's photo.
		imageLoader = ImageLoader.getInstance();
		// Display options for the pilot pictures
		imageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.showImageOnLoading(R.drawable.pilot)
				.showImageForEmptyUri(R.drawable.pilot)
				.showImageOnFail(R.drawable.pilot)
				.build();
	}

  public void setPersons(JSONArray data){
    // Builds a fresh list from the parsed friends rather than keeping the parsed one; the list is
    // not notified here.
    ArrayList persons = Friend.parseFriends(data);
	this.persons =  new ArrayList();
	Iterator<Friend> it = persons.iterator();
	while(it.hasNext()){
		Friend f = it.next();
		this.persons.add(f);
	}
  }

  public void toggleSelected(int position){
    // Flips enabled on the Friend from getPersonAt and writes the same value onto the stored
    // Person, so getSelectedIds sees the change; for example false becomes true.
    getPersonAt(position).enabled ^= true;
    itemAt(position).enabled = getPersonAt(position).enabled;
    this.notifyDataSetChanged();
  }

	@Override
	public int getCount() {
		return this.persons != null ? this.persons.size() : 0;
	}

	@Override
	public Object getItem(int i) {
		// Returns null when no list is loaded or it is empty; otherwise an out-of-range index
		// throws from the list.
		if(this.persons!=null && this.persons.size()>0){
			return this.persons.get(i);
		}else{
			return null;
		}
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {

		if(view==null){
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.person_selectable, viewGroup, false);
		}

		ImageView photo =      (ImageView) view.findViewById(R.id.pic);
		TextView name =      (TextView) view.findViewById(R.id.name);
    	ImageViewAware target = new ImageViewAware(photo, false);


		Person p = getPersonAt(i);

    	// The photo address is built from the person's uid and the signed-in user's id.
    	imageLoader.displayImage("https://flysafe.example/image/circle/"+p.uid+"/?__autologin="+FlySafeHelper.getUserId(context), target, imageOptions);

		name.setText(p.name);

    	CheckBox cb = (CheckBox)view.findViewById(R.id.cb);
		// Set on every bind so a recycled row shows this person's state, not the last one's.
		cb.setChecked(p.enabled);
		cb.setVisibility(View.VISIBLE);

		return view;
	}

}
