/*
 * Runs CameraViewerActivity's permission flow for audio recording and external storage read and
 * write as one group under request code 0. permissionSucceedWithPermissionCheck calls
 * permissionSucceed if all three are held. Otherwise it either shows the activity's rationale with
 * a request object or asks the system directly. onRequestPermissionsResult then routes the
 * system's answer back to the activity as succeed, ask-again or denied.
 */
package com.dorsavik.p2pclient;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class CameraViewerActivityPermissionsDispatcher {
  private static final int REQUEST_PERMISSIONSUCCEED = 0;

  private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[] {"android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private CameraViewerActivityPermissionsDispatcher() {
  }

  static void permissionSucceedWithPermissionCheck(@NonNull CameraViewerActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PERMISSIONSUCCEED)) {
      target.permissionSucceed();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
        target.permissionShowRationable(new CameraViewerActivityPermissionSucceedPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
      }
    }
  }

  static void onRequestPermissionsResult(@NonNull CameraViewerActivity target, int requestCode,
                                         int[] grantResults) {
    switch (requestCode) {
      case REQUEST_PERMISSIONSUCCEED:
        // verifyPermissions needs every result to be granted, so a single refusal fails the whole
        // group.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.permissionSucceed();
        } else {
          // After a refusal, having no rationale to show means the user chose not to be asked
          // again, so permissionAskAgain is called instead of permissionDenied.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
            target.permissionAskAgain();
          } else {
            target.permissionDenied();
          }
        }
        break;
      default:
        break;
    }
  }

  private static final class CameraViewerActivityPermissionSucceedPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so that a pending rationale does not keep the activity alive; proceed and cancel
     * do nothing once it has been collected.
     */
    private final WeakReference<CameraViewerActivity> weakTarget;

    private CameraViewerActivityPermissionSucceedPermissionRequest(@NonNull CameraViewerActivity target) {
      this.weakTarget = new WeakReference<CameraViewerActivity>(target);
    }

    @Override
    public void proceed() {
      CameraViewerActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
    }

    @Override
    public void cancel() {
      CameraViewerActivity target = weakTarget.get();
      if (target == null) return;
      target.permissionDenied();
    }
  }
}
