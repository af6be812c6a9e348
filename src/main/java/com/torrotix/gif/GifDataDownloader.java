/*
 * Runs ByteArrayHttpClient.get on the AsyncTask background thread for the first URL passed to
 * execute. The downloaded bytes, or null, become the task result. An optional ProgressBar given at
 * construction can be shown or hidden through setProgressBar.
 */
package com.torrotix.gif;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

@SuppressLint("NewApi")
public class GifDataDownloader extends AsyncTask<String, Void, byte[]> {
    private static final String TAG = "GifDataDownloader";
    private ProgressBar progressBar;

    public GifDataDownloader() {
        super();
    }

    public GifDataDownloader(ProgressBar progressBar) {
        super();
        this.progressBar = progressBar;
    }

    /**
     * Does nothing when built without a ProgressBar; false uses INVISIBLE, so the bar keeps its
     * layout space.
     */
    public void setProgressBar(boolean state) {
        if(progressBar!=null) {

            if(state) {
                progressBar.setVisibility(ProgressBar.VISIBLE);
            } else {
                progressBar.setVisibility(ProgressBar.INVISIBLE);
            }
        }
    }

    @Override
    protected byte[] doInBackground(String... strings) {
        // Only the first argument is read, so execute must be given at least one.
        String url = strings[0];
        if(url==null) return null;
        byte[] bytes = null;
        try {
            bytes = ByteArrayHttpClient.get(url);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "GifDecode OOM: " + url, e);
            return null;
        }
        return bytes;
    }

}
