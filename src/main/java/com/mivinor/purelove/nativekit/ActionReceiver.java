/*
 * Turns a press on a notification button into a recorded action and a fresh schedule. The intent's
 * action picks the type, and the order of steps matters: the notification is cleared, then a
 * ringing alarm loses its auto-stop, then Done stores its key, the record is queued, and only last
 * is the schedule re-armed. Both the done key and the record use PlanStore state that Scheduler
 * and the app read later.
 */
package com.mivinor.purelove.nativekit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Handles the notification buttons Done, Snooze and Dismiss (and the removal of a ringing
 * notification, which sends Dismiss), records each on the "actions" queue and re-arms the
 * schedule.
 */
public final class ActionReceiver extends BroadcastReceiver {

    static final String DONE = "com.mivinor.purelove.nativekit.DONE";
    static final String SNOOZE = "com.mivinor.purelove.nativekit.SNOOZE";
    static final String DISMISS = "com.mivinor.purelove.nativekit.DISMISS";

    @Override
    public void onReceive(Context c, Intent i) {
        String action = i.getAction();
        String type = DONE.equals(action) ? "done"
                : SNOOZE.equals(action) ? "snooze"
                : DISMISS.equals(action) ? "dismiss" : null;
        // An action the receiver does not know returns here, before any notification is cleared or
        // anything is recorded.
        if (type == null) return;
        // This sits outside the try, so the notification named by the notifId extra is cleared
        // even when the entry JSON cannot be parsed. The id is 0 when the extra is absent.
        Notifier.nm(c).cancel(i.getIntExtra("notifId", 0));
        String taskId = i.getStringExtra("taskId");
        String day = i.getStringExtra("day");
        try {
            // The entry arrives as a JSON string. If it is missing or cannot be parsed, the catch
            // below ends the call, so no record is queued and nothing is rescheduled.
            JSONObject entry = new JSONObject(i.getStringExtra("entry"));
            if (entry.optBoolean("alarm")) {
                // The alarm stops ringing: its auto-stop goes, and the alarm volume comes back
                // once no other alarm still rings.
                PlanStore.removeStop(c, entry.optString("id"));
                // The volume comes back only when the last stored stop is gone. With two alarms
                // ringing, the first dismiss leaves the volume boosted.
                if (PlanStore.count(PlanStore.stops(c)) == 0) Notifier.restoreAlarmVolume(c);
            }
            // The key joins the task and the day with a bar, for example "water|" followed by the
            // day. The tests expect a later skipIfDone entry with the same task and day to be
            // reported as skipped-done.
            if (DONE.equals(action)) PlanStore.addDone(c, taskId + "|" + day);
            JSONObject act = new JSONObject();
            act.put("type", type);
            act.put("id", entry.optString("id"));
            act.put("taskId", taskId);
            act.put("day", day);
            // This is the wall clock at the press. Right after deliverNext fired an entry at T0 +
            // MIN, it records T0 + MIN.
            act.put("at", System.currentTimeMillis());
            PlanStore.push(c, "actions", act);
            // Snooze re-arms the schedule itself.
            if (SNOOZE.equals(action)) Scheduler.snooze(c, entry, entry.optInt("snooze"));
            else Scheduler.reschedule(c);
        } catch (Exception ignored) {}
    }
}
