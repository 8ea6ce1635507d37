/*
 * Registers the four plugins before the bridge starts, then sends any shared file, from the
 * launching intent or a later one, to the receipt plugin.
 */
package com.rennovex.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The launcher activity: hosts the web layer and its four plugins, and takes shared files. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(OwoInboxPlugin.class);
        registerPlugin(OwoWidgetPlugin.class);
        registerPlugin(OwoVoicePlugin.class);
        registerPlugin(OwoReceiptPlugin.class);
        // super.onCreate builds the plugins from what is registered at that point, so the
        // registrations above must come first.
        super.onCreate(savedInstanceState);
        shared(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This covers a share that arrives while the activity is already running; onCreate covers
        // a share that launches it.
        shared(intent);
    }

    /** A file shared to the app (ACTION_SEND) goes to the receipt scanner. */
    private static void shared(Intent intent) {
        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
            OwoReceiptPlugin.onShared(intent.getParcelableExtra(Intent.EXTRA_STREAM), intent.getType());
        }
    }
}
