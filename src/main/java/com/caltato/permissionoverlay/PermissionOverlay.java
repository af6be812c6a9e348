/*
 * An invisible activity checks whether the app may draw over other apps, opens the system overlay
 * settings screen if not, and reports the outcome as a PermissionEvent on the bus. Its options
 * come from the launch intent, or from saved state after recreation, and onSaveInstanceState
 * writes them back under the same keys. onCreate runs checkPermissions(false), which may first
 * show a rationale dialog and then opens settings. The return lands in onActivityResult, which
 * calls checkPermissions(true); that either posts a grant or shows the deny dialog. The flow ends
 * in permissionGranted or permissionDenied, which post the event and close the activity without
 * animation.
 */
package com.caltato.permissionoverlay;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.caltato.permissionoverlay.busevent.BusProvider;
import com.caltato.permissionoverlay.busevent.PermissionEvent;
import com.caltato.permissionoverlay.busevent.WeakRefHandler;

import java.util.ArrayList;

/** 커스텀한 허가요청화면 */
public class PermissionOverlay extends Activity implements WeakRefHandler.IOnHandlerMessage {
    /**
     * These keys are shared by PermInstance's launch intent, the saved-state bundle and
     * setupFromSavedInstanceState; TedInstance writes the same strings as literals, so a key
     * change must be made in all of them.
     */
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_RATIONALE_MESSAGE = "rationale_message";
    public static final String EXTRA_DENY_MESSAGE = "deny_message";
    public static final String EXTRA_PACKAGE_NAME = "package_name";
    public static final String EXTRA_SETTING_BUTTON = "setting_button";
    public static final String EXTRA_DENIED_DIALOG_CLOSE_TEXT = "denied_dialog_close_text";
    public static final String EXTRA_RATIONALE_CONFIRM_TEXT = "rationale_confirm_text";
    public static final int REQ_CODE_PERMISSION_REQUEST = 10;
    /**
     * Both settings launches use this code, and onActivityResult only reacts to it.
     */
    public static final int REQ_CODE_REQUEST_SETTING = 20;


    /**
     * Only the overlay permission is tested in checkPermissions; this array is carried through
     * saved state but not read there.
     */
    String[] permissions; // 14) 유저 권한 배열
    String rationale_message;// 15) 권한 설명 메시지
    String denyMessage; // 16) 권한 거부 메시지
    String packageName; // 17) 패키지 이름
    boolean hasSettingButton; // 18) 세팅 버튼 여부
    String deniedCloseButtonText; // 19) 권한 거부 메세지 -> 닫기 버튼 문구
    String rationaleConfirmText; // 20) 권한 설명 메세지 -> 확인 버튼 문구
    final String TAG = "PermissionOverlay";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity sets no content view, and this flag lets touches pass through its window;
        // the dialogs are windows of their own and still take input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // This must run before checkPermissions, because the dialogs and the settings intent read
        // these fields.
        setupFromSavedInstanceState(savedInstanceState);
        // After a recreation this runs again with false, so the rationale dialog can appear a
        // second time.
        checkPermissions(false);
    }

    // 생성주기 관련 - 저장된 상태를 복구한다.
    private void setupFromSavedInstanceState(Bundle savedInstanceState) {
        // A non-null bundle means the activity is being recreated, and the saved values take
        // precedence over the original intent.
        if (savedInstanceState != null) {
            permissions = savedInstanceState.getStringArray(EXTRA_PERMISSIONS);
            rationale_message = savedInstanceState.getString(EXTRA_RATIONALE_MESSAGE);
            denyMessage = savedInstanceState.getString(EXTRA_DENY_MESSAGE);
            packageName = savedInstanceState.getString(EXTRA_PACKAGE_NAME);
            hasSettingButton = savedInstanceState.getBoolean(EXTRA_SETTING_BUTTON, true);
            rationaleConfirmText = savedInstanceState.getString(EXTRA_RATIONALE_CONFIRM_TEXT);
            deniedCloseButtonText = savedInstanceState.getString(EXTRA_DENIED_DIALOG_CLOSE_TEXT);
        } else {
            Intent intent = getIntent();
            permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS);
            rationale_message = intent.getStringExtra(EXTRA_RATIONALE_MESSAGE);
            denyMessage = intent.getStringExtra(EXTRA_DENY_MESSAGE);
            packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
            // The default of true matches the initial value of hasSettingBtn in PermInstance.
            hasSettingButton = intent.getBooleanExtra(EXTRA_SETTING_BUTTON, true);
            rationaleConfirmText = intent.getStringExtra(EXTRA_RATIONALE_CONFIRM_TEXT);
            deniedCloseButtonText = intent.getStringExtra(EXTRA_DENIED_DIALOG_CLOSE_TEXT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArray(EXTRA_PERMISSIONS, permissions);
        outState.putString(EXTRA_RATIONALE_MESSAGE, rationale_message);
        outState.putString(EXTRA_DENY_MESSAGE, denyMessage);
        outState.putString(EXTRA_PACKAGE_NAME, packageName);
        outState.putBoolean(EXTRA_SETTING_BUTTON, hasSettingButton);
        outState.putString(EXTRA_DENIED_DIALOG_CLOSE_TEXT, deniedCloseButtonText);
        outState.putString(EXTRA_RATIONALE_CONFIRM_TEXT, rationaleConfirmText);
        super.onSaveInstanceState(outState);
    }

    // 권한 요청에 성공 했을 경우
    private void permissionGranted() {
        // A grant carries a null list, so denied permissions are only read on the false path.
        BusProvider.getInstance().post(new PermissionEvent(true, null));
        myFinish();
    }

    // 권한 요청에 실패 했을 경우
    private void permissionDenied(ArrayList<String> deniedPermissionArrayList) {
        BusProvider.getInstance().post(new PermissionEvent(false, deniedPermissionArrayList));
        myFinish();
    }

    private void myFinish() {
        // On API 21 and later, finishAndRemoveTask also removes the task this activity runs in;
        // below that, only the activity closes.
        if (Build.VERSION.SDK_INT >= 21) {
            finishAndRemoveTask();
        } else {
            finish();
        }
        // Zero animations close the transparent screen with no visible transition.
        overridePendingTransition(0, 0);
    }

    // 1) 퍼미션을 체크한다.
    // ㄴ 1-1) 퍼미션이 있으면 -> permissionGranted()
    // ㄴ 1-2) 설정 화면에서 돌아왔는데 아직 없으면 -> showPermissionDenyDialog()
    // ㄴ 1-3) 그 외의 경우 -> 권한설명 다이알로그 또는 설정 화면 호출
    private void checkPermissions(boolean deniedBefore) {
        Log.d(TAG, "");

        // The list is rebuilt on every call and holds at most one entry, SYSTEM_ALERT_WINDOW.
        ArrayList<String> deniedPermissionList = new ArrayList<>();
        // Below API 23 the overlay permission is granted at install, so the list stays empty.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this)) {
            deniedPermissionList.add(Manifest.permission.SYSTEM_ALERT_WINDOW);
        }

        if (deniedPermissionList.isEmpty()) {
            permissionGranted(); // 1-1)
        } else {
            // Back from the settings screen without the permission: the denial is reported.
            if (deniedBefore) { // 1-2)
                showPermissionDenyDialog(deniedPermissionList);
            } else { // 1-3)
                // The rationale dialog is shown only when a message was supplied; with a null or
                // empty message, settings open at once.
                if (!TextUtils.isEmpty(rationale_message)) {
                    showRationaleDialog(deniedPermissionList); // 1-3 ) 권한설명 다이알로그 띄우기
                } else {
                    requestPermissions(deniedPermissionList);
                }
            }
        }
    }

    // 3) 오버레이 권한 설정 화면을 실행한다.
    public void requestPermissions(ArrayList<String> deniedPermissionList) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + packageName)); // 이 앱만 특정해서 오버레이 설정을 가능하게 함
        // The result returns to onActivityResult under REQ_CODE_REQUEST_SETTING, where the
        // permission is checked again.
        startActivityForResult(intent,REQ_CODE_REQUEST_SETTING);
        Log.d(TAG, "--- requestPermissions PackageName: " + packageName);
    }


    // 2) 권한설명 다이알로그를 실행한다.
    private void showRationaleDialog(final ArrayList<String> deniedPermissionList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by back or an outside tap, so its single button, labelled
        // with the confirm text, is the only way on to settings.
        builder.setMessage(rationale_message)
                .setCancelable(false)
                .setNegativeButton(rationaleConfirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(deniedPermissionList);
                    }
                }).show();
    }

    // 4) 권한 거부 다이알로그를 실행한다.
    public void showPermissionDenyDialog(final ArrayList<String> deniedPermissionArrayList) {

        // With no deny message, the denial is posted and the activity closes without showing any
        // dialog.
        if (TextUtils.isEmpty(denyMessage)) {
            permissionDenied(deniedPermissionArrayList);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(denyMessage)
                .setCancelable(false)
                .setNegativeButton(deniedCloseButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionDenied(deniedPermissionArrayList);
                    }
                });

        // The settings button leads back to the settings screen; on return, checkPermissions(true)
        // runs again, so this dialog can repeat until the permission is granted or the user closes
        // it.
        if (hasSettingButton) {
            builder.setPositiveButton(getString(R.string.permission_setting),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                                        .setData(Uri.parse("package:" + packageName));
                                startActivityForResult(intent, REQ_CODE_REQUEST_SETTING);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                                Log.e(TAG, e.toString());
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                startActivityForResult(intent , REQ_CODE_REQUEST_SETTING);
                            }
                        }
                    });
        }
        builder.show();
    }


    // 설정 화면에서 돌아오면 권한을 다시 확인한다.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are ignored, because the actual permission state is what decides the
        // outcome.
        switch (requestCode) {
            case REQ_CODE_REQUEST_SETTING:
                // true marks a return from settings; checkPermissions reports a permission still
                // missing as denied.
                checkPermissions(true);
                break;

            default:
                // Other request codes fall through to the default Activity handling.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    @Override
    public void handleMessage(Message msg) {

    }
}
