package access;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import java.util.Set;

/** Which apps the user has granted notification access. */
public final class ListenerAccess {

    private ListenerAccess() {}

    /** Package names of the enabled notification listeners. */
    public static Set<String> enabledPackages(Context ctx) {
        return NotificationManagerCompat.getEnabledListenerPackages(ctx);
    }
}
