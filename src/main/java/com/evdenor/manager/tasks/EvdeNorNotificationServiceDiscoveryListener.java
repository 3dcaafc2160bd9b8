package com.evdenor.manager.tasks;

import android.os.Bundle;

/**
 * An interface definition for callbacks to be invoked when a notification service is detected on the client device.
 */
public interface EvdeNorNotificationServiceDiscoveryListener {

    /**
     * A callback when a notification service is available.
     *
     * @param notificationService The detected notification service, "GCM" or "ADM".
     */
    void onNotificationServiceAvailable(String notificationService);

    /**
     * A callback when notification services are unavailable.
     *
     * @param errorReasons Error codes under the keys "GCM" (only when Play Services returned one) and "ADM".
     */
    void onNotificationServicesUnavailable(Bundle errorReasons);
}
