/*
 * Re-broadcasts every broadcast it receives as a new Intent with the action "INTERNET_FENNODOR",
 * ignoring the incoming intent.
 */
package com.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InternetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent("INTERNET_FENNODOR"));
    }
}
