package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.telephony.SmsManager;

import app.chat.FlySafeHelper;

/**
 * Answers an SMS location request with the first fix that arrives. It may be registered for
 * several providers, so only the first fix is sent and the other updates are then removed.
 */
public class SmsLocationListener implements LocationListener {
    private final Context context;
    private final String recipient;
    private boolean sent = false;

    public SmsLocationListener(Context context, String recipient) {
        this.context = context;
        this.recipient = recipient;
    }

    /**
     * Sends the location to recipient as a maps link.
     */
    public static void sendLocation(String recipient, Location location) {
        String mapsLink = "http://maps.google.com/maps?q=" + location.getLatitude()
                + "%2C" + location.getLongitude();
        SmsManager.getDefault().sendTextMessage(recipient, null, mapsLink, null, null);
        FlySafeHelper.logMessage("SMS location sent to " + recipient);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (sent) {
            return;
        }
        sent = true;
        FlySafeHelper.stopLocationUpdates(context, this);
        sendLocation(recipient, location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
