/*
 * A single process-wide Otto bus is created lazily on the first getInstance call. Its post moves
 * any event posted from a background thread onto the main looper before dispatch.
 */
package com.gun0912.tedpermission.busevent;

import android.os.Handler;
import android.os.Looper;

import com.gun0912.tedpermission.util.Dlog;
import com.squareup.otto.Bus;

public final class TedBusProvider extends Bus {
	private static TedBusProvider instance;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static TedBusProvider getInstance() {
		if (instance == null) {
			instance = new TedBusProvider();
		}
		return instance;
	}

	// Events are always delivered on the main thread.
	@Override
	public void post(final Object event) {
		Dlog.d("***** post!- " + event);
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Dlog.d("***** 1 TedBusProvider.getInstance()== " + getInstance());
			super.post(event);
		} else {
			Dlog.d("***** 2 TedBusProvider.getInstance()== " + getInstance());
			// Off the main thread, the event is queued on the main looper; when it runs there, the
			// repost takes the direct branch.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Dlog.d("***** 3 TedBusProvider.getInstance()== " + getInstance());
					getInstance().post(event);
				}
			});
		}
	}
}
