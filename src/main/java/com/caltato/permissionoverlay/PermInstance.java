package com.caltato.permissionoverlay;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.caltato.permissionoverlay.busevent.BusProvider;
import com.caltato.permissionoverlay.busevent.PermissionEvent;
import com.squareup.otto.Subscribe;

/** 퍼미션 동작 흐름의 시작을 담당한다. */
public class PermInstance {
    /*
     * 1) 유저 컨텍스트 + 이벤트 버스 등록
     */
    Context mContext;

    /*
     * 2) 유저 권한 리스너
     */
    public HecPermissionListener listener;

    /*
     * 3) 유저 권한 배열
     */
    public String[] permissions;

    /*
     * 4) 유저 권한 설명 메시지
     */
    public String rationaleMessage;

    /*
     * 5) 유저 권한 거부 메시지
     */
    public String denyMessage;

    /*
     * 6) 유저 권한 거부 -> 세팅창 이동 버튼 여부
     */
    public boolean hasSettingBtn = true;

    /*
     * 7) 권한 거부 메세지 -> 닫기 버튼 문구
     */
    public String deniedCloseButtonText;

    /*
     * 8) 권한 설명 메세지 -> 확인 버튼 문구
     */
    public String rationaleConfirmText;

    /*
     * 9) 로그태그
     */
    final String TAG = "OverlayInstance";


    public PermInstance(Context context) {
        mContext = context;

        // Default button texts are resolved here from the constructor's context; setters can
        // replace them later.
        deniedCloseButtonText = mContext.getString(R.string.permission_close);
        rationaleConfirmText = mContext.getString(R.string.permission_confirm);
    }

    // checkPermissions() : 모든 유저 입력값을 갖고 PermissionOverlay를 실행시킨다.
    public void checkPermissions() {
        // Registers on the bus only when the overlay starts; onPermissionResult unregisters after
        // one result, so each check needs a new instance.
        BusProvider.getInstance().register(this);
        Intent intent = new Intent(mContext, PermissionOverlay.class);
        intent.putExtra(PermissionOverlay.EXTRA_PERMISSIONS, permissions);
        intent.putExtra(PermissionOverlay.EXTRA_RATIONALE_MESSAGE, rationaleMessage);
        intent.putExtra(PermissionOverlay.EXTRA_DENY_MESSAGE, denyMessage);
        intent.putExtra(PermissionOverlay.EXTRA_PACKAGE_NAME, mContext.getPackageName());
        intent.putExtra(PermissionOverlay.EXTRA_SETTING_BUTTON, hasSettingBtn);
        intent.putExtra(PermissionOverlay.EXTRA_DENIED_DIALOG_CLOSE_TEXT, deniedCloseButtonText);
        intent.putExtra(PermissionOverlay.EXTRA_RATIONALE_CONFIRM_TEXT, rationaleConfirmText);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK lets a non-Activity context start the overlay; CLEAR_TASK, which only works
        // together with it, clears any existing task for the overlay first.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
    }

    // 이벤트버스로 전달된 onPermissionResult()의 결과를 처리한다.
    @Subscribe
    public void onPermissionResult(PermissionEvent permissionEvent) {
        Log.d(TAG, "");

        // 각 결과에 따라 정해진 처리전달
        if (permissionEvent.hasPermission()) {
            // PermPermission.check refuses to start without a listener, so this call has a target
            // when the flow goes through check.
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied(permissionEvent.getDeniedPermissions());
        }
        // 이벤트 버스 등록 해제
        BusProvider.getInstance().unregister(this);

    }
}
