/*
 * Runs one HTTP request for each queued work item and sends the outcome back through the
 * ResultReceiver carried in the intent. onHandleWork passes the intent to processRequest.
 * processRequest reads the parameter map, opens and configures an HttpURLConnection and writes any
 * payload. processResponse then reads the status, body and content type, and reportResult packs
 * them with the caller's extra data into a Bundle for the receiver. Transport failures are
 * reported with code -1 and the exception message in place of the body.
 */
package com.evdenor.manager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Service that initiates network connection to the API and collects responses, passing them back to
 * the ResultReceiver supplied with the request
 */
public final class PIOAPIConnectorService extends JobIntentService {

    /**
     * reportResult reads this, so processRequest stores it before any path that can reach
     * reportResult; each work item overwrites it.
     */
    private ResultReceiver mResultReceiver;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // JobIntentService calls onHandleWork on a background thread, so the blocking network
        // calls below stay off the main thread.
        onHandleIntent(intent);
    }

    protected void onHandleIntent(@Nullable final Intent pIntent) {
        if (pIntent == null) {
            PIOLogger.v("PIOAPICS oHI intent is null");
            return;
        }

        // Process the request
        processRequest(pIntent);
    }

    /**
     * Process the incoming request
     */
    private void processRequest(final Intent pIntent) {
        // Returning here reports nothing, so the registered listener is never called for this
        // request.
        if (!pIntent.hasExtra("requestParams")) {
            PIOLogger.v("PIOAPICS pR request params not found");
            return;
        }

        // The connector stores a HashMap copy under this key, so the cast holds for intents it
        // builds.
        HashMap<String, String> lRequestParams = (HashMap<String, String>) pIntent.getSerializableExtra("requestParams");

        mResultReceiver = pIntent.getParcelableExtra("resultReceiver");

        String requestUrl = lRequestParams.get("httpRequestUrl");
        // TextUtils.isEmpty treats null and "" alike, and this return also sends no result to the
        // receiver.
        if (TextUtils.isEmpty(requestUrl)) {
            PIOLogger.w("PIOAPICS pR requestUrl is null");
            return;
        }

        String httpMethod = lRequestParams.get("httpRequestType");
        if (TextUtils.isEmpty(httpMethod)) {
            PIOLogger.w("PIOAPICS pR httpMethod is null");
            return;
        }

        String requestExtraData = lRequestParams.get("httpRequestExtraData");
        String payload = lRequestParams.get("payload");
        String headerContentType = lRequestParams.get("httpRequestContentType");
        String headerAcceptType = lRequestParams.get("httpRequestHeaderAccept");
        String userAgent = lRequestParams.get("httpUserAgent");

        try {
            // A malformed URL throws MalformedURLException, an IOException, so it is reported as
            // -1 by the catch below.
            URL lUrl = new URL(requestUrl);

            // Create connection
            HttpURLConnection lUrlConnection = (HttpURLConnection) lUrl.openConnection();
            lUrlConnection.setRequestMethod(httpMethod);
            lUrlConnection.setConnectTimeout(EvdeNorConstants.HTTP_REQUEST_TIMEOUT);
            // Output is enabled for every method except GET, compared ignoring case; for example
            // "post" and "DELETE" enable it, but "get" does not.
            lUrlConnection.setDoOutput(!httpMethod.equalsIgnoreCase("GET"));

            if (!TextUtils.isEmpty(headerContentType)) {
                lUrlConnection.setRequestProperty("Content-Type", headerContentType);
            }

            if (!TextUtils.isEmpty(headerAcceptType)) {
                lUrlConnection.setRequestProperty("Accept", headerAcceptType);
            }

            if (!TextUtils.isEmpty(userAgent)) {
                lUrlConnection.setRequestProperty("User-Agent", userAgent);
            }

            // Send data
            if (!TextUtils.isEmpty(payload)) {
                // OutputStreamWriter without a charset uses the platform default; closing it also
                // closes the connection's output stream, ending the request body before the
                // response is read.
                OutputStreamWriter osw = new OutputStreamWriter(lUrlConnection.getOutputStream());
                osw.write(payload);
                osw.close();
            }

            // IOExceptions from here, such as getResponseCode on a failed connect, reach the catch
            // below.
            processResponse(lUrlConnection, requestExtraData);

        } catch (IOException pE) {
            pE.printStackTrace();
            // -1 is not an HTTP status, so listeners can tell a transport failure from a server
            // reply; the content type is null in this case.
            reportResult(-1, pE.getMessage(), null, requestExtraData);
        }
    }

    /**
     * Process API server's response, handle errors
     */
    private void processResponse(HttpURLConnection pUrlConnection,
                                 final String requestExtraData) throws IOException {
        //Response code
        final int lResponseCode = pUrlConnection.getResponseCode();
        PIOLogger.i("PIOAPICS pR " + lResponseCode);

        //Response body
        final String lResponseData;
        BufferedInputStream lInputStream = null;

        // Only 200 and 202 read the normal body; every other code, including 201 or 204, reads the
        // error stream.
        switch (lResponseCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_ACCEPTED: {
                lInputStream = new BufferedInputStream(pUrlConnection.getInputStream());
                break;
            }
            default: {
                lInputStream = new BufferedInputStream(pUrlConnection.getErrorStream());
            }
        }

        //Convert input stream to string
        try {
            lResponseData = PIOCommonUtils.convertInputStreamToString(lInputStream);
        } catch (IOException pE) {
            // A failed read still disconnects, and closes the stream below, before the caller
            // reports it.
            pUrlConnection.disconnect();
            throw pE;
        } finally {
            lInputStream.close();
        }

        //Response headers
        final String lResponseContentType = pUrlConnection.getContentType();

        //Disconnect
        pUrlConnection.disconnect();

        //Report back results
        reportResult(lResponseCode, lResponseData, lResponseContentType, requestExtraData);
    }

    /**
     * Report back connection results to a registered listener
     */
    @SuppressLint("RestrictedApi")
    private void reportResult(final int pResponseCode,
                              final String pResponseDataOrErrorMsg,
                              final String pResponseType,
                              final String pRequestExtraData) {
        PIOLogger.i("PIOAPICS rR " + pResponseCode + ": " + pResponseDataOrErrorMsg);

        Bundle lResultData = new Bundle();
        lResultData.putString("httpResultData", pResponseDataOrErrorMsg);
        lResultData.putString("httpRequestContentType", pResponseType);
        lResultData.putString("httpRequestExtraData", pRequestExtraData);

        // The keys match the ones PIOAPIResultReceiver reads; "httpRequestContentType" carries the
        // response content type. The code sent is the HTTP status, or -1 for a transport failure.
        mResultReceiver.send(pResponseCode, lResultData);
    }

}
