package com.evdenor.manager;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * This activity depends on the orcl_category.<br />
 * If there is no orcl_category then it will be taken as a simple Notification press<br />
 */
public class EvdeNorActivityLauncher extends Activity {
    Intent launchIntent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the Intent
        Intent intent = getIntent();

        // Dump it to log
        PIOCommonUtils.dumpIntent(intent);

        // Check for the orcl_category for the action.
        if (intent.hasExtra("orcl_category")) {
            String categoryId = intent.getStringExtra("orcl_category");
            String buttonId = intent.getStringExtra("id");

            PIOLogger.v("PIOAL oC button: " + buttonId + categoryId);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(getIntent().getIntExtra("notification_id", -1));

            if (intent.hasExtra("action")) {
                String buttonAction = intent.getStringExtra("action");
                if (!TextUtils.isEmpty(buttonAction)) {
                    if (!buttonAction.equalsIgnoreCase("BG")) {
                        PIOLogger.v("PIOPAL oC url: " + buttonAction);
                        openUrl(buttonAction, intent);
                    }
                }

                // Button Click is taken as Engagement click.
                //Save if for tracking

                PIOEngagementManager.getInstance(getApplicationContext()).setNotificationButtonId(buttonId);
                PIOEngagementManager.getInstance(getApplicationContext()).setNotificationCategoryId(categoryId);
                reportEngagement(intent);

                finish();
                return;
            }
        }

        // Report the Engagement
        reportEngagement(intent);

        // If intent has "p_dl" and is not empty,
        // create a Uri and overwrite the launchIntent with same
        if (intent.hasExtra("p_dl")) {
            String pdl = intent.getStringExtra("p_dl");
            if (!TextUtils.isEmpty(pdl)) {
                try {
                    Uri pdlUri = Uri.parse(pdl);
                    launchIntent = new Intent(Intent.ACTION_VIEW);
                    launchIntent.setData(pdlUri);
                    launchIntent.putExtras(intent);  // Adding the extras received in intent

                    String pdlScheme = pdlUri.getScheme();
                    // Proceed only if a scheme is present
                    if (!TextUtils.isEmpty(pdlScheme)) {
                        // Check if the custom scheme has an intent filter,
                        // and broadcast an ordered broadcast which can later be caught
                        // by an implementing app or EvdeNor LinkReceiver Activity.
                        PIOLogger.v("PIOPAL scheme: " + pdlScheme);
                        if (PIOCommonUtils.isSchemeValid(this, pdlScheme)) {
                            String containerPackageName = getApplicationContext().getPackageName();
                            launchIntent.setPackage(containerPackageName);
                            String broadcastPermissionStr = containerPackageName + ".permission.EVDENOR_MESSAGE";
                            sendOrderedBroadcast(launchIntent, broadcastPermissionStr);
                        } else {
                            startActivity(launchIntent);
                        }
                    } else {
                        throw new IllegalArgumentException("Scheme is invalid.");
                    }

                } catch (IllegalArgumentException ex) {
                    // If the launchIntent does not have the custom scheme, corresponding to p_dl value
                    // Log the exception.
                    PIOLogger.w("PIOPAL Invalid Uri. p_dl value will be ignored.");
                    PIOLogger.w("PIOPAL " + ex.getMessage());
                } catch (ActivityNotFoundException ex) {
                    // No Activity found to handle this Intent
                    PIOLogger.w("PIOPAL No app found to handle the uri.");
                    PIOLogger.w("PIOPAL " + ex.getMessage());
                }
            }
        } else {
            // The activity should have an intent-filter corresponding to
            // packageName+".NOTIFICATIONPRESSED"
            launchIntent = new Intent(getPackageName() + ".NOTIFICATIONPRESSED");
            launchIntent.putExtras(intent);      // Adding the extras received in intent.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                startActivity(launchIntent);
            } catch (ActivityNotFoundException ex) {
                PIOLogger.w("PIOPAL No app found to handle " + launchIntent.getDataString());
                PIOLogger.w("PIOPAL " + ex.getMessage());
            }
        }


        // With or without orcl_category, close this activity
        finish();
    }

    private void reportEngagement(Intent intent) {

        // Check if intent has the engagement id key
        if (intent.hasExtra(EvdeNorManager.EVDENOR_ENGAGEMENTID_KEY)) {
            // Get the Engagement Id
            String eid = intent.getStringExtra(EvdeNorManager.EVDENOR_ENGAGEMENTID_KEY);
            // Store the engagement key from the intent
            PIOEngagementManager.getInstance(getApplicationContext()).storeEngagementKey(intent);

            // Send Open Engagement - Pass the Engagement Type
            intent.putExtra(EvdeNorEngagementService.EVDENOR_ENGAGEMENT_TYPE,
                    EvdeNorManager.EVDENOR_ENGAGEMENT_METRIC_LAUNCH);
            // Pass the Engagement ID
            intent.putExtra(EvdeNorEngagementService.EVDENOR_ENGAGEMENT_ID, eid);

            // Hand over to Service to send out Engagement
            EvdeNorEngagementService.runIntentInService(EvdeNorActivityLauncher.this, intent);
        } else {
            PIOLogger.v("PIOAL rE No engagement Id found");
        }
    }

    public void openUrl(String pdl, Intent intent) {
        try {

            PIOLogger.v("Uri Pdl ::" + pdl);
            Uri pdlUri = Uri.parse(pdl);

            launchIntent = new Intent(Intent.ACTION_VIEW);
            launchIntent.setData(pdlUri);
            launchIntent.putExtras(intent);  // Adding the extras received in intent

            String pdlScheme = pdlUri.getScheme();
            // Proceed only if a scheme is present
            if (!TextUtils.isEmpty(pdlScheme)) {
                // Check if the custom scheme has an intent filter,
                // and broadcast an ordered broadcast which can later be caught
                // by an implementing app or EvdeNor LinkReceiver Activity.

                PIOLogger.v("PIOPAL scheme: " + pdlScheme);
                if (PIOCommonUtils.isSchemeValid(this, pdlScheme)) {
                    String containerPackageName = getApplicationContext().getPackageName();
                    launchIntent.setPackage(containerPackageName);
                    String broadcastPermissionStr = containerPackageName + ".permission.EVDENOR_MESSAGE";
                    sendOrderedBroadcast(launchIntent, broadcastPermissionStr);
                } else {
                    startActivity(launchIntent);
                }
            } else {
                // Invalid url provided.
                throw new IllegalArgumentException("Scheme is invalid.");
            }
        } catch (IllegalArgumentException ex) {
            // If the launchIntent does not have the custom scheme, corresponding to p_dl value
            // Log the exception.
            PIOLogger.w("PIOPAL Invalid Uri. p_dl value will be ignored.");
            PIOLogger.w("PIOPAL " + ex.getMessage());
        } catch (ActivityNotFoundException ex) {
            // No Activity found to handle this Intent
            PIOLogger.w("PIOPAL No app found to handle the uri.");
            PIOLogger.w("PIOPAL " + ex.getMessage());
        }
    }
}
