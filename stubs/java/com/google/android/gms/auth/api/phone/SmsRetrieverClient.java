// Stand-in for the SMS Retriever API (com.google.android.gms:play-services-auth-api-phone)
// SmsRetrieverClient: starting always succeeds.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {

    SmsRetrieverClient() {
    }

    public Task<Void> startSmsRetriever() {
        // Always succeeds and listens for nothing, unlike the real client.
        return Tasks.forResult(null);
    }
}
