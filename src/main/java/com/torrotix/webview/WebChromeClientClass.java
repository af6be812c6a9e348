/*
 * Replaces the WebView's built-in JavaScript alert and confirm boxes with the app's
 * CustomAlertDialog. Both callbacks return true, which tells the WebView the app owns the dialog,
 * so the page's script waits until the JsResult is confirmed or cancelled. The dialogs are not
 * cancelable; the back key is mapped to cancel instead.
 */
package com.torrotix.webview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.torrotix.R;
import com.torrotix.widget.CustomAlertDialog;

public class WebChromeClientClass extends WebChromeClient{

	final String TAG = "WebChromeClientClass";
	
	Activity mActivity;
	Context mContext;
	
	public WebChromeClientClass(Activity context){
		mActivity = context;
		mContext = context;
	}
	
	@Override  
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result){
		
		// The dialog is built on the Activity, because a dialog needs an activity window to attach
		// to.
		final CustomAlertDialog myDialog = new CustomAlertDialog(mActivity);
		myDialog.setCustomAlertDialog(message, new String[]{ mContext.getResources().getString(R.string.btn_ok)},
				new android.view.View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						// Confirming releases the page's pending alert() call before the dialog
						// closes.
						result.confirm();
						myDialog.dismiss();
					}
		});
		myDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
            {
            	if(keyCode == KeyEvent.KEYCODE_BACK){  
            		// Cancelling on back keeps the page from waiting on a dialog the user has
            		// dismissed.
            		result.cancel();
            		dialog.dismiss();
            	}            	
            	return false;
            }
        });        
        myDialog.setCancelable(false);
		myDialog.show();
			
		// Returning true suppresses the WebView's own alert dialog.
		return true; 
	}
	
	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			
    	  final CustomAlertDialog myDialog = new CustomAlertDialog(mActivity);
    	  myDialog.setCustomAlertDialog(message, new String[]{ mContext.getResources().getString(R.string.btn_ok), mContext.getResources().getString(R.string.btn_cancel)},
					new android.view.View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							// confirm() makes the page's confirm() return true and cancel() makes
							// it return false; these listeners do not dismiss the dialog
							// themselves.
							result.confirm();
						}
					},
					new android.view.View.OnClickListener() {					
						@Override
						public void onClick(View v) {
							result.cancel();
						}
					});
    	  myDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
          {
              @Override
              public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
              {
            	  if(keyCode == KeyEvent.KEYCODE_BACK){
            		  result.cancel();
                	  dialog.dismiss();
              	}  
              	return false;
              }
          });    
          myDialog.setCancelable(false);
    	  myDialog.show();
    	  
        return true; 
	}
}
