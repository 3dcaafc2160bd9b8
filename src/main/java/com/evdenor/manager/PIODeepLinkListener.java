package com.evdenor.manager;

/**
 * Receives the links an email link resolves to.
 */
public interface PIODeepLinkListener {

    /**
     * @param deeplinkUrl the app's deep link, if any
     * @param weblinkUrl  the web link, if any
     */
    void onDeepLinkReceived(String deeplinkUrl, String weblinkUrl);
}
