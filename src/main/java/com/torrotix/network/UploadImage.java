/*
 * Scales a bitmap and uploads it in the background to the sharing server as a multipart POST,
 * reporting the outcome with toasts. sendPhoto names the file from the current time, sets imageUrl
 * and size for the scaled image, then starts UploadTask, whose doInBackground encodes and posts
 * the bitmap and whose onPostExecute reports success or failure. getImageUrl and getSize return
 * the values of the latest sendPhoto call, which are set before the upload finishes.
 */
package com.torrotix.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.torrotix.R;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.myLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("ShowToast")
public class UploadImage {

	static final String TAG = "UploadImage";
	
	/**
	 * Width and height of the last scaled image; getSize returns this same array.
	 */
	int[] size = {0,0};
	
	Context mContext;	
	InputStream in;
	String imageName;
	String userid;
	String imageUrl;
	
	CustomToast toast;

	public UploadImage(Context context) {		
		mContext = context;
		
		toast = new CustomToast(mContext);		
	}

	public void sendPhoto(Bitmap bmp, String userid) throws Exception {
		this.userid = userid;
		
		long now = System.currentTimeMillis();
		imageName = now + ".jpg";
		imageUrl = mContext.getResources().getString(R.string.shareImage_url) + "/" + this.userid + "/" + imageName;

		int bWidth = bmp.getWidth();
		int bHeight = bmp.getHeight();
		
		float infactor = 1.0f;
		float outfactor = 700.0f;
		
		// the height is checked first, the width only when the height fits; an image that fits keeps its size
		if ( bHeight > outfactor ) {
			infactor = (float)bHeight/100.0f;
			outfactor = outfactor / infactor;
		} else if ( bWidth > outfactor ) {
			infactor = (float)bWidth/100.0f;
			outfactor = outfactor / infactor;
		} else {
			outfactor = 100.0f;
		}
		
		float bScale = outfactor/100.0f;
		
		Bitmap resized = Bitmap.createScaledBitmap(bmp, (int) (bWidth * bScale), (int) (bHeight * bScale), true);
		
		size[0] = resized.getWidth();
		size[1] = resized.getHeight();

		toast.showToast("Making image", Toast.LENGTH_SHORT);
		new UploadTask().execute(resized);
	}
	
	public class UploadTask extends AsyncTask<Bitmap, Void, Void> {
	
		ByteArrayOutputStream baos = null;		
		boolean failed = false;
		
	    /**
	     * Resolved from resources when the task is created, as share_url/image_uploader.
	     */
	    String shareServer = mContext.getResources().getString(R.string.share_url) + "/" + mContext.getResources().getString(R.string.image_uploader);

		@Override
		protected Void doInBackground(Bitmap... mBitmap) {
			if (mBitmap[0] == null)
				return null;
			
			Bitmap bitmap = mBitmap[0];
			baos = new ByteArrayOutputStream();
			
			// The quality value of 100 is ignored for PNG, which is lossless; the bytes are then
			// wrapped as the upload stream.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			
			InputStream in = new ByteArrayInputStream(baos.toByteArray());

			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				HttpPost httpPost = new HttpPost(shareServer);
				MultipartEntity entity = new MultipartEntity();

				// The form carries the user id and the file under the time-based name chosen in
				// sendPhoto.
				entity.addPart("userid", userid);
				entity.addPart("fname", imageName, in);				
				httpPost.setEntity(entity);
				BasicResponseHandler response = new BasicResponseHandler();

				myLog.i(TAG, "request " + httpPost.getRequestLine());
				try {
					// BasicResponseHandler throws for a status of 300 or above, so a rejected
					// upload is caught as a ClientProtocolException and marked failed.
					String data = httpClient.execute(httpPost, response);
					myLog.i(TAG, "data: " + data);
				} catch (ClientProtocolException e) {
					failed = true;
					e.printStackTrace();
				} catch (IOException e) {
					failed = true;
					e.printStackTrace();
				}
			} finally {
				try {
					in.close();
				} catch (Throwable ignore) {
				}
				try {
					baos.close();
				} catch (Throwable ignore) {
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// failed belongs to this task instance, so each upload reports its own result.
			toast.showToast(failed ? "Image upload for sharing failed" : "Image upload for sharing is successful", Toast.LENGTH_SHORT);
		}
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	public int[] getSize() {
		return size;
	}
}
