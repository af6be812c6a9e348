package com.torrotix.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torrotix.network.SecureNetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Downloads an image that EncodeTextDialog encrypted and uploaded, and decrypts it with the key
 * it was made with: the user's private key for a message with the 'v' marker (enctype > -1),
 * key number 9 otherwise, as SecureNetworkUtil.getPrivateDecString chooses. The reply is what 0
 * with the image bytes under "result", or what 1 with the error as a String in obj.
 */
public class decryptURLTask extends AsyncTask<Void, Void, Message> {
	private static final String TAG = "decryptURLTask";
	Context mContext;
	String url;
	Handler handler;
	int enctype;

	public decryptURLTask(Context context, String url, Handler handler, int enctype) {
		this.mContext = context;
		this.url = url;
		this.handler = handler;
		this.enctype = enctype;
	}

	@Override
	protected Message doInBackground(Void... params) {
		Message msg = new Message();
		try {
			String iv = (enctype > -1) ? SecureNetworkUtil.getIV(mContext) : SecureNetworkUtil.getIV(mContext, 9);

			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int r;
			while ((r = in.read(b)) != -1) {
				out.write(b, 0, r);
			}
			in.close();
			conn.disconnect();

			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(iv.getBytes(), "AES"));

			Bundle bundle = new Bundle();
			bundle.putByteArray("result", cipher.doFinal(out.toByteArray()));
			msg.what = 0;
			msg.setData(bundle);
		} catch (Exception e) {
			myLog.e(TAG, "-- " + url + " : " + e);
			msg.what = 1;
			msg.obj = e.toString();
		}
		return msg;
	}

	@Override
	protected void onPostExecute(Message msg) {
		if (handler != null) {
			handler.sendMessage(msg);
		}
	}
}
