/*
 * Runs notification click work off the broadcast callback, for work enqueued by
 * PIORemoteViewClickReceiver. An intent without "click_src" is ignored. "image" clicks go to
 * PIONotificationManager.handleImageClick. "nav" clicks read the button and notification IDs and
 * step the carousel image left or right. Any other button ID leads to stopSelf. The notification
 * manager is initialized with the application context before each use.
 */
package com.evdenor.manager;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

public class PIORemoteViewClickHandlerService extends JobIntentService {

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        if (intent.hasExtra("click_src")) {
            PIONotificationManager.INSTANCE.init(getApplicationContext());

            String clickSource = intent.getStringExtra("click_src");
            if (clickSource.equalsIgnoreCase("image")) {
                PIONotificationManager.INSTANCE.handleImageClick(getApplicationContext(), intent);
            } else if (clickSource.equalsIgnoreCase("nav")) {
                // -1 is the default when an extra is absent, and it matches neither nav button.
                int clickedId = intent.getIntExtra("nav_id", -1);
                int notificationId = intent.getIntExtra("notificationId", -1);

                PIOLogger.v("PIORVCHS oHW buttonId: " + clickedId);
                PIOLogger.v("PIORVCHS oHW notifId: " + notificationId);

                // The two boolean flags are swapped between left and right, which tells
                // updateCarouselImage which way to step.
                if (clickedId == R.id.notification_nav_left) {
                    PIONotificationManager.INSTANCE.updateCarouselImage(getApplicationContext(), notificationId, false, true);
                } else if (clickedId == R.id.notification_nav_right) {
                    PIONotificationManager.INSTANCE.updateCarouselImage(getApplicationContext(), notificationId, true, false);
                } else {
                    stopSelf();
                }
            }
        }
    }
}
