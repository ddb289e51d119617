/*
 * Stand-in for androidx.core.app.ActivityCompat, which the registries here do not serve (androidx
 * ships only as AARs). It holds the one member the app calls and asks the framework directly.
 */
package androidx.core.app;

import android.content.Context;
import android.os.Process;

public class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
