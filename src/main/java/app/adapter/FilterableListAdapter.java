package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows each item's toString in a TextView, with a filter that keeps items containing the typed
 * text, ignoring case. The items field always holds the list currently shown.
 */
public class FilterableListAdapter extends BaseAdapter implements Filterable {
	/**
	 * Contains the list of objects that represent the data of this adapter.
	 */
	private List items;
	private int resource;
	private int dropDownResource;

	private Context context;
	/**
	 * The field in which the string representation of the object will be placed.
	 */
	private int textViewId = 0;
	/**
	 * Layout inflater used to inflate views.
	 */
	private LayoutInflater inflater;
	/**
	 * A copy of the original items, made the first time the filter is used.
	 * items will then only contain the filtered values.
	 */
	private ArrayList originalItems;
	// @GuardedBy("lock") for originalItems.
	private final Object lock = new Object();
	/**
	 * Set whenever the data set changes.
	 */
	private boolean dataChanged = true;
	private ListFilter filter;


	public FilterableListAdapter(Context context, int resource, Object[] objects) {
		// Arrays.asList gives a fixed-size list backed by the array. A text view id of 0 means
		// each layout root must itself be a TextView. The drop-down uses the same layout.
		init(context, resource, 0, Arrays.asList(objects));
	}

	/**
	 * <p>Inflates a view using the given layout id, or reuses the conversion
	 * view if it is not null, and fills its text with the item.</p>
	 *
	 * @param position The position of the item in the list for which a view
	 *                 must be returned.
	 * @param convertView The recycled view to populate.
	 * @param parent The parent view that this view will eventually be attached to.
	 * @param resource The layout id to use to create the new view.
	 *
	 * @return A view representing the object at the specified position.
	 */
	private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		View view;
		TextView text;

		if (convertView == null) {
			view = inflater.inflate(resource, parent, false);
		} else {
			view = convertView;
		}

		try {
			if (this.textViewId == 0) {
				// If no custom field is assigned, assume the whole resource is a TextView
				text = (TextView) view;
			} else {
				// Otherwise, find the TextView field within the layout
				text = (TextView) view.findViewById(this.textViewId);
			}
		} catch (ClassCastException e) {
			Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
			throw new IllegalStateException(
					"ArrayAdapter requires the resource ID to be a TextView", e);
		}

		// A null item throws NullPointerException on toString.
		Object item = getItem(position);
		if (item instanceof CharSequence) {
			text.setText((CharSequence)item);
		} else {
			text.setText(item.toString());
		}

		return view;
	}

	private void init(Context context, int resource, int textViewResourceId, List objects) {
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dropDownResource = resource;
		this.resource = resource;
		items = objects;
		textViewId = textViewResourceId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, dropDownResource);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Filter getFilter() {
		// Created once and reused for every filtering request.
		if (filter == null) {
			filter = new ListFilter();
		}
		return filter;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, resource);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		dataChanged = true;
	}

	/**
	 * <p>Keeps only the items whose text contains the supplied text,
	 * ignoring case.</p>
	 */
	private class ListFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			// The snapshot is taken only on the first run, while items still holds the full list.
			// After that, items holds filtered results and must never be snapshotted again. Later
			// changes to items are not seen by the filter.
			if (originalItems == null) {
				synchronized (lock) {
					originalItems = new ArrayList(items);
				}
			}

			// An empty or null constraint restores a copy of the full snapshot.
			if (prefix == null || prefix.length() == 0) {
				ArrayList list;
				synchronized (lock) {
					list = new ArrayList(originalItems);
				}
				results.values = list;
				results.count = list.size();
			} else {
				// toLowerCase without an argument uses the default locale.
				String prefixString = prefix.toString().toLowerCase();

				ArrayList values;
				synchronized (lock) {
					values = new ArrayList(originalItems);
				}

				final int count = values.size();
				final ArrayList newValues = new ArrayList();

				for (int i = 0; i < count; i++) {
					Object object = values.get(i);
					final String valueText = object.toString().toLowerCase();

					// Match against the whole value
					if (valueText.startsWith(prefixString) || valueText.contains(prefixString)) {
						newValues.add(object);
					}
				}

				results.values = newValues;
				results.count = newValues.size();
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			//noinspection unchecked
			items = (List) results.values;
			// An empty result invalidates the list instead of only notifying it.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
