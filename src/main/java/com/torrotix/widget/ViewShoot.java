/*
 * Captures a view into a bitmap through its drawing cache and either writes it to a file as PNG or
 * uploads it through UploadImage, returning the url and size. takeScreenShot builds the cache,
 * copies it and releases it. shoot pairs it with savePic and shows a toast when no bitmap could be
 * taken, while shootAndUpload pairs it with the upload.
 */
package com.torrotix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.torrotix.network.UploadImage;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class ViewShoot {
	String TAG = "ViewShoot";
	Context mContext = null;
	
	public ViewShoot(Context ctx) {
		mContext = ctx;
	}
	
	/**
	 * 截屏并保存到磁盘。
	 */
	public boolean shoot(String path, View view) {
		boolean bSuccess = false;
		
        // 获取屏幕  
        Bitmap bitmap = takeScreenShot(view);
        if (bitmap != null) {
        	bSuccess = savePic(bitmap, path);
        } else {
        	new CustomToast(mContext).showToast("Capture the screen fail!");
        }
        
        // True only when a bitmap was taken and written without an I/O error.
        return bSuccess;
	}
	
	/**
	 * 截屏并上传，返回url、宽度和高度。
	 */
	public HashMap<Object, String> shootAndUpload(String cookie, View view) {
		// 获取屏幕  
        Bitmap bitmap = takeScreenShot(view);
        
        int[] size = new int[]{0, 0};
        HashMap<Object, String> result = new HashMap<Object, String>();
        UploadImage image = new UploadImage(mContext);
    	// All three puts follow the calls that can throw, so after a failure the map is empty;
    	// otherwise it holds url, width and height together.
    	try {
			image.sendPhoto(bitmap, cookie);
			String url = image.getImageUrl();
			size = image.getSize();
			
			result.put("url", url);
			result.put("width", String.valueOf(size[0]));
	    	result.put("height", String.valueOf(size[1]));
	    	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        return result;
	}
	
	// 获取指定View的截屏
    public static Bitmap getScreenShot(View view) {        
        view.setDrawingCacheEnabled(true);  
   
        // The copy is made before the cache is disabled, which releases the cache bitmap.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);  
        
        return bitmap;  
    }  
   
    public boolean savePic(Bitmap bm, String strFileName) {
		try {
			// Any existing file at the path is replaced; PNG is lossless, so the quality value 100
			// has no effect.
			FileOutputStream fos = new FileOutputStream(strFileName);
			bm.compress(Bitmap.CompressFormat.PNG, 100, fos);			    
			fos.flush();
			fos.close();
			myLog.i(TAG, "Capture image save successful.");
			return true;
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
    
    /** 
     * 获取屏幕截图 
     */ 
    public Bitmap takeScreenShot(View view) { 
        view.setDrawingCacheEnabled(true); 
        view.buildDrawingCache(); 
        
        Bitmap drawingCache = view.getDrawingCache(); 
        // A view not laid out, or too large for the cache, has none: the caller gets null.
        if (drawingCache == null) {
        	view.setDrawingCacheEnabled(false);
        	return null;
        }
  
        int screenWidth  = drawingCache.getWidth(); 
        int screenHeight = drawingCache.getHeight(); 
  
        // The copy stays usable after destroyDrawingCache frees drawingCache.
        Bitmap bmp = Bitmap.createBitmap(drawingCache, 0, 0, screenWidth, screenHeight); 
        view.destroyDrawingCache(); 
        view.setDrawingCacheEnabled(false); 
        
        return bmp; 
    } 
    
}
