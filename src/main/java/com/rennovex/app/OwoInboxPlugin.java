package com.rennovex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * JS side: pull the rows buffered by the notification listener, and open the
 * notification access settings.
 */
@CapacitorPlugin(name = "OwoInbox")
public class OwoInboxPlugin extends Plugin {

    @PluginMethod
    public void status(PluginCall call) {
        // Access counts as on only when this package is listed among the enabled listeners.
        boolean enabled = NotificationManagerCompat.getEnabledListenerPackages(getContext())
                .contains(getContext().getPackageName());
        JSObject r = new JSObject();
        r.put("enabled", enabled);
        call.resolve(r);
    }

    /** Return and clear everything the listener has buffered. */
    @PluginMethod
    public void drain(PluginCall call) {
        try {
            String json;
            // This must be the same monitor the listener holds while it appends items.
            synchronized (OwoNotificationListener.class) {
                SharedPreferences sp = getContext().getSharedPreferences(OwoNotificationListener.PREFS, Context.MODE_PRIVATE);
                json = sp.getString(OwoNotificationListener.KEY, "[]");
                // Read and clear under the listener's lock so the same items
                // are never returned twice.
                sp.edit().remove(OwoNotificationListener.KEY).commit();
            }
            JSObject r = new JSObject();
            // Stored text that is not valid JSON array text ends in the reject below.
            r.put("items", new JSArray(json));
            call.resolve(r);
        } catch (Exception e) {
            call.reject("drain_failed");
        }
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        // Required because the plugin's context may not be an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }
}
