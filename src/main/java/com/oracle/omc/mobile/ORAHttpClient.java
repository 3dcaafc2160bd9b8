/*
 * Sends event payloads to a server as gzip-compressed POSTs and fetches data with plain GETs over
 * HttpURLConnection, taking timeouts and the debug-logging flag from the module's config settings.
 * Both paths open their connection through getConnection, which sets the headers they share. A
 * POST then streams a fixed-length body and hands the connection to getResponse, which returns the
 * body on 2xx and turns 4xx and 5xx replies into the two send exceptions. A GET wraps the code,
 * message and body in a Response and returns null on an I/O failure. Each request closes its
 * stream and disconnects in a finally block.
 */
package com.oracle.omc.mobile;

import android.text.TextUtils;

import com.oracle.omc.mobile.exceptions.ORAEventSendDataException;
import com.oracle.omc.mobile.exceptions.ORAEventSendException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

/**
 * Handles HTTP posts and gets.
 */
final class ORAHttpClient {

    /**
     * Prefix for the error log written when a POST fails; the exception's text follows it.
     */
    private static final String LOG_MESSAGE_DATA_NOT_SENT = "Data not sent - ";

    private static final String ORA_CLIENT_TIME = "ORA-Client-Time";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String CONNECTION = "Connection";
    private static final String USER_AGENT = "User-Agent";
    private static final String REQUEST_TYPE_POST = "POST";
    private static final String REQUEST_TYPE_GET = "GET";
    private static final String ACCEPT = "Accept";


    /**
     * Module whose config settings supply the debug flag and the HTTP timeouts for every request.
     */
    private final String mModuleId;

    ORAHttpClient(final String moduleId) {
        mModuleId = moduleId;
    }

    /**
     * Always compresses and drops the body that post returns. A 4xx reply ends in
     * ORAEventSendDataException, a 5xx reply or an I/O failure ends in ORAEventSendException, and
     * any other non-2xx code returns quietly.
     */
    void postCompressed(final URL url, byte[] payload, String contentType, boolean keepAlive) throws
            ORAEventSendException, ORAEventSendDataException {
        post(url, payload, contentType, true, keepAlive);
    }

    //Returns response body
    private String post(final URL url, byte[] rawPayload, String contentType, boolean compress,
                        boolean keepAlive) throws ORAEventSendException,
            ORAEventSendDataException {
        final boolean debugModeEnabled = ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId);
        ORALog.d("Starting POST to: " + url, ORABaseConfigSettings.DEBUG.getBoolValue
                (mModuleId));
        // Compression happens before the debug hook and the length below, so both see the gzip
        // bytes rather than rawPayload.
        byte[] payload = compress ? gzip(rawPayload) : rawPayload;
        ORADebugHook.getInstance().debugEvent(ORADebugHook.ORADebugEventType.HTTP_POST, payload,
                mModuleId);

        HttpURLConnection connection = null;
        OutputStream outputStream = null;

        try {
            connection = getConnection(url, REQUEST_TYPE_POST, keepAlive, compress);
            // Fixed-length mode sends a Content-Length equal to the compressed size and streams
            // the body without buffering it. It must be set before getOutputStream connects.
            connection.setFixedLengthStreamingMode(payload.length);
            connection.setRequestProperty(CONTENT_TYPE, contentType);


            outputStream = connection.getOutputStream();
            outputStream.write(payload);
            outputStream.flush();

            // The whole response is read here, while the connection is still open and before
            // finally disconnects it.
            return getResponse(connection);

        } catch (final IOException e) {
            ORALog.e(LOG_MESSAGE_DATA_NOT_SENT + e, debugModeEnabled);
            throw new ORAEventSendException(e);
        } catch (ORAEventSendDataException | RuntimeException e) {
            ORALog.e(LOG_MESSAGE_DATA_NOT_SENT + e, debugModeEnabled);
            throw e;
        } finally {
            // Runs on success and on failure. A close error is logged and not thrown, so it cannot
            // replace the returned body or the exception already in flight.
            try {
                if (null != outputStream) {
                    outputStream.close();
                }
                if (null != connection) {
                    connection.disconnect();
                }
            } catch (IOException e) {
                ORALog.e("Error while closing output streams: ", e, debugModeEnabled);
            }
        }

    }

    /**
     * Returns the status code, message and body, or null when connecting or reading fails. An HTTP
     * error status does not throw here; it comes back as a Response carrying that code.
     */
    Response get(final URL url) {
        final boolean debugModeEnabled = ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId);
        ORALog.i("Starting GET to: " + url, debugModeEnabled);
        HttpURLConnection connection = null;
        InputStream inputStream = null;

        try {
            // No flags are passed because getConnection reads them only for POST.
            connection = getConnection(url, REQUEST_TYPE_GET);
            final int responseCode = connection.getResponseCode();
            final String responseMessage = connection.getResponseMessage();
            ORALog.d("Response code: " + responseCode, debugModeEnabled);
            ORALog.d("Response message: " + responseMessage, debugModeEnabled);

            // getInputStream throws for error statuses, so the helper falls back to the error
            // stream to still capture the server's error body.
            inputStream = getInputStream(connection);
            // An error answered with no body has no error stream either.
            final String responseBody = (null == inputStream) ? null : readStream(inputStream);
            return new Response(responseCode, responseMessage, responseBody);
        } catch (IOException e) {
            ORALog.e("Error getting data from: " + url, e, debugModeEnabled);
            return null;
        } finally {
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
                if (null != connection) {
                    connection.disconnect();
                }
            } catch (IOException closeException) {
                ORALog.e("Error while closing input stream: ", closeException, debugModeEnabled);
            }
        }
    }

    /**
     * Opens a connection with the module's timeouts, caching off, and the shared headers,
     * including the current epoch time in milliseconds as ORA-Client-Time. For POST the first flag
     * must be present, or params[0] throws ArrayIndexOutOfBoundsException.
     */
    private HttpURLConnection getConnection(final URL url, String requestMethod, boolean... params)
            throws IOException {

        HttpURLConnection connection;
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(ORABaseConfigSettings
                .HTTP_CONNECT_TIMEOUT_MILLIS.getIntValue(mModuleId));
        connection.setReadTimeout(ORABaseConfigSettings
                .HTTP_READ_TIMEOUT_MILLIS.getIntValue(mModuleId));
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty(ACCEPT, "*/*");
        connection.setRequestProperty(USER_AGENT, ORAClientInfo.getUserAgent());
        connection.setRequestProperty(ORA_CLIENT_TIME, String.valueOf(new Date().getTime()));
        connection.setRequestProperty(CONNECTION, "Close");

        connection.setRequestMethod(requestMethod);
        if (requestMethod.equals(REQUEST_TYPE_POST)) {
            connection.setDoOutput(true);
            // Overwrites the Close set above, so only a POST can ask for Keep-Alive; a GET always
            // sends Connection: Close.
            connection.setRequestProperty(CONNECTION, params[0] ? "Keep-Alive" : "Close");
        }

        return connection;
    }

    /**
     * Reads to the end of the stream in chunks of at most 1024 bytes, then decodes all the bytes
     * at once as UTF-8, so a multi-byte character split across chunks still decodes correctly. For
     * example, 2,500 bytes may arrive as 1,024, 1,024 and 452. An empty stream yields an empty
     * string, never null. The caller closes the stream.
     */
    private String readStream(InputStream stream) throws IOException {
        String allRead = "";
        ByteArrayOutputStream bOutput = new ByteArrayOutputStream();
        final int byteCount = 1024;
        byte[] buffer = new byte[byteCount];
        int readSize = stream.read(buffer);
        while (-1 != readSize) {
            if (0 < readSize) {
                bOutput.write(buffer, 0, readSize);
            }
            buffer = new byte[byteCount];
            readSize = stream.read(buffer);
        }
        if (0 < bOutput.size()) {
            byte[] allBytes = bOutput.toByteArray();
            allRead = new String(allBytes, "UTF-8");
        }
        bOutput.flush();
        bOutput.close();
        return allRead;
    }

    /**
     * Returns the normal stream or, when getInputStream throws, the error stream. That error
     * stream may be null.
     */
    private InputStream getInputStream(final HttpURLConnection connection) {
        try {
            return connection.getInputStream();
        } catch (IOException e) {
            ORALog.e("Error while getting input stream: ", e,
                    ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId));
            return connection.getErrorStream();
        }
    }

    /**
     * Compresses the whole array in memory. I/O errors are logged, not thrown.
     */
    private byte[] gzip(byte[] uncompressed) {
        final boolean debugModeEnabled = ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId);

        ByteArrayOutputStream compressedByteStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = null;

        try {
            gzipOutputStream = new GZIPOutputStream(compressedByteStream);
            gzipOutputStream.write(uncompressed);
        } catch (IOException e) {
            ORALog.e("IOException while compress bytes array: ", e, debugModeEnabled);
        }

        // Closing finishes the gzip stream and writes its trailer, so it must happen before
        // toByteArray or the output would be incomplete.
        try {
            if (null != gzipOutputStream) {
                gzipOutputStream.close();
            }
        } catch (IOException e) {
            ORALog.e("IOException while close gzip output stream: ", e, debugModeEnabled);
        }

        return compressedByteStream.toByteArray();

    }

    /**
     * Logs at most the first 1024 characters. A 1000-character body is logged whole. A
     * 1024-character body fails the length check and is logged whole with " ..." appended. Null or
     * empty logs a fixed message.
     */
    private void logResponseMsg(String response) {
        final boolean debugModeEnabled = ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId);
        final int responseLength = 1024;
        if (TextUtils.isEmpty(response)) {
            ORALog.d("Response body is empty", debugModeEnabled);
        }else if(responseLength > response.length()) {
            ORALog.d("Response body: " + response, debugModeEnabled);
        }else {
            ORALog.d("Response body: " + response.substring(0, responseLength) + " ...", debugModeEnabled);
        }
    }

    private String getResponse(HttpURLConnection connection) throws ORAEventSendException,
            ORAEventSendDataException {
        final boolean debugModeEnabled = ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId);
        InputStream inputStream = null;
        String response = null;
        // Stays 0 if getResponseCode itself throws, which sends that failure to
        // ORAEventSendException below.
        int responseCode = 0;

        try {
            responseCode = connection.getResponseCode();
            ORALog.d("Response code: " + responseCode, debugModeEnabled);

            if (200 <= responseCode && 299 >= responseCode) {
                inputStream = connection.getInputStream();
                response = readStream(inputStream);
                logResponseMsg(response);
            } else {
                final String responseIfEmpty = "<none>";
                String responseBody = responseIfEmpty;
                if (null != connection.getErrorStream()) {
                    inputStream = connection.getErrorStream();
                    responseBody = readStream(inputStream);
                }
                logResponseMsg(responseBody);
                if (400 <= responseCode && 499 >= responseCode) {
                    final ORAEventSendDataException eventSendDataException = new
                            ORAEventSendDataException("http post responseCode: " + responseCode);
                    ORALog.e("Client Error: ", eventSendDataException, debugModeEnabled);
                    ORALog.d("Event send data exception. Event dropped: ", eventSendDataException,
                            debugModeEnabled);

                    throw eventSendDataException;
                } else if (500 <= responseCode && 599 >= responseCode) {
                    final ORAEventSendException eventSendException = new
                            ORAEventSendException("http post responseCode: " + responseCode);
                    ORALog.e("Server Error: ", eventSendException, debugModeEnabled);
                    ORALog.d("Event send exception. Event dropped: ", eventSendException,
                            debugModeEnabled);

                    throw eventSendException;
                }
            }
        } catch (final IOException e) {
            // Only a failure while reading a 2xx body counts as a data error. Any earlier failure,
            // such as getting no status at all, is a send error.
            if (200 <= responseCode && 299 >= responseCode) {
                ORALog.e("Error with data " + e.getMessage(), debugModeEnabled);
                throw new ORAEventSendDataException(e);
            }

            ORALog.e("Error posting data to " + e.getMessage(), debugModeEnabled);
            throw new ORAEventSendException(e);
        }  finally {
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (IOException e) {
                ORALog.e("Error while closing input streams: ", e, debugModeEnabled);
            }
        }

        return response;

    }

    /**
     * Immutable result of get. The body is null when the server sent no readable body.
     */
    static class Response {
        private final int mResponseCode;
        private final String mMessage;
        private final String mBody;

        Response(final int responseCode, final String message, final String body) {
            mResponseCode = responseCode;
            mMessage = message;
            mBody = body;
        }

        int getResponseCode() {
            return mResponseCode;
        }

        String getMessage() {
            return mMessage;
        }

        String getBody() {
            return mBody;
        }
    }
}
