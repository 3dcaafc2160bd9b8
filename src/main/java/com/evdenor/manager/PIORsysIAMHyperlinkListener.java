/*
 * Callbacks giving a request URL's resolved deeplink and weblink, or a failure reason.
 */
package com.evdenor.manager;

public interface PIORsysIAMHyperlinkListener {
    void onSuccess(String requestUrl, String deeplink, String weblink);
    void onFailure(String requestUrl, String reason);
}
