/*
 * Acts as a trampoline with no view. An OPEN intent is saved as a JSON "tap" string, and any other
 * intent that carries data has its uri saved as "deepLink", both through PlanStore.putString,
 * where takeTap and takeDeepLink later read them. It then starts the package's launch activity and
 * finishes within onCreate.
 */
package com.mivinor.purelove.nativekit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * No screen of its own: stores a notification tap (action OPEN) for takeTap or a purelove:
 * link for takeDeepLink, then opens the app and finishes.
 */
public final class BridgeActivity extends Activity {

    static final String OPEN = "com.mivinor.purelove.nativekit.OPEN";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Intent in = getIntent();
        try {
            if (OPEN.equals(in.getAction())) {
                JSONObject tap = new JSONObject();
                // A missing string extra is stored as "", so a tap always has all four keys. The
                // missed-alarm notice carries none of them and yields four empty strings with
                // notifId 0.
                for (String k : new String[] {"entryId", "kind", "taskId", "day"}) {
                    String v = in.getStringExtra(k);
                    tap.put(k, v == null ? "" : v);
                }
                tap.put("notifId", in.getIntExtra("notifId", 0));
                PlanStore.putString(this, "tap", tap.toString());
            } else if (in.getData() != null) {
                PlanStore.putString(this, "deepLink", in.getData().toString());
            }
        } catch (Exception ignored) {}
        Intent app = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // getLaunchIntentForPackage returns null when the package has no launcher activity; then
        // the bridge only finishes.
        if (app != null) startActivity(app);
        finish();
    }
}
