// Stand-in for Places SDK for Android (com.google.android.libraries.places:places)
// AutocompleteActivityMode.
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    OVERLAY
}
