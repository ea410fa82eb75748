// Stand-in for Places SDK for Android (com.google.android.libraries.places:places) Places: there
// is no Places service to set up; the key is taken and dropped.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
    }
}
