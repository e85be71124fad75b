/*
 * Uses KitTest's fake device as a runnable demo. It overrides startTime so the clock can come from
 * a property instead of T0. Its output is printed rather than asserted, so it fails only on an
 * exception, such as a missing plan property or an unreadable file.
 */
package com.mivinor.purelove.nativekit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;

/**
 * The start: does an app's part under Robolectric. It schedules the plan in the file given by
 * -Dplan, prints what schedule and summary return, then plays the device: it moves the clock to
 * each armed alarm in turn, delivers it and prints each notification posted; last it prints
 * popFired and popActions. -Dnow sets the device's clock (epoch ms) before schedule.
 *
 * mvn -q test -Dtest=HostExample -Dplan=src/test/resources/sample-plan.json -Dnow=1800000000000
 */
public class HostExample extends KitTest {

    @Override
    long startTime() {
        // Long.getLong reads the now system property, falling back to the real clock when the
        // property is absent or not a number.
        return Long.getLong("now", Instant.now().toEpochMilli());
    }

    @Test
    public void run() throws Exception {
        String plan = new String(Files.readAllBytes(Paths.get(System.getProperty("plan"))),
                StandardCharsets.UTF_8);
        System.out.println("schedule: " + PureLoveNative.schedule(activity, plan));
        System.out.println("summary: " + PureLoveNative.summary(activity));

        // The set compares by identity. Every round lists all posted notifications again, and only
        // objects not seen before get printed.
        Set<Notification> printed = Collections.newSetFromMap(new IdentityHashMap<>());
        // The cap of 100 rounds ends the loop even if each delivery keeps arming another alarm.
        for (int round = 0; round < 100 && deliverNext(); round++) {
            for (Notification n : shadowOf(nm()).getAllNotifications()) {
                if (!printed.add(n)) continue;
                StringBuilder sb = new StringBuilder("notification: ").append(title(n))
                        .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
                if (n.actions != null) {
                    for (Notification.Action a : n.actions) sb.append(" [").append(a.title).append(']');
                }
                System.out.println(sb);
            }
        }
        System.out.println("popFired: " + PureLoveNative.popFired(activity));
        System.out.println("popActions: " + PureLoveNative.popActions(activity));
    }
}
