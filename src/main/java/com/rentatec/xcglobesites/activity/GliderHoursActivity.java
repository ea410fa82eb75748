/*
 * Loads a user's glider-hours list as a JSON array and shows one table row per element. onCreate
 * builds the request URL from the "uid" extra and FlySafeHelper.getUserId. Each onResume calls
 * fetchGliderHours, which queues a GET tagged with the activity. A success goes to populateTable,
 * which fills the adapter and inflates the rows; a failure goes to onRequestError. Both paths
 * dismiss the progress dialog, and onDestroy cancels requests still pending under the tag.
 */
package com.rentatec.xcglobesites.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.rentatec.xcglobesites.R;

import app.adapter.GliderAdapter;

import app.chat.FlySafeHelper;

import org.json.JSONArray;
import com.rentatec.xcglobesites.app.FlySafeApp;

public class GliderHoursActivity extends AppCompatActivity {


    /**
     * onCreate appends two path segments to this base: with "uid" "42" and a helper id of "7", the
     * URL is baseUrl + "42/7".
     */
    protected String baseUrl = "https://api.example/mobile/gliders/";
    protected String userId, requestUrl;
    private TableLayout tableLayout;
    private GliderAdapter rowAdapter;

    private RequestQueue requestQueue;
    private ProgressDialog progressDialog;

    private void hideProgressDialog() {
        Dialog dialog = progressDialog;
        if (dialog != null)
            dialog.dismiss();
    }

    private void populateTable(JSONArray arr) {
        // Old rows are cleared first, so a fetch repeated on a later resume replaces the table
        // instead of adding to it.
        tableLayout.removeAllViewsInLayout();
        rowAdapter.setData(arr);
        rowAdapter.notifyDataSetChanged();
        // If a row fails to inflate, the error is logged, rows added before it stay, and the
        // dialog is still dismissed.
        try {
            for (int i = 0; i < arr.length(); i++) {
                View row = rowAdapter.inflateRow(i);
                tableLayout.addView(row);
            }
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
        hideProgressDialog();
    }

    private void onRequestError(VolleyError error) {
        hideProgressDialog();
    }


    private void fetchGliderHours() {

        // The dialog is created only while the field is null; dismissing it does not clear the
        // field, so later fetches do not show it again.
        if (progressDialog == null)
            progressDialog = FlySafeHelper.showProgressDialog(this, getResources().getString(R.string.loadingflights));

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, requestUrl, null,
                response -> populateTable(response),
                error -> onRequestError(error));

        // The first attempt times out after 5000 ms and there is one retry; under Volley's backoff
        // formula the retry waits 5000 + 5000 × 1.0 = 10000 ms.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                1,
                1.0f)
        );
        // The activity tag lets onDestroy's cancelAll(this) drop only this screen's requests.
        jsonArrayRequest.setTag(this);

        requestQueue.add(jsonArrayRequest);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_table);
        requestQueue = FlySafeApp.getInstance().requestQueue;
        rowAdapter = new GliderAdapter(this);
        tableLayout = findViewById(R.id.table);
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras; getExtras returns null when there are none.
        userId = extras.getString("uid");
        requestUrl = baseUrl + userId + "/" + FlySafeHelper.getUserId(this);
        setTitle(R.string.gliderhours);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null)
            requestQueue.cancelAll(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        fetchGliderHours();

    }


}
