/*
 * Sends a location-request text message to a friend and reports each send to the server with a
 * GET. sendSmsRequest makes sure a phone number is stored, builds the message into the static
 * smsText, sets the static siteCode, and opens the messaging app through shareSmsIntent.
 * onActivityResult handles a contact-picker result with request code 41234: it saves the picked
 * number and sends through sendSms using the static smsText and siteCode, which are null if the
 * process restarted since they were set. startSmsRetriever starts Google Play services' SMS
 * Retriever and only logs whether it started.
 */
package app.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.rentatec.xcglobesites.R;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;

import app.model.Friend;
import com.rentatec.xcglobesites.app.FlySafeApp;

public abstract class SmsHelper {
    /**
     * Holds the text built by sendSmsRequest so that onActivityResult can resend it after the
     * contact picker returns.
     */
    public static String smsText;
    public static String siteCode;

    /**
     * Opens the messaging app with the body filled in, so the user still sends it.
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it. The server GET fires whether or
     * not the message is sent.
     */
    public static void shareSmsIntent(Context ctx, String message, String phone, String tempSiteCode) {
        Uri uri = Uri.parse("sms:"+phone);
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
        sendIntent.putExtra("sms_body",message);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(sendIntent);
        // The GET goes on the app's one request queue.
        RequestQueue queue = FlySafeApp.getInstance().requestQueue;
        // Both listeners are null, so the response and any error are ignored.
        StringRequest req = new StringRequest(Request.Method.GET, "https://service.example/mobile/sendsms/"+FlySafeHelper.getUserId(ctx)+"/"+tempSiteCode, null,null);
        queue.add(req);
    }

    public static void sendSmsRequest(Fragment fragment, String name, Friend friend){
        FragmentActivity ctx = fragment.getActivity();
    // if we don't have a phone number, request it.
    try{
            // With no stored phone number, a dialog points to the profile editor and the method
            // returns without sending, so the request has to be started again afterwards.
            if (FlySafeHelper.isEmptyValue(FlySafeHelper.getPhone(ctx))){
                AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
                dlg.setTitle(R.string.phonenum);
                dlg.setMessage("You need to enter your phone number to receive SMS location response");
                dlg.setPositiveButton(android.R.string.ok, (dialog, which) ->
                        new ProfileEditor(ctx, ctx.getSupportFragmentManager()).showEditProfileDialog()  );
                dlg.show();
                return;
            }
        }
        catch(Exception ex){
            // If the check itself throws, the error is logged and the message is still built and
            // sent.
            FlySafeHelper.logException(ex);
        }
       // The text starts with "<#> " and ends with a fixed 11-character string, the layout SMS
       // Retriever messages use so the receiving app can read the message automatically.
       smsText ="<#> "+ FlySafeHelper.getPhone(ctx) + " #FlySafe " +
               FlySafeHelper.getUid(ctx) + " " +
               friend.lockey + " " +
               name + " 0qgXwnSWj2t";

        siteCode = friend.uid;

        String aname = FlySafeHelper.getName(ctx);
        if (aname == null) aname = "?";
        String requestText = ctx.getResources().getString(R.string.lockey).replace("{for}",aname);
        String loc = friend.location;

        if (loc == null) loc = "?";

        requestText = requestText.replace("{loc}",loc);

        new AlertDialog.Builder(ctx);

        // The friend's number goes straight into the sms: URI built by shareSmsIntent.
        String phone = friend.getPhone(ctx);
        shareSmsIntent(ctx, smsText, phone, siteCode);
    }

    /**
     * Acts only on RESULT_OK with request code 41234; a null data intent or cursor throws here,
     * and the catch turns that into an error toast.
     */
    public static void onActivityResult(Context ctx, int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 41234) {
                try {
                    final Uri uri = data.getData();
                    final Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null);

                    // An empty contact result sends nothing and shows no toast.
                    if (cursor.moveToFirst()) {
                        final int numberColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        final String phoneNumber = cursor.getString(numberColumnIndex);
                        // The chosen number is saved per friend under "phone_" plus the static
                        // siteCode before sending.
                        LocationPrefs.putPref(ctx,"phone_" + siteCode, phoneNumber);
                        SmsHelper.sendSms(ctx, smsText, phoneNumber, siteCode);
                    }

                    cursor.close();

                } catch (Exception ex) {
                    FlySafeHelper.logException(ex);
                    Toast.makeText(ctx,R.string.errorsendingsms,Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Sends the message directly, with the user's name appended; if getName returns null, string
     * concatenation appends the word "null". The success toast and server GET follow only if
     * sendTextMessage did not throw; a missing SMS permission ends in the catch instead.
     */
    public static void sendSms(Context context, String smsText, String phoneNumber, String siteCode) {
        try {

            SmsManager smsManager = SmsManager.getDefault();
            String aname = FlySafeHelper.getName(context);

            smsManager.sendTextMessage(phoneNumber, null, smsText + " " + aname, null, null);

            Toast.makeText(context, R.string.smssent, Toast.LENGTH_LONG).show();
            RequestQueue queue = FlySafeApp.getInstance().requestQueue;
            StringRequest req = new StringRequest(Request.Method.GET, "https://service.example/mobile/sendsms/" + FlySafeHelper.getUserId(context) + "/" + siteCode, null, null);
            queue.add(req);
        }
        catch(Exception ex){
            FlySafeHelper.logException(ex);
            Toast.makeText(context, "Unable to send text message. Check permissions.", Toast.LENGTH_LONG).show();
        }
    }

    private static void logSmsRetrieverStart(Void aVoid) {
        FlySafeHelper.logMessage("Sms Retreiver start success");
    }

    private static void logException(Exception e) {
        FlySafeHelper.logException(e);
    }

    /**
     * Both outcomes are only logged; a failure to start is not reported to the user.
     */
    public static void startSmsRetriever(Context ctx) {
        Task<Void> task = SmsRetriever.getClient(ctx).startSmsRetriever();
        task.addOnSuccessListener(SmsHelper::logSmsRetrieverStart);
        task.addOnFailureListener(SmsHelper::logException);
    }
}
