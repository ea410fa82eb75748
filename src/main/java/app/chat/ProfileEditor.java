/*
 * Shows and submits the profile edit dialog and uploads a new profile picture.
 * showEditProfileDialog fills the form from stored user attributes and keeps the dialog in the
 * shared static field. On submit it sends a ProfileUpdateRequest through the app's Volley queue,
 * and the response is stored as the user preference and passed to every registered
 * ProfileSavedListener. The picture runs on a separate multipart upload. Its completion clears
 * cached images and refreshes the header, the profile fragment and, through the static dialog, the
 * picture in the edit dialog.
 */
package app.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.rilixtech.CountryCodePicker;
import com.rentatec.xcglobesites.R;
import com.rentatec.xcglobesites.activity.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.social.ProfileFragment;

import app.countrypicker.CountryPickerDialog;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.json.JSONObject;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rentatec.xcglobesites.app.FlySafeApp;

public class ProfileEditor {

    /**
     * Shared by all instances and by the static upload callback. It holds the most recently
     * created edit dialog and stays null until showEditProfileDialog first runs.
     */
    public static AlertDialog dialog;
    private Activity activity;
    private FragmentManager fragmentManager;
    /**
     * ProfileSavedListener instances, called in the order they were added after each successful
     * save response.
     */
    private List listeners;

    /**
     * Receives the raw response body of a profile save, whether or not it was stored.
     */
    public interface ProfileSavedListener{
        void onProfileSaved(String newUserJson);
    }

    public ProfileEditor(FragmentActivity activity, FragmentManager fragmentManager){
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.listeners = new ArrayList();
    }



    /**
     * Any exception while building or starting the upload is logged, not thrown.
     */
    public static void uploadProfilePicture(final Fragment fragment, final String filePath){

        final Activity cx = fragment.getActivity();

        try{
            // Not cancelable, so it stays until the error, cancel or completed callback dismisses
            // it.
            final ProgressDialog progressDialog = new ProgressDialog(cx);

            progressDialog.setMessage(cx.getResources().getString(R.string.loadingimage));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();


            // The file is sent as the multipart part "pic" to an address ending in the user id.
            String uploadURL = "https://skytrack.example/upload/pic/"+FlySafeHelper.getUserId(cx);

            new MultipartUploadRequest(cx, uploadURL)
                    .addFileToUpload(filePath, "pic") //Adding file
                    .setDelegate(new UploadStatusDelegate() {
                        @Override
                        public void onProgress(Context context, UploadInfo uploadInfo) {
                            // The percentage goes straight to the horizontal bar, whose default
                            // maximum is 100.
                            progressDialog.setProgress(uploadInfo.getProgressPercent());
                            FlySafeHelper.logMessage("Uploading picture: " +uploadInfo.getProgressPercent()+"%");
                        }

                        @Override
                        public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
                            progressDialog.dismiss();
                            // serverResponse is read only when no exception is present.
                            FlySafeHelper.logMessage("Picture upload failed: " + (exception != null ? exception : serverResponse.getHttpCode()));
                        }

                        @Override
                        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {

                            try{
                                // The circle and profile image URLs keep the same address after an
                                // upload, so the cached copies are dropped from both caches;
                                // otherwise the old picture would keep showing.
                                String circleUrl = "https://skytrack.example/image/circle/"+FlySafeHelper.getUid(cx)+"/?__autologin="+FlySafeHelper.getUserId(cx);
                                String profileUrl = "https://service.example/image/profile/"+FlySafeHelper.getUid(cx)+"/?__autologin="+FlySafeHelper.getUserId(cx);
                                MemoryCacheUtils.removeFromCache(circleUrl, ImageLoader.getInstance().getMemoryCache());
                                DiskCacheUtils.removeFromCache(circleUrl, ImageLoader.getInstance().getDiskCache());
                                MemoryCacheUtils.removeFromCache(profileUrl, ImageLoader.getInstance().getMemoryCache());
                                DiskCacheUtils.removeFromCache(profileUrl, ImageLoader.getInstance().getDiskCache());

                                progressDialog.dismiss();
                            }catch (Exception e){
                                FlySafeHelper.logException(e);
                                progressDialog.dismiss();
                            }


                            // refresh main header
                            try{
                                ((MainActivity)cx).setupProfileHeader();
                            }catch (Exception e){
                                FlySafeHelper.logException(e);
                            }

                            // refresh profile main fragment
                            try{
                                ((ProfileFragment)fragment).refresh();
                            }catch (Exception e){
                                FlySafeHelper.logException(e);
                            }


                            // Each refresh has its own try, so a failed cast above does not stop
                            // this one. dialog is the static field; if no edit dialog was ever
                            // built, the NullPointerException is only logged.
                            try{
                                ImageView img = (ImageView) dialog.findViewById(R.id.profilepic);
                                // The circle image's cache entries were removed above, so this
                                // loads a fresh copy.
                                ImageLoader.getInstance().displayImage("https://skytrack.example/image/circle/" + FlySafeHelper.getUid(cx) + "/?__autologin=" + FlySafeHelper.getUserId(cx) , img);
                            }catch (Exception e) {
                                FlySafeHelper.logException(e);
                            }

                        }

                        @Override
                        public void onCancelled(Context context, UploadInfo uploadInfo) {
                            // Cancelling only closes the progress dialog; no cache or view is
                            // refreshed.
                            progressDialog.dismiss();
                        }
                    })
                    .startUpload(); //Starting the upload
        }catch (Exception exc){
            FlySafeHelper.logException(exc);
        }
    }

    /**
     * Package-private for ProfileUpdateRequest. Any picker failure yields the empty string, which
     * is then sent as the ccp parameter.
     */
    final String getCountryCodeWithPlus(CountryCodePicker picker){
        try{
            return picker.getSelectedCountryCodeWithPlus().toString();
        }catch (Exception e) {
            FlySafeHelper.logException(e);
        }
        return "";
    }

    private void onChangePictureClicked(View v) {
        // The chosen image returns to the activity's onActivityResult with request code 7425; this
        // class does not handle that result.
        openImageChooser(activity, 7425);

    }

    private void onCountryClicked(EditText country, View view) {
        showCountryPicker(country);
    }

    /**
     * Called on every focus change; only gaining focus opens a picker.
     */
    private void onCountryFocusChanged(EditText country, View view, boolean hasFocus) {
        if (hasFocus) showCountryPicker(country);
    }

    private static void onCancelClicked(View v) {
        // Closes the static dialog, the one most recently built by showEditProfileDialog.
        dialog.dismiss();
    }

    /**
     * Runs on a successful HTTP response. The button is re-enabled and the dialog closed before
     * parsing, so a malformed body still closes the form.
     */
    private void handleSaveResponse(Button saveButton, String response){
            FlySafeHelper.logMessage("Profile update response received");
            saveButton.setEnabled(true);
            dialog.dismiss();
            try {
                JSONObject obj = new JSONObject(response);
                // The body replaces the stored "user" preference only when it is JSON with
                // non-empty uid and mtoken; otherwise the stored user is left as it was.
                if (obj.has("uid") && obj.has("mtoken")) {

                    String userId  = obj.getString("uid");
                    String mtoken  = obj.getString("mtoken");

                    if (!FlySafeHelper.isEmptyValue(userId) && !FlySafeHelper.isEmptyValue(mtoken)){
                        LocationPrefs.putPref(activity, "user", response);

                    }


                }
            }catch (Exception e){
                FlySafeHelper.logException(e);
            }
            // Listeners run even when the body was not stored, in the order they were added.
            for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
                ((ProfileEditor.ProfileSavedListener) (iterator.next())).onProfileSaved(response);
            }
    }

    /**
     * On failure the dialog stays open with its entries, and the re-enabled button lets the user
     * submit again.
     */
    private void handleSaveError(Button saveButton, VolleyError error){
        FlySafeHelper.logException(error.fillInStackTrace());
        saveButton.setEnabled(true);
        Toast.makeText(activity, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
    }

    private void saveProfile(final Button saveButton, final RadioButton maleButton, final EditText name, final EditText country, final CountryCodePicker picker, View v){
        // Stays disabled until handleSaveResponse or handleSaveError re-enables it, so repeated
        // taps do not queue duplicate saves.
        saveButton.setEnabled(false);

        String url = "https://skytrack.example/profile/edit/"+FlySafeHelper.getUserId(activity);
        // Form values are not copied here; ProfileUpdateRequest reads the views when Volley asks
        // for the parameters.
        Request stringRequest = new ProfileUpdateRequest(this, Request.Method.POST, url, response -> handleSaveResponse(saveButton, response), error -> handleSaveError(saveButton, error), maleButton, name, country, picker);

        final RequestQueue rQueue = FlySafeApp.getInstance().requestQueue;
        int socketTimeout = 5000;//5 seconds
        // 5000 ms timeout, one retry, backoff 1. Volley grows the timeout by timeout times
        // multiplier, so the retry waits 10000 ms, and only after that does handleSaveError run.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        stringRequest.setRetryPolicy(policy);
        rQueue.add(stringRequest);
    }

    /**
     * Only the country code is kept, and that is what the form sends as "country".
     */
    private static void onCountrySelected(CountryPickerDialog dialog, EditText country, String name, String code, String dialCode, int flagDrawableResID) {
        dialog.dismiss();
        country.setText(code);
    }



    /**
     * Offers the gallery pick intent in a chooser titled with selectimage; the result comes back
     * to the activity's onActivityResult with requestCode.
     */
    public static void openImageChooser(Activity activity, int requestCode) {

        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");

        Intent intentPick = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intentPick.setType("image/*");

        Intent intentChooser = Intent.createChooser(intentPick, activity.getResources().getString(R.string.selectimage));

        activity.startActivityForResult(intentChooser, requestCode);
    }

    /**
     * Builds a new picker fragment on each call and shows it through the manager given to the
     * constructor. The chosen code goes into the given field through onCountrySelected.
     */
    private void showCountryPicker(EditText country) {
        final CountryPickerDialog fragment = CountryPickerDialog.newInstance(activity.getResources().getString(R.string.country));
        fragment.setOnCountrySelectedListener((name, code, dialCode, flagDrawableResID) -> onCountrySelected(fragment, country, name, code, dialCode, flagDrawableResID));
        fragment.show(this.fragmentManager, "COUNTRY_PICKER");
    }


    /**
     * No duplicate check is made, so a listener added twice is called twice per save.
     */
    public void addListener(ProfileEditor.ProfileSavedListener listener){
        listeners.add(listener);
    }

    /**
     * Returns the number with a plus and the country code from the picker. Any failure yields the
     * empty string, which is sent as phone.
     */
    public String getFullPhoneNumber(CountryCodePicker picker){
        try{
            return picker.getFullNumberWithPlus().toString();
        }catch (Exception e) {
            FlySafeHelper.logException(e);
        }

        return "";
    }


    /**
     * Each call creates a new dialog and replaces the static reference. The form is filled before
     * the dialog is shown, and the buttons are wired after.
     */
    public void showEditProfileDialog() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View dialogView = inflater.inflate(R.layout.dialog_editprofile, null);
        final EditText name = (EditText) dialogView.findViewById(R.id.name);
        final EditText country = (EditText) dialogView.findViewById(R.id.country);
        final CountryCodePicker ccp = (CountryCodePicker) dialogView.findViewById(R.id.ccp);
        final AppCompatEditText phone = (AppCompatEditText) dialogView.findViewById(R.id.phone);
        final RadioButton male = (RadioButton) dialogView.findViewById(R.id.male);
        final RadioButton female = (RadioButton) dialogView.findViewById(R.id.female);
        final ImageView profilepic = (ImageView) dialogView.findViewById(R.id.profilepic);

        dialogView.findViewById(R.id.changepic).setOnClickListener(this::onChangePictureClicked);

        // Shows the current circle picture through ImageLoader, the same address the upload
        // callback clears and reloads.
        ImageLoader.getInstance().displayImage("https://skytrack.example/image/circle/" + FlySafeHelper.getUid(activity) + "/?__autologin=" + FlySafeHelper.getUserId(activity), profilepic);


        try {
            // A failure here is logged and the form still opens.
            ccp.registerPhoneNumberTextView(phone);
        }catch (Exception e){
            FlySafeHelper.logException(e);
        }

        // setup contents
        name.setText(FlySafeHelper.getName(activity));


        // A stored country takes precedence; otherwise the picker's default country code is used,
        // the same code-only form that onCountrySelected writes.
        String userCountry = FlySafeHelper.getUserAttr(activity, "country");

        if (!FlySafeHelper.isEmptyValue(userCountry)) {
            country.setText(userCountry);

        }else{
            try{
                country.setText(ccp.getDefaultCountryNameCode());
            }catch (Exception e){
                FlySafeHelper.logException(e);
            }
        }

        String gender = FlySafeHelper.getUserAttr(activity, "gender");
        // Only "F" selects female. Null, empty or any other value selects male, which
        // ProfileUpdateRequest sends back as "M".
        if (gender != null && gender.equals("F")) {
            female.setChecked(true);
            male.setChecked(false);
        }else{
            male.setChecked(true);
            female.setChecked(false);
        }

        String dbsavedPhone = FlySafeHelper.getUserAttr(activity, "phone");


        // A stored phone takes precedence; otherwise the SIM's line number is tried. That call
        // throws SecurityException without the phone-state permission, and either failure is
        // logged and leaves the field empty.
        if (!FlySafeHelper.isEmptyValue(dbsavedPhone)) {
            try {
                ccp.setFullNumber(dbsavedPhone);
            }catch (Exception e){
                FlySafeHelper.logException(e);
            }
        } else {
            try {
                final TelephonyManager tMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

                String phoneNumber = tMgr.getLine1Number();
                if (!FlySafeHelper.isEmptyValue(phoneNumber)){
                    ccp.setFullNumber(phoneNumber);
                }
            } catch (SecurityException se) {
                FlySafeHelper.logException(se);
            }catch (Exception e){
                FlySafeHelper.logException(e);
            }
        }




        // get dialog buttons
        final Button cancel = (Button) dialogView.findViewById(R.id.cancel);
        final Button submit = (Button) dialogView.findViewById(R.id.submit);


        country.setOnClickListener((view) -> onCountryClicked(country, view));
        // Click and focus each open their own picker dialog.
        country.setOnFocusChangeListener((view, hasFocus) -> onCountryFocusChanged(country, view, hasFocus));


        // create dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle(R.string.editprofile);
        // Not cancelable, so back presses and outside taps do not close it; only Cancel or a
        // successful save does.
        dialogBuilder.setCancelable(false);

        // Stored in the static field so that onCancelClicked, handleSaveResponse and the upload
        // callback can reach it.
        dialog = dialogBuilder.create();
        dialog.show();

        cancel.setOnClickListener(ProfileEditor::onCancelClicked);

        // saveProfile receives the views themselves, and their values are read later when the
        // request body is built.
        submit.setOnClickListener(
                (v) -> saveProfile(submit, male, name, country, ccp, v)
        );

    }
}
