/*
 * Shows a list of track files gathered from storage folders saved in preferences, and sends them
 * to the server as multipart uploads: one at a time from a dialog with a note and friends to
 * notify, or every unsent file at once from the floating button. loadData fetches server-side
 * state with two Volley JSON requests and feeds both responses into the file adapter's cache. It
 * runs again on resume, on swipe refresh, on an "upload-done" local broadcast and when an upload
 * completes. Preferences are the shared state: dialogs write glider model, privacy, glider type
 * and auto-upload as the user edits them, and the upload methods read them back at send time.
 * onCreateView creates the adapters, queue and refresh layout that the other handlers use, so it
 * has to run first.
 */
package app.social;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.activity.FlightActivity;
import com.rentatec.xcglobesites.activity.IGCMap;
import com.rentatec.xcglobesites.activity.MainActivity;

import app.adapter.FilterableListAdapter;
import app.adapter.GliderListAdapter;
import app.adapter.IgcFileAdapter;
import app.adapter.PersonSelectAdapter;

import app.chat.FlySafeHelper;
import app.chat.LocationPrefs;
import app.chat.PermissionHelper;
import app.chat.UploadConfigs;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.json.JSONArray;

public class UploadFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private RequestQueue requestQueue;
    /**
     * Host activity cast once, so the floating button can be looked up in the activity's layout
     * rather than in this fragment's view.
     */
    private MainActivity mainActivity;
    /**
     * Backs the file list and also holds the saved folder array returned by getDirectories, which
     * addDirectory and forgetDirectory read before writing the preference.
     */
    private IgcFileAdapter fileAdapter;
    /**
     * Lives in the activity layout, not the fragment's, so onDestroy hides it and clears its
     * listener to leave it unwired from this fragment.
     */
    private FloatingActionButton uploadFab;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Filled from a cached JSON preference in onCreateView; the selection toggled in the friends
     * dialog is what uploadFile sends as notify[].
     */
    private PersonSelectAdapter friendsAdapter;

    /**
     * Dialogs pass its R.id.root child as the parent when inflating their layouts, so this must be
     * set before any dialog opens.
     */
    private View rootView;
    private TextView warningText;

    /**
     * Needs an attached fragment, since getActivity() returns null once it is detached.
     */
    private String getStringById(int resId) {
        return getActivity().getResources().getString(resId);
    }

    /**
     * Accepts every request, so cancelAll with it empties the whole queue.
     */
    private static boolean alwaysAcceptRequest(Request r) {
        return true;
    }

    /**
     * Same accept-everything filter, used by onDestroy.
     */
    private static boolean acceptAllRequests(Request request) {
        return true;
    }

    /**
     * Runs uploadAllFiles off the main thread while a progress dialog is up. The dialog is created
     * by the field initializer, so it appears when the task is constructed on the UI thread in
     * startUploadAll, before execute.
     */
    private class UploadTask extends AsyncTask<Void, Void, Boolean> {

        ProgressDialog progressDialog = FlySafeHelper.showProgressDialog(getActivity(),
                getResources().getString(R.string.preparingtoupload));

        @Override
        protected Boolean doInBackground(Void... params) {
           // False means no upload was started, either because there were no unsent files or
           // because building the request threw.
           return uploadAllFiles();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismissed before any alert so the two dialogs never stack.
            progressDialog.dismiss();

            // For example, with zero unsent files idx stays 0, uploadAllFiles returns false, and
            // the "no new files" alert is shown.
            if (!result) {
                FlySafeHelper.showAlert(
                        getActivity(),
                        getResources().getString(R.string.uploadnonewfiles),
                        getResources().getString(R.string.allhavealreadybeenuploaded));
            }
        }
    }

    /**
     * Builds one multipart request that carries every unsent file, with glider, type and privacy
     * read from preferences. It returns true only after startUpload has been called; any exception
     * is logged and gives false.
     */
    private boolean uploadAllFiles() {
        boolean filesSent = false;
        try {
            MultipartUploadRequest uploadRequest = new MultipartUploadRequest(getActivity(),
                    "https://tracks.example/flight/claim/" + FlySafeHelper.getUserId(getActivity()));

            // UTF-8 so that non-ASCII parameter text, such as a glider name, is sent intact.
            uploadRequest.setUtf8Charset();
            String glider = FlySafeHelper.getPrefString(getActivity(), "upload_gmodel", "");
            uploadRequest.addParameter("glider", glider);
            uploadRequest.addParameter("dupe", "true");
            String gliderType = FlySafeHelper.getUploadGt2(getActivity());
            uploadRequest.addParameter("gtype", gliderType);
            String privacy = FlySafeHelper.getUploadPrivacy(getActivity());
            uploadRequest.addParameter("privacy", privacy);

            uploadRequest.setNotificationConfig(UploadConfigs.buildUploadConfig(getActivity(),
                    getResources().getString(R.string.upload)));

            // Only completion reacts here, by calling loadData so the list picks up the server's
            // new state.
            uploadRequest.setDelegate(new UploadStatusDelegate() {
                @Override
                public void onProgress(Context context, UploadInfo uploadInfo) {
                }

                @Override
                public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
                }

                @Override
                public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                    loadData();
                }

                @Override
                public void onCancelled(Context context, UploadInfo uploadInfo) {
                }
            });
            // The upload library retries a failed upload up to two more times before giving up.
            uploadRequest.setMaxRetries(2);

            // Unsent files as the adapter currently sees them, which depends on the cache last
            // loaded by loadData.
            ArrayList<DocumentFile> filesToProcess = fileAdapter.getUnuploadedFiles();
            int idx = 0;

            for (DocumentFile documentFile : filesToProcess) {

                String path = FlySafeHelper.getFilePath(documentFile);
                // Each file gets its own indexed field: three files go out as igc[0], igc[1] and
                // igc[2]. A single upload in uploadFile uses igc[] instead.
                uploadRequest.addFileToUpload(path, "igc["+idx+"]");
                idx++;

            }
            // idx counts the files added, so an empty list starts nothing and the method returns
            // false.
            if (idx > 0) {
                uploadRequest.startUpload();
                filesSent = true;
            }
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }

        return filesSent;
    }

    /**
     * Registered in onStart and unregistered in onStop, so "upload-done" broadcasts only trigger a
     * refresh while the fragment is started.
     */
    private BroadcastReceiver uploadDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadData();
        }
    };

    // directories utils

    private void addDirectory(String dir) {
        // Appends the folder URI string only if it is not already in the array, then saves the
        // whole array either way. Starting from [A], adding A saves [A] and adding B saves [A,B].
        try {
            JSONArray dirs = getDirectories();

            boolean isNew = true;
            for (int i = 0; i < dirs.length(); i++) {
                // The loop keeps going after a match; it only clears the flag.
                if (dirs.getString(i).equals(dir)) {
                    isNew = false;
                }
            }
            if (isNew)
                dirs.put(dir);
            FlySafeHelper.savePrefString(getActivity(), "igc_directories2", dirs.toString());
            FlySafeHelper.logMessage("dirs: " + dirs.toString());

        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    /**
     * Rebuilds the array without any entry equal to dir, so duplicates are removed too: forgetting
     * A from [A,B,A] saves [B]. Errors are logged and leave the preference as it was.
     */
    private void forgetDirectory(String dir) {
        try {
            JSONArray dirs = getDirectories();
            JSONArray remaining = new JSONArray();
            for (int i = 0; i < dirs.length(); i++) {
                if(!dirs.getString(i).equals(dir))
                    remaining.put(dirs.getString(i));
            }
            FlySafeHelper.savePrefString(getActivity(), "igc_directories2", remaining.toString());
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    /**
     * Rebuilds the list from scratch from the saved folders. It sorts before notifying so the
     * ListView redraws once with the final order.
     */
    private void reloadFileList() {
        fileAdapter.clearFiles();
        fileAdapter.loadDirectories();
        fileAdapter.sortByDate();
        fileAdapter.notifyDataSetChanged();

    }

    /**
     * Opens the system folder picker. The chosen tree comes back to onActivityResult under request
     * code 16161, which that method checks.
     */
    private void openDirectoryPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Read access only is requested; onActivityResult persists whichever read or write grant
        // actually comes back.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(intent, 16161);
    }

    private JSONArray getDirectories() {
        return fileAdapter.getDirectories();
    }

    private void refreshFileAdapter() {
        fileAdapter.initDefaultDirectories();
    }

    /**
     * Shared by the settings dialog and the single-upload dialog, so the layout passed in must
     * contain R.id.gmodel and R.id.privacy. Both views are bound to preferences and write back on
     * every change.
     */
    private void setupUploadFields(View v) {

        AutoCompleteTextView gmodel = (AutoCompleteTextView) v.findViewById(R.id.gmodel);
        // The saved text is set before the watcher is attached, so restoring it does not trigger a
        // save.
        gmodel.setText(FlySafeHelper.getPrefString(getActivity(), "upload_gmodel", ""));
        gmodel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Saved on each keystroke, so an upload uses whatever was last typed, even if the
                // dialog was cancelled.
                FlySafeHelper.savePrefString(getActivity(), "upload_gmodel", s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The dropdown suggestions come from FlySafeHelper.getGliderAutocomplete, separate from
        // the personal history shown by showGliderHistory.
        gmodel.setAdapter(new FilterableListAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line,
                FlySafeHelper.getGliderAutocomplete(getActivity())));


        Spinner privacy = (Spinner) v.findViewById(R.id.privacy);
        int privacyCode = FlySafeHelper.getUploadPrivacyCode(getActivity());
        // The stored code is used directly as the spinner position, so spinner entries must be in
        // code order.
        privacy.setSelection(privacyCode);
        privacy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is turned back into the stored privacy string via privacyFromCode;
                // upload methods read it through getUploadPrivacy.
                FlySafeHelper.savePrefString(getActivity(), "upload_privacy", FlySafeHelper.privacyFromCode(position));
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Refreshes server-side state with two parallel GET requests whose responses both go into the
     * adapter cache. It also asks the host activity to run its checkSuperUser. The guard matters
     * because upload delegates and broadcasts can call this after the fragment has detached.
     */
    private void loadData() {
        // Pending requests are dropped first so a refresh replaces earlier ones rather than
        // stacking them; this happens even when detached.
        requestQueue.cancelAll(UploadFragment::alwaysAcceptRequest);
        if (getActivity() != null) {
            refreshLayout.setRefreshing(true);
            String uploadsUrl = "https://tracks.example/mobile/uploads/" + FlySafeHelper.getUserId(getActivity());
            JsonArrayRequest uploadsRequest = new JsonArrayRequest(Request.Method.GET, uploadsUrl, null,
                    response -> onFilesLoaded(response), error -> onFilesError(error));

            String md5Url = "https://tracks.example/mobile/md5/" + FlySafeHelper.getUserId(getActivity());
            JsonArrayRequest md5Request = new JsonArrayRequest(Request.Method.GET, md5Url, null,
                    response -> onMd5Loaded(response), error -> onMd5Error(error));


            // 15000 ms timeout, one retry, backoff 1.0: Volley grows the timeout by timeout times
            // multiplier, so the retry waits 30000 ms and an error can take about 45 s to arrive.
            uploadsRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
            md5Request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));
            requestQueue.add(uploadsRequest);
            requestQueue.add(md5Request);

            try {
                // The cast sits inside try, so a host that is not MainActivity only logs the
                // exception.
                MainActivity activity = (MainActivity) getActivity();
                activity.checkSuperUser();
            } catch (Exception ex) {
                FlySafeHelper.logException(ex);
            }
        }
    }

    /**
     * Stops the spinner as soon as either response arrives; the second response leaves it off.
     */
    private void onFilesLoaded(JSONArray response) {
        fileAdapter.loadCache(response);
        fileAdapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    private void onFilesError(VolleyError error) {
        // fillInStackTrace returns the same error with a refreshed trace, which is what gets
        // logged.
        FlySafeHelper.logException(error.fillInStackTrace());
        refreshLayout.setRefreshing(false);
    }

    /**
     * Handled exactly like the uploads list: loaded into the same adapter cache.
     */
    private void onMd5Loaded(JSONArray response) {
        fileAdapter.loadCache(response);
        fileAdapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    /**
     * Either request failing clears the spinner, even if the other is still pending.
     */
    private void onMd5Error(VolleyError error) {
        FlySafeHelper.logException(error.fillInStackTrace());
        refreshLayout.setRefreshing(false);
    }

    /**
     * Setup order matters: the adapter exists before the list and folders use it, the folder list
     * is loaded before deciding whether to show the folder dialog, and refreshLayout is assigned
     * before any later loadData call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_uploadigc, container, false);

        // Created fresh for each view; everything below and every handler read it.
        fileAdapter = new IgcFileAdapter(getActivity());
        mainActivity = (MainActivity) getActivity();

        PermissionHelper.requestStoragePermissions(getActivity());

        // Its own queue, as loadData and onDestroy cancel every request in it; made with the first
        // view and stopped at destroy.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(getActivity());


        // Taps open the upload dialog and long presses open delete or share, both handled by this
        // fragment.
        ListView fileList = (ListView) rootView.findViewById(R.id.list);
        fileList.setAdapter(fileAdapter);
        fileList.setOnItemClickListener(this);
        fileList.setOnItemLongClickListener(this);

        getActivity().setTitle(R.string.upload);


        // The adapter's directory setup runs before the first reload, which reads its directories.
        refreshFileAdapter();
        FlySafeHelper.requireLogin(getActivity());
        reloadFileList();
        // With nothing to show, the folder dialog opens so the user can add one.
        if (fileAdapter.getCount() == 0) {
            showDirectoriesDialog();
        }

        uploadFab = (FloatingActionButton) mainActivity.findViewById(R.id.fab);
        warningText = (TextView) rootView.findViewById(R.id.upwarn);
        uploadFab.setImageResource(R.drawable.ic_file_upload_white_24dp);
        uploadFab.setOnClickListener(this::onFabClick);
        // Until the user taps the warning text, the button is hidden and upload-all is
        // unreachable; dismissWarning flips this for good.
        if (FlySafeHelper.getPrefBool(getActivity(), "shown_up_warning", false)) {
            uploadFab.setVisibility(View.VISIBLE);
            warningText.setVisibility(View.GONE);
        } else {
            uploadFab.setVisibility(View.GONE);
            warningText.setVisibility(View.VISIBLE);
            warningText.setOnClickListener(this::dismissWarning);
        }
        setHasOptionsMenu(true); // to show settings button in action bar

        // The flag is saved before showing, so the settings dialog appears only on the first view
        // ever, even if closed at once.
        if (!FlySafeHelper.getPrefBool(getActivity(), "upload_settings_show_once", false)) {
            FlySafeHelper.savePrefBool(getActivity(), "upload_settings_show_once", true);
            showUploadSettings();
        }

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(this::onRefresh);

        friendsAdapter = new PersonSelectAdapter(getActivity());

        try {
            // Defaults to "[]", an empty friends list; a parse error is logged and leaves the
            // adapter empty.
            JSONArray friendsArray = new JSONArray(LocationPrefs.getPrefOr(getActivity(), "cache_friends_json_v1", "[]"));
            friendsAdapter.setPersons(friendsArray);
            friendsAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }

        Bundle args = getArguments();
        // A "file" argument holds a path. With auto-upload on it is sent at once with a null note;
        // otherwise the upload dialog opens for it.
        if (args != null && args.containsKey("file")) {
            DocumentFile file = DocumentFile.fromFile(new File(args.getString("file")));
            if (FlySafeHelper.getPrefBool(getActivity(), "upload_auto", false)) {
                uploadFile(file, null);
            } else {
                showUploadDialog(file, null);
            }
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
        inflater.inflate(R.menu.upload, optionsMenu);
        super.onCreateOptionsMenu(optionsMenu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items only open dialogs; every branch returns false.
        switch (item.getItemId()) {
            case R.id.settings:
                showUploadSettings();
                return false;

            case R.id.addfolder:
                showDirectoriesDialog();
                return false;

        }

        return false;
    }

    /**
     * Cancels and stops the fragment's own queue so no response calls back into it afterwards. It
     * assumes onCreateView ran, since uploadFab is only set there.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.cancelAll(UploadFragment::acceptAllRequests);
            requestQueue.stop();
        }
        uploadFab.setVisibility(View.GONE);
        uploadFab.setOnClickListener(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's view tag is passed as the flight link; showUploadDialog adds a Show flight
        // button only when it is non-empty.
        DocumentFile file = (DocumentFile) parent.getItemAtPosition(position);

        showUploadDialog(file, (String) view.getTag());
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        DocumentFile file = (DocumentFile) parent.getItemAtPosition(position);

        // Offers delete, cancel and send for the pressed file. Returning true consumes the long
        // press so onItemClick does not also fire.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(file.getName());
        dialog.setMessage(getStringById(R.string.deletefile));
        dialog.setPositiveButton(R.string.delete, (deldialog, i) -> deleteFile(file, deldialog, i));
        dialog.setNegativeButton(R.string.cancel, UploadFragment::onCancelDialog);
        dialog.setNeutralButton(R.string.sendfile, (deldialog, i) -> shareFile(file, deldialog, i));
        dialog.show();
        return true;
    }

    /**
     * No action needed; the dialog closes itself on any button.
     */
    private static void onCancelDialog(DialogInterface deldialog, int ii) {
    }

    /**
     * Shares the document URI as a stream through a chooser, so the user picks the target app each
     * time.
     */
    private void shareFile(DocumentFile file, DialogInterface deldialog, int i) {
        {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, file.getUri());
            startActivity(Intent.createChooser(shareIntent,
                    getActivity().getResources().getString(R.string.sendfile)));
        }
    }

    /**
     * Removes the document from storage, then drops its row and redraws without rescanning
     * folders.
     */
    private void deleteFile(DocumentFile file, DialogInterface d, int i) {
        file.delete();
        fileAdapter.removeFile(file);
        fileAdapter.notifyDataSetChanged();
    }

    /**
     * Public entry for a single upload, also used directly for auto-upload from arguments. The
     * file goes as igc[] with the current preferences, the note and the selected friend ids. Both
     * error and completion call loadData so the list reflects the outcome.
     */
    public void uploadFile(DocumentFile file, String note) {
        try {
            String glider = FlySafeHelper.getPrefString(getActivity(), "upload_gmodel", "");
            // History is updated before sending, so a glider is remembered even if the upload
            // later fails.
            rememberGlider(glider);

            MultipartUploadRequest uploadRequest = new MultipartUploadRequest(getActivity(),
                    "https://tracks.example/flight/claim/" + FlySafeHelper.getUserId(getActivity()));

            uploadRequest.setUtf8Charset();

            uploadRequest.addFileToUpload(FlySafeHelper.getFilePath(file), "igc[]");
            uploadRequest.addParameter("glider", glider);
            uploadRequest.addParameter("dupe", "true");
            String gliderType = FlySafeHelper.getUploadGt2(getActivity());
            uploadRequest.addParameter("gtype", gliderType);
            String privacy = FlySafeHelper.getUploadPrivacy(getActivity());
            uploadRequest.addParameter("privacy", privacy);
            uploadRequest.addParameter("flightnote", note);
            // Ids chosen in the friends dialog during this fragment's life; with no selection the
            // list is empty.
            uploadRequest.addArrayParameter("notify[]", friendsAdapter.getSelectedIds());
            uploadRequest.setDelegate(new UploadStatusDelegate() {
                @Override
                public void onProgress(Context context, UploadInfo uploadInfo) {
                }

                @Override
                public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
                    FlySafeHelper.logException(exception);
                    loadData();
                }

                @Override
                public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                    loadData();
                }

                @Override
                public void onCancelled(Context context, UploadInfo uploadInfo) {
                }
            });
            uploadRequest.setMaxRetries(2);
            uploadRequest.startUpload();
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    /**
     * Adds a non-empty glider name to the stored set; being a set, repeats collapse to one entry.
     */
    private void rememberGlider(String glider) {
        try {
            if (!FlySafeHelper.isEmptyValue(glider)) {
                Set<String> mygliders = FlySafeHelper.getPrefStringSet(getActivity(), "mygliders");
                mygliders.add(glider);
                FlySafeHelper.savePrefStringSet(getActivity(), "mygliders", mygliders);
            }
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    /**
     * Lists each saved folder with a delete icon. Adding a folder launches the picker, and closing
     * the dialog in any way rebuilds the file list.
     */
    private void showDirectoriesDialog() {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dlgLayout = inflater.inflate(R.layout.linear,
                (ViewGroup) rootView.findViewById(R.id.root));

        final LinearLayout ly = (LinearLayout) dlgLayout.findViewById(R.id.dialog_linear);

        try {
            JSONArray dirs = getDirectories();
            for (int i = 0; i < dirs.length(); i++) {
                final String filename = dirs.getString(i);
                View row = inflater.inflate(R.layout.igc_dir, ly, false);
                final TextView fileName = (TextView) row.findViewById(R.id.filename);
                final ImageView deleteButton = (ImageView) row.findViewById(R.id.ico);
                fileName.setText(filename);
                fileName.setSelected(true);
                // Two tags keyed by view ids let one icon carry both the folder string and its row
                // for removeDirectory.
                deleteButton.setTag(R.id.filename, filename);
                deleteButton.setTag(R.id.ico, row);
                deleteButton.setOnClickListener((v) -> removeDirectory(ly, v));

                ly.addView(row);
            }
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setIcon(R.drawable.ic_create_new_folder_black_24dp);
        dialog.setTitle(R.string.directories);
        dialog.setView(dlgLayout);
        dialog.setPositiveButton(R.string.close, UploadFragment::onCloseDialog);
        // This closes the dialog and opens the picker. The new folder is saved later in
        // onActivityResult, and returning from the picker resumes the fragment, whose onResume
        // reloads the list.
        dialog.setNeutralButton(R.string.addfolder, (v,i) -> onAddFolderClick(v,i));
        dialog.setOnDismissListener((v) -> onDirectoriesDismissed(v));
        dialog.show();
    }

    private static void onCloseDialog(DialogInterface d, int i) {}

    /**
     * Forgets the folder in preferences, removes its row in place without rebuilding the dialog,
     * and rescans the files.
     */
    private void removeDirectory(LinearLayout ly, View v) {
        final String filename = (String) v.getTag(R.id.filename);
        forgetDirectory(filename);

        ly.removeView((View) v.getTag(R.id.ico));
        reloadFileList();
    }

    private void onAddFolderClick(DialogInterface d, int i) {
        openDirectoryPicker();
    }

    private void onDirectoriesDismissed(DialogInterface d) {
        reloadFileList();
    }

    /**
     * Shows the stored glider set in a list, in the set's iteration order. The click listener is
     * attached after show() because it needs the returned Dialog to dismiss it.
     */
    private void showGliderHistory(AutoCompleteTextView gcontrol) {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dlgLayout = inflater.inflate(R.layout.layout_listview,
                (ViewGroup) rootView.findViewById(R.id.root));

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(dlgLayout);
        ListView listView = (ListView) dlgLayout.findViewById(R.id.list);
        ArrayList<String> gliders = new ArrayList<>();
        gliders.addAll(FlySafeHelper.getPrefStringSet(getActivity(), "mygliders"));
        listView.setAdapter(new GliderListAdapter(getActivity(), gliders));

        dialog.setTitle(R.string.mygliderhistory);
        Dialog historyDialog = dialog.show();

        listView.setOnItemClickListener(
                (parent, view, position, id) -> onGliderHistorySelected(gliders, gcontrol, historyDialog, parent, view, position, id));
    }

    /**
     * position indexes the same gliders list given to the adapter, so the two stay in step. The
     * pick fills the field and the preference.
     */
    private void onGliderHistorySelected(ArrayList<String> gliders, AutoCompleteTextView gcontrol, Dialog historyDialog,
                                         AdapterView<?> parent, View view, int position, long id) {
        String item = gliders.get(position);
        gcontrol.setText(item);
        FlySafeHelper.savePrefString(getActivity(),"upload_gmodel", item);
        historyDialog.dismiss();
    }

    /**
     * Reuses the one friendsAdapter, so selections made here persist across openings and are sent
     * by the next uploadFile.
     */
    private void showFriendsDialog() {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dlgLayout = inflater.inflate(R.layout.layout_listview,
                (ViewGroup) rootView.findViewById(R.id.root));

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setView(dlgLayout);
        ListView listView = (ListView) dlgLayout.findViewById(R.id.list);
        listView.setAdapter(friendsAdapter);
        listView.setOnItemClickListener(this::onFriendSelected);

        dialog.setTitle(R.string.selectfriendstonotify);
        dialog.show();
    }

    private void onFriendSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each tap flips that friend's selection; tapping twice leaves it unselected.
        friendsAdapter.toggleSelected(position);
    }

    /**
     * Groups auto-upload, glider type and the shared glider and privacy fields. Every control
     * saves on change, so Close has nothing left to do.
     */
    private void showUploadSettings() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        View view = inflater.inflate(R.layout.dialog_upload_data,
                (ViewGroup) rootView.findViewById(R.id.root));

        CheckBox auto = (CheckBox) view.findViewById(R.id.auto);
        auto.setChecked(FlySafeHelper.getPrefBool(getActivity(), "upload_auto", false));
        auto.setOnCheckedChangeListener(this::onAutoUploadChanged);

        Spinner gtype = (Spinner) view.findViewById(R.id.gtype);
        // The stored value must be a decimal string and is used as the spinner position.
        int gliderTypePosition = Integer.parseInt(FlySafeHelper.getPreviousGt2(getActivity()));
        gtype.setSelection(gliderTypePosition);
        gtype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps position to stored code: positions 0 to 5 write "1" to "6", so position 2
                // writes "3". Position 6 writes "8"; any other position writes nothing.
                switch (position) {
                    case 0:
                        FlySafeHelper.savePrefString(getActivity(), "upload_gt2", "1");
                        break;
                    case 1:
                        FlySafeHelper.savePrefString(getActivity(), "upload_gt2", "2");
                        break;
                    case 2:
                        FlySafeHelper.savePrefString(getActivity(), "upload_gt2", "3");
                        break;
                    case 3:
                        FlySafeHelper.savePrefString(getActivity(), "upload_gt2", "4");
                        break;
                    case 4:
                        FlySafeHelper.savePrefString(getActivity(), "upload_gt2", "5");
                        break;
                    case 5:
                        FlySafeHelper.savePrefString(getActivity(), "upload_gt2", "6");
                        break;
                    case 6:
                        FlySafeHelper.savePrefString(getActivity(), "upload_gt2", "8");
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        setupUploadFields(view);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_settings_black_24dp);
        builder.setTitle(R.string.action_upload_data_settings);
        builder.setView(view);
        builder.setPositiveButton(R.string.close, UploadFragment::onCloseSettings);
        builder.show();

    }

    private static void onCloseSettings(DialogInterface d, int i) {}

    /**
     * Read when the fragment is opened with a "file" argument to skip the upload dialog.
     */
    private void onAutoUploadChanged(CompoundButton buttonView, boolean isChecked) {
        FlySafeHelper.savePrefBool(getActivity(), "upload_auto", isChecked);
    }

    /**
     * Goes through a confirmation dialog rather than uploading straight away.
     */
    private void onFabClick(View v) {
        onUploadAllClick();
    }

    /**
     * Persisted, so later views show the button immediately and hide the warning.
     */
    private void dismissWarning(View v) {
        FlySafeHelper.savePrefBool(getActivity(), "shown_up_warning", true);
        uploadFab.setVisibility(View.VISIBLE);
        warningText.setVisibility(View.GONE);
    }

    private void onRefresh() {
        loadData();
    }

    /**
     * There is only a positive button; dismissing the dialog uploads nothing.
     */
    private void onUploadAllClick() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.uploadall);
        dialog.setMessage(R.string.uploadallnot);
        dialog.setPositiveButton(R.string.upload, this::startUploadAll);
        dialog.show();
    }

    /**
     * A new task each time, since an AsyncTask instance can run only once.
     */
    private void startUploadAll(DialogInterface d, int i) {
        new UploadTask().execute();
    }


    /**
     * Per-file dialog: glider and privacy fields, glider history, friend notification, optional
     * note, map preview, and Show flight when the row's link is non-empty.
     */
    private void showUploadDialog(DocumentFile file, String flightUrl) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dlgLayout = inflater.inflate(R.layout.dialog_upload_single,
                (ViewGroup) rootView.findViewById(R.id.root));
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(file.getName());

        setupUploadFields(dlgLayout);

        dialog.setView(dlgLayout);

        View btHistory = dlgLayout.findViewById(R.id.history);
        View btNotify = dlgLayout.findViewById(R.id.notify);
        Spinner privacy = (Spinner) dlgLayout.findViewById(R.id.privacy);
        // This replaces the privacy listener set in setupUploadFields, since a Spinner holds one
        // listener, so it has to save the preference itself as well as toggle the notify button.
        privacy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                FlySafeHelper.savePrefString(getActivity(), "upload_privacy", FlySafeHelper.privacyFromCode(position));
                if (FlySafeHelper.privacyFromCode(privacy.getSelectedItemPosition()).equals("unlisted")) {
                    btNotify.setVisibility(View.VISIBLE);
                } else {
                    btNotify.setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Initial visibility comes from the restored selection, since the listener may not have
        // fired yet.
        if (FlySafeHelper.privacyFromCode(privacy.getSelectedItemPosition()).equals("unlisted")) {
            btNotify.setVisibility(View.VISIBLE);
        } else {
            btNotify.setVisibility(View.GONE);
        }
        btNotify.setOnClickListener((v) -> onNotifyClick(v));

        // Passed to the history dialog so a chosen glider fills this dialog's field.
        AutoCompleteTextView gcontrol = (AutoCompleteTextView) dlgLayout.findViewById(R.id.gmodel);
        btHistory.setOnClickListener((v) -> onGliderHistoryClick(gcontrol, v));

        EditText flightNote = (EditText) dlgLayout.findViewById(R.id.flightnote);
        dialog.setPositiveButton(R.string.upload, (v,i) -> uploadWithNote(file, flightNote, v, i));
        dialog.setNeutralButton(R.string.previewmap, (v,i) -> openPreviewMap(file, v, i));
        if (flightUrl != null && !flightUrl.isEmpty()) {
            FlySafeHelper.logMessage("IGC is uploaded: " + flightUrl);
            dialog.setNegativeButton(R.string.showflight, (v,i) -> openFlight(flightUrl, v, i));
        }
        dialog.show();
    }

    private void onNotifyClick(View v) {
        showFriendsDialog();
    }

    private void onGliderHistoryClick(AutoCompleteTextView gcontrol, View v) {
        showGliderHistory(gcontrol);
    }

    private void uploadWithNote(DocumentFile file, EditText flightNote, DialogInterface d, int i) {
        // The note text is read at click time; an empty field sends an empty string.
        uploadFile(file, flightNote.getText().toString());
    }

    /**
     * Opens the map activity with the document URI as the intent data.
     */
    private void openPreviewMap(DocumentFile file, DialogInterface d, int i) {
        Intent mapIntent = new Intent(getActivity(), IGCMap.class);
        mapIntent.setData(file.getUri());
        startActivity(mapIntent);
    }

    private void openFlight(String flightUrl, DialogInterface d, int i) {
        Intent intent = new Intent(getActivity(), FlightActivity.class);
        // The flight link from the row tag travels as the "fid" extra.
        intent.putExtra("fid", flightUrl);
        getActivity().startActivity(intent);
    }

    // activity callback
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the folder picker's code with RESULT_OK is handled; a cancelled picker changes
        // nothing.
        if (requestCode == 16161 && resultCode == Activity.RESULT_OK) {
            // The result data contains a URI for the document or directory that
            // the user selected.
            int takeFlags = data.getFlags();
            // Keeps only the read and write grant bits from the result, the only flags
            // takePersistableUriPermission accepts; the persisted grant lets the folder be read
            // again after a restart.
            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getActivity().getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);
            FlySafeHelper.logMessage("add dir: " + data.getData().toString());
            // Stored as the URI string; addDirectory skips it if already saved.
            addDirectory(data.getData().toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop so the receiver is never registered twice.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uploadDoneReceiver,
                new IntentFilter("upload-done"));
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploadDoneReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Server state and local folders are both refreshed each time the fragment returns to the
        // foreground.
        loadData();
        reloadFileList();
    }

}
