/*
 * Turns an emoticon code into a URL by asking the server's getEmoticonByCode.php. getEmoticonUrl
 * starts a thread that runs GetEmoticonByCodeTask. That task's background step sends the encoded
 * code through JSONParser, and its result is posted as a what=0 message to a handler that forwards
 * it to the caller's handler. downloadEmoticon turns an image URL into a local file path, using
 * the cached file when present and otherwise downloading it with FileDownloadSave.
 */
package com.torrotix.emoticon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.torrotix.Common;
import com.torrotix.R;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.FileDownloadSave;
import com.torrotix.widget.JSONParser;
import com.torrotix.widget.myLog;

import java.io.File;

public class EmoticonCommon {
	static final String TAG = "CurationCommon";

	/**
	 * Parallel arrays: the icon at index i belongs to the domain at index i.
	 */
	public static final String[] MediaDomain = {"nocutnews.co.kr", "etnews.com"};
	public static final int[] MediaIcons = {R.drawable.curation_nocut_icon, R.drawable.curation_etn_icon};

	CustomToast toast;

	public EmoticonCommon(Context showContext) {
		toast = new CustomToast(showContext);
	}


	@SuppressLint("HandlerLeak")
	public void getEmoticonUrl(final Context ctx, final String code, final Handler handler) {
		// Created without a Looper, so it binds to the calling thread's looper, and the caller
		// must run on a thread that has one.
		Handler urlHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what) {
				case 0:
					String url = (String)msg.obj;
					myLog.d(TAG, "-- getEmoticonUrl result URL: "+url);
					Message nmsg = new Message();
					nmsg.what = 0;
					nmsg.obj = url;
					if(handler != null)
						handler.sendMessage(nmsg);
					break;
				}
			}
		};

		final Handler n = urlHandler;
		Thread thread = new Thread() { 
			@Override 
			public void run() { 
				// The first parameter is always empty here, so the encoded input is "#" followed
				// by the code.
				new GetEmoticonByCodeTask(ctx, n).execute(new String[] {"", code});
			} 
		};
		thread.start();
	}

	static final String[] resultItems = {"ret", "mesg"};
	public static class GetEmoticonByCodeTask extends AsyncTask<String, String, String> {
		Context mContext;
		Handler handler;

		public GetEmoticonByCodeTask(Context context, Handler h) {
			mContext = context;
			handler = h;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}                                                                                                                             

		protected String doInBackground(String... params) {

			// The two parameters are joined with "#", so "" and "x1" give "#x1", and the result is
			// Base64-encoded as the request data.
			String code = params[1];
			String input = params[0]+"#"+code;
			String data = Common.getBase64encode(input);
			String url = "/getEmoticonByCode.php";
			String[][] item = JSONParser.getJSONData(mContext, url, "Result", resultItems, data, "", false);

			// Returns the second value of the first result row, or null when the parser returns
			// nothing. A null result is still forwarded as msg.obj.
			if(item != null)
				return item[0][1];
			else
				return null;
		}


		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if(handler != null) {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = result;
				handler.sendMessage(msg);
			}

		}

		/**
		 * Replies with the cached file path if that path is a file, and with the URL itself if it
		 * is a directory. Otherwise it downloads the file and forwards the path FileDownloadSave
		 * reports. Every reply uses what=0.
		 */
		private void downloadEmoticon(final String url, final Handler mHandler) {
			@SuppressLint("HandlerLeak") Handler downloadHandler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch(msg.what) {
					case 0:
						String filepath = (String)msg.obj;
						if(mHandler != null) {
							Message msg_send = new Message();
							msg_send.what = 0;
							msg_send.obj = filepath;
							mHandler.sendMessage(msg_send);
						}
						break;
					}
				}
			};

			FileDownloadSave save = new FileDownloadSave(mContext, downloadHandler);
			String filename = save.getLocalFullPath(url);

			File file = new File(filename);
			if(file.exists()) {
				if(file.isFile()) {
					if(mHandler != null) {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = filename;
						mHandler.sendMessage(msg);
					}
				} else if(file.isDirectory()) {
					myLog.d(TAG, "-- is directory: "+filename);
					if(mHandler != null) {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = url;
						mHandler.sendMessage(msg);
					}
				}
			} else 
				save.execute(new String[] {url});
		}

	}

}
