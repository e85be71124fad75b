/*
 * Starts one external picker chosen by the "mode" extra: "camera", "gallery" or "sound". It turns
 * the result into a JSON object with ok, value, title and error, and hands it to
 * PureLoveNative.putResult under the intent's requestId. Camera photos are written to a file in
 * CaptureProvider.dir. Gallery images are copied into that directory. Sounds come back as the
 * picked ringtone URI and its title. The capture file path is kept across re-creation so
 * onActivityResult can still find it.
 */
package com.mivinor.purelove.nativekit;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Transparent one-shot activity for picking a photo (camera capture via a
 * CaptureProvider uri, or the platform image picker) or a sound (system
 * ringtone picker). The outcome is handed to PureLoveNative.putResult under
 * the request id.
 *
 * The capture file path survives re-creation via savedInstanceState.
 */
public final class PickerActivity extends Activity {

    /**
     * onActivityResult ignores any result that arrives with a different request code.
     */
    private static final int REQ = 4401;

    private String requestId;
    private String mode;
    /**
     * Only set in camera mode, or when restored from saved state; the camera app writes the photo
     * into this file.
     */
    private File captureFile;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Both values are read again from the launching intent on every creation, so a re-created
        // instance still takes the right branch in onActivityResult.
        requestId = getIntent().getStringExtra("requestId");
        mode = getIntent().getStringExtra("mode");
        if (state != null) {
            String p = state.getString("capture");
            if (p != null) captureFile = new File(p);
            // Returning here keeps a second picker from being launched; the pending result is
            // delivered to this new instance.
            return; // onActivityResult delivers after re-create
        }
        try {
            if ("camera".equals(mode)) {
                // The timestamped name keeps repeated captures from overwriting each other, and
                // the field is set before launch so onSaveInstanceState can save it.
                captureFile = new File(CaptureProvider.dir(this),
                    "cap_" + System.currentTimeMillis() + ".jpg");
                Uri uri = CaptureProvider.uriFor(this, captureFile);
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    // Let the camera app read and write the output uri.
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(i, REQ);
            } else if ("gallery".equals(mode)) {
                Intent i;
                // Android 13 and later get the system photo picker; older versions use GET_CONTENT
                // limited to openable content, so a stream can be opened later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    i = new Intent(MediaStore.ACTION_PICK_IMAGES);
                } else {
                    i = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                        .addCategory(Intent.CATEGORY_OPENABLE);
                }
                startActivityForResult(i, REQ);
            } else if ("sound".equals(mode)) {
                Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                        RingtoneManager.TYPE_ALL)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                String cur = getIntent().getStringExtra("current");
                if (cur != null && cur.startsWith("content://"))
                    i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(cur));
                String title = getIntent().getStringExtra("title");
                if (title != null)
                    i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
                startActivityForResult(i, REQ);
            } else {
                // An unknown or missing mode answers at once, and answer() closes the activity.
                answer(false, null, null, "bad_mode");
            }
        } catch (Exception e) {
            // Any exception while building or launching the picker intent is reported as "no_app".
            answer(false, null, null, "no_app");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (captureFile != null) out.putString("capture", captureFile.getAbsolutePath());
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        if (req != REQ) return;
        // Every non-OK result, such as backing out of the picker, is reported as "cancelled".
        if (result != RESULT_OK) { answer(false, null, null, "cancelled"); return; }
        try {
            if ("camera".equals(mode)) {
                // The camera app can return OK without writing anything, so an empty or missing
                // file counts as "no_photo".
                if (captureFile != null && captureFile.length() > 0) {
                    answer(true, captureFile.getAbsolutePath(), null, null);
                } else {
                    answer(false, null, null, "no_photo");
                }
            } else if ("gallery".equals(mode)) {
                Uri uri = data == null ? null : data.getData();
                if (uri == null) { answer(false, null, null, "no_photo"); return; }
                // Copy the picked image into the capture dir, capped at 40 MiB.
                File out = new File(CaptureProvider.dir(this),
                    "pick_" + System.currentTimeMillis() + ".img");
                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream os = new FileOutputStream(out)) {
                    if (in == null) { answer(false, null, null, "unreadable"); return; }
                    byte[] buf = new byte[65536];
                    int n; long total = 0;
                    // The loop ends at end of stream, when read returns -1, and also on a
                    // zero-length read.
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                        total += n;
                        // 41943040 = 40 × 1024 × 1024 bytes. The partial copy is deleted; returning
                        // here closes both streams through try-with-resources.
                        if (total > 41943040L) {
                            out.delete();
                            answer(false, null, null, "too_large");
                            return;
                        }
                    }
                } catch (Exception e) { out.delete(); throw e; }
                // Only reached when the whole image was copied within the size cap.
                answer(true, out.getAbsolutePath(), null, null);
            } else if ("sound".equals(mode)) {
                Uri uri = data == null ? null
                    : data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // A picked URI missing from the picker's extras is treated as a cancel.
                if (uri == null) { answer(false, null, null, "cancelled"); return; }
                String title = "";
                // Looking up the title is best-effort: if it fails, the URI is still returned as a
                // success, with an empty title.
                try { Ringtone rt = RingtoneManager.getRingtone(this, uri);
                    if (rt != null) title = rt.getTitle(this); } catch (Exception ignored) {}
                answer(true, uri.toString(), title, null);
            }
        } catch (Exception e) { answer(false, null, null, "failed"); }
    }

    /** Hand the outcome to PureLoveNative.putResult and close without animation. */
    private void answer(boolean ok, String value, String title, String error) {
        // The JSON fields are added only when non-null, so a failure carries just ok=false and
        // error.
        try {
            JSONObject r = new JSONObject();
            r.put("ok", ok);
            if (value != null) r.put("value", value);
            if (title != null) r.put("title", title);
            if (error != null) r.put("error", error);
            PureLoveNative.putResult(this, requestId, r.toString());
        } catch (Exception ignored) {}
        // Every path ends here, so the activity closes after each outcome; passing zero animations
        // makes it close without a visible transition.
        finish();
        overridePendingTransition(0, 0);
    }
}
