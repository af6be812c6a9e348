package com.torrotix.sendmail;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.torrotix.R;
import com.torrotix.widget.JSONParser;
import com.torrotix.widget.myLog;

import java.net.URLEncoder;

/**
 * Has the app's server send an e-mail: execute({to, cc, subject, htmlBody, attachment}). The Handler
 * hears what 2 with the server's reply ("0..." when the mail was accepted), or what 1 with the Exception.
 */
public class SendMailTask extends AsyncTask<String, Void, Object> {
	private static final String TAG = "SendMailTask";
	Context mContext;
	Handler mHandler;

	public SendMailTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected Object doInBackground(String... mail) {
		try {
			String[] names = { "to", "cc", "subject", "body", "attach" };
			StringBuilder url = new StringBuilder(mContext.getString(R.string.url_domain)
					+ mContext.getString(R.string.sendmail_url));
			for (int i = 0; i < names.length && i < mail.length; i++) {
				url.append(i == 0 ? '?' : '&').append(names[i]).append('=')
						.append(URLEncoder.encode(mail[i] == null ? "" : mail[i], "UTF-8"));
			}
			return JSONParser.readText(url.toString()).trim();
		} catch (Exception e) {
			myLog.e(TAG, e.toString());
			return e;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (mHandler != null) {
			mHandler.sendMessage(Message.obtain(mHandler, result instanceof Exception ? 1 : 2, result));
		}
	}
}
