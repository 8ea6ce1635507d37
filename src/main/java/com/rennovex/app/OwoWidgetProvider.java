/*
 * The home-screen widget is drawn from the "owo_widget" preferences that OwoWidgetPlugin.update
 * writes before calling refresh. The system's onUpdate and refresh both rebuild each placed widget
 * from views, so every instance shows the same content. Fixed defaults stand in when nothing has
 * been stored yet.
 */
package com.rennovex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;

/**
 * Home-screen widget showing what is left to spend today, a label and a
 * short status line. No wallet, category or transaction appears here.
 */
public class OwoWidgetProvider extends AppWidgetProvider {

    /**
     * The same keys ("left", "sub", "label", "over") are written by OwoWidgetPlugin.update under
     * this name, so both sides must agree.
     */
    static final String PREFS = "owo_widget";

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) mgr.updateAppWidget(id, views(ctx));
    }

    public static void refresh(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        ComponentName cn = new ComponentName(ctx, OwoWidgetProvider.class);
        int[] ids = mgr.getAppWidgetIds(cn);
        // When no widget is placed, the array is empty and nothing is updated.
        if (ids != null) for (int id : ids) mgr.updateAppWidget(id, views(ctx));
    }

    public static RemoteViews views(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.owo_widget);

        String left = p.getString("left", "");
        v.setTextViewText(R.id.w_label, p.getString("label", "Left to spend today"));
        // An empty figure, which is what update stores when "left" is omitted, shows the "Open
        // MoneyOS" placeholder instead of a blank.
        v.setTextViewText(R.id.w_left, left.isEmpty() ? "Open MoneyOS" : left);
        v.setTextColor(R.id.w_left,
            p.getBoolean("over", false) ? Color.parseColor("#FFB4A6") : Color.WHITE);
        v.setTextViewText(R.id.w_sub,
            p.getString("sub", "Tap to see today's budget"));

        Intent launch = ctx.getPackageManager()
            .getLaunchIntentForPackage(ctx.getPackageName());
        if (launch != null) {
            // Request code 7 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds,
            // and apps targeting Android 12 or later must state a mutability flag.
            PendingIntent pi = PendingIntent.getActivity(ctx, 7, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            v.setOnClickPendingIntent(R.id.w_root, pi);
        }
        return v;
    }
}
