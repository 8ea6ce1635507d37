package com.rennovex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screens notifications from chat apps, SMS apps and bank apps for money
 * requests and money alerts, and stores the matches in a local inbox.
 * Needs Notification access, granted in system settings.
 */
public class OwoNotificationListener extends NotificationListenerService {

    static final String PREFS = "owo_inbox";
    static final String KEY = "items";
    private static final int MAX_ITEMS = 200;
    private static final String SHIELD_CHANNEL = "owo_shield";

    private static final Pattern AMOUNT = Pattern.compile(
        "(?i)((\u20a6|ngn|\u00a3|gbp|\\$|usd|\u20ac|eur|\\bn)\\s?\\d[\\d,]*(\\.\\d+)?)" +
        "|(\\b\\d+(\\.\\d+)?\\s?(k|m|thousand|million)\\b)" +
        "|(\\b\\d{1,3}(,\\d{3})+\\b)" +
        "|(\\b\\d{3,7}\\s?(naira|pounds?|dollars?|euros?)\\b)");
    private static final Pattern ASK = Pattern.compile(
        "(?i)\\b(send|abeg|please|pls|plz|help|borrow|loan|lend|assist|need|urgent" +
        "|transfer|support|credit me|account|acct|dash|drop|remember me)\\b");
    private static final Pattern ALERT = Pattern.compile(
        "(?i)(\\bdebit\\b|\\bcredit(ed)?\\b|\\bDR\\b|\\bCR\\b|\\bamt\\b|\\btxn\\b" +
        "|transaction|you have received|you received|transferred|\\bspent\\b|\\bpaid\\b|\\bpayment\\b|withdrawal)");
    // Account-number heuristics for messages that ask 'send it to my account'.
    // NG = exactly 10 standalone digits plus a bank/account hint. UK = 6-digit
    // sort code + 8-digit account ('23-14-70 28334699', '23 08 97 53943652');
    // kept strict (separator form) so plain order numbers don't trip it.
    private static final Pattern ACCT_NG = Pattern.compile("(?<![\\d*])\\d{10}(?![\\d*])");
    private static final Pattern ACCT_HINT = Pattern.compile("(?i)\\b(acct|account|acc no|acc num|a/c|bank|gtb|gtbank|guaranty|access|zenith|uba|first ?bank|fbn|opay|palm ?pay|moniepoint|kuda|wema|alat|fcmb|fidelity|sterling|union|polaris|stanbic|ecobank|keystone|providus|jaiz|unity|globus|titan|taj|lotus|parallex|vfd|carbon|fairmoney|paga|9 ?psb|smartcash|momo)\\b");
    private static final Pattern UK_SORT = Pattern.compile("\\b\\d{2}[- ]\\d{2}[- ]\\d{2}\\b");
    private static final Pattern UK_ACCT = Pattern.compile("(?<!\\d)\\d{8}(?!\\d)");
    // Words that mark a bank notification carrying money as a transaction
    // ("Spend of N10.00 ... at MONEYPOINT ... card", refunds, balances).
    private static final Pattern SPEND_WORDS = Pattern.compile(
        "(?i)(\\bat\\b|\\bsent\\b|\\breceived\\b|\\bpurchase|\\brefund|\\bfrom\\b" +
        "|\\bto\\b|\\bbalance\\b|\\bcard\\b)");
    // Phrasing that addresses a money request to the reader.
    private static final Pattern DIRECT = Pattern.compile(
        "(?i)\\b(send|transfer|credit|lend|borrow|loan|dash|drop|give|pay)\\s+(me|am|us|my)\\b"
        + "|\\babeg\\b[^.?!]{0,40}\\b(send|help|assist|transfer|borrow|lend|dash|support)\\b"
        + "|\\b(can|could|would|will|fit)\\s+(you|u)\\s+(please\\s+|pls\\s+|abeg\\s+)?(send|help|assist|lend|loan|borrow|transfer|support|dash|spare)\\b"
        + "|\\bhelp\\s+me\\b|\\bi\\s+(need|dey need|beg)\\b"
        + "|\\b(please|pls|plz)\\s+(send|help|assist|transfer|lend)\\b"
        + "|\\bremember\\s+me\\b"
        + "|\\b(my|this is my)\\s+(account|acct|acc|a/c|details)\\b"
        + "|\\b(support|assist|spare)\\s+me\\b");
    // Bet/tip group conversation - their 'send me N20k' chatter is shouting
    // numbers, NOT a request for YOUR money. Such text still counts as a
    // request when it matches PERSONAL_ASK.
    private static final Pattern BET = Pattern.compile(
        "(?i)\\b(odds?|slips?|booking\\s*code|bet9ja|sportybet|betking|1xbet|betway" +
        "|nairabet|merrybet|msport|betano|bangbet|accumulator|acca|stakes?|staked" +
        "|cash\\s?out|banker|over\\s?\\d\\.5|under\\s?\\d\\.5|btts|ticket|tips?|tipster" +
        "|rollover|booked|correct\\s+score|handicap|edit\\s+bet)\\b");
    // Requests addressed explicitly to the sender ('send me 20k', 'dash me').
    private static final Pattern PERSONAL_ASK = Pattern.compile(
        "(?i)\\b(send|lend|loan|borrow|dash|transfer)\\s+(me|am)\\b");
    // Fake credit alerts: a bare phone number as sender, or fake-alert
    // wording, is the classic fraud tell.
    private static final Pattern CREDIT = Pattern.compile(
        "(?i)(\\bcredit(ed)?\\b|\\bCR\\b|you have received|received from)");
    private static final Pattern PHONE_SENDER = Pattern.compile("^\\+?[\\d\\s\\-()]{7,}$");
    private static final Pattern FAKE_WORDS = Pattern.compile(
        "(?i)\\b(pending|will reflect|awaiting (confirmation|clearance|approval)" +
        "|kindly release|release (the )?goods|value will be|reversal if" +
        "|subject to (confirmation|clearance))\\b");
    // Currency markers that a money alert must carry.
    private static final Pattern ALERT_MONEY = Pattern.compile(
        "(?i)(ngn|\u20a6|\\bn\\s?\\d|\u00a3|gbp|usd|\\$\\s?\\d|\u20ac|eur)");
    // Bank apps, recognised by a bank identifier in the package name.
    private static boolean isBank(String pkg) {
        // Locale.ROOT keeps case mapping independent of the device locale. Each entry matches
        // anywhere in the package name.
        String p = pkg.toLowerCase(Locale.ROOT);
        for (String b : BANKS) if (p.contains(b)) return true;
        return false;
    }
    private static final String[] BANKS = {
        "gtbank","gtworld","accessbank","zenith","ubagroup","firstbank","opay",
        "moniepoint","kuda","palmpay","fcmb","stanbic","wema","alat","fidelity",
        "ecobank","sterling","providus","lemonade","vbank","vfd",
        "monzo","getmondo","revolut","starling","barclays","hsbc","natwest",
        "lloyds","halifax","santander","nationwide","lemfi","transferwise",
        "wise","chipper","capitalone","americanexpress","amex","tsb",
        "metrobank","firstdirect","virginmoney","chase","kroo","curve",
        "vanquis","zopa","tide","bankofscotland","rbs",
        "fairmoney","carbon","paga","polaris","keystone"};

    /** OS status-bar notifications (the path for debit SMS, app alerts). */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            String pkg = sbn.getPackageName();
            // Skipping our own package keeps the fake-alert warning posted by warnFake from being
            // screened as a new notification.
            if (pkg == null || pkg.equals(getPackageName())) return;
            boolean chat = isChat(pkg);
            boolean sms = isSms(pkg);
            boolean bank = isBank(pkg);
            if (!chat && !sms && !bank) return; // only chat, SMS and bank apps
            Notification n = sbn.getNotification();
            if (n == null || n.extras == null) return;
            // A group summary repeats its children's text, so screening it too would store each
            // message twice.
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return; // summary = dup
            CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence big = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            CharSequence s = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            String from = t == null ? "" : t.toString();
            // The expanded text is preferred. The short text is used only when no expanded text is
            // present.
            String text = big != null ? big.toString()
                    : (s == null ? "" : s.toString());
            // With no text there is nothing to match, so the notification is dropped here.
            if (text.isEmpty()) return;
            // Bank apps push 'Credit alert' with the amount in the TITLE and
            // useful detail in the text; fold the title in so both are seen.
            if (bank && !from.isEmpty() && !text.contains(from)) {
                text = from + "\n" + text;
            }
            // In group chats a request must also name the user (see direct()).
            boolean group = chat && isGroup(n.extras, from, text);
            String conv = conversation(n.extras, from);
            // MUTE: a conversation the user muted is ignored for chat and SMS
            // apps - never stored, so it cannot surface. Bank apps are never muted.
            if ((chat || sms) && muted(getApplicationContext(), conv)) return;
            // An alert is an SMS/bank notification with an alert word and a
            // currency, or a bank notification with a currency and spend words.
            // A request is a chat/SMS message with an amount and direct phrasing,
            // or a 1:1 message naming an account outside bet talk.
            String kind = null;
            // Alert checks run before request checks, so an SMS or bank message that also reads
            // like a request is stored as an alert.
            if ((sms || bank) && ALERT.matcher(text).find() && ALERT_MONEY.matcher(text).find()) {
                kind = "alert";
            } else if (bank && ALERT_MONEY.matcher(text).find()
                    && SPEND_WORDS.matcher(text).find()) {
                kind = "alert"; // recognisable outgoing/spend alert
            } else if ((chat || sms) && AMOUNT.matcher(text).find()
                    && direct(getApplicationContext(), text, group)) {
                kind = "request";
            } else if ((chat || sms) && !group && hasAccount(text) && !BET.matcher(text).find()) {
                // 'send it to my account' with no amount. NG 10-digit or UK
                // sort+account; 1:1 chats only (never a bet/tip group's shouting).
                kind = "request";
            }
            if (kind != null) {
                // Only SMS alerts can be flagged fake; alerts from bank apps never are. A trimmed
                // title such as "+234 803 000 0000" matches PHONE_SENDER, while a named sender
                // like "Bank" does not.
                boolean fake = kind.equals("alert") && sms
                    && CREDIT.matcher(text).find()
                    && (PHONE_SENDER.matcher(from.trim()).matches()
                        || FAKE_WORDS.matcher(text).find());
                // The sender is capped at 40 characters for the warning text.
                if (fake) warnFake(from.length() > 40 ? from.substring(0, 40) : from);
                store(getApplicationContext(), kind, pkg, from, text,
                        sbn.getPostTime(), group, conv);
                // Alerts that don't look fake also go to InstantAlert right away.
                if (kind.equals("alert") && !fake) {
                    // Alerts flagged fake are still stored but are never passed to InstantAlert.
                    InstantAlert.handle(getApplicationContext(), text, sbn.getPostTime());
                }
            }
        } catch (Exception e) {
            // never crash the user's notification shade
        }
    }

    // Overload for callers without group or conversation info.
    public static synchronized void store(Context c, String kind, String pkg,
            String from, String text, long postTime) throws JSONException {
        // This overload stores the entry as a non-group entry with no "chat" field.
        store(c, kind, pkg, from, text, postTime, false, "");
    }

    // Stores an entry in the local inbox, skipping duplicates and keeping
    // only the newest MAX_ITEMS entries.
    public static synchronized void store(Context c, String kind, String pkg,
            String from, String text, long postTime, boolean grp, String chat) throws JSONException {
        SharedPreferences prefs =
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Stored JSON that cannot be parsed throws JSONException to the caller. The listener
        // swallows it, so nothing is stored.
        JSONArray arr = new JSONArray(prefs.getString(KEY, "[]"));
        // Truncating before signing keeps the signature consistent with the text that is actually
        // stored.
        if (text.length() > 400) text = text.substring(0, 400);
        if (from.length() > 80) from = from.substring(0, 80);
        // The signature is taken after truncation, so two entries with the same sender and the
        // same first 400 characters count as duplicates and the later one is dropped.
        String sig = Integer.toString((from + "|" + text).hashCode());
        for (int i = 0; i < arr.length(); i++) {
            if (sig.equals(arr.getJSONObject(i).optString("sig"))) return; // dup
        }
        JSONObject obj = new JSONObject();
        obj.put("kind", kind);
        obj.put("app", pkg);
        obj.put("from", from);
        obj.put("text", text);
        obj.put("time", postTime);
        obj.put("sig", sig);
        if (grp) obj.put("grp", true);
        if (chat != null && !chat.isEmpty()) obj.put("chat", chat.length() > 60 ? chat.substring(0, 60) : chat);
        arr.put(obj);
        JSONArray trimmed = new JSONArray();
        // Entries are appended, so the oldest sit first. With 201 entries this starts at index 1
        // and drops only the oldest one.
        for (int i = Math.max(0, arr.length() - MAX_ITEMS); i < arr.length(); i++) {
            trimmed.put(arr.get(i));
        }
        // The method is synchronized on the class so two posts cannot interleave this
        // read-modify-write. apply() writes asynchronously.
        prefs.edit().putString(KEY, trimmed.toString()).apply();
    }

    // The conversation a notification belongs to: the conversation title (or
    // the sender), without a leading '... @ ' part and a '(n messages)' suffix.
    private static String conversation(Bundle ex, String from) {
        CharSequence of = ex.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
        String base = of != null ? of.toString() : from;
        // Requiring at > 0 keeps a title that starts with " @ " whole. "Sender @ Group" becomes
        // "Group".
        int at = base.indexOf(" @ ");
        if (at > 0) base = base.substring(at + 3);
        // "Group (3 messages)" becomes "Group".
        base = base.replaceAll("\\s*\\(\\d+ messages?\\)$", "").trim();
        return base.length() > 60 ? base.substring(0, 60) : base;
    }

    // Warns the user that a credit alert looks fake, creating the warning
    // channel first if it doesn't exist yet.
    private void warnFake(String sender) {
        try {
            NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Channels exist only from API 26, and the channel is created only when it is missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel(SHIELD_CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(SHIELD_CHANNEL,
                    "Fake alert warnings", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Warns when a credit alert looks fake.");
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
            }
            Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // Without a launch intent the warning is posted with no tap action. The platform
            // requires a mutability flag on newer releases.
            PendingIntent pi = open == null ? null : PendingIntent.getActivity(this, 7,
                open, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, SHIELD_CHANNEL)
                : new Notification.Builder(this);
            // The icon is looked up by name at runtime; if it is absent, the system warning icon
            // is used.
            int ic = getResources().getIdentifier("ic_stat_owo", "drawable", getPackageName());
            b.setSmallIcon(ic != 0 ? ic : android.R.drawable.stat_sys_warning)
             .setContentTitle("MoneyOS: this credit alert may be fake")
             .setStyle(new Notification.BigTextStyle().bigText(
                "It came from " + (sender.isEmpty() ? "an unknown sender" : sender)
                + ", not your bank's usual sender, or uses wording fraudsters use. "
                + "Check your bank app before you release goods or send change."))
             .setContentText("Check your bank app before you release goods.")
             .setAutoCancel(true);
            if (pi != null) b.setContentIntent(pi);
            // A fixed id means each new warning replaces the previous one instead of stacking.
            nm.notify(7001, b.build());
        } catch (Exception ignored) {
            // never crash the user's notification shade
        }
    }

    // SMS apps, recognised by their package name.
    private static boolean isSms(String pkg) {
        // Matching is by substring, so any package whose name contains these fragments counts as
        // SMS.
        return pkg.contains("messaging") || pkg.contains("mms") || pkg.contains(".sms")
            || pkg.equals("com.truecaller");
    }

    // Group-chat shape: the system's group flag, a conversation title, a
    // title containing " @ ", or text starting with a 'Sender: ' label.
    private static boolean isGroup(Bundle ex, String from, String text) {
        // On API 28+, the system flag decides when it is present, even if the title or text looks
        // like a group.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && ex.containsKey(Notification.EXTRA_IS_GROUP_CONVERSATION)) {
            return ex.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, false);
        }
        if (ex.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE) != null) return true;
        // A leading label of 2 to 40 characters with no colon or newline, followed by ": ", counts
        // as a group. "Ada: send 5k" matches, and so does a 1:1 text like "Note: call me".
        return from.contains(" @ ") || text.matches("(?s)^[^:\\n]{2,40}:\\s.+");
    }

    // Is this chat listed as muted in the stored snapshot?
    private static boolean muted(Context c, String chat) {
        // An empty conversation name can never be muted.
        if (chat == null || chat.isEmpty()) return false;
        JSONArray arr = snap(c).optJSONArray("muted");
        if (arr == null) return false;
        String name = chat.toLowerCase(Locale.ROOT);
        for (int i = 0; i < arr.length(); i++) {
            // Only the name is lowercased, so muted entries in the snapshot must be stored in
            // lowercase to match.
            if (name.equals(arr.optString(i))) return true;
        }
        return false;
    }

    // DIRECT phrasing; bet talk only counts when it is a personal ask. In
    // group chats the text must also name one of the user's handles ("me"
    // in the snapshot); 1:1 chats need nothing more.
    private static boolean direct(Context c, String text, boolean group) {
        if (!DIRECT.matcher(text).find()) return false;
        // Bet or tip talk is rejected unless it is phrased as "send me" or "lend am".
        if (BET.matcher(text).find() && !PERSONAL_ASK.matcher(text).find()) return false;
        if (!group) return true;
        JSONArray me = snap(c).optJSONArray("me");
        // A group with no stored handles never yields a request.
        if (me == null) return false;
        String t = text.toLowerCase(Locale.ROOT);
        for (int i = 0; i < me.length(); i++) {
            String h = me.optString(i);
            // Handles shorter than 2 characters are skipped. The text is lowercased but handles
            // are not, so only lowercase handles can match.
            if (h.length() < 2) continue;
            // The handle must not touch a letter on either side. "@ada," matches "ada", but
            // "adamu" does not.
            Matcher m = Pattern.compile(
                "(^|[^a-z])@?" + Pattern.quote(h) + "([^a-z]|$)").matcher(t);
            if (m.find()) return true;
        }
        return false;
    }

    // True when `text` names an account: a 10-digit NUBAN with a NG bank hint,
    // or a UK sort code + 8-digit account. Broader than AMOUNT: a bare
    // 'send it to my 10-digit account' carries no figure yet.
    public static boolean hasAccount(String text) {
        // The 10 digits and the bank hint may sit anywhere in the text. A digit run next to "*" is
        // not counted.
        if (ACCT_NG.matcher(text).find() && ACCT_HINT.matcher(text).find()) return true;
        // The sort code and the 8-digit account need not be adjacent.
        return UK_SORT.matcher(text).find() && UK_ACCT.matcher(text).find();
    }

    /**
     * The snapshot is reread on every call. A missing or malformed snapshot yields an empty
     * object, so nothing is muted and no group request matches.
     */
    private static JSONObject snap(Context c) {
        try {
            return new JSONObject(c.getSharedPreferences(InstantAlert.SNAP,
                Context.MODE_PRIVATE).getString("snap", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    // Chat apps: WhatsApp, WhatsApp Business and Telegram.
    private static boolean isChat(String pkg) {
        return pkg.equals("com.whatsapp")
            || pkg.equals("com.whatsapp.w4b")
            || pkg.equals("org.telegram.messenger");
    }
}
