/*
 * Voice input runs on the platform speech-recognition activity. listen builds the request and
 * starts that activity through Capacitor with heard as the callback. The plugin call stays pending
 * until the activity returns, and then heard resolves the same call.
 */
package com.rennovex.app;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;

/**
 * Voice-to-text through the OS speech recognizer. Returns the top
 * transcript, or an empty text when nothing was recognised.
 *
 * If no recognizer exists the call rejects with "no_recognizer".
 */
@CapacitorPlugin(name = "OwoVoice")
public class OwoVoicePlugin extends Plugin {

    @PluginMethod
    public void listen(PluginCall call) {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The language tag falls back to "en-GB" when the caller gives no "lang", and it reaches
        // the recognizer unchanged.
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
            call.getString("lang", "en-GB"));
        i.putExtra(RecognizerIntent.EXTRA_PROMPT,
            call.getString("prompt", "Say it like: spent 5k on Bolt"));
        // Up to three candidates are asked for, but heard only ever reads the first one.
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        try {
            // If launching throws, the call is rejected here instead of being left pending
            // forever.
            startActivityForResult(call, i, "heard");
        } catch (Exception e) {
            call.reject("no_recognizer");
        }
    }

    @ActivityCallback
    private void heard(PluginCall call, ActivityResult result) {
        if (call == null) return;
        JSObject r = new JSObject();
        Intent data = result.getData();
        ArrayList<String> results = data == null ? null
            : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // A cancelled result, missing data or an empty list all yield "", so those cases resolve
        // rather than reject.
        String text = result.getResultCode() == Activity.RESULT_OK
            && results != null && !results.isEmpty() ? results.get(0) : "";
        r.put("text", text);
        call.resolve(r);
    }
}
