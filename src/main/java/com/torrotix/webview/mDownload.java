/*
 * Activity that downloads one URL to a file named in its launch extras and then closes itself.
 * onCreate reads the URL, OUT and TITLE extras into statics and starts DownloadFileAsync.
 * onPreExecute opens the horizontal progress dialog built in onCreateDialog, and doInBackground
 * streams the response to the file while publishing percentages. onPostExecute then dismisses the
 * dialog, shows any error as a toast and finishes.
 */
package com.torrotix.webview;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.torrotix.R;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.myLog;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class mDownload extends Activity {
    private static final String TAG      = "mDownload";
	/**
	 * These statics are overwritten by each onCreate; the background task and the dialog read them
	 * from here.
	 */
	private static String outFilename = "noname";
	private static String title = "Downloading file..";
    private ProgressDialog mProgressDialog;

    private Context mContext = null;
    CustomToast toast;

    /**
     * Dialog id shared by showDialog, onCreateDialog and dismissDialog.
     */
    public static final int DIALOG_DOWNLOAD_PROGRESS 		= 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        toast = new CustomToast( mContext );

        if(getIntent() != null)
        {
        	myLog.d(TAG, "Start download!");

			// The launching intent must carry extras; URL, OUT and TITLE are read by those exact
			// keys.
			String http = getIntent().getExtras().getString("URL");
        	outFilename = getIntent().getExtras().getString("OUT");
			title = getIntent().getExtras().getString("TITLE");

			myLog.d(TAG, "URL:" + http);
			myLog.d(TAG, "OUT:" + outFilename);

        	startDownload(http);
        }
        else
        {
        	toast.showToast("Nothing download url!");
        }
    }

    private void startDownload(String url) {
    	new DownloadFileAsync().execute( url );
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_DOWNLOAD_PROGRESS: //we set this to 0
            // Built when showDialog runs, and kept in mProgressDialog so onProgressUpdate can set
            // its value.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage( title );
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            return mProgressDialog;
        default:
            return null;
        }
    }

    class DownloadFileAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog( DIALOG_DOWNLOAD_PROGRESS ); //we use the same progress dialog for each download
        }

        @Override
        protected String doInBackground(String... aurl) {
            int count;

            try {
                URL url = new URL( aurl[0] );
                URLConnection conexion = url.openConnection();
                conexion.connect();

                int lenghtOfFile = conexion.getContentLength();

                myLog.d(TAG, "Lenght of file: "+lenghtOfFile);

                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream( outFilename );

                byte data[] = new byte[1024];
                long total = 0;

                // Each read of up to 1024 bytes publishes the running percentage. With a 2048-byte
                // file, two full reads publish "50" and then "100". total is a long, so total*100
                // is computed in long arithmetic.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    publishProgress(""+(int)((total*100)/lenghtOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
               
            } catch (Exception e) {
                e.printStackTrace();
                // A null result means success; any exception becomes the download_fail message for
                // onPostExecute.
                return getString(R.string.download_fail);
            }
            return null;

        }

        @Override
        protected void onProgressUpdate(String... progress) {
            myLog.d(TAG, progress[0]);
        	// Runs on the UI thread and turns the published string back into the dialog's 0-100
        	// progress value.
        	mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }
        
        @Override
        protected void onPostExecute(String error) {
            dismissDialog( DIALOG_DOWNLOAD_PROGRESS );
            if (error != null)
                toast.showToast(error);
            // The activity closes after every attempt, whether it succeeded or failed.
            finish();
        }
    }
}
