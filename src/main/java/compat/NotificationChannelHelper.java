package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The two notification channels (API 26+): "owo_live" for instant money alerts and
 * "owo_shield" for fake credit alert warnings.
 */
public final class NotificationChannelHelper {

    private NotificationChannelHelper() {}

    /** InstantAlert.CHANNEL */
    private static final String LIVE = "owo_live";
    /** OwoNotificationListener.SHIELD_CHANNEL */
    private static final String SHIELD = "owo_shield";

    // ---- money alerts ----

    public static NotificationChannel getChannel(NotificationManager nm) {
        return nm.getNotificationChannel(LIVE);
    }

    public static NotificationChannel newChannel() {
        return new NotificationChannel(LIVE, "Money alerts", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void prepareChannel(NotificationChannel ch) {
        ch.setDescription("What you just spent or received, and what is left for today.");
    }

    /** Amounts stay off the lock screen; the alert's public version shows there instead. */
    public static void configureChannel(NotificationChannel ch) {
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    }

    public static Notification.Builder newBuilder(Context ctx) {
        return new Notification.Builder(ctx, LIVE);
    }

    // ---- fake-alert warnings ----

    public static NotificationChannel getShieldChannel(NotificationManager nm) {
        return nm.getNotificationChannel(SHIELD);
    }

    /** Nothing needs setting up before the warning channel is made. */
    public static void beginShieldChannel() {
    }

    public static NotificationChannel newShieldChannel() {
        return new NotificationChannel(SHIELD, "Fake alert warnings", NotificationManager.IMPORTANCE_HIGH);
    }

    /** A warning shows in full on the lock screen, so it is seen before goods are released. */
    public static void configureShieldChannel(NotificationChannel ch) {
        ch.setDescription("Warns when a credit alert looks fake.");
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static Notification.Builder newShieldBuilder(Context ctx) {
        return new Notification.Builder(ctx, SHIELD);
    }
}
