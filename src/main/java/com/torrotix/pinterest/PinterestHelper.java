package com.torrotix.pinterest;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Helpers of the Pinterest share screen.
 */
public class PinterestHelper {

	/** Loads the image at url into the view; on any failure the view is left as it is. */
	public static class RemoteImageTask extends AsyncTask<Void, Void, Bitmap> {
		private final ImageView view;
		private final String url;

		public RemoteImageTask(ImageView view, String url) {
			this.view = view;
			this.url = url;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				InputStream in = new URL(url).openStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				view.setImageBitmap(bitmap);
			}
		}
	}
}
