/*
 * Gathers a listener, permissions and deny message into one TedInstance through chained setters;
 * check() then validates them and either answers the listener directly or passes the handler to
 * the instance.
 */
package com.gun0912.tedpermission;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.caltato.permissionoverlay.busevent.ObjectUtils;

/** Builder of a runtime permission request; check() starts TedPermissionActivity, whose answer reaches the listener. */
public class TedPermission {
	private final TedInstance instance;

	public TedPermission(Context context) {
		instance = new TedInstance(context);
	}

	public TedPermission setPermissionListener(PermissionListener listener) {
		instance.listener = listener;
		return this;
	}

	public TedPermission setPermissions(String... permissions) {
		instance.permissions = permissions;
		return this;
	}

	public TedPermission setDeniedMessage(String message) {
		instance.denyMessage = message;
		return this;
	}

	public void check(Handler handler) {
		if (instance.listener == null)
			throw new NullPointerException("You must setPermissionListener() on TedPermission");
		// Fails both for permissions never set (null) and for a zero-length array, as from
		// setPermissions() with no arguments.
		if (ObjectUtils.isEmpty(instance.permissions))
			throw new NullPointerException("You must setPermissions() on TedPermission");

		// Below API 23 permissions are granted at install, so nothing is asked.
		if (Build.VERSION.SDK_INT < 23) {
			instance.listener.onPermissionGranted(handler);
		} else {
			instance.checkPermissions(handler);
		}
	}
}
