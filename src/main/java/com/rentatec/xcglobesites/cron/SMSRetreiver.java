/*
 * Answers location requests that arrive by SMS through the Play services SMS Retriever broadcast.
 * onReceive extracts the sender and message body, handleLocationRequest checks whether the body is
 * one of two command forms and is authorised, and respondWithLocation replies through
 * SmsLocationListener with either a stored fix or a fresh location request. After a successful
 * message or a timeout, listening is restarted, because one retriever session ends after a single
 * message or its timeout.
 */
package com.rentatec.xcglobesites.cron;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BaseBundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.Arrays;

import app.location.SmsLocationListener;

import app.chat.FlySafeHelper;
import app.chat.LocationPrefs;
import app.chat.SmsHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class SMSRetreiver extends BroadcastReceiver {
    /**
     * Reads the cached friends list, defaulting to an empty array so no friends means false. A
     * match needs the friend id equal to phone, loc equal to "1", and both keys non-empty and
     * equal. A parse error or a missing field in any entry ends the scan, is logged, and gives
     * false.
     */
    private boolean isFriendSharingLocation(Context context, String phone, String lockey) {
        try {
            JSONArray friends = new JSONArray(LocationPrefs.getPrefOr(context, "cache_friends_json_v1", "[]"));
            for (int i = 0; i < friends.length(); i++) {
                JSONObject friend = friends.getJSONObject(i);
                String friendId = friend.getString("friend");
                String fLockey = friend.getString("lockey");
                String fLoc = friend.getString("loc");
                if (friendId.equals(phone) && fLoc.equals("1") && !FlySafeHelper.isEmptyValue(fLockey) && !FlySafeHelper.isEmptyValue(lockey) && fLockey.equals(lockey)) {
                    return true;
                }
            }
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }

        return false;
    }

    /**
     * Handles two forms: "!FlySafe code req", where code must equal the stored non-empty
     * random_app_code, and "#FlySafe phone lockey req", where the phone and key must match a
     * friend who shares location. Too few words raise an index error that is caught and logged.
     * The reply always goes to sender; in the second form the friend check uses the phone named in
     * the message.
     */
    private void handleLocationRequest(Context context, String sender, String messageBody) {
        try {
            if (messageBody.startsWith("!FlySafe")) {
                FlySafeHelper.logMessage("Global loc req: " + sender);

                String[] parts = messageBody.split(" ");
                String randomAppCode = LocationPrefs.getPrefOr(context, "random_app_code", "");
                if (!FlySafeHelper.isEmptyValue(randomAppCode) && !FlySafeHelper.isEmptyValue(parts[1]) && randomAppCode.equals(parts[1])) {
                    respondWithLocation(context, sender, parts[2]);
                }
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Both settings default to true; while roaming, the request is handled only if
            // pref_sms_roaming allows it.
            if (FlySafeHelper.getPrefBool(context, "loc_global", true) && FlySafeHelper.getPrefBool(context, "pref_sms_loc", true) && (!tm.isNetworkRoaming() || FlySafeHelper.getPrefBool(context, "pref_sms_roaming", true)) && messageBody.startsWith("#FlySafe")) {
                FlySafeHelper.logMessage("SMS Loc req: " + sender);
                String[] parts = messageBody.split(" ");
                String phone = parts[1];
                String lockey = parts[2];
                if (isFriendSharingLocation(context, phone, lockey)) {
                    respondWithLocation(context, sender, parts[3]);
                }
            }
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }

    }

    /**
     * Recognises three request words and ignores any other. LastKnownLocation replies at once from
     * the GPS provider's last fix, falling back to the location stored under LKL_gps when history
     * is enabled; GPS and ALL hand a listener to a location request and reply when it reports. If
     * no location is found, nothing is sent.
     */
    private void respondWithLocation(Context context, String sender, String req) {
        try {
            if (req.equals("LastKnownLocation")) {
                FlySafeHelper.logMessage("SMS getting last known location");
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    SmsLocationListener.sendLocation(sender, location);
                }else if(FlySafeHelper.getPrefBool(context, "loc_history", true)){
                    Location lastKnownLocation=LocationPrefs.loadLocation(context, "LKL_gps");
                    if (lastKnownLocation != null) {
                        SmsLocationListener.sendLocation(sender, lastKnownLocation);
                    }
                }
            } else if (req.equals("GPS")) {
                FlySafeHelper.logMessage("SMS requesting GPS");
                FlySafeHelper.requestLocationUpdate(context, new SmsLocationListener(context, sender), false);
            } else if (req.equals("ALL")) {
                FlySafeHelper.logMessage("SMS requesting all providers");
                FlySafeHelper.requestLocation(context, new SmsLocationListener(context, sender));
            }
        } catch (SecurityException e) {
            FlySafeHelper.logException(e);
        } catch (Exception e) {
            FlySafeHelper.logException(e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
            BaseBundle extras = intent.getExtras();
            if (extras != null) {

                Status status = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");
                switch (status.getStatusCode()) {
                    // success
                    case CommonStatusCodes.SUCCESS:
                        try {

                        // Word 1 is taken as the sender and words 2 to 5 as the body. Example: "x
                        // P1 #FlySafe P2 key GPS" gives from "P1" and body "#FlySafe P2 key GPS".
                        // With fewer words copyOfRange pads with null, which join writes as the
                        // text null after the real words.
                        String message = (String) extras.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                        String[] parts=message.split(" ");
                        String from=parts[1].trim();
                        String messageBody=TextUtils.join(" ",Arrays.copyOfRange(parts,2,6));
                        FlySafeHelper.logMessage("SMSRetreiver: message from " + from);
                        handleLocationRequest(context, from, messageBody);
                        } catch (Exception e) {
                            FlySafeHelper.logException(e);
                        }
                        break;


                    // timeout
                    case CommonStatusCodes.TIMEOUT:
                        break;

                    default:
                        // Any other status returns before the restart below, so the retriever is
                        // not started again.
                        return;
                }
                SmsHelper.startSmsRetriever(context);
            }
        }
    }
}
