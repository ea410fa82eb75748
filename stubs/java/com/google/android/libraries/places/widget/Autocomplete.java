// Stand-in for Places SDK for Android (com.google.android.libraries.places:places) Autocomplete:
// the intent opens the stand-in search screen AutocompleteActivity (mode and fields are taken and
// dropped); the place read back from its result has as viewport a square of 0.1 degrees around
// the position typed there.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {

    private static final double HALF_VIEWPORT = 0.05;

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent data) {
        double lat = data.getDoubleExtra(AutocompleteActivity.EXTRA_LAT, 0);
        double lon = data.getDoubleExtra(AutocompleteActivity.EXTRA_LON, 0);
        LatLngBounds viewport = new LatLngBounds(new LatLng(lat - HALF_VIEWPORT, lon - HALF_VIEWPORT),
                new LatLng(lat + HALF_VIEWPORT, lon + HALF_VIEWPORT));
        // This Place has only the viewport; the typed name and any id are not carried back, unlike
        // a library Place.
        return new Place() {
            @Override
            public LatLngBounds getViewport() {
                return viewport;
            }
        };
    }

    public static class IntentBuilder {

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class);
        }
    }
}
