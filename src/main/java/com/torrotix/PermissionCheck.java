/*
 * Requests phone-state, account and external-storage permissions at runtime through TedPermission
 * as soon as an instance is constructed, but only on API 23 and above. A grant is ignored, while a
 * denial shows a toast naming the denied permissions.
 */
package com.torrotix;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.torrotix.widget.CustomToast;

import java.util.ArrayList;

public class PermissionCheck{

    Activity activity;
    CustomToast toast;
    final String[] deniedMessage = {
            "전화기 상태를 알 수 없는 경우 일부 기능이 제한될 수 있습니다.",
            "외부저장장치 사용에 대한 권한이 없으면 앱이 정상적으로 동작하지 않을 수 있습니다.",
            "GPS가 꺼져있을 경우 위치값을 기반으로 하는 기능에 장애가 발생할 수 있습니다.",
            "3G/LTE를 통한 위치정보 수집을 거부하셨습니다. GPS가 꺼져있을 경우 위치값을 기반으로 하는 기능에 장애가 발생할 수 있습니다.",
            "푸시메시지를 수신하지 않을 경우 미션등 일부 캠페인 수행이 불가능해집니다."};

    public PermissionCheck(Activity activity) {
        super();
        this.activity = activity;
        // The toast is created before the request so that the denial callback has a toast to show.
        toast = new CustomToast(this.activity);
        // Runtime permission prompts exist from API 23 on, so older versions request nothing.
        if(Build.VERSION.SDK_INT>=23) {
            new TedPermission(this.activity)
                    .setPermissionListener(permissionlistener)
                    .setDeniedMessage("퍼미션 승인을 거부할 경우 일부 서비스에 장애가 발생할 수 있습니다.")
                    .setPermissions(android.Manifest.permission.READ_PHONE_STATE,Manifest.permission.GET_ACCOUNTS,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .check(null);
        }
    }

    /**
     * Field initializers run right after super() and before the constructor body, so this listener
     * is already set when the request passes it in.
     */
    PermissionListener permissionlistener = new PermissionListener() {
        @Override public void onPermissionGranted(Handler handler) {
        }

        @Override public void onPermissionDenied( ArrayList<String> deniedPermissions) {
            toast.showToast("Permission Denied\n" + deniedPermissions.toString());
        }
    };
}
