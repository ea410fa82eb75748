/*
 * Broadcast receiver that ensures the periodic CronJob is scheduled whenever it receives a
 * broadcast.
 */
package com.rentatec.xcglobesites.cron;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rentatec.xcglobesites.cron.job.CronJob;

public class BootService extends BroadcastReceiver {

    public static void schedule(Context context) {
        CronJob.schedule(context);
    }

    /**
     * The intent's action is not checked; any broadcast delivered here triggers scheduling.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        schedule(context);
    }
}
