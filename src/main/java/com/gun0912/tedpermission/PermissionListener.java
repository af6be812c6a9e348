/*
 * Callback pair for a request result; the granted callback also receives the handler passed to
 * TedInstance.checkPermissions.
 */
package com.gun0912.tedpermission;

import android.os.Handler;

import java.util.ArrayList;

public interface PermissionListener {
    public void onPermissionGranted(Handler completeHandler);

    public void onPermissionDenied(ArrayList<String> deniedPermissionArrayList);

}
