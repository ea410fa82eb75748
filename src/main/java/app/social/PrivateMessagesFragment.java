/*
 * Shows the user's chat conversations in a list, with each row opening a chat screen. onCreateView
 * first fills the list from a JSON array cached in preferences, so something shows before the
 * network answers. Fresh data is then fetched on every resume, on pull to refresh and on each
 * local "chat" broadcast. Each successful response replaces the list and overwrites the cache. The
 * broadcast receiver is registered in onCreateView and unregistered in onDestroy, and the tagged
 * requests are cancelled there too.
 */
package app.social;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.stfalcon.chatkit.dialogs.DialogsList;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.activity.ChatActivity;
import com.rentatec.xcglobesites.app.FlySafeApp;
import app.chat.FlySafeHelper;
import app.model.ChatDialog;


import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivateMessagesFragment extends Fragment {
	/**
	 * The preference key under which the last response is stored as raw JSON text and read back on
	 * the next start.
	 */
	public static String CACHE_KEY = "pm_cache_archived";

	private View rootView;
	private DialogsListAdapter<ChatDialog> adapter;
	private Context activity;
	private SwipeRefreshLayout swipeRefresh;

	private RequestQueue requestQueue;

	/**
	 * Any local broadcast with the action "chat" triggers a full reload of the list.
	 */
	private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadDialogs();
		}
	};

	public PrivateMessagesFragment() {
	}

	/**
	 * Loads through the app-wide image loader with its shared display options.
	 */
	private static void loadImage(ImageView imageView, String url, Object payload) {
		FlySafeApp app = FlySafeApp.getInstance();
		ImageViewAware target = new ImageViewAware(imageView, false);
		app.imageLoader.displayImage(url, target, app.displayOptions);
	}

	private void onDialogClick(ChatDialog dialog) {
		openChat(dialog.getId(), dialog.getName());
	}

	private void onRefresh() {
		loadDialogs();
	}

	private void showDialogs(JSONArray dialogs) {
		swipeRefresh.setRefreshing(false);
		populateDialogs(dialogs);

		// Saved only after a successful response, so on a failed request the cache keeps the
		// previous list.
		FlySafeHelper.savePrefString(getActivity(), CACHE_KEY, dialogs.toString());
	}

	private void onDialogsError(com.android.volley.VolleyError error) {
		swipeRefresh.setRefreshing(false);
		FlySafeHelper.logException(error.fillInStackTrace());
	}

	/**
	 * Sends the conversation id and name as "gid" and "gname". Any fragment arguments are then
	 * copied in after them, so argument keys with the same names replace these values.
	 */
	private void openChat(String gid, String gname) {
		Intent intent = new Intent(getActivity(), ChatActivity.class);
		intent.putExtra("gid", gid);
		intent.putExtra("gname", gname);

		if (getArguments() != null)
			intent.putExtras(getArguments());

		startActivity(intent);
	}

	private void loadDialogs() {
		swipeRefresh.setRefreshing(true);

		String dummyId = "1";
		String myId = FlySafeHelper.getUserId(getActivity());
		// The URL is the user id followed by a fixed second segment. No retry policy is set, so
		// Volley's default applies.
		String url = "https://service.example/chat/convos/" + myId + "/" + dummyId + "/";

		Request jsonObjectRequest = new JsonArrayRequest(Request.Method.GET, url, null,
				response -> showDialogs(response),
				error -> onDialogsError(error));

		jsonObjectRequest.setTag(this);
		requestQueue.add(jsonObjectRequest);
	}

	private void loadCachedDialogs() {
		try {
			// An empty cache defaults to "[]", which shows an empty list. Text that cannot be
			// parsed is logged and leaves the list untouched.
			JSONArray jsonArray = new JSONArray(FlySafeHelper.getPrefString(getActivity(), CACHE_KEY, "[]"));
			populateDialogs(jsonArray);
		}
		catch (Exception e) {
			FlySafeHelper.logException(e);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_messages, container, false);
		activity = getActivity();

		requestQueue = FlySafeApp.getInstance().requestQueue;

		DialogsList dialogsList = rootView.findViewById(R.id.dialogsList);

		adapter = new DialogsListAdapter((imageView, url, payload) -> {
			loadImage(imageView, url, payload);
		});
		dialogsList.setAdapter(adapter);

		adapter.setOnDialogClickListener(dialog -> {
			onDialogClick(dialog);
		});

		getActivity().setTitle(R.string.privatemessages);

		// Called before the cached list is shown.
		FlySafeHelper.requireLogin(getActivity());
		loadCachedDialogs();

		swipeRefresh = rootView.findViewById(R.id.swiperefresh);
		swipeRefresh.setOnRefreshListener(() -> onRefresh());
		setHasOptionsMenu(true);
		
		// Needs the "chat" action exactly; it must be unregistered with the same receiver, which
		// onDestroy does.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(chatReceiver, new IntentFilter("chat"));
		
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (requestQueue != null)
			requestQueue.cancelAll(this);

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(chatReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadDialogs();
	}

	public void populateDialogs(JSONArray jsonArray) {
		try {
			// Clearing first makes each load replace the list rather than append to it. If an
			// entry fails to parse, the loop stops and the error is logged.
			adapter.clear();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject dialog = jsonArray.getJSONObject(i);
				adapter.addItem(new ChatDialog(dialog));
			}
			adapter.notifyDataSetChanged();
		}
		catch (Exception e) {
			FlySafeHelper.logException(e);
		}
	}
}
