package com.evdenor.manager;

/**
 * A response handed from PIOAPIConnectorService (through PIOAPIResultReceiver) or made by a
 * request manager: the HTTP status (-1 for a transport failure or no network), the body or error
 * text, its content type, and the request's httpRequestExtraData echoed back.
 */
class PIOInternalResponse {
    private int mResponseCode;
    private String mResponse;
    private String mContentType;
    private String mExtra;

    int getResponseCode() {
        return mResponseCode;
    }

    void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    String getResponse() {
        return mResponse;
    }

    void setResponse(String response) {
        mResponse = response;
    }

    String getContentType() {
        return mContentType;
    }

    void setContentType(String contentType) {
        mContentType = contentType;
    }

    String getExtra() {
        return mExtra;
    }

    void setExtra(String extra) {
        mExtra = extra;
    }
}
