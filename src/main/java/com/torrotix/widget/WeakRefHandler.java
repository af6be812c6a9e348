/*
 * Handler that forwards each message to a listener held only weakly, so queued messages do not
 * keep the listener from being collected; once it is gone, messages are dropped.
 */
package com.torrotix.widget;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakRefHandler extends Handler {
	private final WeakReference<IOnHandlerMessage> mHandlerActivity;
	
	public WeakRefHandler(IOnHandlerMessage activity) {
		mHandlerActivity = new WeakReference<IOnHandlerMessage>(activity);
    }

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		IOnHandlerMessage activity = mHandlerActivity.get();
		if (activity == null) {
			return;
		}
		
		activity.handleMessage(msg);
	}
	
	public interface IOnHandlerMessage {
		public void handleMessage(Message msg);
	}
}
