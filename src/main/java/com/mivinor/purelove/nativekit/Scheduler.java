package com.mivinor.purelove.nativekit;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Alarm scheduler for the stored plan.
 *
 * The schedule is rebuilt from the stored plan, snoozed entries and pending
 * auto-stops on every reschedule. Exact alarms are used when the platform
 * allows them; otherwise inexact while-idle alarms are used instead.
 */
final class Scheduler {

    static final String ACTION_FIRE = "com.mivinor.purelove.nativekit.FIRE";
    /**
     * Separate request codes keep the general wake-up and the alarm-clock alarm as distinct
     * PendingIntents, so arming one never replaces the other.
     */
    private static final int REQ_NEXT = 7101;
    private static final int REQ_ALARM = 7102;
    // Entries further in the past than this are skipped on reschedule and logged
    // as "late" instead of shown. Alarms get a short grace; reminders a wider one.
    private static final long LATE_ALARM_MS = 30 * 60000L;
    private static final long LATE_REMINDER_MS = 90 * 60000L;
    // Entries due within this window are fired together in the same tick.
    private static final long BATCH_MS = 30_000L;

    private Scheduler() {}

    /** True when exact alarms can fire on time. Always true pre-Android 12. */
    static boolean canExact(Context ctx) {
        // Exact alarms need no permission check below API 31.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    private static PendingIntent fireIntent(Context ctx, int req) {
        Intent i = new Intent(ctx, FireReceiver.class).setAction(ACTION_FIRE);
        return PendingIntent.getBroadcast(ctx, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void cancel(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        am.cancel(fireIntent(ctx, REQ_NEXT));
        am.cancel(fireIntent(ctx, REQ_ALARM));
    }

    /**
     * Recompute the single earliest upcoming fire and arm it. Returns the fire
     * time in epoch ms (0 = nothing scheduled).
     */
    static long reschedule(Context ctx) {
        Context c = ctx.getApplicationContext();
        long now = System.currentTimeMillis();
        long earliest = Long.MAX_VALUE, nextAlarm = Long.MAX_VALUE;

        JSONObject plan = PlanStore.loadPlan(c);
        if (plan != null) {
            JSONArray entries = plan.optJSONArray("entries");
            if (entries != null) {
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject e = entries.optJSONObject(i);
                    if (e == null) continue;
                    long at = e.optLong("at");
                    if (at <= now - lateLimit(e)) continue;                     // too far in the past
                    if (PlanStore.hasFired(c, e.optString("id"))) continue;
                    // Past-due entries still inside the late window are armed one second ahead, so
                    // the alarm is never set in the past. For example, an entry 5 minutes overdue
                    // is armed at now + 1000 ms.
                    long when = Math.max(at, now + 1000);
                    earliest = Math.min(earliest, when);
                    if (e.optBoolean("alarm")) nextAlarm = Math.min(nextAlarm, when);
                }
            }
        }
        // Snoozed entries get no late window and no fired check; each is armed until it fires.
        JSONArray snoozed = PlanStore.snoozed(c);
        for (int i = 0; i < snoozed.length(); i++) {
            JSONObject e = snoozed.optJSONObject(i);
            if (e == null) continue;
            long when = Math.max(e.optLong("at"), now + 1000);
            earliest = Math.min(earliest, when);
            if (e.optBoolean("alarm")) nextAlarm = Math.min(nextAlarm, when);
        }
        // Pending auto-stops also need a wake-up so they are handled on time.
        JSONObject stops = PlanStore.stops(c);
        for (Iterator<String> it = stops.keys(); it.hasNext(); ) {
            earliest = Math.min(earliest, Math.max(stops.optLong(it.next()), now + 1000));
        }

        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return 0;
        // Both request codes are cleared first, so an alarm left from an earlier plan cannot fire
        // after its entries are gone.
        cancel(c);

        boolean exact = canExact(c);
        if (earliest != Long.MAX_VALUE) {
            PendingIntent pi = fireIntent(c, REQ_NEXT);
            if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, earliest, pi);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, earliest, pi); // fallback
        }
        if (nextAlarm != Long.MAX_VALUE) {
            PendingIntent pi = fireIntent(c, REQ_ALARM);
            if (exact) {
                // Alarm clock entry; pressing it opens the app when a launch intent exists.
                Intent show = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
                PendingIntent showIntent = show != null
                        ? PendingIntent.getActivity(c, REQ_ALARM, show,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                        : pi;
                // An alarm-clock alarm fires exactly. Without a launch intent, the fire intent
                // itself serves as the show intent.
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(nextAlarm, showIntent), pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarm, pi);
            }
        }
        // Stored as a string; "0" means nothing is armed.
        PlanStore.putString(c, "nextAt", earliest == Long.MAX_VALUE ? "0" : String.valueOf(earliest));
        return earliest == Long.MAX_VALUE ? 0 : earliest;
    }

    private static long lateLimit(JSONObject entry) {
        return entry.optBoolean("alarm") ? LATE_ALARM_MS : LATE_REMINDER_MS;
    }

    /** Fire everything that is due, mark it fired, then arm the next one. */
    static void fireDue(Context ctx) {
        Context c = ctx.getApplicationContext();
        long now = System.currentTimeMillis();
        JSONObject plan = PlanStore.loadPlan(c);

        // Done-ness is read once and shared by every entry fired this tick.
        Set<String> doneKeys = PlanStore.doneKeys(c, plan);

        if (plan != null) {
            JSONArray entries = plan.optJSONArray("entries");
            if (entries != null) {
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject e = entries.optJSONObject(i);
                    if (e == null) continue;
                    long at = e.optLong("at");
                    // Entries due within the next 30 s fire in this tick. A wake-up at 10:00:00
                    // also fires an entry planned for 10:00:20.
                    if (at > now + BATCH_MS) continue;
                    String id = e.optString("id");
                    if (PlanStore.hasFired(c, id)) continue;
                    // The entry is marked fired before it is shown or logged, so the reschedule at
                    // the end skips it. Late entries are marked too, so each is logged only once.
                    PlanStore.markFired(c, id);
                    if (at < now - lateLimit(e)) {    // missed badly — log, don't chime
                        logFired(c, e, "late", now);
                        continue;
                    }
                    String outcome = Notifier.show(c, plan, e, doneKeys);
                    logFired(c, e, outcome, now);
                }
            }
        }

        JSONArray snoozed = PlanStore.snoozed(c);
        for (int i = 0; i < snoozed.length(); i++) {
            JSONObject e = snoozed.optJSONObject(i);
            if (e == null || e.optLong("at") > now + BATCH_MS) continue;
            // The snooze is removed before showing, so the reschedule below does not arm it again.
            PlanStore.removeSnoozed(c, e.optString("id"));
            String outcome = Notifier.show(c, plan, e, doneKeys);
            logFired(c, e, outcome, now);
        }

        // Handle every auto-stop that is due.
        JSONObject stops = PlanStore.stops(c);
        for (Iterator<String> it = stops.keys(); it.hasNext(); ) {
            String id = it.next();
            if (stops.optLong(id) > now + BATCH_MS) continue;   // not due yet
            // Removed before ringing, for the same reason as snoozed entries.
            PlanStore.removeStop(c, id);
            Notifier.ringTimeout(c, plan, id);
        }

        reschedule(c);
    }

    private static void logFired(Context c, JSONObject e, String outcome, long now) {
        try {
            JSONObject rec = new JSONObject();
            rec.put("id", e.optString("id"));
            rec.put("kind", e.optString("kind"));
            rec.put("at", now);
            rec.put("plannedAt", e.optLong("at"));
            rec.put("outcome", outcome);
            rec.put("day", e.optString("day"));
            rec.put("taskId", e.optString("taskId"));
            rec.put("title", e.optString("title"));
            PlanStore.push(c, "firedLog", rec);
        } catch (Exception ignored) {}
    }

    /** Re-show a fired reminder/alarm after the given number of minutes (at least 1). */
    static void snooze(Context ctx, JSONObject entry, int minutes) {
        try {
            // The entry is copied, so the caller's object keeps its original time and id.
            JSONObject copy = new JSONObject(entry.toString());
            // Zero or negative minutes become 1. For example, 5 minutes gives now + 300000 ms.
            long at = System.currentTimeMillis() + Math.max(1, minutes) * 60_000L;
            copy.put("at", at);
            // The snooze id is built from the entry's base id plus the new fire time.
            copy.put("id", PlanStore.baseId(entry.optString("id")) + "#s" + at);
            PlanStore.addSnoozed(ctx, copy);
        } catch (Exception ignored) {}
        // This runs even when the copy failed, so the current schedule is re-armed either way.
        reschedule(ctx);
    }
}
