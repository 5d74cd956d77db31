/*
 * Stores the "reload_book" extra of each received broadcast in DownloadService's static
 * cancelledBook field; a broadcast with no extras leaves it unchanged, and extras without that key
 * set it to null.
 */
package com.altezo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorririx.DownloadService;

public class CancelDownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() != null) {
            DownloadService.cancelledBook = intent.getExtras().getString("reload_book");
        }

    }

}
