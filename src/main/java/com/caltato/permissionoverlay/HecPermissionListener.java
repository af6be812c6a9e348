/*
 * Callback pair receiving the outcome that PermInstance relays from the bus.
 */
package com.caltato.permissionoverlay;

import java.util.ArrayList;

public interface HecPermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissionArrayList);

}
