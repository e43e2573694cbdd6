/*
 * Asks for a set of runtime permissions on behalf of another activity and finishes with
 * PERMISSIONS_GRANTED or PERMISSIONS_DENIED as its result code. startForResult packs the
 * permission names into the intent. onCreate grants at once when the list is empty or no
 * permission is denied, and otherwise requests them on API 23 and later.
 * onRequestPermissionsResult turns the answers into a result code.
 */
package com.eltario.teamcall.ui.base.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

/**
 * 申请权限的透明页面：全部允许时返回17，否则返回34
 */
public class PermissionsActivity extends Activity {
    /**
     * Both codes differ from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell them
     * apart from a plain back press.
     */
    public static final int PERMISSIONS_GRANTED = 17;
    public static final int PERMISSIONS_DENIED = 34;

    private static final String EXTRA_PERMISSIONS = "com.eltario.teamcall.permissions.extra";
    private static final int PERMISSION_REQUEST_CODE = 0;

    public static void startForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when the activity is recreated, e.g. after a rotation while the system dialog is
        // up, so the request is not sent twice.
        if (savedInstanceState == null) {
            String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
            if (permissions == null || permissions.length == 0) {
                finishWith(PERMISSIONS_GRANTED);
            } else if (!new PermissionChecker(this).isAnyDenied(permissions)) {
                finishWith(PERMISSIONS_GRANTED);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissions, PERMISSION_REQUEST_CODE);
            } else {
                // Below API 23 permissions cannot be requested at runtime, so a denied one is
                // reported as denied.
                finishWith(PERMISSIONS_DENIED);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Starts as false for an empty result, which the platform gives when the request is
            // interrupted, so that case counts as denied.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            finishWith(granted ? PERMISSIONS_GRANTED : PERMISSIONS_DENIED);
        }
    }

    private void finishWith(int resultCode) {
        setResult(resultCode);
        finish();
    }
}
