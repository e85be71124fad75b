/*
 * Builds the ringing screen in code, with no layout file: a centred vertical column holding a
 * title, a body and two buttons, all taken from the launching intent's extras. A button rebuilds
 * the entry from the intent's "entry" JSON and sends Notifier.actionIntent with the notifId extra.
 * ActionReceiver then does the same work as for the matching notification button, and the screen
 * closes.
 */
package com.mivinor.purelove.nativekit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The full-screen ringing screen: the alarm's title and body with a snooze and a dismiss
 * button, each sending the notification's own action to ActionReceiver, then closing.
 */
public final class AlarmActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Intent in = getIntent();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // This converts 24 dp to pixels. At a density of 2.0 it gives 48 px of padding on each
        // side.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText(in.getStringExtra("title"));
        // TextView.setTextSize(float) takes scaled pixels (sp), so the title follows the user's
        // font size setting.
        title.setTextSize(28);
        root.addView(title);
        TextView body = new TextView(this);
        body.setText(in.getStringExtra("body"));
        root.addView(body);
        root.addView(button(in.getStringExtra("snoozeLabel"), ActionReceiver.SNOOZE));
        root.addView(button(in.getStringExtra("dismissLabel"), ActionReceiver.DISMISS));
        setContentView(root);
    }

    private Button button(String label, String action) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(v -> {
            // The intent is read when the button is clicked, not when it is built, so both buttons
            // share the same extras.
            Intent in = getIntent();
            try {
                JSONObject entry = new JSONObject(in.getStringExtra("entry"));
                // Here taskId and day come from the entry JSON itself, whereas ActionReceiver
                // reads them from the extras of the intent built by this call.
                Notifier.actionIntent(this, action, entry, in.getIntExtra("notifId", 0),
                        entry.optString("taskId"), entry.optString("day")).send();
            } catch (Exception ignored) {}
            // This runs even if parsing or sending failed, so a press always closes the screen.
            finish();
        });
        return b;
    }
}
