/*
 * Creates and shows a dialog, styled by R.style.NewDialog, whose only added content is a default
 * ProgressBar sized to wrap its content. The shorter show overloads pass false for each omitted
 * flag and null for the cancel listener down to the six-argument show, which builds, configures
 * and shows the dialog in one call.
 */
package com.torrotix.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.torrotix.R;

public class MyProgressDialog extends Dialog {  
    public MyProgressDialog(Context context){  
                super(context,R.style.NewDialog);  
    }  
    public static MyProgressDialog show(Context context, CharSequence title,  
                    CharSequence message) {  
            return show(context, title, message, false);  
    }  
  
    public static MyProgressDialog show(Context context, CharSequence title,  
                    CharSequence message, boolean indeterminate) {  
            return show(context, title, message, indeterminate, false, null);  
    }  
  
    public static MyProgressDialog show(Context context, CharSequence title,  
                    CharSequence message, boolean indeterminate, boolean cancelable) {  
            return show(context, title, message, indeterminate, cancelable, null);  
    }  
  
    /**
     * Everything is configured before show() runs, and the returned dialog is already visible, so
     * the caller keeps this reference to dismiss it later.
     */
    public static MyProgressDialog show(Context context, CharSequence title,  
                    CharSequence message, boolean indeterminate,  
                    boolean cancelable, DialogInterface.OnCancelListener cancelListener) {  
    	MyProgressDialog dialog = new MyProgressDialog(context);  
            dialog.setTitle(title);  
            dialog.setCancelable(cancelable);  
            dialog.setOnCancelListener(cancelListener);  
            // addContentView appends the bar to the dialog's content rather than replacing it.
            dialog.addContentView(new ProgressBar(context),  
                            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,  
                                            ViewGroup.LayoutParams.WRAP_CONTENT));  
            dialog.show();  
            return dialog;  
    } 
      
}
