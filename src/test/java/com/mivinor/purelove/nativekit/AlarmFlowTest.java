/*
 * Drives the alarm path end to end on the fake device. Each test schedules entries around T0,
 * fires them with deliverNext, then presses notification buttons or opens the ringing screen and
 * checks the queues. popFired and popActions each empty their queue, so tests pop between steps to
 * keep later checks about a single delivery.
 */
package com.mivinor.purelove.nativekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Alarms going off, the notification buttons, the ringing screen and the auto-stop. */
public class AlarmFlowTest extends KitTest {

    /**
     * Asserts the queue held exactly one record, using the raw JSON as the failure message, and
     * returns that record.
     */
    static JSONObject onlyAction(String popped) throws Exception {
        JSONArray a = new JSONArray(popped);
        assertEquals(popped, 1, a.length());
        return a.getJSONObject(0);
    }

    AudioManager audio() {
        return app.getSystemService(AudioManager.class);
    }

    @Test
    public void dueEntriesOfEachKindPostAndMissedOnesLogLate() throws Exception {
        long at = T0 + MIN;
        // Five entries share the time T0 + MIN, while old lies two hours before T0. A single
        // delivery must post the five and report old as late without posting it.
        schedule(entry("t", "task", at, "'taskId':'water','title':'{task}'"),
                entry("a", "alarm", at, "'alarm':true,'title':'Wake up'"),
                entry("n", "nudge", at, "'title':'{task}: {left} left'," + CANDIDATES),
                entry("r", "review", at, "'title':'{done}/{total} done'," + CANDIDATES),
                entry("b", "briefing", at, "'title':'First: {task}'," + CANDIDATES),
                entry("old", "task", T0 - 120 * MIN, ""));
        assertTrue(deliverNext());

        // A task title is shown as given, braces included; only nudge, review and briefing fill
        // placeholders from their candidates.
        assertEquals("{task}", title(posted("t")));
        assertEquals("Wake up", title(posted("a")));
        // {task} becomes the first candidate's title, and {left} becomes 2, since both candidates
        // are still open.
        assertEquals("Drink water: 2 left", title(posted("n")));
        // {done}/{total} gives 0/2: none of the two candidates is done yet.
        assertEquals("0/2 done", title(posted("r")));
        assertEquals("First: Drink water", title(posted("b")));
        assertNull(posted("old"));
        JSONObject o = outcomes(PureLoveNative.popFired(activity));
        assertEquals("{\"t\":\"shown\",\"a\":\"shown\",\"n\":\"shown\",\"r\":\"shown\","
                + "\"b\":\"shown\",\"old\":\"late\"}", o.toString());
        // A second pop returns an empty array, which shows popFired emptied the queue.
        assertEquals("[]", PureLoveNative.popFired(activity));
    }

    @Test
    public void alarmRingsInsistentlyFullScreenWithBoostAndAutoStop() throws Exception {
        // The alarm stream starts at 1, so both the boost and the later restore can be seen.
        audio().setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        schedule(entry("a", "alarm", T0 + MIN, "'alarm':true,'title':'Wake up','ring':2"));
        deliverNext();

        Notification n = posted("a");
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(n.fullScreenIntent);
        int max = audio().getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // The boost is 80% of the stream's maximum, rounded up. A maximum of 7 gives ceil(5.6) =
        // 6.
        assertEquals((int) Math.ceil(max * 0.8), audio().getStreamVolume(AudioManager.STREAM_ALARM));
        // With ring 2, the auto-stop is stored at the fire time T0 + MIN plus two minutes, that is
        // T0 + 3 * MIN.
        assertEquals(T0 + 3 * MIN, PlanStore.stops(app).getLong("a"));
    }

    @Test
    public void doneAddsTheDoneKeySoALaterSkipIfDoneEntryIsSkipped() throws Exception {
        schedule(entry("t1", "task", T0 + MIN, "'taskId':'water','title':'Drink'"),
                entry("t2", "task", T0 + 5 * MIN, "'taskId':'water','skipIfDone':true"));
        deliverNext();
        // The label must match exactly, check mark included.
        press(posted("t1"), "Done \u2713");

        assertNull(posted("t1"));
        JSONObject act = onlyAction(PureLoveNative.popActions(activity));
        assertEquals("done", act.getString("type"));
        assertEquals("t1", act.getString("id"));
        assertEquals("water", act.getString("taskId"));
        assertEquals("2027-01-15", act.getString("day"));
        // This is the clock at the press, which deliverNext left at the fire time T0 + MIN.
        assertEquals(T0 + MIN, act.getLong("at"));
        // The fire queue is emptied first, so the next outcomes hold only t2.
        PureLoveNative.popFired(activity);
        // t2 is due at T0 + 5 * MIN with skipIfDone, and t1's done key for the same task and day
        // makes it skip.
        deliverNext();
        assertEquals("{\"t2\":\"skipped-done\"}",
                outcomes(PureLoveNative.popFired(activity)).toString());
    }

    @Test
    public void snoozeRepostsTheEntryAfterItsMinutes() throws Exception {
        schedule(entry("t", "task", T0 + MIN, "'taskId':'water','title':'Drink','snooze':10"));
        deliverNext();
        // The label carries the entry's snooze minutes, here 10.
        press(posted("t"), "In 10 min");

        assertNull(posted("t"));
        assertEquals("snooze", onlyAction(PureLoveNative.popActions(activity)).getString("type"));
        // The press happens at T0 + MIN, and ten minutes later gives T0 + 11 * MIN.
        assertEquals(T0 + 11 * MIN, new JSONObject(PureLoveNative.summary(activity)).getLong("nextAt"));
        PureLoveNative.popFired(activity);
        deliverNext();
        assertEquals("Drink", title(posted("t")));
        assertEquals("shown", new JSONArray(PureLoveNative.popFired(activity))
                .getJSONObject(0).getString("outcome"));
    }

    @Test
    public void dismissStopsTheAlarmAndRestoresVolumeOnceNoneRings() throws Exception {
        audio().setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        schedule(entry("a1", "alarm", T0 + MIN, "'alarm':true"),
                entry("a2", "alarm", T0 + MIN, "'alarm':true"));
        deliverNext();
        Notification first = posted("a1");
        // The delete intent sends DISMISS, so swiping a ringing alarm away is handled like
        // pressing its Dismiss button.
        assertEquals(ActionReceiver.DISMISS,
                shadowOf(first.deleteIntent).getSavedIntent().getAction());

        press(first, "Dismiss");
        assertNull(posted("a1"));
        assertFalse(PlanStore.stops(app).has("a1"));
        // The volume stays boosted while a2's stop is still stored.
        assertTrue(audio().getStreamVolume(AudioManager.STREAM_ALARM) > 1); // a2 still rings
        press(posted("a2"), "Dismiss");
        assertEquals(0, PlanStore.count(PlanStore.stops(app)));
        // Once the last stop is removed, the volume returns to the 1 set before scheduling.
        assertEquals(1, audio().getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(2, new JSONArray(PureLoveNative.popActions(activity)).length());
        // Both stops were removed, so nothing is left armed for this alarm pair.
        assertFalse(deliverNext()); // no auto-stop left to wake the device
    }

    @Test
    public void alarmScreenShowsLabelsAndItsButtonsSnoozeAndDismiss() throws Exception {
        schedule(entry("a", "alarm", T0 + MIN, "'alarm':true,'title':'Wake up','body':'Now'"));
        deliverNext();
        posted("a").fullScreenIntent.send();
        // The full-screen intent starts AlarmActivity, and launched creates it from that started
        // intent, extras included.
        AlarmActivity screen = launched(AlarmActivity.class);
        // This keeps the intent so the same ringing screen can be opened again after the first one
        // finishes.
        Intent again = screen.getIntent();

        // The entry has no snooze field, and the label reads one minute.
        Button snooze = findButton(screen, "In 1 min");
        findButton(screen, "Dismiss");
        snooze.performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertEquals("snooze", onlyAction(PureLoveNative.popActions(activity)).getString("type"));
        long next = new JSONObject(PureLoveNative.summary(activity)).getLong("nextAt");
        assertTrue(next >= T0 + 2 * MIN && next < T0 + 2 * MIN + 1000); // a minute after the tap

        // A second screen built from the same intent stands for the alarm showing again; its
        // Dismiss queues a separate action.
        AlarmActivity second = Robolectric.buildActivity(AlarmActivity.class, again)
                .setup().get();
        findButton(second, "Dismiss").performClick();
        idle();
        assertEquals("dismiss", onlyAction(PureLoveNative.popActions(activity)).getString("type"));
        assertFalse(PlanStore.stops(app).has("a"));
    }

    /**
     * Searches the whole window by visible text and asserts exactly one view matches, so a missing
     * or duplicated label fails.
     */
    static Button findButton(Activity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, label,
                View.FIND_VIEWS_WITH_TEXT);
        assertEquals(label, 1, found.size());
        return (Button) found.get(0);
    }

    @Test
    public void anAlarmNobodyStopsEndsInAMissedNotice() throws Exception {
        audio().setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        // With ring 1, the auto-stop is stored for T0 + 2 * MIN.
        schedule(entry("a", "alarm", T0 + MIN, "'alarm':true,'ring':1"));
        deliverNext();
        // The only alarm left armed is the auto-stop, so this delivery stops the unanswered alarm.
        assertTrue(deliverNext()); // the auto-stop, a minute later

        assertNull(posted("a"));
        // The missed notice uses the alarm's notification id plus one rather than the alarm's own
        // id.
        Notification missed = shadowOf(nm()).getNotification(Notifier.notifId("a") + 1);
        assertEquals("Missed alarm", title(missed));
        JSONObject act = onlyAction(PureLoveNative.popActions(activity));
        assertEquals("alarmMissed", act.getString("type"));
        assertEquals("a", act.getString("id"));
        // The volume is restored just as it is after a dismiss.
        assertEquals(1, audio().getStreamVolume(AudioManager.STREAM_ALARM));
        // After the missed notice, nothing remains armed.
        assertFalse(deliverNext());
    }
}
