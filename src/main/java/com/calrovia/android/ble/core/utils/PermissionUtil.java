/*
 * Reports whether the app both declares a permission in its manifest and currently holds it.
 */
package com.calrovia.android.ble.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;

public class PermissionUtil {
    public PermissionUtil() {
    }

    /**
     * Returns true only when a requested permission matches permissionName, ignoring case, and
     * PackageManager reports it as granted. Null arguments, an empty requested-permission list or
     * an unknown package name all give false.
     */
    public static boolean checkPermission(Context context, String permissionName) {
        try {
            if(context != null && context.getPackageManager() != null && context.getPackageName() != null && permissionName != null) {
                PackageManager pq = context.getPackageManager();
                PackageInfo pi = pq.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                String[] permissionList = pi.requestedPermissions;

                if (permissionList != null) {
                    for (String permission : permissionList) {
                        if(permissionName.equalsIgnoreCase(permission) && pq.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                            return true;
                        }
                    }
                }

                return false;
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(EventType.NOR, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            return false;
        }
    }
}
