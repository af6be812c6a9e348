/*
 * A Handler that forwards each message to a receiver held only by weak reference, so the handler
 * does not keep that receiver alive. Messages that arrive after the receiver has been collected
 * are dropped.
 */
package com.caltato.permissionoverlay.busevent;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakRefHandler extends Handler {
    private final WeakReference<IOnHandlerMessage> mHandlerActivity;

    public WeakRefHandler(IOnHandlerMessage activity) {

        mHandlerActivity = new WeakReference<IOnHandlerMessage>(activity);
    }

    @Override
    public void handleMessage(final Message msg) {
        super.handleMessage(msg);

        // get() returns null once the receiver has been collected.
        IOnHandlerMessage act = mHandlerActivity.get();
        if (act == null) {
            return;
        }

        act.handleMessage(msg);
    }

    public interface IOnHandlerMessage {
        void handleMessage(final Message msg);
    }
}
