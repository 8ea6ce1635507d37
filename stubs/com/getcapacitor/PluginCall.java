// Stand-in for Capacitor's Android runtime (com.getcapacitor), which no registry here serves built.
package com.getcapacitor;

/** One call from the web layer: its data, and the outcome for whoever made it. */
public class PluginCall {

    private final JSObject data;
    private volatile JSObject result;
    private volatile String error;
    private volatile boolean done;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String key, String defaultValue) {
        Object v = data.opt(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object v = data.opt(key);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        // This only records the outcome; Capacitor's resolve sends it to the web layer, and a
        // later resolve here overwrites the earlier result.
        result = data;
        done = true;
    }

    public void reject(String msg) {
        error = msg;
        done = true;
    }

    public boolean isDone() {
        return done;
    }

    /** What the call resolved with, or null. */
    public JSObject getResult() {
        return result;
    }

    /** What the call was rejected with, or null. */
    public String getError() {
        return error;
    }
}
