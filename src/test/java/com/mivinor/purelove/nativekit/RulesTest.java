/*
 * Exercises the notification rules through Notifier, PlanStore and PureLoveNative: filling text
 * placeholders, choosing sounds and channels, adding action buttons, rotating nudges, skipping
 * reviews once all is done, handling late and batched delivery, and trimming queues. Most tests
 * schedule entries, deliver them, then read what was posted and the outcome map for each entry
 * that popFired returns.
 */
package com.mivinor.purelove.nativekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationChannel;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules that the jobs rest on: texts, sounds and channels, buttons, timing, queues. */
public class RulesTest extends KitTest {

    /**
     * Appends each action title followed by a semicolon, so two buttons give "A;B;" and a null
     * actions array gives the empty string.
     */
    static String labels(Notification n) {
        StringBuilder sb = new StringBuilder();
        if (n.actions != null) for (Notification.Action a : n.actions) sb.append(a.title).append(';');
        return sb.toString();
    }

    @Test
    public void placeholdersAndPersianDigits() {
        // With the flag false, {task}, {left}, {done} and {total} become the task name and the
        // counts 2, 1 and 3 as plain digits.
        assertEquals("Run 5k: 2 left, 1/3", Notifier.fill("{task}: {left} left, {done}/{total}",
                "Run 5k", 2, 1, 3, false));
        // The true flag converts digits in the task name as well as in the counts, so "5k" changes
        // too; a null template yields "" rather than null.
        assertEquals("Run \u06F5k: \u06F2 left", Notifier.fill("{task}: {left} left",
                "Run 5k", 2, 1, 3, true));
        assertEquals("", Notifier.fill(null, "x", 0, 0, 0, true));
    }

    @Test
    public void soundsResolveToRawResourcesContentUrisOrTheDefaults() {
        // A name that matches a raw resource becomes an android.resource URI built from the
        // package name and the resource id, while a content URI passes through unchanged.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.pl_chime),
                Notifier.soundUri(app, "pl_chime", false));
        assertEquals(Uri.parse("content://media/internal/audio/3"),
                Notifier.soundUri(app, "content://media/internal/audio/3", false));
        // An unknown name or a null falls back to a system default, and the boolean picks the
        // alarm default over the notification one.
        assertEquals(Settings.System.DEFAULT_ALARM_ALERT_URI, Notifier.soundUri(app, "nope", true));
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, Notifier.soundUri(app, null, false));
    }

    @Test
    public void eachSoundAndBuzzGetsItsOwnNamedChannel() throws Exception {
        JSONObject plan = new JSONObject("{'strings':{'sound.pl_pop':'Pop'}}");
        String id = Notifier.channelFor(app, plan, "r", "pl_pop", false);
        // The id joins the kind "r", the sound name, "nv" for no vibration and a version suffix,
        // so each pairing of sound and buzz gets its own channel; the name comes from the plan's
        // sound string.
        assertEquals("pl_r_pl_pop_nv_v1", id);
        NotificationChannel ch = nm().getNotificationChannel(id);
        assertEquals("Reminders \u2013 Pop", ch.getName().toString());
        assertFalse(ch.shouldVibrate());
        assertFalse(ch.canBypassDnd());
        String custom = "content://media/external/audio/12";
        // A custom URI is keyed by "u" plus the hex of its String.hashCode; with a null plan, the
        // channel name is just the label for the kind.
        assertEquals("pl_a_u" + Integer.toHexString(custom.hashCode()) + "_v1",
                Notifier.channelFor(app, null, "a", custom, true));
        assertEquals("Alarms", nm().getNotificationChannel(
                Notifier.channelFor(app, null, "a", custom, true)).getName().toString());
    }

    @Test
    public void buttonsFollowTheEntry() throws Exception {
        schedule(entry("t", "task", T0 + MIN, "'taskId':'water','snooze':5"),
                entry("a", "alarm", T0 + MIN, "'taskId':'water','alarm':true"),
                entry("n", "task", T0 + MIN, "'snooze':0"));
        deliverNext();
        // A task with a snooze gets Done plus an "In 5 min" button, an alarm gets only Dismiss,
        // and a snooze of 0 gets no buttons.
        assertEquals("Done \u2713;In 5 min;", labels(posted("t")));
        assertEquals("Dismiss;", labels(posted("a")));
        assertEquals("", labels(posted("n")));
    }

    @Test
    public void nudgesRotateAndReviewsSwitchOnceAllIsDone() throws Exception {
        schedule(entry("n1", "nudge", T0 + MIN, "'title':'{task}'," + CANDIDATES),
                entry("n2", "nudge", T0 + 2 * MIN, "'title':'{task}'," + CANDIDATES));
        deliverNext();
        deliverNext();
        assertEquals("Drink water", title(posted("n1")));
        // Successive nudges take the next candidate in turn.
        assertEquals("Walk", title(posted("n2")));

        // Draining the outcomes here limits the next map to r1, r2 and n3.
        PureLoveNative.popFired(activity);
        PureLoveNative.schedule(activity, new JSONObject(
                "{'done':['water|2027-01-15','walk|2027-01-15'],'entries':["
                + entry("r1", "review", T0 + 3 * MIN, "'bodyAllDone':'All {done} done'," + CANDIDATES)
                + "," + entry("r2", "review", T0 + 3 * MIN, CANDIDATES)
                + "," + entry("n3", "nudge", T0 + 3 * MIN, CANDIDATES) + "]}").toString());
        deliverNext();
        // Both candidates are done for the day, so the review uses bodyAllDone with {done} filled
        // as 2.
        assertEquals("All 2 done",
                posted("r1").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("{\"r1\":\"shown\",\"r2\":\"skipped-all-done\",\"n3\":\"skipped-all-done\"}",
                outcomes(PureLoveNative.popFired(activity)).toString());
    }

    @Test
    public void lateWindowsAndBatching() throws Exception {
        long next = schedule(entry("a", "alarm", T0 - 40 * MIN, "'alarm':true"),
                entry("t", "task", T0 - 40 * MIN, ""),
                entry("soon", "task", T0 + 20_000, ""));
        assertEquals(T0 + 1000, next); // the overdue reminder, not the alarm
        deliverNext();
        // The overdue alarm is only recorded as late, while "soon", 20 seconds out, is shown in
        // the same delivery batch.
        assertEquals("{\"a\":\"late\",\"t\":\"shown\",\"soon\":\"shown\"}",
                outcomes(PureLoveNative.popFired(activity)).toString());
    }

    @Test
    public void queuesKeepTheNewest500AndANewPlanShedsOldFiredIds() throws Exception {
        // The 501 pushes exceed the cap of 500, so n 0 is dropped, and popping empties the queue.
        for (int i = 0; i <= 500; i++) PlanStore.push(app, "actions", new JSONObject().put("n", i));
        JSONArray q = new JSONArray(PureLoveNative.popActions(activity));
        assertEquals(500, q.length());
        assertEquals(1, q.getJSONObject(0).getInt("n"));
        assertEquals("[]", PureLoveNative.popActions(activity));

        PlanStore.markFired(app, "x");
        PlanStore.markFired(app, "y");
        // The new plan still contains x, so the fired mark for x is kept and the mark for y is
        // shed.
        schedule(entry("x", "task", T0 + MIN, ""));
        assertTrue(PlanStore.hasFired(app, "x"));
        assertFalse(PlanStore.hasFired(app, "y"));
        assertNull(PureLoveNative.takeResult(activity, "none"));
    }
}
