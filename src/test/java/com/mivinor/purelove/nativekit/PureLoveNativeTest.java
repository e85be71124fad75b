/*
 * Calls each PureLoveNative entry point with the test activity and checks what reaches the
 * platform: armed alarms, notification channels, started intents, dialogs, the vibrator, toasts,
 * media players and inserted downloads. Where a query is tested, the platform state is changed
 * through shadows between calls, for example by granting notification permission or allowing exact
 * alarms.
 */
package com.mivinor.purelove.nativekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The entry points of PureLoveNative, called as an app calls them. */
public class PureLoveNativeTest extends KitTest {

    ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }


    @Test
    public void scheduleStoresThePlanAndArmsItsNextFire() throws Exception {
        // The alarm is due first at T0 + MIN even though the task is listed first, so that time is
        // both returned and armed.
        long next = schedule("{'id':'t','kind':'task','at':" + (T0 + 2 * MIN) + "}",
                "{'id':'a','kind':'alarm','alarm':true,'at':" + (T0 + MIN) + "}");
        assertEquals(T0 + MIN, next);
        assertEquals(T0 + MIN, alarms().peekNextScheduledAlarm().triggerAtTime);
        // The quiet channel exists after scheduling, before any notification has been posted.
        assertNotNull(nm().getNotificationChannel("pl_quiet_v1"));
        // A null plan returns -1.
        assertEquals(-1, PureLoveNative.schedule(activity, null));
    }

    @Test
    public void cancelAllDisarmsAndForgetsThePlan() throws Exception {
        schedule("{'id':'t','kind':'task','at':" + (T0 + MIN) + "}");
        PureLoveNative.cancelAll(activity);
        // cancelAll disarms the alarm as well as dropping the stored plan, after which summary
        // counts zero.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(PlanStore.loadPlan(app));
        assertEquals(0, new JSONObject(PureLoveNative.summary(activity)).getInt("count"));
    }

    @Test
    public void summaryCountsPendingEntriesAndTellsExactState() throws Exception {
        schedule("{'id':'t1','kind':'task','at':" + (T0 + MIN) + "}",
                "{'id':'t2','kind':'task','at':" + (T0 + 5 * MIN) + "}",
                "{'id':'gone','kind':'task','at':" + (T0 - 120 * MIN) + "}");
        // The entry two hours in the past is not counted. That leaves count 2, with nextAt the
        // earlier remaining entry, and exact false since exact alarms are not yet allowed.
        assertEquals("{\"count\":2,\"nextAt\":" + (T0 + MIN) + ",\"exact\":false}",
                PureLoveNative.summary(activity));
        // Firing t1 leaves only t2 pending.
        deliverNext();
        // exact reflects the permission at the time summary is called, not at the time of
        // scheduling.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals("{\"count\":1,\"nextAt\":" + (T0 + 5 * MIN) + ",\"exact\":true}",
                PureLoveNative.summary(activity));
    }

    @Test
    public void testNotificationPostsOnTheSoundsChannel() {
        // A sound name with true gives the channel pl_l_pl_bell_v1, which plays the raw resource
        // with alarm usage.
        PureLoveNative.testNotification(activity, "Hi", "there", "pl_bell", true);
        // The test notification always uses this fixed id, so a second call replaces the first.
        Notification n = shadowOf(nm()).getNotification(0x7FFFFF0);
        assertEquals("Hi", title(n));
        NotificationChannel ch = nm().getNotificationChannel(n.getChannelId());
        assertEquals("pl_l_pl_bell_v1", ch.getId());
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.pl_bell),
                ch.getSound());
        assertEquals(AudioAttributes.USAGE_ALARM, ch.getAudioAttributes().getUsage());

        // An empty sound with false gives a different channel, pl_r_default_v1, with notification
        // usage.
        PureLoveNative.testNotification(activity, "Hi", "there", "", false);
        ch = nm().getNotificationChannel(shadowOf(nm()).getNotification(0x7FFFFF0).getChannelId());
        assertEquals("pl_r_default_v1", ch.getId());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION, ch.getAudioAttributes().getUsage());
    }

    @Test
    public void stateQueriesFollowThePlatform() {
        // The result needs both the POST_NOTIFICATIONS grant and the manager's switch: granting
        // turns it true, and switching notifications off turns it false again.
        assertFalse(PureLoveNative.notificationsEnabled(activity));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(PureLoveNative.notificationsEnabled(activity));
        shadowOf(nm()).setNotificationsEnabled(false);
        assertFalse(PureLoveNative.notificationsEnabled(activity));

        assertFalse(PureLoveNative.canScheduleExact(activity));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(PureLoveNative.canScheduleExact(activity));

        assertFalse(PureLoveNative.ignoringBattery(activity));
        shadowOf(app.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(PureLoveNative.ignoringBattery(activity));

        // Nothing in this test grants full-screen intents, so the answer stays false.
        assertFalse(PureLoveNative.canFullScreen(activity));
    }

    @Test
    public void settingsJumpsFallBackToAppDetails() {
        PureLoveNative.openNotificationSettings(activity);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals(app.getPackageName(), i.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Only the app details screen exists now.
        shadowOf(app).checkActivities(true);
        Uri pkg = Uri.parse("package:" + app.getPackageName());
        ResolveInfo details = new ResolveInfo();
        details.activityInfo = new ActivityInfo();
        details.activityInfo.packageName = "com.android.settings";
        details.activityInfo.name = "AppDetails";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg), details);
        PureLoveNative.openExactAlarmSettings(activity);
        i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals(pkg, i.getData());
        // Only the fallback was started; the intent that could not resolve left nothing in the
        // queue.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pickSoundHandsOnTheRingtonePickersChoice() throws Exception {
        // The kit is given the current sound uri and the picker's title; the title reappears as
        // EXTRA_RINGTONE_TITLE.
        PureLoveNative.pickSound(activity, "s", "content://media/internal/audio/7", "Alarm sound");
        PickerActivity picker = launched(PickerActivity.class);
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.intent.getAction());
        assertEquals("Alarm sound", pick.intent.getStringExtra(RingtoneManager.EXTRA_RINGTONE_TITLE));
        Uri chosen = Uri.parse("content://media/internal/audio/9");
        // The picker answers through EXTRA_RINGTONE_PICKED_URI, and the kit stores the uri's
        // string form as the value.
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));

        JSONObject r = new JSONObject(PureLoveNative.takeResult(activity, "s"));
        assertTrue(r.getBoolean("ok"));
        assertEquals(chosen.toString(), r.getString("value"));
        // A result is handed out once per request id.
        assertNull(PureLoveNative.takeResult(activity, "s"));
    }

    /** Opens a prompt and returns its dialog and text field. */
    AlertDialog prompt(String requestId) {
        // Opens the prompt with Ann as its starting text and Save and Cancel as its buttons; idle
        // lets the dialog show before it is fetched.
        PureLoveNative.prompt(activity, requestId, "Name", "Ann", "your name", false, 10,
                false, false, false, "Save", "Cancel");
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static EditText field(AlertDialog d) {
        // The dialog's custom view is expected to be a FrameLayout whose first child is the text
        // field.
        return (EditText) ((FrameLayout) shadowOf(d).getView()).getChildAt(0);
    }

    @Test
    public void promptAnswersSaveWithTheTextAndCancelWithout() {
        AlertDialog d = prompt("p1");
        assertEquals("Ann", field(d).getText().toString());
        field(d).setText("Bob");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Save reports the edited text, not the starting one.
        assertEquals("{\"ok\":true,\"value\":\"Bob\"}", PureLoveNative.takeResult(activity, "p1"));

        d = prompt("p2");
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel reports only ok false, with no value key.
        assertEquals("{\"ok\":false}", PureLoveNative.takeResult(activity, "p2"));
    }

    @Test
    public void timeZoneIdAndOffsets() {
        // The default zone is restored in finally, so later tests keep their own zone.
        TimeZone before = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            assertEquals("America/New_York", PureLoveNative.timeZoneId());
            // A null id falls back to the default zone, which is five hours behind UTC at T0,
            // giving -300 minutes.
            assertEquals(-300, PureLoveNative.offsetMinutes(null, T0));
            // A named zone overrides the default: Kolkata is five and a half hours ahead, giving
            // 330.
            assertEquals(330, PureLoveNative.offsetMinutes("Asia/Kolkata", T0));
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void vibrateRunsTheMotorForTheGivenTime() {
        // The motor runs for the first number, 300 ms; the second value, 999, does not change that
        // time here.
        PureLoveNative.vibrate(activity, 300, 999);
        Vibrator v = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(v).isVibrating());
        assertEquals(300, shadowOf(v).getMilliseconds());
    }

    @Test
    public void toastShowsTheMessage() {
        PureLoveNative.toast(activity, "Saved");
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previewSoundPlaysTheRawSoundUntilStopped() {
        Uri bell = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.pl_bell);
        // Registers a 400 ms duration for the bell resource so the shadow player can prepare and
        // start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, bell),
                new ShadowMediaPlayer.MediaInfo(400, 0));
        MediaPlayer[] made = new MediaPlayer[1];
        // The listener catches the player the kit creates, since the kit does not return it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made[0] = player);

        PureLoveNative.previewSound(activity, "pl_bell", false);
        assertEquals(DataSource.toDataSource(app, bell), shadowOf(made[0]).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(made[0]).getState());
        // stopPreview takes no context, so the kit must hold on to its player; stopping moves it
        // to END, the released state.
        PureLoveNative.stopPreview();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(made[0]).getState());
    }

    @Test
    public void saveBackupWritesIntoDownloadsPureLove() {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // The resolver hands out this stream for the first inserted row, ".../1", so the backup
        // text can be read back.
        resolver.registerOutputStream(
                Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), written);

        // The return value is the folder plus the file name where the backup was saved.
        assertEquals("Download/PureLove/backup.json",
                PureLoveNative.saveBackup(activity, "backup.json", "{\"v\":1}"));
        // The values of the first insert show the relative path and display name the kit chose.
        ContentValues cv = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Download/PureLove", cv.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertEquals("backup.json", cv.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("{\"v\":1}", written.toString(StandardCharsets.UTF_8));
    }
}
