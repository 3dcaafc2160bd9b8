package com.evdenor.manager.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads and decodes the image of a push. The listener gets the bitmap, or null when the
 * download or decoding fails.
 */
public class EvdeNorGetImageTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * Receives the downloaded image, null when there is none.
     */
    public interface EvdeNorImageDownloadListener {
        void downloadComplete(Bitmap image);
    }

    private EvdeNorImageDownloadListener mListener;

    public void registerEvdeNorImageDownloadListener(EvdeNorImageDownloadListener listener) {
        mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try (InputStream in = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap image) {
        if (mListener != null) {
            mListener.downloadComplete(image);
        }
    }
}
