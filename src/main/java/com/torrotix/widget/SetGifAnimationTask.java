/*
 * Loads a GIF from a URL or a local file path on a background thread and hands the stream to a
 * GifView created up front. Back on the UI thread it hides the optional progress bar, starts the
 * view playing, adds it to the optional layout and reports it to the optional handler. The
 * progress bar is shown in onPreExecute and hidden again in onPostExecute or onCancelled;
 * cancelling also stops the view.
 */
package com.torrotix.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class SetGifAnimationTask extends AsyncTask<String, Void, GifView> {  
	final String TAG = "SetGifAnimationTask";
	private Context ctx;  
	private final WeakReference<GifView> imageViewReference;  
	
	// 下载好后发消息给handler，handler根据消息做相应的处理。  
    GifView gifView = null;
    private Handler finishHandler = null;
    private FrameLayout layout = null;
    private ProgressBar progressBar = null;
    
    public SetGifAnimationTask(Context context, Handler handler, FrameLayout layout, ProgressBar progressBar, boolean alpha){  
        ctx = context;  
        finishHandler = handler;
        this.layout = layout;
        this.progressBar = progressBar;
        
        gifView = new GifView(ctx, true, alpha);
        imageViewReference = new WeakReference<GifView>(gifView); 
    }
    
    @Override
    protected void onPreExecute() {
		super.onPreExecute();
		
		if (null == progressBar) {
			return;
		}
		progressBar.setVisibility(View.VISIBLE);
	}
    
    @Override  
    protected GifView doInBackground(String ...srcs){
    	// Only the first argument is used; a null or empty source returns the view without giving
    	// it any data.
    	String emoticonUrl = srcs[0];
    	if (TextUtils.isEmpty(emoticonUrl)) {
    		return gifView;
    	}
    	
    	InputStream is = null;
    	try {
			// Any source starting with http, including https, is opened as a URL; anything else is
			// taken as a file path.
			if (emoticonUrl.startsWith("http")) {
				myLog.d(TAG, "---- SetGifAnimationTask url emoticonUrl: " + emoticonUrl);
				is = new URL(emoticonUrl).openStream();
				
			} else {
				myLog.d(TAG, "---- SetGifAnimationTask file emoticonUrl: " + emoticonUrl);
				is = new FileInputStream(new File(emoticonUrl));
			}
			
			gifView = imageViewReference.get();
			gifView.playAnimation(false);
			gifView.setInputStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
			
		} finally {
			// The stream is closed as soon as setInputStream returns, so the view cannot read from
			// it afterwards.
			try {
				if (null != is) {
					is.close();
				}
			} catch (Throwable t) {
				
			}
		}
		
        // Errors are only printed, so the view is returned and added even when loading failed.
        return gifView;
    }
    
    @Override  
    protected void onPostExecute(GifView gif){
    	gifView = null;
    	if (null != progressBar) {
    		progressBar.setVisibility(View.INVISIBLE);
    	}
    	
    	if (gif != null) {
    		if (null != gif && null != layout) {
    			gif.setPlayCount(99);
    			gif.playAnimation(true);
    			layout.addView(gif);
    		}
    		
    		if (null != gif && null != finishHandler) {
	    		Message msg = new Message();
	    		// what is 0 and obj carries the view; the message is sent whether or not a layout
	    		// was given.
	    		msg.what = 0;
	    		msg.obj = gif;
	    		finishHandler.sendMessage(msg);
    		}
    	}
    }
    
    @Override  
    protected void onCancelled() {  
        super.onCancelled();  
        
    	if (null != progressBar) {
    		progressBar.setVisibility(View.INVISIBLE);
    	}        
        if (imageViewReference != null) {  
            GifView gifImage = imageViewReference.get();
            if (gifImage != null) {
                gifImage.stop();
            }  
        }  
    }  
    
}
