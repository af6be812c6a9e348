/*
 * Downloads the file at the URL given as the task's first parameter into a directory on external
 * storage, then hands the saved path, or null on failure, to a Handler. getLocalFullPath turns the
 * URL into the local path. doInBackground deletes any old file there and copies the stream into
 * it. onPostExecute dismisses the progress dialog if one was created and posts the result as
 * message 0.
 */
package com.torrotix.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.torrotix.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloadSave extends AsyncTask<String, Void, String> {
	final String TAG = "FileDownloadSave";
	private Handler handler = null;
	private Context mContext;
	private ProgressDialog mProgressDialog = null;
	private Handler uiHandler;
	private String srcURL;
	
	public FileDownloadSave(Context context, Handler handler) {
		this.mContext = context;
		this.handler = handler;

	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
		new Thread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							mProgressDialog = new ProgressDialog(mContext);
							mProgressDialog.setMessage(mContext.getResources()
									.getString(R.string.server_loading_message));
							mProgressDialog.setCancelable(false);
							mProgressDialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
			}
		});
		myLog.d(TAG, "GetJSONValueFromServer!");
	}
	
	/*
	 * Returns the local full path for saving the file named at the end of url,
	 * or url itself when it is empty.
	 */
	public String getLocalFullPath(String url) {
        if (!TextUtils.isEmpty(url)) {
            String fileName = url.substring(url.lastIndexOf('/') + 1,url.length());
            String defPath = Environment.getExternalStorageDirectory().toString()
            		+ mContext.getResources().getString(R.string.path);
            com.torrotix.Common.makeNoMedia(defPath);
            return defPath + File.separator + fileName;
        }
        return url;
    }
	
	@Override
	protected String doInBackground(String... params) {
		String fullPath = null;
		srcURL = params[0];
		fullPath = getLocalFullPath(params[0]);
		if (!TextUtils.isEmpty(fullPath)) {
			File file = new File(fullPath);
			if (file.exists())
				file.delete();
			InputStream input;
			try {
				// The old file is already gone at this point, so a URL that cannot be opened
				// leaves no file and returns null.
				input = new URL(srcURL).openStream();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			try {
				try {
					OutputStream output;
					try {
						output = new FileOutputStream(fullPath);
						try {
							int read;
							byte[] data = new byte[1500];

							// read returns -1 only at the end of the stream, and each chunk of up
							// to 1500 bytes is written as it is read.
							while ((read = input.read(data, 0, data.length)) >= 0)
								output.write(data, 0, read);
						} catch (Throwable t) {
							output.close();
							throw t;
						}
					} catch (Throwable t) {
						// a failed copy yields no path
						fullPath = null;
						throw t;
					}
					// This line is reached only when the copy finished; a failed copy already
					// closed the output above.
					output.close();
				} finally {
					input.close();
				}
			} catch (IOException e) {
				// The IOException rethrown from a failed copy ends here after input is closed, and
				// by then fullPath is already null.
				e.printStackTrace();
			}
		} else {
			fullPath = null;
		}
		return fullPath;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		// Hand the saved path to the caller
		if (handler != null) {
			Message msg = new Message();
			// what is 0 for both success and failure, so a null obj is the receiver's only sign
			// that the download or copy failed.
			msg.what = 0;
			msg.obj = result;
			handler.sendMessage(msg);
		}

	}
	
	private void runOnUiThread(Runnable action) {		
		uiHandler.post(action);
	}
}
