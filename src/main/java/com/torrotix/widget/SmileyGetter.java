/*
 * Html.ImageGetter that maps an img src to a drawable resource of the same name in the app package
 * and returns it with fixed bounds.
 */
package com.torrotix.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

public class SmileyGetter implements Html.ImageGetter {
	final String TAG = "SmileyGetter";
	
	protected Context context = null;
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public SmileyGetter(Context ctx) {
		this.context = ctx;
	}
	
	@SuppressLint("NewApi")
	@Override
	public Drawable getDrawable(String src) {
		myLog.d(TAG, "src="+src);
		
		// strip the file extension, if any
		String[] parts = src.split("[.]");
		// Example: smile.gif splits into smile and gif, so smile is looked up; a.b.gif becomes a;
		// smile. splits into just smile, so the name stays smile. and finds no resource.
		if (parts.length > 1 && !TextUtils.isEmpty(parts[1])) {
			src = parts[0];
		}
		
		myLog.d(TAG, "src2="+src);
        int id = context.getResources().getIdentifier(src, "drawable",
        		context.getPackageName());
        // A name with no drawable gives null, for which Html shows its placeholder image.
        if (id == 0) {
        	return null;
        }
        
        Drawable d;
        
        if (Build.VERSION.SDK_INT >= 21) {
        	d = context.getResources().getDrawable(id, null);
        	
        } else {
        	d = context.getResources().getDrawable(id);
        }
        
        myLog.d(TAG, "src="+src + ", id=" + id);
        int w = d.getIntrinsicWidth();  
        int h = d.getIntrinsicHeight();  
        // Every image is drawn at 20 by 20 pixels whatever its intrinsic size; w and h feed only
        // the log.
        d.setBounds(0, 0, 20, 20);
        myLog.d(TAG, "w=" + w + ", h=" + h);
        return d;
    }
}
