/*
 * Tests pickImage by playing the other app. pick calls the kit and creates the PickerActivity it
 * started, request reads the intent that the picker launched for a result, and receiveResult
 * answers it. Results are read by request id through takeResult; a success carries a file path
 * that must lie directly in CaptureProvider.dir.
 */
package com.mivinor.purelove.nativekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** pickImage: the test plays the camera app and the photo picker. */
public class PickImageTest extends KitTest {

    /**
     * A few fixed bytes stand in for the photo; the tests only compare them byte for byte.
     */
    static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    /** The photo in the result's path, checked to lie in the kit's capture folder. */
    byte[] resultPhoto(String requestId) throws Exception {
        JSONObject r = new JSONObject(PureLoveNative.takeResult(activity, requestId));
        // The whole result is the failure message, so an error reason shows whenever ok is false.
        assertTrue(r.toString(), r.getBoolean("ok"));
        File f = new File(r.getString("value"));
        // The file's parent must be the capture folder itself, not a subfolder of it.
        assertEquals(CaptureProvider.dir(app), f.getParentFile());
        return Files.readAllBytes(f.toPath());
    }

    /** Calls pickImage and returns the picker that it opens. */
    PickerActivity pick(String requestId, boolean camera) {
        PureLoveNative.pickImage(activity, requestId, camera);
        return launched(PickerActivity.class);
    }

    /** The intent that the picker sent to the other app. */
    static Intent request(PickerActivity picker) {
        // The picker's next start for a result is either the camera or the photo picker request,
        // depending on the camera flag.
        return shadowOf(picker).getNextStartedActivityForResult().intent;
    }

    @Test
    public void theCameraWritesThroughTheProviderOrIsCancelled() throws Exception {
        PickerActivity picker = pick("cam", true);
        Intent capture = request(picker);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // EXTRA_OUTPUT holds the uri the kit handed to the camera. Writing through the content
        // resolver reaches CaptureProvider.openFile, just as a camera app would.
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream os = app.getContentResolver().openOutputStream(out)) {
            os.write(PHOTO);
        }
        // No result intent comes back, so the kit must take the photo from the file that was
        // written through EXTRA_OUTPUT.
        shadowOf(picker).receiveResult(capture, Activity.RESULT_OK, null);
        assertArrayEquals(PHOTO, resultPhoto("cam"));

        picker = pick("cam2", true);
        // A cancelled capture gives ok false with the error "cancelled" instead of a path.
        shadowOf(picker).receiveResult(request(picker), Activity.RESULT_CANCELED, null);
        assertEquals("{\"ok\":false,\"error\":\"cancelled\"}",
                PureLoveNative.takeResult(activity, "cam2"));
    }

    @Test
    public void aPickedImageIsCopiedIntoTheCaptureFolder() throws Exception {
        PickerActivity picker = pick("gal", false);
        Intent photos = request(picker);
        assertEquals(MediaStore.ACTION_PICK_IMAGES, photos.getAction());
        // registerInputStream makes the resolver return PHOTO when this uri is read.
        Uri photo = Uri.parse("content://media/picker/0/1");
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(PHOTO));
        // The picker returns the chosen uri as the result's data, and the kit copies its bytes
        // into the capture folder, which resultPhoto checks.
        shadowOf(picker).receiveResult(photos, Activity.RESULT_OK, new Intent().setData(photo));

        assertArrayEquals(PHOTO, resultPhoto("gal"));
    }
}
