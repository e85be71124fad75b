/*
 * Keeps the plan JSON as a file in the app's files directory and all other native state in one
 * private SharedPreferences file: fired entry ids, locally added done keys, snoozed occurrences,
 * stop times, handoff queues and one-shot strings. The plan is written to a temporary file and
 * renamed over the old one, and each save drops fired ids whose entries are no longer in the new
 * plan. Methods that read, change and write back a stored set, array or object are static
 * synchronized, so they take the class lock and do not interleave. clearPlan removes the plan file
 * together with the fired, snoozed and stops keys.
 */
package com.mivinor.purelove.nativekit;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Durable storage for the plan, shared preferences, and fire history. */
final class PlanStore {

    /**
     * Name of the single preferences file that holds every key used below.
     */
    private static final String PREFS = "purelove_native";
    private static final String PLAN_FILE = "purelove_plan.json";
    /**
     * Upper bound on events kept per handoff queue; push drops the oldest ones beyond it.
     */
    private static final int MAX_QUEUE = 500;

    private PlanStore() {}

    /**
     * Goes through the application context, so callers can pass an Activity without the
     * preferences being tied to it.
     */
    static SharedPreferences prefs(Context c) {
        return c.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- the plan (files dir) ----

    static synchronized void savePlan(Context c, String json) throws IOException {
        Context app = c.getApplicationContext();
        // Writing to a temporary file first means an interrupted write leaves the previous plan
        // file as it was.
        File tmp = new File(app.getFilesDir(), PLAN_FILE + ".tmp");
        File plan = new File(app.getFilesDir(), PLAN_FILE);
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
            out.getFD().sync(); // flush to disk before the rename
        }
        // If the rename fails, the old plan is deleted and the rename is tried once more; a failed
        // delete throws before the old plan is touched.
        if (!tmp.renameTo(plan)) {
            if (plan.exists() && !plan.delete()) {
                throw new IOException("cannot replace the plan");
            }
            if (!tmp.renameTo(plan)) throw new IOException("cannot write the plan");
        }
        // pruneFired reloads the file just written; the class lock is reentrant, so its
        // synchronized loadPlan call does not block here.
        pruneFired(c); // ids that left the plan shed their bookkeeping
    }

    static synchronized JSONObject loadPlan(Context c) {
        File plan = new File(c.getApplicationContext().getFilesDir(), PLAN_FILE);
        // Returns null both for a missing file and for an unreadable or unparsable one, so callers
        // see either case as no plan.
        if (!plan.exists()) return null;
        try (FileInputStream in = new FileInputStream(plan)) {
            // The buffer is sized from the file length, and the loop repeats because one read may
            // return fewer bytes; on early end of stream only the bytes read are decoded.
            byte[] buf = new byte[(int) plan.length()];
            int off = 0;
            while (off < buf.length) {
                int n = in.read(buf, off, buf.length - off);
                if (n < 0) break;
                off += n;
            }
            return new JSONObject(new String(buf, 0, off, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    static synchronized void clearPlan(Context c) {
        new File(c.getApplicationContext().getFilesDir(), PLAN_FILE).delete();
        // Only these three keys are removed: doneExtra, nextAt, the queues and the one-shot
        // strings stay.
        prefs(c).edit()
                .remove("fired").remove("snoozed").remove("stops")
                .commit();
    }

    // ---- fired-key bookkeeping ----

    static synchronized boolean hasFired(Context c, String entryId) {
        Set<String> fired = prefs(c).getStringSet("fired", new HashSet<>());
        return fired.contains(entryId);
    }

    static synchronized void markFired(Context c, String entryId) {
        // The set from getStringSet is copied before adding, since the returned instance is not to
        // be modified in place.
        Set<String> fired = new HashSet<>(
                prefs(c).getStringSet("fired", new HashSet<>()));
        fired.add(entryId);
        prefs(c).edit().putStringSet("fired", fired).commit();
    }

    private static void pruneFired(Context c) {
        JSONObject plan = loadPlan(c);
        Set<String> ids = new HashSet<>();
        if (plan != null) {
            JSONArray entries = plan.optJSONArray("entries");
            if (entries != null) {
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject e = entries.optJSONObject(i);
                    // An entry without an id contributes the empty string to the kept ids.
                    if (e != null) ids.add(e.optString("id"));
                }
            }
        }
        Set<String> fired = new HashSet<>(
                prefs(c).getStringSet("fired", new HashSet<>()));
        // Example: fired {a, b} with plan ids {b, c} keeps {b}; a missing plan empties the set.
        fired.retainAll(ids);
        prefs(c).edit().putStringSet("fired", fired).commit();
    }

    // ---- done keys: the plan's list plus locally added ones ----

    static synchronized Set<String> doneKeys(Context c, JSONObject plan) {
        // Union of the locally added keys and the plan's own "done" array; duplicates collapse in
        // the set.
        Set<String> keys = new HashSet<>(
                prefs(c).getStringSet("doneExtra", new HashSet<>()));
        if (plan != null) {
            JSONArray done = plan.optJSONArray("done");
            if (done != null) {
                for (int i = 0; i < done.length(); i++) keys.add(done.optString(i));
            }
        }
        return keys;
    }

    static synchronized void addDone(Context c, String key) {
        Set<String> keys = new HashSet<>(
                prefs(c).getStringSet("doneExtra", new HashSet<>()));
        keys.add(key);
        prefs(c).edit().putStringSet("doneExtra", keys).commit();
    }

    static synchronized void clearDoneExtra(Context c) {
        prefs(c).edit().remove("doneExtra").commit();
    }

    // ---- snoozed occurrences ----

    static synchronized JSONArray snoozed(Context c) {
        try {
            return new JSONArray(prefs(c).getString("snoozed", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    static synchronized void addSnoozed(Context c, JSONObject entry) {
        JSONArray cur = snoozed(c);
        JSONArray next = new JSONArray();
        // Example: "x#s540" and "x#s600" share the base "x", so a new snooze replaces the older
        // one for that occurrence.
        String occ = baseId(entry.optString("id")); // one snooze per occurrence
        for (int i = 0; i < cur.length(); i++) {
            JSONObject o = cur.optJSONObject(i);
            if (o != null && !baseId(o.optString("id")).equals(occ)) next.put(o);
        }
        next.put(entry);
        prefs(c).edit().putString("snoozed", next.toString()).commit();
    }

    static synchronized void removeSnoozed(Context c, String id) {
        JSONArray cur = snoozed(c);
        JSONArray next = new JSONArray();
        for (int i = 0; i < cur.length(); i++) {
            JSONObject o = cur.optJSONObject(i);
            // Unlike addSnoozed, this matches the full id, so only an entry with exactly this id
            // is removed.
            if (o != null && !o.optString("id").equals(id)) next.put(o);
        }
        prefs(c).edit().putString("snoozed", next.toString()).commit();
    }

    // "bpsub-3-2-60#s540" -> "bpsub-3-2-60": drops everything from "#s" on
    static String baseId(String id) {
        // An id without "#s" is returned unchanged.
        int i = id.indexOf("#s");
        return i < 0 ? id : id.substring(0, i);
    }

    // ---- stops ----

    static synchronized JSONObject stops(Context c) {
        try {
            return new JSONObject(prefs(c).getString("stops", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    static synchronized void putStop(Context c, String key, long atMs) {
        JSONObject s = stops(c);
        // Storing under an existing key overwrites its earlier time.
        try { s.put(key, atMs); } catch (JSONException ignore) {}
        prefs(c).edit().putString("stops", s.toString()).commit();
    }

    static synchronized void removeStop(Context c, String key) {
        JSONObject s = stops(c);
        s.remove(key);
        prefs(c).edit().putString("stops", s.toString()).commit();
    }

    // ---- handoff queues ----

    static synchronized void push(Context c, String key, JSONObject event) {
        JSONArray cur;
        try {
            cur = new JSONArray(prefs(c).getString(key, "[]"));
        } catch (JSONException e) {
            cur = new JSONArray();
        }
        cur.put(event);
        // Example: with 501 events the loop copies indices 1 to 500, keeping the newest 500.
        if (cur.length() > MAX_QUEUE) {
            JSONArray trimmed = new JSONArray();
            for (int i = cur.length() - MAX_QUEUE; i < cur.length(); i++) {
                trimmed.put(cur.opt(i));
            }
            cur = trimmed;
        }
        prefs(c).edit().putString(key, cur.toString()).commit();
    }

    /** Read and clear a queue. */
    static synchronized String pop(Context c, String key) {
        // Read and removal both happen under the class lock that push also takes, so an event
        // cannot be pushed between them and lost; an absent queue reads as "[]".
        String value = prefs(c).getString(key, "[]");
        prefs(c).edit().remove(key).commit();
        return value;
    }

    // ---- one-shot strings ----

    static void putString(Context c, String key, String value) {
        prefs(c).edit().putString(key, value).commit();
    }

    static String takeString(Context c, String key) {
        SharedPreferences p = prefs(c);
        // Null means no value was stored; the key is removed only when a value was present.
        String value = p.getString(key, null);
        if (value != null) p.edit().remove(key).commit();
        return value;
    }

    // ---- plan strings / helpers ----

    static String str(JSONObject plan, String key, String fallback) {
        if (plan != null) {
            JSONObject s = plan.optJSONObject("strings");
            if (s != null) {
                // An empty string counts as absent, so the fallback is returned.
                String v = s.optString(key, "");
                if (!v.isEmpty()) return v;
            }
        }
        return fallback;
    }

    static int count(JSONObject map) {
        int n = 0;
        // The iterator is advanced in the loop's update clause, so each key adds one to n.
        for (Iterator<String> it = map.keys(); it.hasNext(); it.next()) n++;
        return n;
    }
}
