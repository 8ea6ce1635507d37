package com.rennovex.app;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "OwoWidget")
public class OwoWidgetPlugin extends Plugin {

    private static String clip(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    @PluginMethod
    public void update(PluginCall call) {
        Context c = getContext();
        // Only the figure, a subtitle, a label and the "over" flag reach
        // the widget; each text is clipped to a fixed length.
        String left = clip(call.getString("left", ""), 24);
        String sub = clip(call.getString("sub", ""), 60);
        String label = clip(call.getString("label", "Left to spend today"), 30);
        // Writes to the provider's PREFS file so views() reads these same keys. apply updates the
        // in-memory copy at once, so refresh sees the new values.
        c.getSharedPreferences(OwoWidgetProvider.PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("left", left)
            .putString("sub", sub)
            .putString("label", label)
            .putBoolean("over", Boolean.TRUE.equals(call.getBoolean("over", false)))
            .apply();
        OwoWidgetProvider.refresh(c);
        call.resolve();
    }

    /** Full snapshot JSON for the launcher tile, kept in plain shared
     *  preferences; anything over 60,000 characters is rejected. */
    @PluginMethod
    public void snapshot(PluginCall call) {
        String data = call.getString("data", "");
        // The limit counts characters, not bytes.
        if (data == null || data.length() > 60_000) {
            call.reject("too_big");
            return;
        }
        getContext()
            .getSharedPreferences(InstantAlert.SNAP, Context.MODE_PRIVATE)
            .edit()
            .putString("snap", data)
            .apply();
        call.resolve();
    }

    @PluginMethod
    public void clearSnapshot(PluginCall call) {
        getContext()
            .getSharedPreferences(InstantAlert.SNAP, Context.MODE_PRIVATE)
            .edit().clear().apply();
        // The live-tile cache is cleared alongside the snapshot.
        getContext()
            .getSharedPreferences(InstantAlert.LIVE, Context.MODE_PRIVATE)
            .edit().clear().apply();
        call.resolve();
    }

    /** Whether the build carries a google_app_id resource, i.e. was built
     *  with Google services configured. */
    @PluginMethod
    public void pushReady(PluginCall call) {
        // getIdentifier returns 0 when no such resource exists.
        int id = getContext().getResources().getIdentifier(
            "google_app_id", "string", getContext().getPackageName());
        JSObject r = new JSObject();
        r.put("ready", id != 0);
        call.resolve(r);
    }
}
