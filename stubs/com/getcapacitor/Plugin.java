// Stand-in for Capacitor's Android runtime (com.getcapacitor), which no registry here serves built.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The base of every plugin; BridgeActivity creates it, hands it the activity and loads it. */
public class Plugin {

    BridgeActivity bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private final Map<String, JSObject> retained = new HashMap<>();

    public Context getContext() {
        return bridge;
    }

    /** Called once the plugin is registered. */
    public void load() {
    }

    /** Starts the intent; its result goes to this plugin's @ActivityCallback method of that name. */
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startForResult(this, call, intent, callbackName);
    }

    /** Resolves every listener of the event; with none, a retained event waits for the first. */
    public void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<PluginCall> calls = listeners.get(eventName);
        if (calls == null) {
            // A second retained event here replaces the first; Capacitor keeps a list per event
            // and gives every retained one to the first listener.
            if (retainUntilConsumed) retained.put(eventName, data);
            return;
        }
        for (PluginCall c : calls) c.resolve(data);
    }

    /** The web layer's listener for the event named by "eventName". */
    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName", "");
        listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(call);
        JSObject data = retained.remove(eventName);
        if (data != null) call.resolve(data);
    }
}
