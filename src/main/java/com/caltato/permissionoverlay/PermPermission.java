package com.caltato.permissionoverlay;

import android.content.Context;
import android.os.Build;
import android.support.annotation.StringRes;
import android.util.Log;

import com.caltato.permissionoverlay.busevent.ObjectUtils;

/**
 * Fluent builder whose setters all write into the static instance, so constructing a new
 * PermPermission replaces the target of every earlier builder.
 */
public class PermPermission {
    final String TAG = "PermPermission";
    public static PermInstance instance;
    public static Context mContext;

    public PermPermission(Context context) {
        instance = new PermInstance(context);
    }

    /* 1) 컨텍스트 */
    public PermPermission setContext(Context context) {
        // The int overloads and checkPermissions use this context from now on; the default button
        // texts were already resolved from the constructor's context.
        instance.mContext = context;
        return this;
    }

    /* 2) 유저 권한 리스너 */
    public PermPermission setPermissionListener(HecPermissionListener listener) {
        instance.listener = listener;
        return this;
    }

    /* 3) 권한 배열 */
    public PermPermission setPermissions(String... permissions) {
        instance.permissions = permissions;
        return this;
    }

    /* 4) 권한 설명 메시지 */
    public PermPermission setRationaleMessage(String message) {
        instance.rationaleMessage = message;
        return this;
    }

    /* 4) 권한 설명 메시지 */
    public PermPermission setRationaleMessage(@StringRes int messageResId) {
        // Zero and negative ids are rejected before getString is reached.
        if (messageResId <= 0) throw new IllegalArgumentException("Invalid value for RationaleMessage");
        instance.rationaleMessage = instance.mContext.getString(messageResId);
        return this;
    }

    /* 5) 유저 권한 거부 메시지 */
    public PermPermission setDeniedMessage(String message) {
        instance.denyMessage = message;
        return this;
    }

    /* 5) 유저 권한 거부 메시지 */
    public PermPermission setDeniedMessage(@StringRes int messageResId) {
        if (messageResId <= 0) throw new IllegalArgumentException("Invalid value for DeniedMessage");
        instance.denyMessage = instance.mContext.getString(messageResId);
        return this;
    }

    /* 6) 유저 권한 거부 -> 세팅창 이동 버튼 여부 */
    public PermPermission setGotoSettingButton(boolean hasSettingButton) {
        instance.hasSettingBtn = hasSettingButton;
        return this;
    }

    /* 8) 권한 설명 메세지 -> 확인 버튼 문구 */
    public PermPermission setRationaleConfirmText(String text) {
        instance.rationaleConfirmText = text;
        return this;
    }

    /* 8) 권한 설명 메세지 -> 확인 버튼 문구 */
    public PermPermission setRationaleConfirmText(@StringRes int textResId) {
        if (textResId <= 0) throw new IllegalArgumentException("Invalid value for RationaleConfirmText");
        instance.rationaleConfirmText = instance.mContext.getString(textResId);
        return this;
    }

    /* 7) 권한 거부 메세지 -> 닫기 버튼 문구 */
    public PermPermission setDeniedCloseButtonText(String text) {
        instance.deniedCloseButtonText = text;
        return this;
    }

    /* 7) 권한 거부 메세지 -> 닫기 버튼 문구 */
    public PermPermission setDeniedCloseButtonText(@StringRes int textResId) {
        if (textResId <= 0)
            throw new IllegalArgumentException("Invalid value for DeniedCloseButtonText");
        instance.deniedCloseButtonText = instance.mContext.getString(textResId);
        return this;
    }

    /* 9) Null체크 후 권한 확인 시작 */
    public void check() {
        // Both checks throw before any screen starts, so onPermissionResult never runs without a
        // listener.
        if (instance.listener == null)
            throw new NullPointerException("You must setPermissionListener() on Permission");

        if (ObjectUtils.isEmpty(instance.permissions))
            throw new NullPointerException("You must setPermissions() on Permission");

        // 마쉬멜로 미만 버전의 경우 - 무조건 허용된다
        // 마쉬멜로 이상 버전의 경우 - checkPermissions() 실행
        if (Build.VERSION.SDK_INT < 23) {
            Log.d(TAG, "preMarshmallow");
            instance.listener.onPermissionGranted();
        } else {
            Log.d(TAG, "Marshmallow");
            instance.checkPermissions();
        }
    }
}
