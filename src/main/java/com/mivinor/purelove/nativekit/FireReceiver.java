/*
 * Forwards only broadcasts carrying Scheduler.ACTION_FIRE to Scheduler.fireDue; any other action
 * is ignored.
 */
package com.mivinor.purelove.nativekit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the alarm that Scheduler arms and fires whatever is due. */
public final class FireReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent i) {
        if (Scheduler.ACTION_FIRE.equals(i.getAction())) Scheduler.fireDue(c);
    }
}
