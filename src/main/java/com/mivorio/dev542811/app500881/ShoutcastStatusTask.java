/*
 * doInBackground derives the status page from the stream's protocol, host and port, fetches it
 * with 15-second timeouts and parses it with TrackMetadata.parse. Failures leave their response
 * and code in errorResponse and errorCode, which onPostExecute then passes to the listener.
 */
package com.mivorio.dev542811.app500881;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTCAST "7.html" status page of a live stream's server off the main thread. The
 * listener gets, on the main thread, onError with the response and a code (-1: the answer is no
 * status page, -3: the server could not be read, else the HTTP status) and then
 * onMetadataLoaded with the result, null on failure. A cancelled task calls neither.
 */
public class ShoutcastStatusTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoTask {

    public interface Listener {
        void onMetadataLoaded(TrackMetadata metadata);

        void onError(String response, int responseCode);
    }

    private Listener listener;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it.
     */
    private String errorResponse;
    private int errorCode;

    public ShoutcastStatusTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusPage.openConnection();
            // The servers answer with the stream itself unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int status = connection.getResponseCode();
            // A status of 400 or above reads the error body; getErrorStream can be null, which
            // gives an empty response.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String response = in != null ? read(in) : "";
            if (status != HttpURLConnection.HTTP_OK) {
                errorResponse = response;
                errorCode = status;
                return null;
            }
            TrackMetadata metadata = TrackMetadata.parse(response);
            // A 200 answer that TrackMetadata.parse rejects is reported with code -1.
            if (metadata == null) {
                errorResponse = response;
                errorCode = -1;
            }
            return metadata;
        } catch (IOException e) {
            // Timeouts, unreachable hosts and malformed URLs all end up here with code -3.
            errorResponse = e.getMessage();
            errorCode = -3;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // A status page is small: stop reading after 64 KB in case the server sends the stream.
        while (out.size() < 65536 && (count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        // Decoded as UTF-8 whatever charset the server declares.
        return out.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        if (!isCancelled() && listener != null) {
            if (result == null) {
                listener.onError(errorResponse, errorCode);
            }
            // Also runs after onError, so a listener gets both calls for one failure.
            listener.onMetadataLoaded(result);
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }
}
