// Stand-in for Google Maps (com.google.android.gms:play-services-maps) UiSettings: there are no
// map controls, so the settings are taken and dropped.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
