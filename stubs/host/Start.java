// The start: a stand-in for the phone (Robolectric) and for the app's web layer, which is not part
// of this project.
package host;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.rennovex.app.MainActivity;
import com.rennovex.app.OwoNotificationListener;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Launches MainActivity, then plays a file of calls, one JSON object a line, and prints what came
 * of each:
 *   {"plugin":"OwoWidget","method":"update","data":{"left":"N12,000"}}  a call through the bridge
 *   {"post":"com.whatsapp","title":"Ada","text":"abeg send me 5k"}       a notification, handed to
 *                                                                         OwoNotificationListener
 * after which it prints the notifications that the app showed.
 * Run: mvn -q test-compile exec:exec -Dcalls=example/calls.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("owo.calls", args[0]);
        Result r = new JUnitCore().run(Start.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        MainActivity app = Robolectric.setupActivity(MainActivity.class);
        OwoNotificationListener listener = Robolectric.setupService(OwoNotificationListener.class);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("owo.calls")))) {
            if (line.isBlank()) continue;
            JSONObject in = new JSONObject(line);
            if (in.has("post")) {
                post(listener, in.getString("post"), in.optString("title"), in.optString("text"));
                System.out.println("posted by " + in.getString("post") + ": " + in.optString("text"));
                for (StatusBarNotification s : nm.getActiveNotifications()) {
                    Notification n = s.getNotification();
                    if (shown.add(n)) {
                        System.out.println("  shown #" + s.getId() + " [" + n.getChannelId() + "] "
                            + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                            + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                    }
                }
                continue;
            }
            String name = in.getString("plugin") + "." + in.getString("method");
            JSONObject data = in.optJSONObject("data");
            PluginCall call = app.call(in.getString("plugin"), in.getString("method"),
                new JSObject(data == null ? "{}" : data.toString()));
            // A call that starts an activity for a result is left unanswered here, since nothing
            // returns one; on a phone, the started app replies.
            ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
            if (started != null) {
                System.out.println(name + " -> waits for " + started.intent.getAction() + ", which no app here answers");
                continue;
            }
            await(call);
            System.out.println(name + " -> " + (!call.isDone() ? "no answer"
                : call.getError() != null ? "rejected: " + call.getError()
                : "resolved: " + call.getResult()));
        }
    }

    /** Hands a notification to the listener as the system would. */
    public static void post(NotificationListenerService listener, String pkg, String title, String text) {
        Notification n = new Notification.Builder(listener, "chat")
            .setContentTitle(title).setContentText(text).build();
        // The notification goes straight to the listener; Android would first bind the listener
        // and call onListenerConnected.
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, n,
            Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    /** Runs the main looper until the call has its outcome, for a minute at most. */
    public static void await(PluginCall call) throws InterruptedException {
        // The outcome is waited for at most a minute; on a phone, the bridge answers whenever the
        // call settles.
        for (long end = System.currentTimeMillis() + 60_000; !call.isDone() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
