/*
 * Presentation styles a message action can request; EvdeNorMessageViewActivity shows FULLSCREEN
 * and ALERT and closes on BANNER.
 */
package com.evdenor.manager.iam;

public enum EvdeNorMessageViewType {

    ALERT,
    FULLSCREEN,
    BANNER
}
