/*
 * Reports whether any of a set of runtime permissions is currently denied, checking each one
 * against the application context through the support library's ContextCompat.
 */
package com.eltario.teamcall.ui.base.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * 权限检查
 */

public class PermissionChecker {

	private final Context appContext;

	public PermissionChecker(Context context) {
		// Only the application context is kept, not the context that was passed in.
		appContext = context.getApplicationContext();
	}

	/**
	 * 是否有一个权限不足
	 * @param permissions String
	 * @return boolean
	 */
	public boolean isAnyDenied(String... permissions) {
		// The loop stops at the first denied permission; with no permissions passed, the result
		// stays false.
		boolean denied = false;
		for (String permission : permissions) {
			if (isDenied(permission)) {
				denied = true;
				break;
			}
		}
		return denied;
	}

	/**
	 * 是否权限不足
	 * @param permission String
	 * @return boolean
	 */
	private boolean isDenied(String permission) {
		return ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_DENIED;
	}

}
