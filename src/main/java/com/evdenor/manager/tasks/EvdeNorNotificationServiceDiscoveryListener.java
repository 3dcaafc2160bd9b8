package com.evdenor.manager.tasks;

import android.os.Bundle;

/**
 * An interface definition for callbacks to be invoked when a notification service is detected on the client device.
 */
public interface EvdeNorNotificationServiceDiscoveryListener {

    /**
     * A callback when a notification service is available.
     *
     * @param pushToken This is the service-specific push token.
     */
    void onNotificationServiceAvailable(String pushToken);

    /**
     * A callback when notification services are unavailable.
     *
     * @param sdkConfig SDK configuration.
     */
    void onNotificationServicesUnavailable(Bundle sdkConfig);
}
