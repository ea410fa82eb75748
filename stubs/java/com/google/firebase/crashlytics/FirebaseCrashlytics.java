// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics)
// FirebaseCrashlytics: messages and exceptions are taken and dropped (the app logs them itself).
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
    }

    public void recordException(Throwable throwable) {
    }
}
