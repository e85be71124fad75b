/*
 * Provides the shared fake device for the kit's Robolectric tests. Before each test it builds a
 * plain Activity to pass to the kit and sets the wall clock to startTime(), which subclasses may
 * override. The helpers turn entry strings into a plan, fire the earliest armed alarm by first
 * moving the clock to it, and find notifications by Notifier.notifId. They also press notification
 * actions and create started activities the way the system would.
 */
package com.mivinor.purelove.nativekit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The app's and the device's part around the kit: an Activity, the clock, the alarms. */
@RunWith(RobolectricTestRunner.class)
public abstract class KitTest {

    /** The device's clock at the start of each test: 2027-01-15 08:00 UTC. */
    static final long T0 = 1_800_000_000_000L;
    /**
     * One minute in milliseconds; test times are written as T0 + n * MIN.
     */
    static final long MIN = 60_000L;

    /**
     * entry() adds this to every entry, in the single quotes that org.json's parser accepts.
     */
    static final String DAY = "'day':'2027-01-15'";
    static final String CANDIDATES =
            "'candidates':[{'id':'water','title':'Drink water'},{'id':'walk','title':'Walk'}]";

    /** A plan entry on DAY, in the quotes that schedule() takes, with more fields if given. */
    static String entry(String id, String kind, long at, String more) {
        // entry("t", "task", T0 + MIN, "") gives {'id':'t','kind':'task','at':1800000060000,
        // followed by DAY and a closing brace. A non-empty more is appended after a comma.
        return "{'id':'" + id + "','kind':'" + kind + "','at':" + at + "," + DAY
                + (more.isEmpty() ? "" : "," + more) + "}";
    }

    /** The outcome of each fire record, by entry id. */
    static JSONObject outcomes(String popped) throws Exception {
        JSONArray a = new JSONArray(popped);
        JSONObject o = new JSONObject();
        for (int i = 0; i < a.length(); i++) {
            // When ids repeat, put keeps only the last outcome for that id.
            o.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i).getString("outcome"));
        }
        return o;
    }

    Application app;
    Activity activity;

    @Before
    public void startDevice() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This sets the wall clock the kit reads. Later, deliverNext moves it forward to each
        // alarm's time.
        SystemClock.setCurrentTimeMillis(startTime());
    }

    /** The device's clock when the test starts. */
    long startTime() {
        return T0;
    }

    /** Stores a plan of the given entries (JSON objects, quotes may be single) as the app does. */
    long schedule(String... entries) throws Exception {
        JSONArray a = new JSONArray();
        for (String e : entries) a.put(new JSONObject(e));
        // The entries are wrapped as {"entries":[...]}. The return is schedule's value, which the
        // tests compare with the next fire time.
        return PureLoveNative.schedule(activity, new JSONObject().put("entries", a).toString());
    }

    /** Moves the clock to the earliest armed alarm and delivers it; false when none is armed. */
    boolean deliverNext() {
        ShadowAlarmManager am = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm next = am.peekNextScheduledAlarm();
        if (next == null) return false;
        // Jumping straight to the trigger makes fire times equal the armed times, for example T0 +
        // MIN.
        SystemClock.setCurrentTimeMillis(next.triggerAtTime); // the clock never runs back
        // fireAlarm sends the alarm's intent, which reaches FireReceiver. idle then runs the
        // main-looper work that was queued.
        am.fireAlarm(next);
        idle();
        return true;
    }

    static void idle() {
        // Runs every task queued on the main looper, so broadcasts, dialogs and toasts settle
        // before assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    NotificationManager nm() {
        return app.getSystemService(NotificationManager.class);
    }

    /** The notification posted for an entry id, or null. */
    Notification posted(String entryId) {
        // Looks up the notification under Notifier.notifId of the entry id. A cancelled
        // notification comes back as null.
        return shadowOf(nm()).getNotification(Notifier.notifId(entryId));
    }

    static String title(Notification n) {
        // String.valueOf turns a missing title into the text "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** Presses a notification button by its label, as the system does. */
    static void press(Notification n, String label) throws Exception {
        for (Notification.Action a : n.actions) {
            // contentEquals compares against the action's title as a CharSequence, which need not
            // be a String.
            if (label.contentEquals(a.title)) {
                a.actionIntent.send();
                idle();
                return;
            }
        }
        // A label that is not found fails the test, so a renamed button cannot pass unnoticed.
        throw new AssertionError("no action " + label);
    }

    /** The activity that the last started intent asks for, created as the system would. */
    <T extends Activity> T launched(Class<T> type) {
        // Each call takes the next started intent off the application's queue, consuming one
        // start.
        Intent i = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(type, i).setup().get();
    }
}
