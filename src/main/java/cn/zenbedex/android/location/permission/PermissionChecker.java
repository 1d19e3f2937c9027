/*
 * Answers whether one named permission is granted to the calling process, by asking the given
 * Context with this process's pid and uid.
 */
package cn.zenbedex.android.location.permission;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 权限检查工具类
 */
public class PermissionChecker {

    /**
     * True when the permission is granted to this process and uid, as the context reports it.
     */
    public static boolean isGranted(Context context, String permission) {
        // Any answer other than PERMISSION_GRANTED, such as PERMISSION_DENIED, yields false.
        return context.checkPermission(permission, android.os.Process.myPid(),
                android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
