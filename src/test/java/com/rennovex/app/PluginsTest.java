/*
 * Robolectric tests of the four plugins, reached by name through the bridge of a fully set-up
 * MainActivity. Each call returns its PluginCall at once, and the test reads the resolved JSObject
 * or the rejection text from it. Effects are checked in shared preferences, in the rendered widget
 * views, in the notification-listener setting and in the intents the activity started. Activity
 * results are fed back by hand with receiveResult, which reaches the plugin's callback through the
 * bridge's onActivityResult.
 */
package com.rennovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Jobs 4 to 7: the plugins through MainActivity's bridge, and the widget. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /**
     * setup runs onCreate, so the plugins are registered and loaded before any test calls them.
     */
    private final MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();

    private PluginCall call(String plugin, String method, String json) throws Exception {
        return app.call(plugin, method, new JSObject(json));
    }

    private String prefs(String name, String key) {
        // Missing keys read as null, which the clearing checks rely on.
        return app.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void snapshotIsStoredThenCleared() throws Exception {
        // data is JSON text inside the call's JSON, so its quotes are escaped twice; it is stored
        // as that text.
        assertTrue(call("OwoWidget", "snapshot", "{\"data\":\"{\\\"t\\\":1}\"}").isDone());
        assertEquals("{\"t\":1}", prefs("owo_snap", "snap"));
        // Live state is planted first to show that clearSnapshot removes it as well.
        app.getSharedPreferences("owo_live", Context.MODE_PRIVATE).edit().putString("state", "{}").commit();
        call("OwoWidget", "clearSnapshot", "{}");
        assertNull(prefs("owo_snap", "snap"));
        assertNull(prefs("owo_live", "state"));
        String big = "x".repeat(60_001);
        // 60,001 characters is one over the limit and is rejected; the 60,000 below is accepted.
        assertEquals("too_big", app.call("OwoWidget", "snapshot", new JSObject().put("data", big)).getError());
        assertNull(app.call("OwoWidget", "snapshot", new JSObject().put("data", big.substring(1))).getError());
    }

    @Test
    public void widgetShowsThePromptThenTheFigureThatUpdateStores() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Before any update, the widget shows the prompt.
        int id = widgets.createWidget(OwoWidgetProvider.class, R.layout.owo_widget);
        TextView left = widgets.getViewFor(id).findViewById(R.id.w_left);
        assertEquals("Open MoneyOS", left.getText().toString());
        call("OwoWidget", "update", "{\"left\":\"₦17,500\",\"sub\":\"Spent ₦2,500\",\"over\":true}");
        left = widgets.getViewFor(id).findViewById(R.id.w_left);
        assertEquals("₦17,500", left.getText().toString());
        // With over set, the figure is drawn in opaque 0xFFB4A6 rather than the default colour.
        assertEquals(0xFFFFB4A6, left.getCurrentTextColor());
    }

    @Test
    public void pushIsNotReadyInThisBuild() throws Exception {
        assertFalse(call("OwoWidget", "pushReady", "{}").getResult().getBoolean("ready"));
    }

    @Test
    public void inboxStatusDrainAndSettings() throws Exception {
        assertFalse(call("OwoInbox", "status", "{}").getResult().getBoolean("enabled"));
        // status is expected to read this secure setting for the listener's component name, so
        // writing it turns enabled on.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
            "com.rennovex.app/com.rennovex.app.OwoNotificationListener");
        assertTrue(call("OwoInbox", "status", "{}").getResult().getBoolean("enabled"));

        OwoNotificationListener.store(app, "request", "com.whatsapp", "Tunde", "send me 5k", 1);
        assertEquals("send me 5k", call("OwoInbox", "drain", "{}").getResult()
            .getJSONArray("items").getJSONObject(0).getString("text"));
        // drain hands back the stored items and empties the store, so a second drain returns none.
        assertEquals(0, call("OwoInbox", "drain", "{}").getResult().getJSONArray("items").length());

        call("OwoInbox", "openSettings", "{}");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    private PluginCall listen(int resultCode, Intent data) throws Exception {
        PluginCall call = call("OwoVoice", "listen", "{}");
        // listen must start the speech recognizer for a result before any result can be delivered.
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        shadowOf(app).receiveResult(started.intent, resultCode, data);
        return call;
    }

    @Test
    public void listenGivesTheTopTranscript() throws Exception {
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
            new ArrayList<>(Arrays.asList("spent 5k on Bolt", "spent 5k on bold")));
        // Only the first, most likely transcript is returned.
        assertEquals("spent 5k on Bolt", listen(Activity.RESULT_OK, heard).getResult().getString("text"));
    }

    @Test
    public void listenCancelledOrWithoutRecognizer() throws Exception {
        // A cancelled recognition resolves with empty text instead of rejecting.
        assertEquals("", listen(Activity.RESULT_CANCELED, null).getResult().getString("text"));
        // With checkActivities on, starting an intent that no activity handles fails, so listen
        // rejects with no_recognizer.
        shadowOf(app.getApplication()).checkActivities(true);
        assertEquals("no_recognizer", call("OwoVoice", "listen", "{}").getError());
    }
}
