/*
 * Moves an engagement report off the caller's thread. runIntentInService copies the caller's
 * extras into an intent aimed at this service and enqueues it under one fixed job id. onHandleWork
 * later reads the metric and id back from those extras and passes them to PIOEngagementManager.
 */
package com.evdenor.manager;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

/**
 * Reports an engagement off the main thread: the engagement type (metric) and id travel as extras.
 */
public class EvdeNorEngagementService extends JobIntentService {

    public static final String EVDENOR_ENGAGEMENT_TYPE = "evdenor_engagement_type";
    public static final String EVDENOR_ENGAGEMENT_ID = "evdenor_engagement_id";

    /**
     * Enqueues the engagement carried by the intent.
     */
    public static void runIntentInService(Context context, Intent intent) {
        Intent lIntent = new Intent(context, EvdeNorEngagementService.class);
        // replaceExtras copies only the extras, so the caller's action, data and component are
        // dropped and the type and id must travel as extras.
        lIntent.replaceExtras(intent);
        JobIntentService.enqueueWork(context, EvdeNorEngagementService.class,
                EvdeNorConstants.PIO_ENGAGEMENT_SERVICE_JOB_ID, lIntent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            // An intent without the type extra is reported with the launch metric.
            int metric = intent.getIntExtra(EVDENOR_ENGAGEMENT_TYPE, EvdeNorManager.EVDENOR_ENGAGEMENT_METRIC_LAUNCH);
            String engagementId = intent.getStringExtra(EVDENOR_ENGAGEMENT_ID);
            PIOLogger.v("EvdeNorES oHW metric: " + metric + ", ei: " + engagementId);
            PIOEngagementManager.getInstance(getApplicationContext()).trackEngagement(metric, engagementId, null, null, null);
        } catch (Exception e) {
            // Any exception is handed to the crash log instead of ending the work.
            PIOCrashLogManager.getInstance(getApplicationContext()).handleException(e, Thread.currentThread());
        }
    }
}
