package com.mivinor.purelove.nativekit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static entry points of the native kit: scheduling, state queries, settings
 * jumps, pickers, prompts, sound previews and backups.
 */
public final class PureLoveNative {

    private PureLoveNative() {}

    // ---------------------------------------------------------------- plan

    /** Persist the plan and reschedule its alarms; -1 on failure. */
    public static long schedule(Context c, String plan) {
        try {
            // Saving first prunes fired ids against the new plan; the plan is then reloaded from
            // disk so the channel and alarms see exactly what was stored. Any exception in these
            // steps returns -1.
            PlanStore.savePlan(c, plan);
            // A fresh full plan supersedes the locally added done keys
            PlanStore.clearDoneExtra(c);
            Notifier.ensureQuietChannel(c, PlanStore.loadPlan(c));
            return Scheduler.reschedule(c);
        } catch (Exception ex) {
            return -1;
        }
    }

    /** Cancel every native alarm and clear the plan + fire bookkeeping. */
    public static void cancelAll(Context c) {
        Scheduler.cancel(c);
        PlanStore.clearPlan(c);
    }

    /** Pending entry count, next alarm time and exact-alarm state, as JSON. */
    public static String summary(Context c) {
        try {
            JSONObject plan = PlanStore.loadPlan(c);
            long now = System.currentTimeMillis();
            int pending = 0;
            if (plan != null && plan.optJSONArray("entries") != null) {
                JSONArray a = plan.optJSONArray("entries");
                for (int i = 0; i < a.length(); i++) {
                    JSONObject e = a.optJSONObject(i);
                    // An entry counts as pending only if its time is still ahead and it has not
                    // fired; a missing "at" reads as 0 and never counts.
                    if (e != null && e.optLong("at") > now
                            && !PlanStore.hasFired(c, e.optString("id"))) {
                        pending++;
                    }
                }
            }
            JSONObject r = new JSONObject();
            r.put("count", pending);
            // nextAt is stored as a string and defaults to 0; a non-numeric value fails the whole
            // summary, which then returns "{}".
            r.put("nextAt", Long.parseLong(PlanStore.prefs(c).getString("nextAt", "0")));
            r.put("exact", Scheduler.canExact(c));
            return r.toString();
        } catch (Exception ex) {
            return "{}";
        }
    }

    // ---------------------------------------------------------- handoff q

    /** Drains the queued actions. */
    public static String popActions(Context c) { return PlanStore.pop(c, "actions"); }

    /** Drains the queued fire records. */
    public static String popFired(Context c) { return PlanStore.pop(c, "firedLog"); }

    /** The stored deep link, then forgotten. */
    public static String takeDeepLink(Context c) {
        return PlanStore.takeString(c, "deepLink");
    }

    /** The stored tap, then forgotten. */
    public static String takeTap(Context c) {
        return PlanStore.takeString(c, "tap");
    }

    /** Posts a test notification through Notifier. */
    public static void testNotification(Context c, String title, String text,
                                        String sound, boolean loud) {
        Notifier.test(c, title, text, sound, loud);
    }

    // -------------------------------------------------------------- state

    /** Whether the app is allowed to show notifications at all. */
    public static boolean notificationsEnabled(Context c) {
        return Notifier.enabled(c);
    }

    public static boolean canScheduleExact(Context c) { return Scheduler.canExact(c); }

    public static boolean ignoringBattery(Context c) {
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    public static boolean canFullScreen(Context c) {
        // Before API 34 there is no per-app grant to check, so this reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        NotificationManager nm =
                (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.canUseFullScreenIntent();
    }

    // ----------------------------------------------------- settings jumps

    public static void openNotificationSettings(Activity a) {
        open(a, new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName()));
    }

    public static void openExactAlarmSettings(Activity a) {
        // The exact-alarm request screen exists from API 31; on older versions this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            open(a, new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + a.getPackageName())));
        }
    }

    public static void requestIgnoreBattery(Activity a) {
        // The direct exemption dialog first, the optimization list as fallback
        // (started directly, as open() would also start the app details screen on failure).
        try {
            a.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + a.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ex) {
            open(a, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        }
    }

    public static void openFullScreenSettings(Activity a) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            open(a, new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + a.getPackageName())));
        }
    }

    /** Every settings jump is guarded: a failing screen falls back to the
     * app details screen and never throws. */
    private static boolean open(Activity a, Intent i) {
        try {
            // Adds the flag to the caller's intent itself.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(i);
            return true;
        } catch (Exception ex) {
            // A failure of the fallback is swallowed; the method reports false either way.
            try {
                a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + a.getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {}
            return false;
        }
    }

    // ------------------------------------------------------- media picks

    /** Native photo picker/camera; the result arrives via takeResult(). */
    public static void pickImage(Activity a, String requestId, boolean camera) {
        a.startActivity(new Intent(a, PickerActivity.class)
                .putExtra("requestId", requestId)
                .putExtra("mode", camera ? "camera" : "gallery"));
    }

    /** Native sound picker; the result arrives via takeResult(). */
    public static void pickSound(Activity a, String requestId,
                                 String current, String title) {
        a.startActivity(new Intent(a, PickerActivity.class)
                .putExtra("requestId", requestId)
                .putExtra("mode", "sound")
                .putExtra("current", current)
                .putExtra("title", title));
    }

    static void putResult(Context c, String requestId, String json) {
        // Without a request id there is no key to store under, so the result is dropped.
        if (requestId == null) return;
        // Stored under "result:" plus the id; takeResult removes it, so each result can be read
        // only once.
        PlanStore.putString(c, "result:" + requestId, json);
    }

    public static String takeResult(Context c, String requestId) {
        return PlanStore.takeString(c, "result:" + requestId);
    }

    /**
     * A native single-line/multiline text dialog; the answer is stored for
     * takeResult().
     */
    public static void prompt(Activity a, String requestId, String title,
                              String text, String hint, boolean multiline,
                              int maxLen, boolean numeric, boolean secure,
                              boolean rtl, String saveLabel, String cancelLabel) {
        // Built on the UI thread; any failure while building still answers with ok=false, so a
        // waiting caller always gets a result.
        a.runOnUiThread(() -> {
            try {
                final EditText input = new EditText(a);
                input.setText(text == null ? "" : text);
                if (hint != null) input.setHint(hint);
                // The ternary binds looser than the | chain, so numeric input is plain
                // TYPE_CLASS_NUMBER and the multiline, caps and password flags apply only to text
                // input.
                int type = numeric ? InputType.TYPE_CLASS_NUMBER
                            : (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0)
                                | InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                                | (secure ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0);
                input.setInputType(type);
                if (multiline) { input.setMinLines(3); input.setMaxLines(8); }
                else input.setSingleLine(true);
                // Zero or a negative maxLen means no length limit.
                if (maxLen > 0) input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
                input.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
                input.setTextDirection(rtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LOCALE);
                // Puts the caret after the prefilled text.
                input.setSelection(input.getText().length());

                FrameLayout wrap = new FrameLayout(a);
                // 20 dp in pixels; at density 2.0 that is 40 px on the sides and 20 px on top.
                int pad = (int) (20 * a.getResources().getDisplayMetrics().density);
                wrap.setPadding(pad, pad / 2, pad, 0);
                wrap.addView(input);

                // Save, cancel, and dismissal by back or outside touch each write one result; only
                // Save sets ok=true.
                AlertDialog dialog = new AlertDialog.Builder(a)
                        .setTitle(title)
                        .setView(wrap)
                        .setPositiveButton(saveLabel, (d, w) -> answerText(a, requestId, true, input.getText().toString()))
                        .setNegativeButton(cancelLabel, (d, w) -> answerText(a, requestId, false, null))
                        .setOnCancelListener(d -> answerText(a, requestId, false, null))
                        .create();
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.getWindow().getDecorView().setLayoutDirection(
                            rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
                }
                dialog.show();
                input.requestFocus();
            } catch (Exception ex) {
                answerText(a, requestId, false, null);
            }
        });
    }

    /**
     * Without a value the result is just {"ok":false} or {"ok":true}.
     */
    private static void answerText(Context c, String requestId, boolean ok, String value) {
        try {
            JSONObject r = new JSONObject();
            r.put("ok", ok);
            if (value != null) r.put("value", value);
            putResult(c, requestId, r.toString());
        } catch (Exception ignored) {}
    }

    /** The device's current time zone id. */
    public static String timeZoneId() {
        return java.util.TimeZone.getDefault().getID();
    }

    /** Offset of the given zone (or the default one) at the given time, in minutes. */
    public static int offsetMinutes(String zoneId, long atMs) {
        java.util.TimeZone tz = (zoneId == null || zoneId.isEmpty())
                ? java.util.TimeZone.getDefault()
                : java.util.TimeZone.getTimeZone(zoneId);
        // Milliseconds to whole minutes; a +5:30 offset is 19800000 ms, giving 330.
        return tz.getOffset(atMs) / 60000;
    }

    /**
     * A one-shot vibration of the device's own motor. Amplitude is capped at
     * 255; zero or less means the default amplitude.
     */
    public static void vibrate(Context c, long ms, int amplitude) {
        try {
            android.os.Vibrator v;
            // VibratorManager exists from API 31; older versions use the vibrator service
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                android.os.VibratorManager vm = (android.os.VibratorManager)
                        c.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                v = (vm == null) ? null : vm.getDefaultVibrator();
            } else {
                v = (android.os.Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (v == null || !v.hasVibrator()) return;
            // Example: 300 becomes 255, and 0 selects the default amplitude.
            int amp = (amplitude <= 0) ? android.os.VibrationEffect.DEFAULT_AMPLITUDE
                    : Math.min(255, amplitude);
            // createOneShot rejects a non-positive duration, so at least 1 ms is used.
            v.vibrate(android.os.VibrationEffect.createOneShot(Math.max(1, ms), amp));
        } catch (Exception ignored) {
            // vibration failures are ignored
        }
    }

    /** A native short toast. */
    public static void toast(Activity a, String message) {
        a.runOnUiThread(() ->
                Toast.makeText(a, message, Toast.LENGTH_SHORT).show());
    }

    // ----------------------------------------------------- sound preview

    private static MediaPlayer preview;

    /** One-shot playback of a sound with alarm or notification audio
     * attributes. A new preview stops the previous one; the player is
     * released on completion. */
    public static void previewSound(Context c, String ref, boolean alarm) {
        // The previous preview is stopped and released before a new player is created.
        stopPreview();
        try {
            Uri uri = Notifier.soundUri(c, ref, alarm);
            MediaPlayer mp = new MediaPlayer();
            // Tracked at once, so a failing source or prepare releases it below.
            preview = mp;
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(alarm ? AudioAttributes.USAGE_ALARM
                                    : AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mp.setDataSource(c, uri);
            // The player releases itself when playback ends.
            mp.setOnCompletionListener(p -> stopPreview());
            // Synchronous prepare, so start() follows only after the source is ready.
            mp.prepare();
            mp.start();
        } catch (Exception ignored) {
            stopPreview();
        }
    }

    public static void stopPreview() {
        MediaPlayer mp = preview;
        if (mp == null) return;
        try { mp.stop(); } catch (Exception ignored) {}
        try { mp.release(); } catch (Exception ignored) {}
        preview = null;
    }

    // ------------------------------------------------- backup to Downloads

    /**
     * Write a file into Downloads/PureLove.
     * Returns the display path, "" on failure.
     */
    public static String saveBackup(Context c, String name, String contents) {
        byte[] bytes = contents.getBytes(StandardCharsets.UTF_8);
        try {
            // Below API 29 the file goes to the app's own external Downloads folder, and the
            // absolute path is returned.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Pre-Q has no MediaStore downloads: use the app-scoped
                // external Downloads folder (no permission needed)
                File dir = new File(c.getExternalFilesDir(
                        Environment.DIRECTORY_DOWNLOADS), "PureLove");
                dir.mkdirs();
                File out = new File(dir, name);
                // A file of the same name is overwritten.
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    fos.write(bytes);
                }
                return out.getAbsolutePath();
            }
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
            cv.put(MediaStore.Downloads.MIME_TYPE, "application/json");
            cv.put(MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/PureLove");
            Uri uri = c.getContentResolver().insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            // A failed insert or a missing stream yields "", like any exception.
            if (uri == null) return "";
            try (OutputStream os = c.getContentResolver().openOutputStream(uri)) {
                if (os == null) return "";
                os.write(bytes);
            }
            // The store may rename the file when the name is taken: report the name it kept.
            try (Cursor cur = c.getContentResolver().query(uri,
                    new String[]{MediaStore.Downloads.DISPLAY_NAME}, null, null, null)) {
                if (cur != null && cur.moveToFirst()) name = cur.getString(0);
            }
            // From API 29 the returned path is a display path relative to storage, not a file
            // path.
            return Environment.DIRECTORY_DOWNLOADS + "/PureLove/" + name;
        } catch (Exception ex) {
            return "";
        }
    }
}
