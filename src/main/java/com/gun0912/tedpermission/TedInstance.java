/*
 * Holds the options for one permission request, launches TedPermissionActivity with them as intent
 * extras, and relays the result posted on TedBusProvider to the listener. The constructor
 * registers on the bus at once, and onPermissionResult unregisters after the first event, so each
 * instance serves a single request. The handler given to checkPermissions is stored and handed to
 * onPermissionGranted.
 */
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.gun0912.tedpermission.busevent.TedBusProvider;
import com.gun0912.tedpermission.busevent.TedPermissionEvent;
import com.gun0912.tedpermission.util.Dlog;
import com.squareup.otto.Subscribe;

public class TedInstance {
    Context context;
    public PermissionListener listener;
    public String[] permissions;
    public String rationaleMessage;
    public String denyMessage;
    public String deniedCloseButtonText;
    public String rationaleConfirmText;
    public boolean hasSettingBtn = true;
    public Handler handler;

    public TedInstance(Context context) {
        this.context = context;
        // Registration happens at construction rather than at launch, so any TedPermissionEvent
        // posted while this instance exists reaches it, even before checkPermissions.
        TedBusProvider.getInstance().register(this);
        this.deniedCloseButtonText = context.getString(R.string.tedpermission_close);
        this.rationaleConfirmText = context.getString(R.string.tedpermission_confirm);
    }

    public void checkPermissions(Handler handler) {
        Intent intent = new Intent(context, TedPermissionActivity.class);
        // These key strings equal the EXTRA_ constants of PermissionOverlay.
        intent.putExtra("permissions", permissions);
        intent.putExtra("rationale_message", rationaleMessage);
        intent.putExtra("deny_message", denyMessage);
        intent.putExtra("package_name", context.getPackageName());
        intent.putExtra("setting_button", hasSettingBtn);
        intent.putExtra("denied_dialog_close_text", deniedCloseButtonText);
        intent.putExtra("rationale_confirm_text", rationaleConfirmText);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // The result arrives later through the bus, so the handler is in place by the time
        // onPermissionResult reads it.
        this.handler = handler;
    }

    @Subscribe
    public void onPermissionResult(TedPermissionEvent permissionEvent) {
        Dlog.d("** onPermissionResult **");

        if (permissionEvent.hasPermission()) {
            listener.onPermissionGranted(handler);
        } else {
            listener.onPermissionDenied(permissionEvent.getDeniedPermissions());
        }
        // After one result the instance stops receiving events; a later request needs a new
        // TedInstance.
        TedBusProvider.getInstance().unregister(this);

    }
}
