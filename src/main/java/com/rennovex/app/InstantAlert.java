/*
 * Reads a bank or payment message's text, pulls out the amount, currency, credit or debit
 * direction, payee and matching card, person or bill, and turns them into a local notification
 * about what changed. handle reads a JSON snapshot stored in the SNAP preferences and keeps its
 * own de-dupe markers, per-day totals and notification counter in the LIVE preferences. Exactly
 * one of six branches (credit, card, other currency, person, bill, plain spend) builds the title
 * and body and updates the running totals. The updated state is then saved, and notify posts the
 * alert unless the time falls in quiet hours.
 */
package com.rennovex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a money message text into an instant local notification and updates
 * the day state, entirely on the phone.
 */
final class InstantAlert {

    private InstantAlert() {}

    /**
     * Preference file holding the snapshot as one JSON string under "snap"; LIVE holds lastH,
     * lastT, state and nid.
     */
    static final String SNAP = "owo_snap";
    static final String LIVE = "owo_live";
    /**
     * The channel id reuses the LIVE file name string.
     */
    static final String CHANNEL = LIVE;

    /**
     * Matches a balance phrase with its optional currency and number; handle blanks these out
     * first so a balance figure or its currency is not taken for the transaction's.
     */
    private static final Pattern BAL = Pattern.compile("(?i)(avail(able)?\\.?\\s*)?bal(ance)?\\.?(\\s*is)?\\s*:?\\s*(NGN|₦|N|£|GBP|\\$|USD|€|EUR)?\\s?-?([\\d,]+(\\.\\d+)?)");
    /**
     * AMT1, AMT2 and AMT3 are tried in that order by first; AMT3 is case-sensitive and needs a
     * word boundary before N, so the N at the end of a word like "IN" does not count.
     */
    private static final Pattern AMT1 = Pattern.compile("(?i)amt\\s*:?\\s*(?:NGN|₦|N|£|GBP|\\$|USD|€|EUR)?\\s?([\\d,]+(?:\\.\\d+)?)");
    private static final Pattern AMT2 = Pattern.compile("(?i)(?:NGN|₦|£|GBP|\\$|USD|€|EUR)\\s?([\\d,]+(?:\\.\\d+)?)");
    private static final Pattern AMT3 = Pattern.compile("\\bN\\s?([\\d,]+(?:\\.\\d+)?)");
    /**
     * A message counts as a credit only when CREDIT matches and DEBIT does not, so text holding
     * both kinds of words is treated as a spend.
     */
    private static final Pattern CREDIT = Pattern.compile("(?i)(\\bCR\\b|\\bcredit(ed)?\\b|you have received|you received|received from|sent you|paid you|\\brefund)");
    private static final Pattern DEBIT = Pattern.compile("(?i)(\\bDR\\b|\\bdebit(ed)?\\b|\\bspent\\b|transferred|purchase|withdraw|sent to|paid to|you paid|you sent)");
    /**
     * Takes the text after "desc:", "narration:" or "details:" up to the next avail, bal, date or
     * dt word, a newline or the end.
     */
    private static final Pattern DESC1 = Pattern.compile("(?i)(?:desc|narration|details)\\s*:\\s*([^\\n]+?)(?=\\s+(?:avail|bal|date|dt)\\b|\\n|$)");
    /**
     * Fallback payee: the shortest run of 2 to 41 characters after at, to or from, stopping at a
     * period, " on", " your", " bal", a newline or the end.
     */
    private static final Pattern DESC2 = Pattern.compile("(?i)\\b(?:at|to|from)\\s+([A-Za-z0-9][^\\n.]{1,40}?)(?=\\.|\\s+on\\b|\\s+your\\b|\\s+bal|\\n|$)");

    /**
     * Every exception is swallowed, so a bad snapshot or odd text only means no alert and no state
     * change.
     */
    public static void handle(Context ctx, String text, long postedAt) {
        try {
            String raw = ctx.getSharedPreferences(SNAP, Context.MODE_PRIVATE).getString("snap", "");
            if (raw.isEmpty()) return;
            JSONObject snap = new JSONObject(raw);
            // A missing "on" flag counts as enabled.
            if (!snap.optBoolean("on", true)) return;

            SharedPreferences live = ctx.getSharedPreferences(LIVE, Context.MODE_PRIVATE);
            // De-dupe: skip the same text seen again within three minutes.
            int h = text.hashCode();
            // Example: the same text posted at 100000 ms and again at 200000 ms is 100000 ms
            // apart, under 180000, so the second copy is skipped.
            if (live.getInt("lastH", 0) == h && postedAt - live.getLong("lastT", 0) < 3 * 60 * 1000) return;
            // The markers are written before parsing, so a repeat is skipped even when the first
            // copy produced no alert.
            live.edit().putInt("lastH", h).putLong("lastT", postedAt).apply();
            String stripped = BAL.matcher(text).replaceAll(" ");
            // Precedence is GBP, then EUR, then USD (the word USD or a dollar sign before a
            // digit), else NGN; it runs on the stripped text so a balance's currency cannot decide
            // it.
            String cur = stripped.matches("(?is).*(£|\\bGBP\\b).*") ? "GBP"
                    : stripped.matches("(?is).*(€|\\bEUR\\b).*") ? "EUR"
                    : stripped.matches("(?is).*(\\bUSD\\b|\\$\\s?\\d).*") ? "USD" : "NGN";
            // first returns 0 when nothing matches or parses, and the check below then drops the
            // message.
            double amt = first(stripped, AMT1, AMT2, AMT3);
            if (amt <= 0) return;
            // Direction is judged on the full text, balance phrase included.
            boolean isCredit = CREDIT.matcher(text).find() && !DEBIT.matcher(text).find();
            String desc = desc(text);
            String main = snap.optString("main", "NGN");
            // The day key uses the device's default time zone.
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(postedAt));

            JSONObject s = new JSONObject(live.getString("state", "{}"));
            // State is rebuilt when the snapshot timestamp or the day changes; for the same
            // snapshot on a new day, env, card and acc carry over while spent starts again, and
            // for a new snapshot everything is dropped.
            if (s.optLong("snapT") != snap.optLong("t") || !day.equals(s.optString("day"))) {
                boolean same = s.optLong("snapT") == snap.optLong("t");
                JSONObject f = new JSONObject().put("snapT", snap.optLong("t")).put("day", day);
                if (same) { f.put("env", s.optJSONObject("env")); f.put("card", s.optJSONObject("card")); f.put("acc", s.optJSONObject("acc")); }
                s = f;
            }
            // obj gives an empty object for a missing key, so each branch can write into it; all
            // three are stored back below.
            JSONObject env = obj(s, "env"), card = obj(s, "card"), acc = obj(s, "acc");

            String title, body;
            String up = text.toUpperCase(Locale.ROOT);
            // Card matching uses the original text, while person keys are searched as-is in the
            // upper-cased text and bills case-insensitively.
            JSONObject cmatch = match(snap.optJSONArray("cards"), "l4", text, true);
            JSONObject kin = isCredit ? null : match(snap.optJSONArray("people"), "k", up, false);
            String billName = isCredit ? null : bill(snap.optJSONArray("bills"), up);
            if (isCredit) {
                // A credit in a non-main currency adds to that currency's local running total.
                if (!cur.equals(main)) acc.put(cur, acc.optDouble(cur, 0) + amt);
                boolean salary = up.contains("SALARY") || up.contains("PAYROLL");
                title = (salary ? "Salary in: " : "Money in: ") + money(snap, cur, amt);
                // eff is the snapshot's balance for this currency; the body shows eff plus the
                // local total, e.g. snapshot 200, earlier local +50, credit 30 gives 280.
                double eff = snap.optJSONObject("acc") != null ? snap.optJSONObject("acc").optDouble(cur, Double.NaN) : Double.NaN;
                body = (desc.isEmpty() ? "" : "From " + desc + ". ")
                        + (cur.equals(main) || Double.isNaN(eff) ? "" : label(cur) + " accounts now about " + money(snap, cur, eff + acc.optDouble(cur, 0)) + ". ")
                        + (salary ? "Open MoneyOS to sort your month in one tap." : "Open MoneyOS to plan it.");
            } else if (cmatch != null) {
                String l4 = cmatch.optString("l4");
                String cc = cmatch.optString("c", main);
                // Example: snapshot card balance 600, earlier local spends 100, this 50 and limit
                // 1000 give 750, shown as 75%; that is not above 0.75, so no warning until the
                // next spend.
                double nb = cmatch.optDouble("bal", 0) + card.optDouble(l4, 0) + amt;
                double lim = cmatch.optDouble("lim", 0);
                card.put(l4, card.optDouble(l4, 0) + amt);
                title = money(snap, cur, amt) + (desc.isEmpty() ? "" : " at " + desc) + " on " + cmatch.optString("n", "your card");
                body = "Card balance " + money(snap, cc, nb) + (lim > 0 ? " (" + Math.round((nb / lim) * 100) + "% of your limit)." : ".")
                        + (lim > 0 && nb / lim > 0.75 ? " That's high. Pay some off before the statement date." : "");
                // Only card spends in the main currency count against today's budget.
                if (cur.equals(main)) body = spend(snap, s, amt, body);
            } else if (!cur.equals(main)) {
                // A debit in another currency lowers that currency's local total.
                acc.put(cur, acc.optDouble(cur, 0) - amt);
                double eff = snap.optJSONObject("acc") != null ? snap.optJSONObject("acc").optDouble(cur, Double.NaN) : Double.NaN;
                title = money(snap, cur, amt) + (desc.isEmpty() ? " spent" : " at " + desc);
                body = Double.isNaN(eff) ? "Recorded in your " + label(cur) + " wallet when you open MoneyOS."
                        : label(cur) + " accounts now about " + money(snap, cur, eff + acc.optDouble(cur, 0)) + ".";
            } else if (kin != null) {
                String k = kin.optString("g", "kin");
                JSONObject payouts = snap.optJSONObject("env");
                // Remaining allowance for group k is the snapshot payout minus what was sent
                // locally so far minus this amount; 20000 − 5000 − 18000 gives −3000, reported as
                // over by 3,000.
                double left = (payouts != null ? payouts.optDouble(k, 0) : 0) - env.optDouble(k, 0) - amt;
                env.put(k, env.optDouble(k, 0) + amt);
                // Group "fam" reads famLabel, any other group kinLabel, each with its own default.
                String kl = snap.optString(k.equals("fam") ? "famLabel" : "kinLabel", k.equals("fam") ? "Family" : "Black tax");
                title = money(snap, cur, amt) + " to " + kin.optString("n", "family");
                body = left >= 0 ? kl + " left this month: " + money(snap, cur, left) + "." : kl + " is over by " + money(snap, cur, -left) + " this month. Next asks can wait till payday.";
            } else if (billName != null) {
                title = money(snap, cur, amt) + " for " + billName;
                // Bill payments leave the spent total untouched.
                body = "Bills are already planned, so today's budget doesn't change.";
            } else {
                title = money(snap, cur, amt) + (desc.isEmpty() ? " spent" : " at " + desc);
                body = spend(snap, s, amt, "");
            }

            // Written back even when no branch changed them.
            s.put("env", env).put("card", card).put("acc", acc);
            live.edit().putString("state", s.toString()).apply();
            // State is saved even in quiet hours; only the notification is held back.
            if (!quiet(snap, postedAt)) notify(ctx, title, body);
        } catch (Exception ignored) {
            // any failure only skips this alert
        }
    }

    /**
     * The day's budget is "left" when the state day matches the snapshot day, "tomorrow" when it
     * matches nextDay, else "plan"; spent accumulates in the state until the day resets it.
     * Example: left 5000, spent 3000, amt 2500 gives spent 5500, over by 500.
     */
    private static String spend(JSONObject snap, JSONObject s, double amt, String head) throws JSONException {
        String main = snap.optString("main", "NGN");
        String day = s.optString("day");
        double n = day.equals(snap.optString("day")) ? snap.optDouble("left", 0)
                : day.equals(snap.optString("nextDay")) ? snap.optDouble("tomorrow", 0)
                : snap.optDouble("plan", 0);
        double spent = s.optDouble("spent", 0) + amt;
        s.put("spent", spent);
        double left = n - spent;
        String lead = head.isEmpty() ? "" : head + " ";
        return left >= 0
                ? lead + money(snap, main, left) + " left for today."
                : lead + "Over today's budget by " + money(snap, main, -left) + ". Tomorrow gets a little tighter.";
    }

    // ---- helpers ----

    private static JSONObject obj(JSONObject p, String k) { JSONObject o = p.optJSONObject(k); return o != null ? o : new JSONObject(); }

    /**
     * Any code other than GBP, USD or EUR is labelled Naira.
     */
    private static String label(String cur) {
        return cur.equals("GBP") ? "UK" : cur.equals("USD") ? "Dollar" : cur.equals("EUR") ? "Euro" : "Naira";
    }

    /**
     * Returns the first entry in array order whose field matches; card numbers need 4 or more
     * characters and must stand after *, x, X, a space or a word boundary and end at a word
     * boundary, while other keys need 3 or more and a plain substring hit.
     */
    private static JSONObject match(JSONArray arr, String field, String text, boolean last4) {
        if (arr == null) return null;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject a = arr.optJSONObject(i);
            if (a == null) continue;
            String v = a.optString(field);
            if (v.length() < (last4 ? 4 : 3)) continue;
            // Pattern.quote keeps any symbols in the stored value literal.
            if (last4) { if (Pattern.compile("(\\*|x|X|\\s|\\b)" + Pattern.quote(v) + "\\b").matcher(text).find()) return a; }
            else if (text.contains(v)) return a;
        }
        return null;
    }

    /**
     * Returns the bill name as stored; names of 2 characters or fewer are ignored.
     */
    private static String bill(JSONArray arr, String up) {
        if (arr == null) return null;
        for (int i = 0; i < arr.length(); i++) {
            String v = arr.optString(i);
            if (v.length() > 2 && up.contains(v.toUpperCase(Locale.ROOT))) return v;
        }
        return null;
    }

    /**
     * A pattern that matches but whose number fails to parse falls through to the next pattern;
     * commas are dropped, so "1,250.50" reads as 1250.5.
     */
    private static double first(String t, Pattern... ps) {
        for (Pattern p : ps) {
            Matcher m = p.matcher(t);
            if (m.find()) try { return Double.parseDouble(m.group(1).replace(",", "")); } catch (Exception ignored) {}
        }
        return 0;
    }

    /**
     * Gives an empty string when neither pattern finds a description.
     */
    private static String desc(String text) {
        Matcher m = DESC1.matcher(text);
        String d = m.find() ? m.group(1) : null;
        if (d == null) { m = DESC2.matcher(text); d = m.find() ? m.group(1) : ""; }
        // Drops a leading POS or web purchase prefix and collapses runs of whitespace.
        d = d.replaceAll("(?i)^(pos purchase\\s*@?|web purchase|pos)\\s*", "").replaceAll("\\s+", " ").trim();
        if (d.length() > 28) d = d.substring(0, 28).trim();
        // All-caps text is title-cased, so "ACME STORE" becomes "Acme Store"; text without letters
        // also passes this test.
        if (d.equals(d.toUpperCase(Locale.ROOT))) {
            StringBuilder b = new StringBuilder();
            for (String w : d.toLowerCase(Locale.ROOT).split(" ")) if (!w.isEmpty()) b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1)).append(' ');
            d = b.toString().trim();
        }
        return d;
    }

    /**
     * Quiet hours run from qf up to qt, default 22 to 7, in the device's time zone; when qf > qt
     * the window wraps midnight, so hours 23 and 3 are quiet and 7 is not, and equal bounds are
     * never quiet.
     */
    private static boolean quiet(JSONObject snap, long at) {
        if (!snap.optBoolean("quiet", false)) return false;
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(at);
        int h = c.get(Calendar.HOUR_OF_DAY), qf = snap.optInt("qf", 22), qt = snap.optInt("qt", 7);
        return qf > qt ? (h >= qf || h < qt) : (h >= qf && h < qt);
    }

    private static void notify(Context ctx, String title, String body) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Nothing to do while notifications are blocked.
        if (!nm.areNotificationsEnabled()) return;
        // The channel is created once on Android O and later, then reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Money alerts", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("What you just spent or received, and what is left for today.");
            ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            nm.createNotificationChannel(ch);
        }
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // FLAG_UPDATE_CURRENT lets each alert refresh the same request-code-8 intent that opens
        // the app.
        PendingIntent pi = launch == null ? null : PendingIntent.getActivity(ctx, 8, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The public version shows on the lock screen, and stays generic so the
        // amount and the spend never display before the phone is unlocked.
        int icon = ctx.getResources().getIdentifier("ic_stat_owo", "drawable", ctx.getPackageName());
        // getIdentifier returns 0 when the drawable is absent, so a platform icon stands in.
        if (icon == 0) icon = android.R.drawable.stat_notify_more;
        Notification.Builder genericBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
        Notification publicN = genericBuilder
                .setSmallIcon(icon).setContentTitle("MoneyOS")
                .setContentText("New money alert. Unlock to see it.").build();

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
        b.setSmallIcon(icon).setContentTitle(title).setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicN);
        if (pi != null) b.setContentIntent(pi);
        SharedPreferences live = ctx.getSharedPreferences(LIVE, Context.MODE_PRIVATE);
        // Ids cycle through 7100 to 7119, so an alert replaces the one posted twenty alerts
        // earlier if it is still showing.
        int nid = (live.getInt("nid", 0) + 1) % 20;
        live.edit().putInt("nid", nid).apply();
        nm.notify(7100 + nid, b.build());
    }

    /** Formats an amount with its currency symbol; naira, whole and large amounts show no decimals. */
    public static String money(JSONObject snap, String cur, double n) {
        JSONObject sym = snap.optJSONObject("sym");
        // A symbol map lacking this currency falls back to the code and a space.
        String s = sym != null ? sym.optString(cur, cur + " ") : cur + " ";
        // Decimals are hidden for naira, for values within 0.005 of a whole number and for
        // magnitudes of 1000 or more, so 1234.56 prints as 1,235 while 12.5 prints as 12.50.
        boolean whole = cur.equals("NGN") || Math.abs(n - Math.rint(n)) < 0.005 || Math.abs(n) >= 1000;
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setMaximumFractionDigits(whole ? 0 : 2);
        nf.setMinimumFractionDigits(whole ? 0 : 2);
        return (n < 0 ? "-" : "") + s + nf.format(Math.abs(n));
    }
}
