/*
 * Displays help pages in a WebView. onCreateView loads the "url" argument only if it is non-empty
 * and matches Android's WEB_URL pattern. A custom WebViewClient applies the same check to every
 * followed link and keeps it in the same view. The options menu adds an item that opens a group
 * chat with a fixed pair of user ids.
 */
package app.social;

import android.app.Activity;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.rentatec.xcglobesites.R;
import app.chat.FlySafeHelper;
import app.chat.GroupChatUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.rentatec.xcglobesites.app.FlySafeApp;

public class HelpFragment extends Fragment {
    private Activity activity;
    private View rootView;
    private WebView web;
    /**
     * Passed unchanged to GroupChatUtils.createGroup as the members of the help chat.
     */
    private String [] helpUserIds = { "42026", "3347"};
    private RequestQueue requestQueue;


    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_help, m);
        super.onCreateOptionsMenu(m, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle b) {

        rootView =    inflater.inflate(R.layout.fragment_web_view, parent, false);

        requestQueue = FlySafeApp.getInstance().requestQueue;

        activity = getActivity();
        web = (WebView) rootView.findViewById(R.id.web);
        web.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                // A link matching the pattern loads in this view and any other is dropped;
                // returning true in both cases stops the WebView from handing the address to
                // another app.
                Pattern p = Patterns.WEB_URL;
                final Matcher m = p.matcher(url);
                if(m.matches())
                    view.loadUrl(url);
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient());
        // Applies to pages loaded by either path, the initial argument and followed links.
        web.getSettings().setJavaScriptEnabled(true);


        activity.setTitle(R.string.help);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        String url = null;
        if(args != null){
            url = args.getString("url");
            // No arguments, a missing key or an empty value leaves the view blank.
            if(!FlySafeHelper.isEmptyValue(url)) {
                Pattern p = Patterns.WEB_URL;
                final Matcher m = p.matcher(url);
                if (m.matches())
                    web.loadUrl(url);
            }
        }

        return rootView;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        if (item.getItemId() == R.id.ask) {

            // The chat is named "help" and is created with the host activity as context.
            GroupChatUtils.createGroup(getActivity(), helpUserIds, "help");
        }

        return false; // hand off to othe listeners
    }
}
