package com.mivinor.purelove.nativekit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and posts the schedule's notifications and manages their channels.
 *
 * Sound and buzz are both channel properties; each sound+buzz combination gets
 * its own channel, created on first need.
 */
final class Notifier {
    // Channel ids carry a version suffix.
    private static final String CHANNEL_QUIET = "pl_quiet_v1";
    private static final int ACCENT = Color.rgb(0xFF, 0x6F, 0xA6); // notification accent

    private Notifier() {}

    static NotificationManager nm(Context c) {
        return (NotificationManager) c.getSystemService(
            Context.NOTIFICATION_SERVICE);
    }

    /** Deterministic notification id from the entry's logical base id:
        the low 24 bits of its hash, tagged with 0x7000000. */
    static int notifId(String entryId) {
        // Entries whose ids reduce to the same base id get the same notification id, so a later
        // post replaces the earlier notification instead of stacking.
        int h = PlanStore.baseId(entryId).hashCode();
        // `&` binds tighter than `|`, so this is (h & 0xffffff) | 0x7000000. For example, a hash
        // of 0x12345678 gives 0x345678 | 0x7000000 = 0x7345678. Results always fall in
        // 0x7000000..0x7FFFFFF.
        return h & 0xffffff | 0x7000000;
    }

    // ── posting a schedule entry ─────────────────────────────────────────────

    /** Resolve + post one entry. Returns a short status for diagnostics. */
    static String show(Context c, JSONObject plan, JSONObject entry,
                       Set<String> doneSet) {
        String kind = entry.optString("kind");
        String day = entry.optString("day");
        boolean skipIfDone = entry.optBoolean("skipIfDone");
        String taskId = entry.optString("taskId");

        // All tasks for today + which are still pending.
        JSONArray tasks = entry.optJSONArray("candidates");
        List<String[]> pending = new ArrayList<>(); // id, title
        int total = 0;
        if (tasks != null) for (int i = 0; i < tasks.length(); i++) {
            JSONObject t = tasks.optJSONObject(i);
            if (t == null) continue;
            total++;
            String id = t.optString("id");
            // Done markers are keyed "<taskId>|<day>". A candidate without an id is looked up as
            // "|<day>".
            if (!doneSet.contains(id + "|" + day)) {
                pending.add(new String[] {id, t.optString("title")});
            }
        }
        // Candidates that are not JSON objects count toward neither total nor done.
        int done = total - pending.size();

        // Decide what this fire will say.
        String title = entry.optString("title");
        String body = entry.optString("body");
        String taskTitle; // value for the {task} placeholder

        switch (kind) {
            case "task": {
                // Skip when the task is already done for this day.
                if (skipIfDone && !taskId.isEmpty()
                        && doneSet.contains(taskId + "|" + day)) {
                    return "skipped-done";
                }
                // A null taskId means no Done action; the intents then carry "" for the task.
                if (taskId.isEmpty()) taskId = null;
                taskTitle = title;
                break;
            }
            case "alarm": {
                if (skipIfDone && !taskId.isEmpty()
                        && doneSet.contains(taskId + "|" + day)) {
                    return "skipped-done";
                }
                if (taskId.isEmpty()) {
                    taskId = null;
                    // An alarm with no task leaves {task} empty.
                    taskTitle = "";
                } else {
                    taskTitle = title;
                }
                break;
            }
            case "nudge": {
                if (pending.isEmpty()) return "skipped-all-done";
                // Round-robin so back-to-back nudges name different tasks.
                String rrKey = "nudge:" + day;
                // The counter key includes the day, so each day's rotation starts at 0. For
                // example, with 3 pending tasks and rr = 4, index 1 is named.
                int rr = PlanStore.prefs(c).getInt(rrKey, 0);
                // The counter is written synchronously before posting, so two quick fires read
                // different values.
                PlanStore.prefs(c).edit().putInt(rrKey, rr + 1).commit();
                String[] pick = pending.get(rr % pending.size());
                taskId = pick[0];
                taskTitle = pick[1];
                break;
            }
            case "review": {
                if (pending.isEmpty()) {
                    // When everything is done, a review switches to its all-done body and is
                    // skipped if that body is empty; the title stays as given.
                    body = entry.optString("bodyAllDone");
                    if (body.isEmpty()) return "skipped-all-done";
                    taskId = null;
                    taskTitle = "";
                } else {
                    taskId = pending.get(0)[0];
                    taskTitle = pending.get(0)[1];
                }
                break;
            }
            case "briefing": {
                if (pending.isEmpty()) return "skipped-all-done";
                taskId = pending.get(0)[0];
                taskTitle = pending.get(0)[1];
                break;
            }
            default:
                taskId = null;
                taskTitle = "";
        }

        // Persian digits are used only when the plan says "fa"; a null plan means ASCII digits.
        boolean fa = "fa".equals(plan != null ? plan.optString("digits") : "");
        String tTitle = fill(title, taskTitle, pending.size(), done, total, fa);
        String tBody = fill(body, taskTitle, pending.size(), done, total, fa);

        // Ring, loud and vibrate are entry fields; together they pick the channel.
        boolean ring = entry.optBoolean("alarm");
        boolean loud = entry.optBoolean("loud");
        // Buzz defaults to on when the entry has no "vibrate" field.
        boolean vibrate = entry.optBoolean("vibrate", true);
        // Ring takes precedence over loud: "a" if ring, else "l" if loud, else "r".
        String chan = channelFor(c, plan,
            ring ? "a" : loud ? "l" : "r", entry.optString("sound"), vibrate);
        int nid = notifId(entry.optString("id"));

        Notification.Builder b = new Notification.Builder(c, chan)
            .setSmallIcon(R.drawable.pl_notif)
            .setColor(ACCENT)
            .setContentTitle(tTitle)
            .setContentText(tBody)
            .setStyle(new Notification.BigTextStyle().bigText(tBody))
            .setAutoCancel(!ring) // alarms stay until acted on
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setCategory(ring ? Notification.CATEGORY_ALARM
                              : Notification.CATEGORY_REMINDER)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(openIntent(c, entry, taskId, day, nid));

        // Actions: Done, Snooze, Dismiss.
        if (taskId != null && !"alarm".equals(kind)) {
            b.addAction(action(c, PlanStore.str(plan, "ns.action.done", "Done \u2713"),
                ActionReceiver.DONE, entry, nid, taskId, day));
        }
        // A snooze of zero, a negative value or no field at all means no Snooze action on the
        // notification.
        int snooze = entry.optInt("snooze", 0);
        if (snooze > 0) {
            b.addAction(action(c,
                PlanStore.str(plan, "ns.action.snooze", "In {n} min")
                    .replace("{n}", digits(String.valueOf(snooze), fa)),
                ActionReceiver.SNOOZE, entry, nid, taskId, day));
        }
        if (ring) {
            b.addAction(action(c, PlanStore.str(plan, "ns.action.dismiss", "Dismiss"),
                ActionReceiver.DISMISS, entry, nid, taskId, day));
            // Ringing notifications can't be swiped away. If one is removed anyway, the delete
            // intent sends the same DISMISS as the button.
            b.setOngoing(true);
            b.setDeleteIntent(actionIntent(c, ActionReceiver.DISMISS,
                entry, nid, taskId, day));
            // Full-screen ringing screen.
            b.setFullScreenIntent(PendingIntent.getActivity(c, nid,
                new Intent(c, AlarmActivity.class)
                    .putExtra("entry", entry.toString())
                    .putExtra("title", tTitle)
                    .putExtra("body", tBody)
                    .putExtra("notifId", nid)
                    .putExtra("snoozeLabel",
                        PlanStore.str(plan, "ns.action.snooze", "In {n} min")
                            .replace("{n}", digits(String.valueOf(Math.max(1, snooze)), fa)))
                    .putExtra("dismissLabel",
                        PlanStore.str(plan, "ns.action.dismiss", "Dismiss"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_IMMUTABLE), true);
            // Raise the alarm stream to at least 80% unless boost is off.
            if (entry.optBoolean("boost", true)) boostAlarmVolume(c);
            // Record when the ring must stop (1–30 minutes, default 5).
            int ringMin = Math.max(1, Math.min(30, entry.optInt("ring", 5)));
            // The ring window is clamped to 1..30 minutes. For example, ring 45 gives now + 30 ×
            // 60,000 = now + 1,800,000 ms, and ring 0 gives one minute.
            PlanStore.putStop(c, entry.optString("id"),
                System.currentTimeMillis() + ringMin * 60_000L);
        }

        Notification n = b.build();
        // FLAG_INSISTENT is a field on the built Notification; it repeats the sound until the
        // notification is cancelled or acted on.
        if (ring) n.flags |= Notification.FLAG_INSISTENT;
        try {
            // A missing notification permission surfaces as SecurityException and is reported as
            // "denied" rather than thrown.
            nm(c).notify(nid, n);
        } catch (SecurityException e) {
            return "denied";
        }
        return "shown";
    }

    /** Fill {task}/{left}/{done}/{total}; Persian digits when fa is set. */
    static String fill(String s, String task, int left, int done, int total,
                       boolean fa) {
        // A null template yields "", so callers always get a string.
        if (s == null) return "";
        // The task title is substituted before digit conversion, so digits inside it are converted
        // too.
        String out = s.replace("{task}", task == null ? "" : task)
            .replace("{left}", String.valueOf(left))
            .replace("{done}", String.valueOf(done))
            .replace("{total}", String.valueOf(total));
        return digits(out, fa);
    }

    /** Converts ASCII digits to Persian digits when fa is set. */
    static String digits(String s, boolean fa) {
        // When fa is off, the input is returned unchanged, null included.
        if (!fa || s == null) return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Maps '0'..'9' onto U+06F0..U+06F9 by offset; for example '7' becomes U+06F7. Other
            // characters are kept.
            if (ch >= '0' && ch <= '9') ch = (char) ('\u06F0' + (ch - '0'));
            sb.append(ch);
        }
        return sb.toString();
    }

    // ── channels ─────────────────────────────────────────────────────────────

    /**
     * The channel id for the CURRENT sound+buzz combo, created on first need.
     * kind: "r" regular, "l" loud, "a" alarm; loud and alarm channels use
     * alarm audio attributes and bypass do-not-disturb.
     */
    static String channelFor(Context c, JSONObject plan, String kind,
                             String sound, boolean vibrate) {
        String sk = soundKey(sound);
        // Channels without buzz get a separate "_nv" id.
        String id = "pl_" + kind + "_" + sk + (vibrate ? "" : "_nv") + "_v1";
        NotificationManager nm = nm(c);
        if (nm.getNotificationChannel(id) != null) {
            // Re-apply the name so an existing channel picks up changed copy.
            NotificationChannel existing = nm.getNotificationChannel(id);
            // Only the name is refreshed on an existing channel. Sound, buzz and importance stay
            // as first created.
            existing.setName(channelName(plan, kind, sound));
            nm.createNotificationChannel(existing);
            return id;
        }
        NotificationChannel ch = new NotificationChannel(id,
            channelName(plan, kind, sound),
            NotificationManager.IMPORTANCE_HIGH);
        // Regular channels play as notifications, loud and alarm ones as alarms.
        ch.setSound(soundUri(c, sound, !"r".equals(kind)),
            new AudioAttributes.Builder()
                .setUsage("r".equals(kind)
                    ? AudioAttributes.USAGE_NOTIFICATION
                    : AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        ch.enableVibration(vibrate);
        // Alarm pattern: no delay, then three 600 ms buzzes with 400 ms gaps. Others: two 220 ms
        // buzzes with a 120 ms gap.
        if (vibrate) ch.setVibrationPattern(
            "a".equals(kind)
                ? new long[] {0, 600, 400, 600, 400, 600}
                : new long[] {0, 220, 120, 220});
        ch.enableLights(true);
        ch.setLightColor(ACCENT);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // Only loud and alarm channels ask to bypass do-not-disturb.
        if (!"r".equals(kind)) ch.setBypassDnd(true);
        nm.createNotificationChannel(ch);
        return id;
    }

    private static String channelName(JSONObject plan, String kind, String sound) {
        String base = "a".equals(kind)
            ? PlanStore.str(plan, "ns.channel.alarm", "Alarms")
            : "l".equals(kind)
                ? PlanStore.str(plan, "ns.channel.loud", "Loud reminders")
                : PlanStore.str(plan, "ns.channel.reminders", "Reminders");
        // A custom sound's name is appended so the system settings tell the
        // channels apart. The name comes from the plan's "sound.<key>" string;
        // a content:// sound without one gets no suffix, any other key falls
        // back to itself.
        String sname = "";
        if (sound != null && !sound.isEmpty())
            sname = PlanStore.str(plan, "sound." + sound,
                sound.startsWith("content:") ? "" : sound);
        return sname.isEmpty() ? base : base + " \u2013 " + sname;
    }

    /** Stable key for a sound value (channel-id safe). */
    static String soundKey(String sound) {
        // Null, empty and "default" share one key, so they share one channel per kind and buzz
        // setting.
        if (sound == null || sound.isEmpty() || "default".equals(sound))
            return "default";
        // Short lowercase names of 1–40 letters, digits or underscores are already id-safe and are
        // kept verbatim.
        if (sound.matches("[a-z0-9_]{1,40}")) return sound;
        return "u" + Integer.toHexString(sound.hashCode());
    }

    /** A sound value → channel Uri. Plain names are raw/ resource names;
        content:// URIs pass straight through. Anything unresolved falls back to
        the default alarm sound when importantForAlarm is set, otherwise to the
        default notification sound. */
    static Uri soundUri(Context c, String sound, boolean importantForAlarm) {
        if (sound != null && sound.startsWith("content://")) {
            return Uri.parse(sound);
        }
        if (sound != null && sound.matches("[a-z0-9_]{1,40}")
                && !"default".equals(sound)) {
            // getIdentifier returns 0 when no raw resource has that name, which drops through to
            // the default sound.
            int id = c.getResources().getIdentifier(sound, "raw", c.getPackageName());
            if (id != 0) {
                return Uri.parse("android.resource://" + c.getPackageName() + "/" + id);
            }
        }
        int type = importantForAlarm
            ? RingtoneManager.TYPE_ALARM : RingtoneManager.TYPE_NOTIFICATION;
        Uri u = RingtoneManager.getDefaultUri(type);
        // If there is no default alarm sound, the default notification sound is used.
        return u != null ? u : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /** Silent, low-importance channel for plain notices (e.g. "missed alarm"). */
    static void ensureQuietChannel(Context c, JSONObject plan) {
        NotificationManager nm = nm(c);
        // Unlike channelFor, an existing quiet channel is left untouched, including its name.
        if (nm.getNotificationChannel(CHANNEL_QUIET) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_QUIET,
            PlanStore.str(plan, "ns.channel.quiet", "Silent"),
            NotificationManager.IMPORTANCE_LOW);
        ch.setSound(null, null);
        ch.enableVibration(false);
        nm.createNotificationChannel(ch);
    }

    // ── intents ──────────────────────────────────────────────────────────────

    private static PendingIntent openIntent(Context c, JSONObject entry,
                                            String taskId, String day, int nid) {
        Intent i = new Intent(c, BridgeActivity.class)
            .setAction(BridgeActivity.OPEN)
            .putExtra("entryId", entry.optString("id"))
            .putExtra("kind", entry.optString("kind"))
            .putExtra("taskId", taskId == null ? "" : taskId)
            .putExtra("day", day == null ? "" : day)
            .putExtra("notifId", nid)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Per-notification request code so each content tap carries its own extras.
        return PendingIntent.getActivity(c, nid, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Action relay → ActionReceiver (Done / Snooze / Dismiss), keyed per
        notification and action so concurrent notifications don't share one. */
    static PendingIntent actionIntent(Context c, String action, JSONObject entry,
                                      int nid, String taskId, String day) {
        Intent i = new Intent(c, ActionReceiver.class)
            .setAction(action)
            .putExtra("entry", entry.toString())
            .putExtra("notifId", nid)
            .putExtra("taskId", taskId == null ? "" : taskId)
            .putExtra("day", day == null ? "" : day);
        // The action string already differs per button. The request code additionally separates
        // notifications, and int overflow in the product just wraps.
        return PendingIntent.getBroadcast(c,
            nid * 7 + action.hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Notification.Action action(Context c, String label, String action,
                                              JSONObject entry, int nid,
                                              String taskId, String day) {
        // Actions carry no icon; only the label is shown.
        return new Notification.Action.Builder(null, label,
            actionIntent(c, action, entry, nid, taskId, day)).build();
    }

    // ── volume + dismissal ───────────────────────────────────────────────────

    /** Raise the alarm stream to at least 80% of its maximum, remembering the
        previous volume for restoreAlarmVolume. */
    static void boostAlarmVolume(Context c) {
        try {
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            int cur = am.getStreamVolume(AudioManager.STREAM_ALARM);
            // For example, a max of 7 gives ceil(5.6) = 6, and a max of 15 gives 12.
            int min = (int) Math.ceil(max * 0.8); // AT LEAST 80%
            if (cur < min) {
                // Remember the ORIGINAL volume only if none is remembered yet,
                // so a second boost doesn't capture an already-boosted volume.
                if (PlanStore.prefs(c).getInt("alarmVolumeBefore", -1) < 0) {
                    PlanStore.prefs(c).edit()
                        .putInt("alarmVolumeBefore", cur).commit();
                }
                // Flags 0 changes the volume without showing the system volume UI.
                am.setStreamVolume(AudioManager.STREAM_ALARM, min, 0);
            }
        } catch (Exception ignored) {}
    }

    /** Undo boostAlarmVolume. */
    static void restoreAlarmVolume(Context c) {
        try {
            int before = PlanStore.prefs(c).getInt("alarmVolumeBefore", -1);
            if (before >= 0) {
                // Clearing the key first lets the next boost record a fresh original volume.
                PlanStore.prefs(c).edit().remove("alarmVolumeBefore").commit();
                AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) am.setStreamVolume(AudioManager.STREAM_ALARM, before, 0);
            }
        } catch (Exception ignored) {}
    }

    /**
     * The alarm rang its max window with no dismissal: cancel it, restore the
     * volume, post a quiet "missed alarm" notice and record the miss to `actions`.
     */
    static void ringTimeout(Context c, JSONObject plan, String entryId) {
        int nid = notifId(entryId);
        // The ringing notification is cancelled first, then the missed-alarm notice is posted
        // under nid + 1 so it doesn't reuse the alarm's id.
        nm(c).cancel(nid);
        restoreAlarmVolume(c);
        ensureQuietChannel(c, plan);
        Notification.Builder nb = new Notification.Builder(c, CHANNEL_QUIET)
            .setSmallIcon(R.drawable.pl_notif)
            .setColor(ACCENT)
            .setContentTitle(PlanStore.str(plan, "ns.alarm.missed", "Missed alarm"))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(c, nid + 1,
                new Intent(c, BridgeActivity.class)
                    .setAction(BridgeActivity.OPEN)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        try {
            nm(c).notify(nid + 1, nb.build());
        } catch (SecurityException ignored) {}
        try {
            JSONObject act = new JSONObject();
            // Recorded as {"type":"alarmMissed","id":<entry id>,"at":<epoch ms>}. Failures are
            // swallowed so a storage error can't stop the timeout.
            act.put("type", "alarmMissed");
            act.put("id", entryId);
            act.put("at", System.currentTimeMillis());
            PlanStore.push(c, "actions", act);
        } catch (Exception ignored) {}
    }

    // ── the "send a test notification" button ────────────────────────────────

    static void test(Context c, String title, String body, String sound,
                     boolean loud) {
        // Posts on the loud or regular channel for this sound, always with buzz.
        String chan = channelFor(c, PlanStore.loadPlan(c), loud ? "l" : "r",
            sound, true);
        Notification n = new Notification.Builder(c, chan)
            .setSmallIcon(R.drawable.pl_notif).setColor(ACCENT)
            .setContentTitle(title).setContentText(body)
            .setAutoCancel(true).setCategory(Notification.CATEGORY_REMINDER).build();
        try {
            // A fixed id means each test replaces the previous test notification.
            nm(c).notify(0x7FFFFF0, n);
        } catch (SecurityException ignored) {}
    }

    static boolean enabled(Context c) {
        NotificationManager nm = nm(c);
        if (nm == null || !nm.areNotificationsEnabled()) return false;
        // Before API 33 the app-level switch is enough; from 33 the POST_NOTIFICATIONS runtime
        // grant is also required.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }
}
