// Stand-in for androidx.core.app.ActivityCompat (androidx.core is not on Maven Central):
// only the member this app calls, written for this project.
package androidx.core.app;

import android.app.Activity;

public final class ActivityCompat {
    private ActivityCompat() {
    }

    /** Asks the platform for the permissions; the answer comes to onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Calls Activity.requestPermissions directly, unlike androidx, which below API 23 answers
        // through the callback itself.
        activity.requestPermissions(permissions, requestCode);
    }
}
