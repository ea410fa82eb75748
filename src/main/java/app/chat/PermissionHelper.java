/*
 * Requests runtime permission groups through ActivityCompat, each call using request code 1.
 * Location goes in two stages. While fine location is missing, a disclosure dialog comes first,
 * and only its positive button sends the request. Once fine location is granted, a later call asks
 * for background location on its own.
 */
package app.chat;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionHelper {

    /**
     * Phone state and contacts are asked for in one system prompt.
     */
    public static void requestPhoneAndContactsPermissions(Activity activity){

        List<String> permList = new ArrayList<String>();

        permList.add(Manifest.permission.READ_PHONE_STATE);
        permList.add(Manifest.permission.READ_CONTACTS);


        ActivityCompat.requestPermissions(activity, permList.toArray(new String[permList.size()]), 1);
    }

    public static void requestLocationPermissions(Activity activity){



        // Background location is requested only in a later call, after fine location is held.
        // While fine location is missing, nothing is requested until the user accepts the dialog.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            List<String> permList = new ArrayList<String>();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("SkyTrack collects location data");
            builder.setMessage("SkyTrack collects location data in the background to enable location sharing with friends feature, even when the app is closed or not in use.");

            // The neutral button only opens the policy page; like closing the dialog, it requests
            // nothing.
            builder.setNeutralButton("Privacy policy", (dialogInterface, which) ->
                    {
                        FlySafeHelper.openUrl(activity, "https://skytrack.example/privacy");
                    });

            builder.setPositiveButton("I understand", (dialogInterface, which) ->
                    {

                        // The list is filled only on this click, and coarse, fine and internet are
                        // requested together.
                        permList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                        permList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                        permList.add(Manifest.permission.INTERNET);
                        ActivityCompat.requestPermissions(activity, permList.toArray(new String[permList.size()]), 1);


                    });
            builder.show();
        }else{
            // When fine and background location are both held, the method does nothing.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED){
                List<String> permList = new ArrayList<String>();
                permList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                ActivityCompat.requestPermissions(activity, permList.toArray(new String[permList.size()]), 1);

            }
        }

    }

    /**
     * SMS sending together with phone state.
     */
    public static void requestSmsPermissions(Activity activity){


        List<String> permList = new ArrayList<String>();

        permList.add(Manifest.permission.SEND_SMS);
        permList.add(Manifest.permission.READ_PHONE_STATE);


        ActivityCompat.requestPermissions(activity, permList.toArray(new String[permList.size()]), 1);
    }

    /**
     * The same two permissions as requestSmsPermissions, plus contacts, in one prompt.
     */
    public static void requestContactsPermissions(Activity activity){


        List<String> permList = new ArrayList<String>();

        permList.add(Manifest.permission.READ_CONTACTS);
        permList.add(Manifest.permission.SEND_SMS);
        permList.add(Manifest.permission.READ_PHONE_STATE);


        ActivityCompat.requestPermissions(activity, permList.toArray(new String[permList.size()]), 1);
    }

    /**
     * Storage read and write are requested together.
     */
    public static void requestStoragePermissions(Activity activity){


        List<String> permList = new ArrayList<String>();

        permList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permList.add(Manifest.permission.READ_EXTERNAL_STORAGE);


        ActivityCompat.requestPermissions(activity, permList.toArray(new String[permList.size()]), 1);
    }
}
