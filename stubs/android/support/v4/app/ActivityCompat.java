/*
 * Stand-in for the support library's ActivityCompat: the runtime-permission calls, handed on to
 * the framework Activity (Android M on). Before M permissions are granted at install time.
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

public final class ActivityCompat {

    private ActivityCompat() {
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }

    /**
     * From M on the framework asks the user. Before M nothing can be asked, so the activity's
     * onRequestPermissionsResult gets the install-time state, posted like a real answer.
     */
    public static void requestPermissions(final Activity activity, final String[] permissions,
                                          final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int[] grantResults = new int[permissions.length];
                for (int i = 0; i < permissions.length; i++) {
                    grantResults[i] = activity.checkPermission(permissions[i], Process.myPid(),
                            Process.myUid());
                }
                activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        });
    }
}
