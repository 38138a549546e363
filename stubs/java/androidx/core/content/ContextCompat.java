// Stand-in for androidx.core.content.ContextCompat (androidx.core is not on Maven Central):
// only the member this app calls, written for this project.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public final class ContextCompat {
    private ContextCompat() {
    }

    /** PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int checkSelfPermission(Context context, String permission) {
        // No special case for the notification permission below API 33, unlike androidx.core,
        // which reports it there from whether notifications are enabled.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
