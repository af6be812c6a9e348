/*
 * Reads the request from its intent extras, finds the permissions not yet granted and leads the
 * user through an optional rationale dialog, the system request, an optional deny dialog and an
 * optional visit to the app's settings. Each route ends in permissionGranted or permissionDenied,
 * which post a single event on TedBusProvider's bus and close the screen. Returning from settings
 * rechecks with fromSetting true, so a permission still missing then ends the flow as denied.
 */
package com.gun0912.tedpermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.gun0912.tedpermission.busevent.TedBusProvider;
import com.gun0912.tedpermission.busevent.TedPermissionEvent;
import com.gun0912.tedpermission.util.Dlog;

import java.util.ArrayList;

/**
 * The transparent screen that asks for the runtime permissions of TedInstance's intent and posts the
 * answer as a TedPermissionEvent: granted when none is left denied, else the denied ones.
 */
public class TedPermissionActivity extends Activity {
	public static final int REQ_CODE_PERMISSION_REQUEST = 10;
	/**
	 * onActivityResult acts only on this code and hands any other result to the superclass.
	 */
	public static final int REQ_CODE_REQUEST_SETTING = 20;

	String[] permissions;
	String rationaleMessage;
	String denyMessage;
	String packageName;
	boolean hasSettingButton;
	String deniedCloseButtonText;
	String rationaleConfirmText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		permissions = intent.getStringArrayExtra("permissions");
		rationaleMessage = intent.getStringExtra("rationale_message");
		denyMessage = intent.getStringExtra("deny_message");
		packageName = intent.getStringExtra("package_name");
		// Defaults to true, so the deny dialog offers settings unless the extra turns it off.
		hasSettingButton = intent.getBooleanExtra("setting_button", true);
		deniedCloseButtonText = intent.getStringExtra("denied_dialog_close_text");
		rationaleConfirmText = intent.getStringExtra("rationale_confirm_text");
		checkPermissions(false);
	}

	private ArrayList<String> deniedPermissions() {
		ArrayList<String> denied = new ArrayList<>();
		for (String permission : permissions) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				denied.add(permission);
			}
		}
		return denied;
	}

	/** fromSetting: back from the app's settings, where the user may have granted them. */
	private void checkPermissions(boolean fromSetting) {
		final ArrayList<String> denied = deniedPermissions();
		// Only the missing permissions go on; e.g. asking for CAMERA and RECORD_AUDIO with CAMERA
		// already granted requests RECORD_AUDIO alone, and with both granted the grant is posted
		// at once.
		if (denied.isEmpty()) {
			permissionGranted();
		} else if (fromSetting) {
			permissionDenied(denied);
		} else if (!TextUtils.isEmpty(rationaleMessage)) {
			// The dialog can't be cancelled, so its one button is the way on, and it requests the
			// permissions found missing above.
			new AlertDialog.Builder(this).setMessage(rationaleMessage).setCancelable(false)
					.setNegativeButton(rationaleConfirmText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestPermissions(denied.toArray(new String[0]), REQ_CODE_PERMISSION_REQUEST);
						}
					}).show();
		} else {
			requestPermissions(denied.toArray(new String[0]), REQ_CODE_PERMISSION_REQUEST);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		ArrayList<String> denied = new ArrayList<>();
		for (int i = 0; i < permissions.length; i++) {
			// grantResults[i] answers permissions[i].
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				denied.add(permissions[i]);
			}
		}
		if (denied.isEmpty()) {
			permissionGranted();
		} else {
			showPermissionDenyDialog(denied);
		}
	}

	/** Without a deny message the denial is posted at once; else a dialog tells it, with a way to the settings. */
	private void showPermissionDenyDialog(final ArrayList<String> denied) {
		if (TextUtils.isEmpty(denyMessage)) {
			permissionDenied(denied);
			return;
		}
		// Not cancellable, so the user must pick close, which posts the denial, or settings.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(denyMessage).setCancelable(false)
				.setNegativeButton(deniedCloseButtonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						permissionDenied(denied);
					}
				});
		if (hasSettingButton) {
			builder.setPositiveButton(getString(R.string.tedpermission_setting), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
							Uri.parse("package:" + packageName));
					// Its return reaches onActivityResult under REQ_CODE_REQUEST_SETTING.
					startActivityForResult(intent, REQ_CODE_REQUEST_SETTING);
				}
			});
		}
		builder.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_CODE_REQUEST_SETTING) {
			// resultCode is ignored; the grants are read again from the system.
			checkPermissions(true);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void permissionGranted() {
		Dlog.d("granted");
		// A null denied list goes with a grant.
		TedBusProvider.getInstance().post(new TedPermissionEvent(true, null));
		finish();
		// Zero for both animations closes the screen with no transition.
		overridePendingTransition(0, 0);
	}

	private void permissionDenied(ArrayList<String> denied) {
		Dlog.d("denied " + denied);
		TedBusProvider.getInstance().post(new TedPermissionEvent(false, denied));
		finish();
		overridePendingTransition(0, 0);
	}
}
