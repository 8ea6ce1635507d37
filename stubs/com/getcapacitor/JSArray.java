// Stand-in for Capacitor's Android runtime (com.getcapacitor), which no registry here serves built.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

/** A JSON array. */
public class JSArray extends JSONArray {

    public JSArray(String json) throws JSONException {
        super(json);
    }
}
