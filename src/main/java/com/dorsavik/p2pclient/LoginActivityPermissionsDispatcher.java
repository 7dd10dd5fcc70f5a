/*
 * Decides how to obtain the six permissions LoginActivity needs and routes the outcome back to it.
 * permissionSucceedWithPermissionCheck calls permissionSucceed when all six are held. If the
 * system says a rationale applies, it hands a PermissionRequest to permissionShowRationable;
 * otherwise it asks the system with request code 1. onRequestPermissionsResult maps the answer for
 * that code to the success, never-ask-again or denied method.
 */
package com.dorsavik.p2pclient;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LoginActivityPermissionsDispatcher {

    // 标记请求状态
    private static final int REQUEST_PERMISSIONSUCCEED = 1;

    /**
     * Has no instances; only the static methods are used.
     */
    private LoginActivityPermissionsDispatcher() {
    }

    /**
     * Matches the six permissions named in LoginActivity's annotations.
     */
    private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[]{"android.permission.RECORD_AUDIO", "android.permission.INTERNET", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_WIFI_STATE", "android.permission.CAMERA"};


    static void permissionSucceedWithPermissionCheck(@NonNull LoginActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PERMISSIONSUCCEED)) {
            target.permissionSucceed();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
            target.permissionShowRationable(new LoginActivityPermissionSucceedPermissionRequest(target));
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
        }
    }

    static void onRequestPermissionsResult(@NonNull LoginActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONSUCCEED:
                // verifyPermissions is true only when every result is granted. If a denial comes
                // with no rationale offered, the user has chosen never to be asked again.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.permissionSucceed();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
                    target.permissionAskAgain();
                } else {
                    target.permissionDenied();
                }
                break;
            default:
                break;
        }
    }

    // 允许 申请
    private static final class LoginActivityPermissionSucceedPermissionRequest implements PermissionRequest {

        /**
         * A weak reference, so a pending request does not keep the activity alive. proceed and
         * cancel do nothing once the activity is gone.
         */
        private final WeakReference<LoginActivity> weakTarget;

        private LoginActivityPermissionSucceedPermissionRequest(@NonNull LoginActivity target) {
            this.weakTarget = new WeakReference<LoginActivity>(target);
        }

        @Override
        public void proceed() {
            LoginActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, LoginActivityPermissionsDispatcher.PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
        }

        @Override
        public void cancel() {
            LoginActivity target = weakTarget.get();
            if (target == null) return;
            target.permissionDenied();
        }
    }
}
