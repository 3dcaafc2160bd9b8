/*
 * Activity that asks the user for the runtime permissions listed in its "permission" string-array
 * extra, then finishes. onCreate and onNewIntent both go through processIntent, which finishes at
 * once when the extra is missing or null and otherwise requests the permissions with the location
 * request code. If the first result is granted, the location manager is initialised and starts
 * listening for updates.
 */
package com.evdenor.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

/**
 * Helper activity to request run time permissions
 */
public final class PIOPermissionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        processIntent(getIntent(), savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Passes no saved state, so each new intent prompts again.
        processIntent(intent, null);
    }

    /**
     * Process the passed in intent
     *
     * @param intent             {@link Intent}
     * @param savedInstanceState {@link Bundle}
     */
    private void processIntent(Intent intent, Bundle savedInstanceState) {

        final Bundle extras = intent.getExtras();

        if (extras != null && extras.containsKey("permission")) {

            final String[] permission = extras.getStringArray("permission");

            if (permission == null) {

                PIOLogger.v("PIOPermA oC permission null in extras.. shutting down...");
                finish();
                return;
            }

            // The platform Activity saves this key while a permission request is pending; checking
            // it after recreation, such as a rotation, avoids a second prompt.
            if (savedInstanceState != null
                    && savedInstanceState.getBoolean("android:hasCurrentPermissionsRequest", false)) {

                PIOLogger.v("PIOPermA oC Prompt already displayed");
            } else {

                PIOLogger.v("PIOPermA oC Prompting for permission");
                ActivityCompat.requestPermissions(PIOPermissionsActivity.this, permission, EvdeNorConstants.LOCATION_PERMISSION_REQUEST_CODE);
            }
        } else {

            PIOLogger.v("PIOPermA oC permission not found in extras.. shutting down...");
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        if (requestCode == EvdeNorConstants.LOCATION_PERMISSION_REQUEST_CODE) { // LOCATION_DIALOG_REQUEST

            // Only the first result is checked; an empty array, as from a cancelled request,
            // counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                PIOLogger.v("PIOPermA oRPR Permission granted for LOCATION");
                // Let the location manager know permission is granted and start tracking
                PIOLocationManager.INSTANCE.init(getApplicationContext());
                PIOLocationManager.INSTANCE.startListeningForLocationUpdate();
            } else {

                PIOLogger.v("PIOPermA oRPR Permission denied by user for LOCATION");
            }
        }

        // Finishes for any request code and any outcome.
        finish();
    }
}
