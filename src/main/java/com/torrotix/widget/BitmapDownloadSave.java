/*
 * Fetches an image over HTTP or HTTPS into a Bitmap and writes bitmaps to disk as JPEG.
 * getHttpImage opens a connection chosen by the URL's prefix, decodes the stream and redraws the
 * result onto a white-backed copy. It returns an empty square bitmap when decoding yields nothing
 * and null when the fetch itself throws. The SaveToFile overloads all lead to the four-argument
 * version. That version creates the folder, refuses an existing file only when overwrite is false,
 * and returns the written path or an empty string.
 */
package com.torrotix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;

import com.torrotix.Common;
import com.torrotix.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class BitmapDownloadSave {
	final String TAG = BitmapDownloadSave.class.getSimpleName();
	private Context mContext = null;

	public BitmapDownloadSave(Context c) {
		mContext = c;
	}

	/**
	 * size is in dp; it is converted by Common.convertDpToPixel and used only for the empty
	 * fallback bitmap.
	 */
	public Bitmap getHttpImage(String url, int size) {
		myLog.d(TAG, "getHttpImage="+url);
		int[] imgSize = {0,0};
		imgSize[0] = (int) Common.convertDpToPixel(mContext, (float)size);
		imgSize[1] = (int) Common.convertDpToPixel(mContext, (float)size);

		URL connectUrl = null;
		HttpURLConnection conn = null;
		HttpsURLConnection httpsConn = null;
		InputStream is = null;
		Bitmap bmImg = null;

		try {
			connectUrl = new URL(url);
			HostnameVerifier hostnameVerifier = null;
			SSLSocketFactory sslSocketFactory = null;
			if (url != null && !TextUtils.isEmpty(url)) {
				if (url.startsWith("https://")) {
					SSLContext sslContext = SSLContext.getInstance("TLS");
					// 시스템 기본 신뢰 저장소 사용
					sslContext.init(null, null, null);
					hostnameVerifier = new HostnameVerifier() {
						@Override
						public boolean verify(String hostname, SSLSession session) {
							// Delegates every check to the default hostname verifier.
							return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
						}
					};
					sslSocketFactory = sslContext.getSocketFactory();
					httpsConn = (HttpsURLConnection) connectUrl.openConnection();
				} else {
					conn = (HttpURLConnection) connectUrl.openConnection();
				}
			}
			if (httpsConn != null) {
				httpsConn.setHostnameVerifier(hostnameVerifier);
				httpsConn.setSSLSocketFactory(sslSocketFactory);
				httpsConn.setConnectTimeout(3000); // 3초
				httpsConn.setReadTimeout(3000); // 3초
				httpsConn.connect();
				is = httpsConn.getInputStream();
				// Keeps at most one connection non-null so the finally block disconnects only the
				// one in use.
				conn = null;
			} else if (conn != null) {
				conn.setConnectTimeout(3000); // 3초
				conn.setReadTimeout(3000); // 3초
				conn.connect();
				is = conn.getInputStream();
				httpsConn = null;
			}

			Bitmap originalBm = BitmapFactory.decodeStream( is ); //inputStream 으로부터 Bitmap 대상객체 생성

			// When decodeStream gives null for data it cannot decode, the fallback is a new, empty
			// ARGB_8888 bitmap of the converted size.
			if( originalBm == null )
				bmImg = Bitmap.createBitmap( imgSize[0], imgSize[1], Bitmap.Config.ARGB_8888 ); //빈 이미지 객체 생성
			else {
				try {
					bmImg = Bitmap.createBitmap(originalBm.getWidth(), originalBm.getHeight(), originalBm.getConfig());
				} catch (Exception ex) {
					// 복사본 생성 실패 시 원본 이미지 반환
					bmImg = originalBm;
					// The rethrow lands in the outer catch, so getHttpImage then returns the
					// original bitmap instead of a copy.
					throw ex;
				}
				// Drawing the original at 0,0 over a white fill gives a same-size copy whose
				// transparent areas appear white.
				Canvas canvas = new Canvas(bmImg);

				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(originalBm, 0, 0, null);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each cleanup step swallows its own Throwable, so a failing close still lets both
			// disconnects run.
			try {
				if (is != null)
					is.close();
			} catch (Throwable ex) {
			}
			try {
				if (conn != null)
					conn.disconnect();
			} catch (Throwable ex) {
			}
			try {
				if (httpsConn != null)
					httpsConn.disconnect();
			} catch (Throwable ex) {
			}
		}

		return bmImg;
	}

	public String SaveToFile(Bitmap bmp, String filename){

		// Saves under the external storage root plus the folder named by R.string.path.
		String rootPath = Environment.getExternalStorageDirectory().toString();
		File exterPath = new File(rootPath+mContext.getResources().getString(R.string.path) );

		// The shorter overloads prepend "/" because the returned string is built as path+filename;
		// for example, folder /x and name a.jpg return "/x/a.jpg".
		return SaveToFile(bmp, exterPath, "/"+filename, true);

	}

	public String SaveToFile(Bitmap bmp, File path, String filename){

		return SaveToFile(bmp, path, "/"+filename, true);

	}

	public String SaveToFile(Bitmap bmp, File path, String filename, boolean overwrite){

		String ret = "";

		// A folder that mkdirs could not create fails the isDirectory test below, and an empty
		// string is returned.
		if( !path.exists() )
			path.mkdirs();

		if( !path.isDirectory() )
		{
			myLog.e(TAG, path+" is not directory!");
			return ret;
		}

		// 1. 파일 객체 생성
		File file = new File( path, filename );

		try{
			if( file.exists() && overwrite == false)
			{
				if(overwrite == false) myLog.e(TAG, file+" is exist!");
				else myLog.e(TAG, "Can't not create "+file);

				return ret;
			}
		}catch(Exception e2)
		{
			e2.printStackTrace();
		}

		if( bmp == null )
		{
			myLog.e(TAG, "is not set Bitmap image!..");
			return ret;
		}

		OutputStream out = null;

		// The JPEG is written at quality 100. ret is set only when compress reports success, so a
		// failed write still returns an empty string.
		try {
			// 2. 파일객체를 생성자 파라미터로 준 FileOutputStream 생성
			out = new FileOutputStream(file);

			// 3. compress 메소드로 비트맵 객체를 압축한다.
			if(bmp.compress(Bitmap.CompressFormat.JPEG, 100, out))
				ret = path+filename;

			out.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch(Exception e1)
		{
			e1.printStackTrace();
		}
		finally{
			try{
				// When the FileOutputStream could not be opened, out is null and the Throwable
				// catch absorbs the resulting exception.
				out.close();
			}catch(Throwable t)
			{

			}
		}

		return ret;
	}

}
