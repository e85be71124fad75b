/*
 * Covers both ways into BridgeActivity: the content intent of a posted notification, and a
 * purelove link resolved through the package manager. Each test reads the stored value through
 * PureLoveNative, then reads again to show the value is handed out only once.
 */
package com.mivinor.purelove.nativekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Notification taps and purelove: links reach the app through BridgeActivity. */
public class BridgeActivityTest extends KitTest {

    @Test
    public void aNotificationTapIsHandedOnOnce() throws Exception {
        schedule(entry("t", "task", T0 + MIN, "'taskId':'water'"));
        deliverNext();
        // Sending the content intent starts the bridge, and launched creates it from that started
        // intent.
        posted("t").contentIntent.send();
        // The bridge finishes inside onCreate, since it has no screen to show.
        assertTrue(launched(BridgeActivity.class).isFinishing());

        JSONObject tap = new JSONObject(PureLoveNative.takeTap(activity));
        assertEquals("t", tap.getString("entryId"));
        assertEquals("task", tap.getString("kind"));
        assertEquals("water", tap.getString("taskId"));
        assertEquals("2027-01-15", tap.getString("day"));
        // A second takeTap returns null, so taking a tap also clears it.
        assertNull(PureLoveNative.takeTap(activity));
    }

    @Test
    public void theMissedAlarmNoticeTapIsHandedOnToo() throws Exception {
        schedule(entry("a", "alarm", T0 + MIN, "'alarm':true,'ring':1"));
        deliverNext();
        // This second delivery is the auto-stop for ring 1, which posts the missed-alarm notice.
        deliverNext();
        shadowOf(nm()).getNotification(Notifier.notifId("a") + 1).contentIntent.send();
        launched(BridgeActivity.class);

        // The notice's tap carries no entry extras, so every string is empty and notifId falls
        // back to 0.
        assertEquals("{\"entryId\":\"\",\"kind\":\"\",\"taskId\":\"\",\"day\":\"\",\"notifId\":0}",
                PureLoveNative.takeTap(activity));
    }

    @Test
    public void aPureloveLinkIsHandedOnOnce() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("purelove://task/water"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks that the manifest routes a BROWSABLE
        // purelove link to the bridge.
        ResolveInfo ri = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(BridgeActivity.class.getName(), ri.activityInfo.name);
        link.setClassName(app, ri.activityInfo.name);
        // create() is enough here, because the bridge does all its work in onCreate.
        Robolectric.buildActivity(BridgeActivity.class, link).create();

        assertEquals("purelove://task/water", PureLoveNative.takeDeepLink(activity));
        assertNull(PureLoveNative.takeDeepLink(activity));
    }
}
