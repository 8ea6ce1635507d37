// Stand-in for Capacitor's Android runtime (com.getcapacitor), which no registry here serves built.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The activity that hosts the web layer and passes its calls to the registered plugins. */
public class BridgeActivity extends Activity {

    private record Pending(Plugin plugin, PluginCall call, String callbackName) {}

    private final List<Class<? extends Plugin>> registered = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<Integer, Pending> pending = new HashMap<>();
    private int nextRequestCode = 1000;

    /** Called before super.onCreate, as with Capacitor. */
    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        registered.add(pluginClass);
    }

    /**
     * This only builds and loads the registered plugins; Capacitor's BridgeActivity also creates
     * the Bridge and the WebView that loads the web app, which this stub lacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> c : registered) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.bridge = this;
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
                p.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A call from the web layer: a plugin's name, one of its @PluginMethod methods and the data. */
    public PluginCall call(String pluginName, String methodName, JSObject data) {
        // Capacitor's BridgeActivity has no such method; there, calls arrive from the WebView's
        // JavaScript through the Bridge.
        PluginCall call = new PluginCall(data);
        Plugin p = plugins.get(pluginName);
        try {
            Method m = p == null ? null : p.getClass().getMethod(methodName, PluginCall.class);
            if (m == null || !m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            m.invoke(p, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            call.reject(pluginName + "." + methodName + " is not implemented");
        }
        return call;
    }

    void startForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        int code = nextRequestCode++;
        startActivityForResult(intent, code);
        pending.put(code, new Pending(plugin, call, callbackName));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Pending p = pending.remove(requestCode);
        if (p == null) return;
        try {
            Method m = p.plugin().getClass().getDeclaredMethod(p.callbackName(), PluginCall.class, ActivityResult.class);
            if (!m.isAnnotationPresent(ActivityCallback.class)) throw new NoSuchMethodException(p.callbackName());
            m.setAccessible(true);
            m.invoke(p.plugin(), p.call(), new ActivityResult(resultCode, data));
        } catch (ReflectiveOperationException e) {
            p.call().reject(String.valueOf(e));
        }
    }
}
