/*
 * Downloads an image over HTTP into a Bitmap sized to the screen and offers it as a Drawable. It
 * also writes that image to, or reads files from, a folder under external storage named by
 * R.string.path. The URL constructor downloads at once and keeps the result in image, which
 * SaveToFile and getDrawable then use. The Context is static and shared, so the static isFileExist
 * depends on an instance having been built first.
 */
package com.torrotix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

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

public class HttpImageDownload
{
	final String TAG = "HttpImageDownload";
	/**
	 * Each new instance replaces this, so all instances use the Context of the last one created.
	 */
	static Context mContext;

	Bitmap image = null;
	public HttpImageDownload(Context c)
	{
		mContext = c;
	}
	
	public HttpImageDownload(Context c, String sImageUrl)
	{
		mContext = c;
		
		// With no Context the download is skipped and image stays null.
		if(mContext == null) return;
		
		image = getHttpImage(sImageUrl.trim());
	}
	
	public Bitmap getBitmap()
	{
		return image;
	}
	
	public Drawable getDrawable()
	{
		if(image != null)			
		    return new BitmapDrawable(mContext.getResources(), image);

		return null;
	}

	public Drawable getDrawable(String sFileName)
	{
		Drawable d = null;
		try
		{	
			String sPathFile = "";
			String rootPah = Environment.getExternalStorageDirectory().toString();
			sPathFile = rootPah + mContext.getResources().getString(R.string.path) + "/" + sFileName;
			d = Drawable.createFromPath(sPathFile);	
		}catch(Exception e){e.printStackTrace();}
	
		return d;
	}
	
	public static boolean isFileExist(String sFileName)
	{
		boolean bState = false;
		try
		{	
			String sPathFile = "";
			String rootPah = Environment.getExternalStorageDirectory().toString();
			// If no instance has set mContext, this throws NullPointerException, which the catch
			// turns into false.
			sPathFile = rootPah + mContext.getResources().getString(R.string.path) + "/" + sFileName;
			File file = new File(sPathFile);
			bState = file.exists();
		}catch(Exception e){e.printStackTrace();}
	
		return bState;
	}
	
	public boolean SaveToFile(String strFileName) {
		String rootPah = Environment.getExternalStorageDirectory().toString();
		// The leading slash still yields a child of the folder, because File(parent, child) joins
		// the two.
		return SaveToFile(new File(rootPah + mContext.getResources().getString(R.string.path)), "/" + strFileName, true);
	}
 
	public boolean SaveToFile(File file, String strFileName) {
		return SaveToFile(file, "/" + strFileName, true);
	}
 
	public boolean SaveToFile(File file, String strFileName, boolean bOverWrite) {
	
		if (!file.exists())
			file.mkdirs();
 
		if (false == file.isDirectory()) {
			myLog.e(TAG, file + " is not directory!");
			return false;
		}
 
		file = new File(file, strFileName);
 
		try {
			// An existing file is kept and false is returned when bOverWrite is false; with true
			// it is overwritten.
			if (file.exists() && bOverWrite == false) {
				if (bOverWrite == true)
					myLog.e(TAG, "Can't not create " + file);
				else
					myLog.e(TAG, file + " is exist!");
				
				return false;
			}
		}catch(Exception e){e.printStackTrace();}
				
		if (image == null) {
			myLog.e(TAG, "is not set Bitmap image!..");
			return false;
		}
 
		OutputStream out = null;
		boolean bState = false;
		try {
			out = new FileOutputStream(file);
			// The image is always saved as JPEG at quality 100, whatever the file name's
			// extension. The result is what compress returns, or false if writing threw.
			bState = image.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				out.close();
			} catch (Throwable ignore) {
			}
		}
		return bState;
	}
 
	public Bitmap getHttpImage(String imageUrl) 
	{
		int[] nSize = Common.getDisplaySize(mContext, false);
		
		double fscaleX = 0.95;
		double fscaleY = 0.95;
		
		// The target is 95% of the display; for example, 1080 x 1920 gives 1026 x 1824.
		nSize[0] = (int)(nSize[0]*fscaleX);
		nSize[1] = (int)(nSize[1]*fscaleY);
		
		Bitmap tempImage = null;
		
		InputStream is = null;
		URL imgUrl = null;
		HttpURLConnection connection = null;
		try {
		    imgUrl = new URL(imageUrl);
		    myLog.d(TAG, "getHttpImage url(" + imageUrl + ")");
		    connection = (HttpURLConnection) imgUrl.openConnection();
		    connection.setRequestMethod("GET");
		    connection.connect();
		    int responseCode = connection.getResponseCode();
		    // On any other status the stream stays null and nothing is read from the body.
		    if (responseCode == HttpURLConnection.HTTP_OK) {
		        is = connection.getInputStream(); // Download image
		    }
		 
		    Bitmap bm = BitmapFactory.decodeStream(is); 
		    if(bm != null)
		    {
		    	// Only the height is checked. A taller image is resized to exactly the target
		    	// size, so 800 x 3000 becomes 1026 x 1824 without keeping its aspect ratio, and a
		    	// shorter one keeps its own size.
		    	if(bm.getHeight() > nSize[1])		    		
		    		tempImage = Bitmap.createScaledBitmap(bm, nSize[0], nSize[1], true);		  
				else
					tempImage = bm;
		    }else
		    {
		    	// A bitmap that could not be decoded becomes a blank ARGB_8888 bitmap of the
		    	// target size, while an exception leaves the result null.
		    	tempImage = Bitmap.createBitmap(nSize[0], nSize[1], Bitmap.Config.ARGB_8888);
		    }
		    
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
		    try {
		           is.close();
		    } catch (Throwable ignore) {}
		    try {
				connection.disconnect();
		    } catch (Throwable ignore) {}
		}
		return tempImage;
 
	}
}
