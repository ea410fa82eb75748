// Stand-in for the SMS Retriever API (com.google.android.gms:play-services-auth-api-phone)
// SmsRetriever. No SMS is read: a message arrives as the SMS_RETRIEVED_ACTION broadcast with
// EXTRA_STATUS (a com.google.android.gms.common.api.Status) and EXTRA_SMS_MESSAGE (the text).
package com.google.android.gms.auth.api.phone;

import android.content.Context;

public final class SmsRetriever {

    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";

    private SmsRetriever() {
    }

    public static SmsRetrieverClient getClient(Context context) {
        // The context is ignored here; the real method binds the client to it.
        return new SmsRetrieverClient();
    }
}
