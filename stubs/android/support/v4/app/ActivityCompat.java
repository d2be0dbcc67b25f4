/*
 * Stand-in for the support library's ActivityCompat: the runtime-permission calls, handed on to
 * the framework Activity (the app's minimum API level, 23, has them).
 */
package android.support.v4.app;

import android.app.Activity;

public final class ActivityCompat {

    private ActivityCompat() {
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
